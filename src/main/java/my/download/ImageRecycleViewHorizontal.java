package my.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.ext.SdkExtensions;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import my.dorvitra.ArchivePageSource;
import my.dorvitra.ExifUtils;
import my.dorvitra.BrowserUtils;
import my.dorvitra.PdfDocumentCache;

public class ImageRecycleViewHorizontal extends Activity implements ReaderControl
{
	/**
	 * Static handle to the latest instance, assigned in onCreate; showPageList reads fileSource
	 * through it rather than through this.
	 */
	public static ImageRecycleViewHorizontal instance;
	/**
	 * When true, the next runStartupGuides call clears it and refreshes the menu buttons and every
	 * page label. It also keeps the rating prompt from being chosen as the startup guide.
	 */
	static boolean resumePending;
	/**
	 * True while a viewer restore is pending, so runStartupGuides will not show the reopen dialog
	 * over it.
	 */
	private boolean launchingViewer;
	/**
	 * Guards finishOrNext so that only one end-of-file prompt is up at a time; each prompt button
	 * resets it.
	 */
	boolean closePromptShown;
	/**
	 * Set when the measured page width changes; updateRunnable consumes it on the next tick and
	 * re-sizes the visible images.
	 */
	private boolean relayoutPending;
	/**
	 * Width of the RecyclerView in pixels, re-read in bindPageView and onConfigurationChanged;
	 * every image width is derived from it.
	 */
	int pageWidth;
	/**
	 * Copied from fontIndex bit 0x100000 when a file loads. In modes 3 and 4 it means only
	 * landscape pages (width > height) are split into two items, while portrait pages keep a
	 * single item.
	 */
	private boolean splitMode;
	int pageHeight;
	private boolean splitGuideShown;
	/**
	 * Pixel distance of one mouse-wheel step: 50 dp times density, for example 150 px at density
	 * 3.
	 */
	int scrollStep;
	int bottomOffset; //] 하단 쪽 번호 영역의 높이
	int adHeight; //] 실제 광고 크기
	/**
	 * -1 after a viewer restore or a stopped slideshow, which lets updateRunnable call
	 * restoreSessionIfNeeded; 0 while restoring; 1 when onPause failed to remember the file; 2
	 * while the lock screen is shown, which keeps onPause from saving history.
	 */
	int resumeState;
	/**
	 * Wall-clock time in ms when the current timed slide ends. While paused it holds the remaining
	 * milliseconds instead, because toggleSlideshowPause subtracts and later adds back the current
	 * time.
	 */
	private long slideDeadline;
	/**
	 * Uptime of the last key, touch or menu action, passed to ImageViewActivity.isTimedOut;
	 * onPause resets it to 0.
	 */
	private long lastInteraction;
	private ProgressBar timerBar;
	/**
	 * Finger movement beyond this many pixels (5 dp) counts as a drag in PageTouchListener, which
	 * pauses the slideshow and cancels a pending PDF link.
	 */
	private int touchSlop;
	private Uri pendingUri; //] 눌린 링크 URI
	/**
	 * Maps a page index to its PageSource.ImageItem, whose bitmap is nulled before storing so only
	 * sizes and links are kept. In split mode it is the source's own page map; otherwise a
	 * synchronized map filled as pages decode or preload.
	 */
	Map pageInfoMap;
	PageAdapter pageAdapter;
	ImageButton menuButton;
	ImageButton menuButton2;
	/**
	 * Location the file is opened at; setupRecyclerView turns it into a page index with
	 * getPageIndex.
	 */
	PageLocation currentPageEntry;
	int viewMode; //] 1:좌>우 / 2:우>좌 / 3:좌>우 나눠보기 / 4:우>좌 나눠보기
	int pagePart; //] 페이지 영역(1:전반부,2:후반부,0:나누지 않음)
	/**
	 * Half code that goes with reopenPosition, passed to setPageSize if the user accepts the
	 * reopen dialog.
	 */
	int reopenPart;
	PageSource fileSource;
	RecyclerView recycler;
	float density;
	private LinearLayoutManager layoutManager;
	/**
	 * Highest page index that preloadPage has already walked back from; calls at or below it do
	 * nothing.
	 */
	private int maxPageDrawn;
	private View header; //] 상단 바
	private ImageViewView3 zoomView; //] 확대하기용 이미지뷰임
	private View dummyKeyboardView; //] 키보드 포커스용 더미 뷰
	boolean guideShown;
	TextView fileNameView; //] 파일 이름이 들어가는 곳. 상단 바에 있어야 함
	boolean needsStartup;
	private TextView timeView;
	private TextView pageView;
	boolean windowFocused;
	private ImageView batteryIcon;
	ViewGroup adBox; //] 광고를 감싸고 있는 box
	private View decorView;
	AdBannerController adController;
	boolean autoNextMode;
	boolean finishedFlag;
	boolean stopped;
	boolean fromMain;
	private boolean continueFlag;
	private SimpleDateFormat clockFormat;
	private boolean nextFlag;
	String lastClockText;
	private boolean closedAtEnd;
	Bitmap batteryBitmap;
	private boolean closedAtStart;
	private boolean errorShown;
	private boolean timerRunning;
	private long lastKeyTime;
	private boolean slideshowActive;
	private boolean slidePaused;
	private boolean fromLauncher;
	private boolean unlocked;
	private ColorFilter invertFilter;
	private boolean reopenRequested;
	private ColorFilter grayFilter;
	boolean keepHistory;
	private ColorFilter overlayFilter;
	private boolean atEndOnOpen;
	private ColorFilter darkenFilter;
	private boolean pageReady;
	private ColorFilter sepiaFilter;
	/**
	 * Last RecyclerView scroll state (0 idle, 1 dragging, 2 settling). A state 2 to 0 transition
	 * refreshes the label, and single taps count only while it is 0.
	 */
	int scrollState = 0;
	/**
	 * Adapter position to page index. In non-split modes 3 and 4 positions 2i and 2i+1 both map to
	 * page i; in split mode landscape pages take two consecutive positions and others take one.
	 */
	private final HashMap<Integer, Integer> pageIndexMap = new HashMap<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copies the battery level, scale and status extras into MainActivity statics, reading a
	 * missing extra as 0, and sets batteryChanged so the next updateClock tick redraws the header
	 * icon.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctxt, Intent in)
		{
			if (in != null)
			{
				int level = in.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				MainActivity.batteryScale = in.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				int status = in.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				MainActivity.batteryChanged = true;
				MainActivity.batteryLevel = level;
				MainActivity.batteryStatus = status;
			}
		}
	};
	/**
	 * Page offered by the reopen dialog, or -1 for none; showReopenDialog resets it so the offer
	 * appears once.
	 */
	int reopenPosition = -1;
	/**
	 * Position whose name is in fileNameView, so the text is only rewritten when the position
	 * changes. updateFileName, updateClock and onWindowFocusChanged update it while holding a lock
	 * on fileNameView.
	 */
	int lastFileNamePos = -1;
	/**
	 * Posted to the UI thread every 200 ms by the polling thread from setupRecyclerView, so every
	 * field it touches is read on the main thread.
	 */
	final Runnable updateRunnable = new Runnable()
	{
		private void refreshImages()
		{
			refreshPageImages();
		}

		@Override
		public void run()
		{
			updateClock();
			if (autoNextMode)
				tickSlideshow();
			if (relayoutPending)
			{
				relayoutPending = false;
				if (!isFinishing())
				{
					ImageRecycleViewHorizontal.this.runOnUiThread(() -> refreshImages());
				}
			}
			// After an idle timeout it shows a toast, finishes and sets finishedFlag, which ends
			// the polling thread. Otherwise, once the window is focused and nothing blocks,
			// resumeState -1 triggers a session restore attempt.
			if (ImageViewActivity.isTimedOut(lastInteraction))
			{
				Toast.makeText(ImageRecycleViewHorizontal.this, StringIds.timerfinish, Toast.LENGTH_SHORT).show();
				finish();
				finishedFlag = true;
			}
			else if (windowFocused && resumeState < 0 && !stopped && !slideshowActive
				&& !isFinishing() && !isDestroyed())
				restoreSessionIfNeeded();
		}
	};
	private Date clockDate = new Date();
	String pageLabel = "";
	String pageCountSuffix = "";
	/**
	 * One-element holder for the dx that scrollRunnable applies; each smooth step writes it just
	 * before posting the runnable.
	 */
	private final int[] scrollOffset = new int[1];
	private final Runnable scrollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			recycler.scrollBy(scrollOffset[0], 0);
		}
	};
	/**
	 * Assigned to updateFileName in the constructor. Jumps post it 200 ms later so the header
	 * reads the position after layout has settled.
	 */
	private Runnable labelRunnable;

	/**
	 * Entering modes 3 and 4 in split mode needs every page's size to decide which pages split.
	 * getPageMap is slow, so it runs in the background behind a waiting dialog and applyLayout
	 * runs once it completes; all other cases apply the layout at once.
	 */
	private void chooseLayout(int mode)
	{
		if (mode > 2 && splitMode)
		{
			AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dia)
					{
						AppUtils.runAsyncTask(() -> {
								// 오래 걸림. background thread에서 실행
								pageInfoMap = fileSource.getPageMap();
								AppUtils.dismissQuietly(dia);
							}, () -> applyLayout(mode), ImageRecycleViewHorizontal.this);
					}
				});
		}
		else applyLayout(mode);
	}

	private boolean adjustSlideSeconds(int delta)
	{
		// Handles volume keys during a slideshow when slideMode bit 0x10000 is set. The low byte
		// of slideMode is the seconds per slide, clamped to 1..180, so at 1 second a -1 step stays
		// at 1. It returns true even when nothing changes, which consumes the key.
		if (!(slideshowActive && (MainActivity.slideMode & 0x10000) != 0)) return false;

		int oldSeconds = MainActivity.slideMode & 0xff;
		int newSeconds;
		if (delta < 0) newSeconds = Math.max(1, delta + oldSeconds);
		else newSeconds = Math.min(180, delta + oldSeconds);

		String text;
		// In scan mode (bit 0x8000) the scroll is restarted with scrollSlideshow, so the new speed
		// applies to the remaining distance.
		if ((MainActivity.slideMode & 0x8000) != 0)
		{
			// 가로스캔
			if (oldSeconds != newSeconds)
			{
				MainActivity.slideMode = (MainActivity.slideMode & ~0xff) | newSeconds;
				scrollSlideshow();
			}
			// A zero low byte in moveInImage turns off slideshow toasts, so it returns right away
			// without showing the new seconds.
			if ((MainActivity.moveInImage & 0xff) <= 0) return true;
			text = newSeconds + getString(StringIds.sec);
		}
		else
		{
			if (oldSeconds != newSeconds)
			{
				// The deadline moves by the difference, so the time already spent on the slide is
				// kept. Example: 3000 ms left with 5 s changed to 6 s leaves 4000 ms, and the bar
				// maximum becomes 6 * 10 - 1 = 59 tenths.
				slideDeadline = slideDeadline - oldSeconds * 1000L + newSeconds * 1000L;
				timerBar.setMax(newSeconds * 10 - 1);
				MainActivity.slideMode = (MainActivity.slideMode & ~0xff) | newSeconds;
				tickSlideshow();
				oldSeconds = newSeconds;
			}
			if ((MainActivity.moveInImage & 0xff) <= 0) return true;
			text = oldSeconds + getString(StringIds.sec);
		}

		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Compares the longer side with ImageViewView.getBitmapMax(), where a limit of 0 or less means
	 * no limit. With a limit of 4096, a 3000x5000 bitmap fails because 5000 > 4096.
	 */
	static boolean isBitmapWithinLimit(Bitmap b)
	{
		int size = Math.max(b.getWidth(), b.getHeight());
		int limit = ImageViewView.getBitmapMax();
		return limit <= 0 || size <= limit;
	}

	private void showSlideDescription(String tag)
	{
		SlideshowSettings ss;
		// Scan-mode slideshows (slideMode bit 0x8000) use a different description text from timed
		// ones.
		if ((MainActivity.slideMode & 0x8000) != 0)
		{
			// 가로모드 스캔
			ss = new SlideshowSettings(this, false, true, StringIds.slide_desc5, tag);
		}
		else
			ss = new SlideshowSettings(this, false, true, StringIds.slide_desc2, tag);

		ss.resizeDialog();
	}

	/**
	 * Runs once per activity while guideShown is false. It shows the first guide that applies, in
	 * this order: an offer to open the file as text after an error, the brightness dialog, the
	 * rewind guide, the page-order dialog, the reopen dialog, then the rating prompt. The
	 * auto-next slideshow is started at the end.
	 */
	private void runStartupGuides()
	{
		if (!guideShown)
		{
			// With an error shown for a ready source not opened from the launcher, the positive
			// button returns the path with force-textviewer and delete-history to the caller and
			// finishes.
			if (errorShown && fileSource.isReady() && !fromLauncher)
			{
				guideShown = true;
				new MessageDialog(this, getString(StringIds.guide),
					getString(StringIds.launchastext),
					getString(StringIds.textviewer),
					getString(StringIds.closefile)) {
					@Override
					public void onNegative()
					{
						if (dismissed) ImageRecycleViewHorizontal.this.finish();
					}

					@Override
					public void onPositive()
					{
						Intent i2 = new Intent();
						i2.putExtra("file", fileSource.getUri().getPath());
						i2.putExtra("force-textviewer", true);
						i2.putExtra("delete-history", true);
						ImageRecycleViewHorizontal.this.setResult(RESULT_OK, i2);
						ImageRecycleViewHorizontal.this.finish();
					}
				}.showDialog();
			}
			else
			{
				int flags = MainActivity.viewMode;
				// viewMode bit 1 enables the brightness dialog; when bit 0x10 is also set it
				// appears only if BrightnessDialogBase.shouldShowAd() returns true.
				if ((flags & 1) > 0 && ((flags & 0x10) == 0 || ((flags & 0x10) > 0 && BrightnessDialogBase.shouldShowAd())))
				{
					guideShown = true;
					showBrightnessDialog();
				}
				else if (atEndOnOpen)
				{
					atEndOnOpen = false;
					showRewindGuide();
				}
				else if (!continueFlag && !nextFlag && (MainActivity.viewMode & 4) > 0)
				{
					guideShown = true;
					if (!errorShown) showPageOrderDialog();
				}
				else if (!launchingViewer && reopenPosition >= 0)
				{
					guideShown = true;
					showReopenDialog();
				}
				else if (!resumePending && !MainActivity.noticeShown && !autoNextMode)
				{
					guideShown = MainActivity.noticeShown = AppUtils.showRatingIfNeeded(this);
				}
			}

			// A dialog now covers the pages, so auto-next is cancelled rather than left to turn
			// pages under it.
			if (autoNextMode && guideShown)
			{
				cancelAutoNext();
			}
			guideShown = true;
		}

		if (resumePending)
		{
			resumePending = false;
			updateMenuButtons();
			updatePageLabelAll();
		}
		if (autoNextMode)
		{
			// slideshowActive is checked under the activity lock, the same lock
			// waitAndStartSlideshow holds when it posts startSlideshow.
			synchronized (this)
			{
				if (!slideshowActive)
				{
					startSlideshow();
				}
			}
		}
	}

	private void showStructureButton(View r)
	{
		Button b = (Button)r.findViewById(ViewIds.helpbtn);
		b.setVisibility(View.VISIBLE);
		b.setText(StringIds.showstructure2);
		b.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					StructureActivity.open(ImageRecycleViewHorizontal.this, fileSource.getUri().getPath());
					ImageRecycleViewHorizontal.this.finish();
				}});
	}

	/**
	 * Scan slideshow: it smooth-scrolls the whole remaining distance in one call, timed at the
	 * slide seconds per page width. From the last attached child it takes the part still hidden.
	 * Example: 5 s, pageWidth 1000, 10 items, last child at position 3 with 400 px visible gives
	 * 1000 * 7 - 400 = 6600 px over 5000 * 6600 / 1000 = 33000 ms.
	 */
	private void scrollSlideshow()
	{
		View l = recycler.getChildAt(recycler.getChildCount() - 1);
		int pos = recycler.getChildViewHolder(l).getAdapterPosition();
		Rect rt = new Rect(0, 0, l.getWidth(), l.getHeight());
		int visible = l.getLocalVisibleRect(rt) && rt.width() < pageWidth ? rt.width() : 0;
		int maxUnvisible = pageWidth * (pageAdapter.getItemCount() - pos) - visible;
		float f = (MainActivity.slideMode & 0xff) * 1000;
		int dx;
		// The extra 10 px carries the scroll past the end. Mode 2 lays items out reversed, so the
		// direction is negative.
		if (viewMode == 2)
			dx = -maxUnvisible - 10;
		else dx = maxUnvisible + 10;
		recycler.smoothScrollBy(dx, 0, null, (int)(f * maxUnvisible / pageWidth));

		slideshowActive = true;
	}

	private String getSortName()
	{
		// Maps the intent's sort code to one of nine labels; 0 yields null, so the menus get no
		// sort name. Examples: 255 gives index 8, 9 gives 9 - 2 = 7, 14 gives 14 - 8 = 6, 7 gives
		// 7 % 6 = 1 and 12 gives 12 % 8 = 4.
		int sort = getIntent().getIntExtra("sort", 0);
		if (sort == 0) return null;

		int sidx;
		if (sort == 255) sidx = 8;
		else
		{
			if (sort == 8 || sort == 9)
				sidx = sort - 2;
			else if (sort == 14 || sort == 15)
				sidx = sort - 8;
			else if (sort == 0 || sort == 1 || sort == 6 || sort == 7)
				sidx = sort % 6;
			else sidx = sort % 8;
		}
		return new String[]{
			getString(StringIds.sort_name_up),
			getString(StringIds.sort_name_dw),
			getString(StringIds.sort_date_up),
			getString(StringIds.sort_date_dw),
			getString(StringIds.sort_size_up),
			getString(StringIds.sort_size_dw),
			getString(StringIds.sort_ext_up),
			getString(StringIds.sort_ext_dw),
			getString(StringIds.random)}[sidx];
	}

	private void hideMenuButtons()
	{
		menuButton.setVisibility(View.GONE);
		menuButton2.setVisibility(View.GONE);
	}

	/**
	 * Runs on the background task from onCreate, so any view change is posted with runOnUiThread.
	 * It resolves an OpenResult, chooses viewMode, pagePart and currentPageEntry, sets up archive
	 * progress updates, fixes invalid modes, builds pageIndexMap and registers the battery
	 * receiver. Every early return leaves fileSource null, and the completion step in onCreate
	 * then calls finish.
	 */
	private void loadIntentFile(boolean orientationChanged)
	{
		Intent intent = getIntent();
		TextView desc = null;
		ImageViewActivity.OpenResult result;
		// Launcher openings hand over their result through the static
		// ImageViewLauncher.currentState, which is cleared here so it is used once.
		if (fromLauncher)
		{
			result = ImageViewLauncher.currentState;
			ImageViewLauncher.currentState = null;
			if (result == null)
			{
				finish();
				return;
			}

			final ImageViewActivity.OpenResult launched = result;
			runOnUiThread(() -> openTextViewer(launched));
		}
		else
		{
			if (orientationChanged)
			{
				desc = (TextView)findViewById(ViewIds.desc);
				final TextView descView = desc;
				runOnUiThread(() -> descView.setVisibility(View.VISIBLE));
			}
			result = ImageViewActivity.parseOpenIntent(this, intent, intent.getBooleanExtra("match-exact", false), desc);

			if (result != null)
			{
				// Error code 13 returns quietly, and 15 shows a toast and finishes; both leave
				// fileSource unset.
				if (result.errorCode == 13 || result.errorCode == 15)
				{
					if (result.errorCode != 13)
					{
						runOnUiThread(() -> showNoFileAndFinish());
					}
					return;
				}
			}

			if (result == null || result.source == null)
			{
				// 해당 파일을 열 수 없는 경우
				final ImageViewActivity.OpenResult fresult = result;
				runOnUiThread(new Runnable(){
						@Override public void run()
						{
							Toast.makeText(ImageRecycleViewHorizontal.this, StringIds.nofile, Toast.LENGTH_SHORT).show();
							AppUtils.reportError(ImageRecycleViewHorizontal.this,
								fresult != null ? "code:" + fresult.errorCode + "\nerror:" + fresult.error : null,
								ImageRecycleViewHorizontal.this::finish);
						}});
				return;
			}
		}

		splitMode = (MainActivity.fontIndex & 0x100000) != 0;

		// When nextAlgorithm bits 8 to 23 are all clear, opening the next file or running
		// auto-next starts at page 0, on the first half chosen by mapPageSideAlt for the mode.
		if (!orientationChanged && (MainActivity.nextAlgorithm & 0xffff00) == 0 && (nextFlag || autoNextMode))
		{
			// 다음 열기 모드, 그리고 자동넘김 모드에서는 처음부터 시작함.
			result.matchExact = true;
			PageLocation index = result.index;
			index.major = 0;
			index.minor = 0;
			result.part = ImageViewView.mapPageSideAlt(result.pageMode);
		}

		MainActivity.currentUri = (fileSource = result.source).getUri();
		continueFlag = result.reopen;

		boolean forceLast = getIntent().getBooleanExtra("force-last", false);
		boolean dcim = getIntent().getBooleanExtra("dcim", false);
		boolean enableReopen = (MainActivity.viewMode & 0x20) != 0 || fromLauncher;
		// Only for sources where getHeight2() is 1, and only when no forced position applies
		// (force-last, dcim, exact match or re-creation), is a remembered position considered.
		// With reopening enabled (viewMode bit 0x20 or launcher), the last-read page becomes
		// reopenPosition when it differs from the saved one, and the view opens at the saved
		// location so the reopen dialog can offer the jump.
		if (fileSource.getHeight2() == 1 && !forceLast && !dcim && !result.matchExact && !orientationChanged)
		{
			if (result.reopen && enableReopen)
			{
				if (result.sameFile && result.index.major < fileSource.size())
				{
					int major = result.index.major;
					if (major != result.savedIndex.major || result.part != result.savedPart)
					{
						reopenPosition = major;
						reopenPart = result.part;
					}
				}
				else if (!result.sameFile && result.prevIndex < fileSource.size())
				{
					int prev = result.prevIndex;
					if (prev != result.savedIndex.major || result.prevPart != result.savedPart)
					{
						reopenPosition = prev;
						reopenPart = result.prevPart;
					}
				}

				// 이전 모드/위치로 되돌림
				pagePart = result.savedPart;
				currentPageEntry = result.savedIndex;
				viewMode = result.pageMode;
			}
			else if ((MainActivity.viewMode & 0x80) == 0)
			{
				// With bit 0x80 clear, a previous index opens directly at that page and half,
				// without a dialog.
				if (result.prevIndex >= 0)
				{
					PageLocation p = new PageLocation();
					p.index = fileSource.size();
					p.extra = p.major = result.prevIndex;
					currentPageEntry = p;
					viewMode = result.pageMode;
					pagePart = result.prevPart;
				}
				else
				{
					viewMode = result.pageMode;
					pagePart = result.part;
					currentPageEntry = result.index;
				}
			}
			else
			{
				pagePart = result.savedPart;
				currentPageEntry = result.savedIndex;
				viewMode = result.pageMode;
			}
		}
		else
		{
			viewMode = result.pageMode;
			pagePart = result.part;
			currentPageEntry = result.index;
		}

		// A bytes-per-pixel value of 100 marks an ArchivePageSource, cast here. While not every
		// page is loaded, each progress report refreshes the header label with a "(count)" suffix
		// and starts decoding visible items whose page has arrived but still has no bitmap.
		if (fileSource.getBytesPerPixel() == 100)
		{
			ArchivePageSource sr = (ArchivePageSource)fileSource;
			if (sr.getLoadedCounts().size() < sr.size())
			{
				// 아직 전부 로딩되지 않았음. 로딩되는 대로 갱신한다
				sr.setListener(new ArchivePageSource.LoadListener(){
						@Override public void onProgress(Set loadedPages, int total)
						{
							pageCountSuffix = loadedPages.size() == total ? "" : "(" + loadedPages.size() + ")";
							runOnUiThread(new Runnable(){
									@Override public void run()
									{
										int pos = getCurrentPosition();
										updatePageLabel(getPageIndexOf(pos), getPageHeight(pos), pageView, 0);
									}});
							int childCount = recycler.getChildCount();
							for (int i = 0; i < childCount; i++)
							{
								View v = recycler.getChildAt(i);
								// A null child ends the whole scan, not just this item.
								if (v == null) return;

								ItemViewHolder vh = (ItemViewHolder)recycler.findContainingViewHolder(v);
								if (vh != null)
								{
									int pos = vh.getAdapterPosition();
									int idx = getPageIndexOf(pos);
									if (loadedPages.contains(idx))
									{
										Drawable dr = vh.icon.getDrawable();
										if (dr == null || ((BitmapDrawable)dr).getBitmap() == null)
											loadPageAsync(vh, idx, getPageHeight(pos));
									}
								}
							}
						}

						@Override public void onError(int errorCode, String s)
						{
						}
					});
			}
		}

		// Any mode outside 1..4 is normalised: -2, -4 and -6 become right-to-left mode 2 and
		// everything else becomes mode 1. The half is reset, and the choice is written to the low
		// byte of pageModePref and saved.
		if (viewMode != 1 && viewMode != 2 && viewMode != 3 && viewMode != 4)
		{
			if (viewMode == -2 || viewMode == -4 || viewMode == -6)
				viewMode = 2;
			else viewMode = 1;
			pagePart = 0;

			MainActivity.pageModePref = (MainActivity.pageModePref & ~0xff) | viewMode;
			MainActivity.saveSettings(this);
		}

		// A negative major index signals the end position, which leads runStartupGuides to show
		// the rewind guide.
		atEndOnOpen = result.index.major < 0;
		// Split layouts need every page's size up front, so they take the source's page map;
		// otherwise sizes are collected lazily into a fresh synchronized map.
		pageInfoMap = (viewMode > 2 && splitMode) ? result.source.getPageMap()
			: Collections.synchronizedMap(new HashMap<>());

		buildPageMap(viewMode, result.source.size());

		ImageViewView.findPosition(currentPageEntry, fileSource, this);
		// The receiver is registered only once a file has loaded; onDestroy unregisters it inside
		// a try because the early returns above skip registration.
		if (Build.VERSION.SDK_INT > 33)
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Rebuilds the position-to-page map for a mode. Modes 1 and 2 are the identity. Non-split
	 * modes 3 and 4 give pages 0, 1, 2 the positions 0-1, 2-3, 4-5. In split mode, pages portrait,
	 * landscape, portrait give 0->0, 1->1, 2->1, 3->2; a page with no size entry counts as single.
	 */
	private void buildPageMap(int pageMode, int pageCount)
	{
		pageIndexMap.clear();
		if (pageMode > 2)
		{
			if (!splitMode)
			{
				for (int i = 0, j = 0; i < pageCount; ++i, j += 2)
				{
					pageIndexMap.put(j, i);
					pageIndexMap.put(j + 1, i);
				}
			}
			else
			{
				for (int i = 0, j = 0; i < pageCount; ++i)
				{
					PageSource.ImageItem t = (PageSource.ImageItem)pageInfoMap.get(i);
					if (t != null && t.width > t.height)
					{
						pageIndexMap.put(j++, i);
						pageIndexMap.put(j++, i);
					}
					else
					{
						pageIndexMap.put(j++, i);
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < pageCount; ++i)
			{
				pageIndexMap.put(i, i);
			}
		}
	}

	private void setupRecyclerView()
	{
		if (!fromMain) MainActivity.startTime = System.currentTimeMillis();

		// Reserves room below each image for the per-item page label: 0 when statusBarFlags bits 8
		// to 15 are set, otherwise 3 dp plus the label text size.
		bottomOffset = (MainActivity.statusBarFlags & 0xff00) != 0 ? 0 : AppUtils.dpToPx(this, 3.0F) + getResources().getDimensionPixelSize(DimenResources.maru_row_text_size3);
		// Modes 2 and 4 read right to left, which is done by reversing the horizontal layout
		// rather than reordering items.
		layoutManager.setReverseLayout(viewMode == 2 || viewMode == 4); //] 우>좌 모드는 반전
		pageAdapter = new PageAdapter();
		recycler.setAdapter(pageAdapter);

		recycler.addOnItemTouchListener(new PageTouchListener(this));
		recycler.addOnScrollListener(new RecyclerView.OnScrollListener(){
				@Override public void onScrollStateChanged(RecyclerView rv, int ns)
				{
					// When a fling settles (state 2 to 0) the header label is refreshed. In a scan
					// slideshow, reaching a fully visible last item stops the show and, one second
					// later, asks finishOrNext what to do.
					if (scrollState > 0 && ns == 0)
					{
						if (scrollState == 2) labelRunnable.run();

						if (slideshowActive && (MainActivity.slideMode & 0x8000) != 0
							&& layoutManager.findLastCompletelyVisibleItemPosition() == pageAdapter.getItemCount() - 1)
						{
							stopSlideshow();
							mainHandler.postDelayed(() -> finishOrNext(true, null), 1000L);
						}
					}
					scrollState = ns;
				}

				@Override public void onScrolled(RecyclerView rv, int dx, int dy)
				{
					labelRunnable.run();
				}
			});

		if (fileSource == null)
			showHelpError();
		else
		{
			// A non-empty source whose getWidth2() is 0 or 17 counts as usable and the help panel
			// is hidden; any other value shows the error panel instead of pages.
			if (fileSource.size() != 0 && (fileSource.getWidth2() == 0 || fileSource.getWidth2() == 17))
			{
				findViewById(ViewIds.helpbtns).setVisibility(View.GONE);
			}
			else showHelpError();

			setPageSize(fileSource.getPageIndex(currentPageEntry), pagePart);

			// onWindowFocusChanged defers the startup guides when the source was not ready; they
			// run here once it is.
			if (needsStartup)
			{
				needsStartup = false;
				runStartupGuides();
			}

			sendAnalytics(fileSource);
		}

		// Polling thread for updateRunnable. It loops until finishedFlag is set in onDestroy or by
		// the idle timeout, and ignores interruption.
		new Thread(){
			@Override
			public void run()
			{
				do
				{
					runOnUiThread(updateRunnable);
					try
					{
						Thread.sleep(200L);
					}
					catch (InterruptedException e)
					{ }
				} while (!finishedFlag);
			}
		}.start();
	}

	/**
	 * Runs on a background thread from restoreSessionIfNeeded. Setting resumeState back to -1 lets
	 * a later updateRunnable tick call restoreSessionIfNeeded again.
	 */
	private void openImageViewer()
	{
		launchingViewer = true;
		ImageViewActivity.restoreSession(this, fileSource.getUri().getPath(), reopenPosition);
		launchingViewer = false;
		resumeState = -1;
	}

	private void waitAndOpenImageViewer()
	{
		// Background wait of up to 100 steps of 100 ms (10 s) for the first page and window focus.
		// It gives up as soon as the activity finishes, is destroyed or is stopped, and restores
		// only if the page became ready.
		for (int i = 0; (!pageReady || !windowFocused) && i < 100; ++i)
		{
			AppUtils.sleepQuietly(100L);
			if (isFinishing() || isDestroyed() || stopped) return;
		}

		if (!isFinishing() && !isDestroyed() && pageReady)
		{
			ImageViewActivity.restoreSession(this, fileSource.getUri().getPath(), reopenPosition);
			launchingViewer = false;
			resumeState = -1;
		}
	}

	private void openTextViewer(ImageViewActivity.OpenResult result)
	{
		TextViewActivity.showCloudGuide(this, result.lastFiles);
	}

	/**
	 * Called on the UI thread, so the Handler uses the main looper; the 100 ms delay lets the
	 * toast be queued before finish runs.
	 */
	private void showNoFileAndFinish()
	{
		Toast.makeText(this, StringIds.nofile, Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(this::finish, 100L);
	}

	/**
	 * Body of labelRunnable. A negative position means nothing is laid out yet, so nothing is
	 * updated.
	 */
	private void updateFileName()
	{
		int pos = getCurrentPosition();
		if (pos < 0) return;

		synchronized (fileNameView)
		{
			int pi = getPageIndexOf(pos);
			if (isFileNameShown() && lastFileNamePos != pos)
			{
				lastFileNamePos = pos;
				fileNameView.setText(fileSource.getPageName(fileSource.getPage(pi)));
			}

			updatePageLabel(pi, getPageHeight(pos), pageView, 0);
		}
	}

	/**
	 * Moves one step forward, treating the last attached child as the next target. With three
	 * children, or two with one fully visible, it jumps to that child. Otherwise it first scrolls
	 * the rest of a page wider than the screen, at most one screen at a time, then moves to the
	 * next item or hands off to finishOrNext at the end. In auto-next mode every path that moved a
	 * page falls through to restart the timer.
	 */
	private void goToNextPage()
	{
		int cnt = layoutManager.getChildCount();
		if (cnt == 0) return;

		View l = layoutManager.getChildAt(cnt - 1);
		int pi = layoutManager.getPosition(l);
		if (viewMode != 2 && viewMode != 4)
		{
			if (cnt > 2 || (cnt > 1 && layoutManager.findFirstCompletelyVisibleItemPosition() >= 0))
			{
				// moveInImage bits 8 to 15 choose smooth scrolling; the instant jump posts
				// labelRunnable because onScrolled may not report the final position.
				if ((MainActivity.moveInImage & 0xff00) != 0)
				{
					// 부드럽게
					layoutManager.smoothScrollToPosition(recycler, null, pi);
				}
				else
				{
					layoutManager.scrollToPositionWithOffset(pi, 0);
					mainHandler.postDelayed(labelRunnable, 200L);
				}
				if (!autoNextMode) return;
			}
			else
			{
				// 현재 쪽의 남은 부분 넘기기
				Rect rt = new Rect();
				l.getLocalVisibleRect(rt);
				// Example: a 2500 px child in a 1000 px recycler with its visible rect ending at
				// 1000 scrolls min(1000, 1500) = 1000 px further into the same page.
				if (rt.right < l.getWidth())
				{
					int d = Math.min(recycler.getWidth(), l.getWidth() - rt.right);
					if ((MainActivity.moveInImage & 0xff00) != 0)
					{
						// 부드럽게
						scrollOffset[0] = d;
						mainHandler.post(scrollRunnable);
						return;
					}
					recycler.scrollBy(d, 0);
					return;
				}

				pi = pi + 1;
				if (pi >= pageAdapter.getItemCount())
				{
					// 이게 마지막이면...
					finishOrNext(true, null);
					return;
				}
				if ((MainActivity.moveInImage & 0xff00) != 0)
				{
					layoutManager.smoothScrollToPosition(recycler, null, pi);
				}
				else
				{
					layoutManager.scrollToPositionWithOffset(pi, 0);
					mainHandler.postDelayed(labelRunnable, 200L);
				}
				if (!autoNextMode) return;
			}
		}
		else
		{
			if (cnt > 2 || (cnt > 1 && layoutManager.findFirstCompletelyVisibleItemPosition() >= 0))
			{
				if ((MainActivity.moveInImage & 0xff00) != 0)
				{
					// 부드럽게
					layoutManager.smoothScrollToPosition(recycler, null, pi);
				}
				else
				{
					layoutManager.scrollToPositionWithOffset(pi, 0);
					mainHandler.postDelayed(labelRunnable, 200L);
				}
				if (!autoNextMode) return;
			}
			else
			{
				// 현재 쪽의 남은 부분 넘기기
				Rect rt = new Rect();
				l.getLocalVisibleRect(rt);
				int left = rt.left;
				// In reversed layouts the unseen part of the last child is clipped on the left, so
				// a non-zero left edge is scrolled into view with a negative dx.
				if (left != 0)
				{
					if ((MainActivity.moveInImage & 0xff00) != 0)
					{
						// 부드럽게
						scrollOffset[0] = -left;
						mainHandler.post(scrollRunnable);
						return;
					}
					recycler.scrollBy(-left, 0);
					return;
				}

				pi = pi + 1;
				if (pi >= pageAdapter.getItemCount())
				{
					// 이게 마지막이면...
					finishOrNext(true, null);
					return;
				}
				if ((MainActivity.moveInImage & 0xff00) != 0)
				{
					layoutManager.smoothScrollToPosition(recycler, null, pi);
				}
				else
				{
					layoutManager.scrollToPositionWithOffset(pi, 0);
					mainHandler.postDelayed(labelRunnable, 200L);
				}
				if (!autoNextMode) return;
			}
		}
		startTimerProgress();
	}

	private void toggleSlideshowPause()
	{
		// Scan mode pauses by stopping the scroll and resumes by calling scrollSlideshow, which
		// recomputes the remaining distance from the current position.
		if ((MainActivity.slideMode & 0x8000) != 0)
		{
			// 스캔모드
			if (!slidePaused)
			{
				if ((MainActivity.moveInImage & 0xff) > 0)
					Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT).show();
				recycler.stopScroll();
				slidePaused = true;
				return;
			}
			scrollSlideshow();
		}
		else
		{
			if (!slidePaused)
			{
				timerRunning = false;
				slidePaused = true;
				if ((MainActivity.moveInImage & 0xff) > 0)
					Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT).show();
				// The pause stores the remaining time, for example deadline minus now = 2000 ms;
				// resuming at time T adds T back, giving a new deadline of T + 2000.
				slideDeadline -= System.currentTimeMillis();
				return;
			}
			slideDeadline += System.currentTimeMillis();
			timerRunning = true;
		}

		slidePaused = false;
	}

	/**
	 * Runs on the UI thread in onCreate before any file is loaded. It loads settings, fixes
	 * orientation, reads intent flags, inflates the layout, finds the header views and sets up
	 * ads, then shows the "get ready" panel until setupRecyclerView replaces it.
	 */
	private void applyPreferences()
	{
		SharedPreferences sp = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		MainActivity.initActivity(this);
		MainActivity.loadSettings(sp);

		ImageViewView.transientBitmapMax = sp.getInt("transient-bitmap-max", 0);
		ImageViewView.transientBitmapSoft = sp.getInt("transient-bitmap-soft", 0);

		// An orientation setting of 0 or more, other than 4, is applied directly; otherwise the
		// current orientation is locked.
		int orientation = MainActivity.orientation;
		if (orientation >= 0 && orientation != 4)
		{
			setRequestedOrientation(orientation);
		}
		else
		{
			// 현재 화면 방향을 고정한다
			AppUtils.lockCurrentOrientation(this);
		}

		Intent intent = getIntent();
		fromMain = intent.getBooleanExtra("fromMain", false);
		fromLauncher = intent.getBooleanExtra("fromlauncher", false);
		// Unless the intent says unlocked, the lock state depends on BrowserUtils.isPinNumeric();
		// onResume starts the lock screen for activities not opened from the main screen that
		// remain locked.
		if (intent.getBooleanExtra("unlocked", false))
			unlocked = true;
		else unlocked = !BrowserUtils.isPinNumeric();

		AppUtils.applyTheme(this, false);
		decorView = getWindow().getDecorView();

		if (MainActivity.fullscreenMode > 0)
		{
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// In fullscreen mode 2, whenever the system shows the navigation bar again, the
			// listener hides it again with immersive sticky flags.
			if (MainActivity.fullscreenMode == 2)
				decorView.setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility)
						{
							// 내비게이션 바가 다시 보이면 숨긴다
							if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
							{
								decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
							}
						}
					});
		}

		setContentView(LayoutIds.imagerecycle);

		recycler = (RecyclerView)findViewById(ViewIds.recycleview);
		density = getResources().getDisplayMetrics().density;
		scrollStep = (int)(density * 50.0F);

		layoutManager = new SlideLayoutManager(this, RecyclerView.HORIZONTAL, false);
		recycler.setLayoutManager(layoutManager);

		header = findViewById(ViewIds.ihead);
		if (AppUtils.isLegacyDevice())
		{
			header.setPadding(AppUtils.dpToPx(this, 12.0F), header.getPaddingTop(),
				AppUtils.dpToPx(this, 12.0F), header.getPaddingBottom());
		}
		timeView = (TextView)header.findViewById(ViewIds.itime);
		fileNameView = (TextView)header.findViewById(ViewIds.ifile);
		BrowserUtils.setEllipsizeMode(fileNameView, true);
		pageView = (TextView)header.findViewById(ViewIds.ipage);
		batteryIcon = (ImageView)header.findViewById(ViewIds.ibattery);
		menuButton = (ImageButton)findViewById(ViewIds.menub);
		menuButton2 = (ImageButton)findViewById(ViewIds.menub2);

		adBox = (ViewGroup)findViewById(ViewIds.adbox);
		// Ads are shown when premiumLevel is 0 or less; adHeight is measured now so startAd can
		// size the banner later.
		if (MainActivity.premiumLevel <= 0)
		{
			adBox.setVisibility(View.VISIBLE);
			adHeight = AdBannerController.sizeToFullWidth(adBox, this);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		nextFlag = intent.getBooleanExtra("next", false);
		MainActivity.noticeShown = false;
		ImageViewView.autoNextMode = intent.getIntExtra("autonext", 0);
		// ImageViewView.autoNextMode keeps the raw intent value, and the local flag is true only
		// for value 4.
		autoNextMode = ImageViewView.autoNextMode == 4;
		if (!fromMain && !fromLauncher)
			MainActivity.saveHistory(sp, this);

		recycler.setBackgroundColor(MainActivity.backgroundColor);

		dummyKeyboardView = findViewById(ViewIds.dummy4keyboard);
		applyOverlayVisibility();

		touchSlop = AppUtils.dpToPx(this, 5.0F);

		int colorMode = MainActivity.invertMode;
		// invertMode holds the main filter in its low byte and a secondary filter in the next
		// byte. getColorFilter and applyColorFilter handle only codes 1, 2, 3, 4 and 7, and codes
		// 5 or 6 produce a toast naming the filter, with the main filter taking precedence.
		int mainFilter = colorMode & 0xff;
		int subFilter = (colorMode >> 8) & 0xff;
		if (mainFilter != 5 && mainFilter != 6)
		{
			if (subFilter == 5 || subFilter == 6)
			{
				String s = getString(StringIds.filterlimit5abbr).replace("{0}", getString(ColorSetupActivity2.filterNames[subFilter]));
				Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			String s = getString(StringIds.filterlimit5abbr).replace("{0}", getString(ColorSetupActivity2.filterNames[mainFilter]));
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		}
		showGetReadyHelp();
	}

	/**
	 * Mirror of goToNextPage using the first attached child. A clipped leading edge is scrolled
	 * back by at most one screen, and nothing happens at position 0. A first child wider than the
	 * screen steps back one screen width, and otherwise the view jumps to the previous item.
	 * Auto-next again restarts the timer.
	 */
	private void goToPreviousPage()
	{
		if (layoutManager.getChildCount() == 0) return;

		View l = layoutManager.getChildAt(0);
		int pi = layoutManager.getPosition(l);
		Rect rt = new Rect();
		l.getLocalVisibleRect(rt);
		if (viewMode != 2 && viewMode != 4)
		{
			if (rt.left != 0)
			{
				int d = Math.min(recycler.getWidth(), rt.left);
				if ((MainActivity.moveInImage & 0xff00) != 0)
				{
					// 부드럽게
					scrollOffset[0] = -d;
					mainHandler.post(scrollRunnable);
					return;
				}
				recycler.scrollBy(-d, 0);
				return;
			}
			if (pi <= 0) return; // 그앞에 없음
			if (l.getWidth() > recycler.getWidth())
			{
				if ((MainActivity.moveInImage & 0xff00) != 0)
				{
					scrollOffset[0] = -recycler.getWidth();
					mainHandler.post(scrollRunnable);
				}
				else recycler.scrollBy(-recycler.getWidth(), 0);
			}
			else if ((MainActivity.moveInImage & 0xff00) != 0)
			{
				// 부드럽게
				layoutManager.smoothScrollToPosition(recycler, null, pi - 1);
			}
			else
			{
				layoutManager.scrollToPositionWithOffset(pi - 1, 0);
				mainHandler.postDelayed(labelRunnable, 200L);
			}
			if (!autoNextMode) return;
		}
		else
		{
			// Reversed layouts keep the hidden part of the first child on its right, so the scroll
			// direction is positive here.
			if (rt.right < l.getWidth())
			{
				int d = Math.min(recycler.getWidth(), l.getWidth() - rt.right);
				if ((MainActivity.moveInImage & 0xff00) != 0)
				{
					// 부드럽게
					scrollOffset[0] = d;
					mainHandler.post(scrollRunnable);
					return;
				}
				recycler.scrollBy(d, 0);
				return;
			}
			if (pi <= 0) return; // 그앞에 없음
			if (l.getWidth() > recycler.getWidth())
			{
				if ((MainActivity.moveInImage & 0xff00) != 0)
				{
					scrollOffset[0] = recycler.getWidth();
					mainHandler.post(scrollRunnable);
				}
				else recycler.scrollBy(recycler.getWidth(), 0);
			}
			else if ((MainActivity.moveInImage & 0xff00) != 0)
			{
				// 부드럽게
				layoutManager.smoothScrollToPosition(recycler, null, pi - 1);
			}
			else
			{
				layoutManager.scrollToPositionWithOffset(pi - 1, 0);
				mainHandler.postDelayed(labelRunnable, 200L);
			}
			if (!autoNextMode) return;
		}
		startTimerProgress();
	}

	private void openBookmarkPage(String page)
	{
		// Parses a "page" or "page:part" entry from getPageNames, where page is the zero-based
		// index, and passes it to ImageViewView.addBookmark with the page's name.
		String[] ar = page.split(":");
		int page2 = Integer.parseInt(ar[0]);
		int part = ar.length > 1 ? Integer.parseInt(ar[1]) : 0;

		Uri uri = fileSource.getUri();
		ImageViewView.addBookmark(this, uri, fileSource.getPageName(fileSource.getPage(page2)), page2, part, null);
	}

	/**
	 * Fetches tile info for the page before pos when it is not cached yet, and returns that index.
	 * It returns -1 when the source has no info for it, which ends the preloadPage walk. Example:
	 * pos 5 checks page 4 and returns 4.
	 */
	private int loadPageIndex(int pos)
	{
		int prev = pos - 1;
		if (pageInfoMap.get(prev) == null)
		{
			PageSource.ImageItem tile = fileSource.getTileInfo(fileSource.getPage(prev));
			if (tile != null)
				pageInfoMap.put(prev, tile);
			else prev = -1;
		}
		return prev;
	}

	/**
	 * Re-applies the computed size to every attached item, which is needed after pageWidth changes
	 * because applyImageSize depends on it.
	 */
	private void refreshPageImages()
	{
		if (recycler != null)
		{
			int childCount = recycler.getChildCount();
			for (int i = 0; i < childCount; ++i)
			{
				ItemViewHolder p = (ItemViewHolder)recycler.findContainingViewHolder(recycler.getChildAt(i));
				if (p != null)
				{
					applyImageSize(p.icon, getPageIndexOf(p.getAdapterPosition()));
				}
			}
		}
	}

	private void restoreSessionIfNeeded()
	{
		if (stopped) return;

		resumeState = 0;
		// Restoring only happens when fontIndex bit 0x40000 is set. The viewer is reopened on a
		// background thread, immediately if the first page is ready and the window is focused, or
		// else after waitAndOpenImageViewer polls for both.
		if ((MainActivity.fontIndex & 0x40000) != 0)
		{
			ActivityTracker.reconnectRemote();
			Runnable runnable;
			if (pageReady && windowFocused)
			{
				runnable = () -> openImageViewer();
			}
			else
			{
				launchingViewer = true;
				runnable = () -> waitAndOpenImageViewer();
			}
			AppUtils.runInBackground(runnable, this);
		}
	}

	private void applyLayout(int mode)
	{
		// The page index is read before the map is rebuilt, because positions mean something else
		// afterwards. In half modes the view scrolls to the half that mapPageSideAlt picks for the
		// new mode.
		int pi = getPageIndexOf(getCurrentPosition());
		saveViewMode(mode, getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit());
		buildPageMap(mode, fileSource.size());
		refreshPages();
		if (mode > 2)
			layoutManager.scrollToPositionWithOffset(getPagePosition(pi, ImageViewView.mapPageSideAlt(mode)), 0);
		else layoutManager.scrollToPositionWithOffset(pi, 0);
		mainHandler.postDelayed(labelRunnable, 200L);
	}

	/**
	 * Builds the page text. Mode 2 (zoom view) gives "page+side/total", and mode 1 (per-item
	 * title) prefixes the page name when getPageTitle returns one. Mode 0 (header) gives a
	 * percentage for style 4, otherwise a single page or a range when the first visible page comes
	 * earlier. Pages are shown one-based.
	 */
	private String buildPageLabel(int style, int page, int part, int mode)
	{
		if (errorShown) return "";

		String side;
		if (viewMode > 2) side = ImageViewView.sideLabel(part);
		else side = "";

		if (mode > 1)
			return (page + 1) + side + "/" + fileSource.size();

		if (mode > 0)
		{
			String name = getPageTitle(page);
			if (name != null)
				return name + "   " + (page + 1) + side + "/" + fileSource.size();
			return (page + 1) + side + "/" + fileSource.size();
		}

		// Percentage with one truncated decimal: page index 4 of 8 gives 5 * 1000 / 8 = 625,
		// divided by 10.0 is 62.5%. The last page prints exactly 100%.
		if (style == 4)
		{
			int next = page + 1;
			if (next == fileSource.size())
				return "100" + side + "%";
			return next * 1000 / fileSource.size() / 10.0F + side + "%" + pageCountSuffix;
		}

		// Example range: first visible page index 2 and current index 3 of 10 print "3-4/10", with
		// side labels added in half modes.
		int first = layoutManager.findFirstVisibleItemPosition();
		if (first >= 0)
		{
			if (getPageIndexOf(first) < page)
				return (getPageIndexOf(first) + 1) + ImageViewView.sideLabel(getPageHeight(first)) + "-" + (page + 1) + side + "/" + fileSource.size() + pageCountSuffix;
			return (page + 1) + side + "/" + fileSource.size() + pageCountSuffix;
		}
		return "";
	}

	/**
	 * A change of reading direction re-creates the adapter with reversed layout and keeps the
	 * current position. Moving between whole-page modes (1, 2) and half-page modes (3, 4) goes
	 * through chooseLayout, which rebuilds the map. The new mode is saved to the low byte of
	 * pageModePref.
	 */
	private void changeViewMode(int oldMode, int newMode)
	{
		boolean oldReversed = oldMode == 2 || oldMode == 4;
		boolean newReversed = newMode == 2 || newMode == 4;
		if (oldReversed != newReversed)
		{
			int pos = getCurrentPosition();
			layoutManager.setReverseLayout(newReversed);
			pageAdapter = new PageAdapter();
			recycler.setAdapter(pageAdapter);
			layoutManager.scrollToPositionWithOffset(pos, 0);
			mainHandler.postDelayed(labelRunnable, 200L);
		}
		else
		{
			if ((oldMode > 2) != (newMode > 2))
			{
				chooseLayout(newMode);
				return;
			}
			if (oldMode > 2 && newMode != oldMode)
			{
				saveViewMode(newMode, getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit());
				refreshPages();
				return;
			}
		}
		viewMode = newMode;
		MainActivity.pageModePref = (MainActivity.pageModePref & ~0xff) | (newMode & 0xff);
		MainActivity.saveSettings(this);
	}

	private boolean isFileNameShown()
	{
		// Per-page names go in the header when getHeight2() is 1, or when it is 0 and keepRatio
		// bit 0x10 is set; otherwise the file name is shown.
		return fileSource.getHeight2() == 1 || ((MainActivity.keepRatio & 0x10) != 0 && fileSource.getHeight2() == 0);
	}

	private void showZoomAt(int x, int y)
	{
		// Shows the tapped item's original bitmap in the zoom view, labelled in mode 2. For PDF
		// sources (bytes-per-pixel 11) with keepRatio bit 8, the zoom view also gets the source so
		// it can render that page itself. The back key hides the view and restores the header.
		View v = recycler.findChildViewUnder(x, y);
		if (v == null) return;

		ItemViewHolder vh = (ItemViewHolder)recycler.getChildViewHolder(v);
		if (vh == null) return;

		if (autoNextMode)
		{
			autoNextMode = false;
			stopSlideshow();
		}

		Bitmap current = ((MyImageView2)vh.icon).getOrg();
		if (current != null)
		{
			int pos = vh.getAdapterPosition();
			int pi = getPageIndexOf(pos);
			int part = getPageHeight(pos);

			if (zoomView == null) zoomView = (ImageViewView3)findViewById(ViewIds.zoom);

			zoomView.setImage(current,
				buildPageLabel(MainActivity.statusBarFlags & 0xff, pi, part, 2),
				pageView, getColorFilter());
			if (fileSource.getBytesPerPixel() == 11 && (MainActivity.keepRatio & 8) != 0)
			{
				zoomView.setPageSource(pi, part, (PdfDocumentCache)fileSource);
			}
			zoomView.setVisibility(View.VISIBLE);

			hideMenuButtons();
			fileNameView.setText("(" + getString(StringIds.enlargeani) + ")");
		}
	}

	private void showOptionsMenu(boolean bottom)
	{
		Intent i;
		int flags;

		// Menu style comes from menuButton bits 8 to 15: values 1 and 3 (0x100, 0x300) open the
		// file browser in menu mode, and anything else opens V14MenuActivity. Either way the
		// result returns under request code 11.
		if ((MainActivity.menuButton & 0xff00) != 256 && (MainActivity.menuButton & 0xff00) != 768)
		{
			i = new Intent(this, V14MenuActivity.class);
			i.putExtra("layout", bottom ? LayoutIds.imagemenu_bottom : LayoutIds.imagemenu);
			flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		else
		{
			i = new Intent(this, FSRecycleImageActivity.class);
			i.putExtra("menu", Boolean.TRUE);
			if (fileSource != null)
				i.putExtra("file", AppUtils.uriToPath(fileSource.getUri()));
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}

		i.setFlags(flags);
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("width", decorView.getWidth());
		i.putExtra("sort", getSortName());
		startActivityForResult(i, 11);
	}

	/**
	 * Clearing ImageViewView.autoNextMode too keeps finishWithFile from passing auto-next on to
	 * the next file.
	 */
	private void cancelAutoNext()
	{
		autoNextMode = false;
		ImageViewView.autoNextMode = 0;
		stopSlideshow();
	}

	private void showSideMenuButton()
	{
		menuButton.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)menuButton.getLayoutParams();
		// The top margin clears the header when one is shown (statusBarFlags low byte non-zero),
		// otherwise it is just 5 dp.
		rp.topMargin = (MainActivity.statusBarFlags & 0xff) != 0 ? header.getHeight() + AppUtils.dpToPx(this, 5.0F) : AppUtils.dpToPx(this, 5.0F);
		menuButton.setLayoutParams(rp);
	}

	/**
	 * Writes the mode into the low byte of pageModePref and commits it asynchronously through the
	 * supplied editor.
	 */
	private void saveViewMode(int mode, SharedPreferences.Editor editor)
	{
		viewMode = mode;
		MainActivity.pageModePref = (mode & 0xff) | (MainActivity.pageModePref & ~0xff);
		MainActivity.writeSettings(editor);
		editor.apply();
	}

	private void showBottomMenuButton()
	{
		menuButton2.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)menuButton2.getLayoutParams();
		// Bottom margin is 50 dp for premiumLevel 1 and 100 dp for every other level.
		rp.bottomMargin = AppUtils.dpToPx(this, MainActivity.premiumLevel == 1 ? 50.0F : 100.0F);
		menuButton2.setLayoutParams(rp);
	}

	/**
	 * Replaces the page list with a help panel, with the message chosen by the source's
	 * getWidth2() code. The structure-view button is offered only for local "file" URIs whose
	 * getHeight2() is 0. Setting errorShown makes later binds and labels show placeholders.
	 */
	void showHelpError()
	{
		errorShown = true;
		recycler.setVisibility(View.GONE);
		View v = findViewById(ViewIds.helpbtns);
		v.setVisibility(View.VISIBLE);
		TextView t = (TextView)v.findViewById(ViewIds.desc);
		if (fileSource != null)
		{
			if (fileSource.getWidth2() == 2)
			{
				t.setText(StringIds.invalidimage4);
				if (fileSource.getHeight2() != 0 || !fileSource.getUri().getScheme().equals("file"))
				{
					v.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
				}
				else showStructureButton(v);
			}
			else if (fileSource.getWidth2() == 19)
			{
				t.setText(StringIds.invalidimage9);
				if (fileSource.getHeight2() != 0 || !fileSource.getUri().getScheme().equals("file"))
				{
					v.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
				}
				else showStructureButton(v);
			}
			else if (fileSource.getWidth2() == 18)
			{
				t.setText(StringIds.invalidpass);
				if (fileSource.getHeight2() != 0 || !fileSource.getUri().getScheme().equals("file"))
				{
					v.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
				}
				else showStructureButton(v);
			}
			else if (fileSource.getWidth2() == 6)
			{
				// pdf 라이브러리 로딩 오류
				t.setText(AppUtils.styleHashText(getString(StringIds.pdfliberror) + "\n#"
					+ getString(StringIds.pdfliberror2) + "#"));
				Button b = (Button)v.findViewById(ViewIds.helpbtn);
				b.setText(StringIds.guide);
				b.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v2)
						{
							ImageRecycleViewActivity.openHelpPage(ImageRecycleViewHorizontal.this);
							ImageRecycleViewHorizontal.this.finish();
						}});
			}
			else
			{
				t.setText(StringIds.noimage);
				if (fileSource.getHeight2() != 0 || !fileSource.getUri().getScheme().equals("file"))
				{
					v.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
				}
				else showStructureButton(v);
			}
		}
		else
		{
			t.setText(StringIds.noimage);
			v.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
		}

		t.setTypeface(null, Typeface.ITALIC);
		t.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
	}

	void showReopenNotice()
	{
		View v = findViewById(ViewIds.helpbtns);
		v.setVisibility(View.VISIBLE);
		TextView t = (TextView)v.findViewById(ViewIds.desc);
		t.setVisibility(View.VISIBLE);
		t.setText(StringIds.needreopen);

		// The panel's button is shown only when a source exists to act on.
		if (fileSource == null)
			v.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
		else v.findViewById(ViewIds.helpbtn).setVisibility(View.VISIBLE);
	}

	void showRewindGuide()
	{
		// Offered when viewMode bit 0x100 is set and the file has at least two pages. The positive
		// button jumps to page 0, on the first half for the current mode.
		if ((MainActivity.viewMode & 0x100) == 0 || fileSource.size() < 2) return;

		guideShown = true;

		new MessageDialog(this, getString(StringIds.guide),
			getString(StringIds.rewindclosed),
			getString(StringIds.rewindall), false, true, true, null, false){
			@Override public void onNegative()
			{
				// Either button clears bit 0x100 and saves when isDoNotShowAgain() returns false;
				// the negative one does so only when the dialog was dismissed.
				if (dismissed && !isDoNotShowAgain())
				{
					MainActivity.viewMode &= ~0x100;
					MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				}
			}

			@Override public void onPositive()
			{
				if (!isDoNotShowAgain())
				{
					MainActivity.viewMode &= ~0x100;
					MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				}
				setPageSize(0, ImageViewView.mapPageSideAlt(viewMode));
			}
		}.showDialog();
	}

	public void closeSource()
	{
		if (fileSource != null)
		{
			fileSource.close();
		}
	}

	/**
	 * Replaces a page with a low-memory message. The accent span runs from just after the blank
	 * line to the end. Example: path length 10, cause 5, desc 6, path2 7 gives a span of 12..32,
	 * which is the whole 32-character tail.
	 */
	void showMemoryError(ItemViewHolder holder)
	{
		holder.icon.setBackgroundColor(AppUtils.getDialogColor());
		holder.detail.setVisibility(View.VISIBLE);
		holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));

		String path = getString(StringIds.toolowmem) + "\n" + fileSource.getPageName(fileSource.getPage(getPageIndexOf(holder.getAdapterPosition())));
		String cause = getString(StringIds.image_error);
		String desc = getString(StringIds.rslv_path);
		String path2 = getString(StringIds.caching_path);

		SpannableStringBuilder b = new SpannableStringBuilder(path + "\n\n" + cause + "\n" + desc + "\n" + path2);
		b.setSpan(new ForegroundColorSpan(AppUtils.getAccentColor()), path.length() + 2, path.length() + cause.length() + desc.length() + path2.length() + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.detail.setText(b);
	}

	void finishWithFile(Uri uri, boolean atEnd, boolean forceNext)
	{
		// closedAtEnd makes getHistory save the last item and makes onDestroy delete the file's
		// URI; closedAtStart makes getHistory save position 0.
		if (atEnd) closedAtEnd = true;
		else closedAtStart = true;

		Intent i = new Intent();
		i.putExtra("file", uri.getPath());
		i.putExtra("viewer", "image");
		// Sources with getHeight2() of 1 also return the name of their last page as "lastfile".
		if (fileSource.getHeight2() == 1)
		{
			PageLocation last = fileSource.getPage(fileSource.size() - 1);
			i.putExtra("lastfile", fileSource.getPageName(last));
		}
		// Auto-next carries over to the caller only while the window has focus and the raw
		// auto-next value is 4.
		if (windowFocused && ImageViewView.autoNextMode == 4)
		{
			i.putExtra("autonext", 4);
			i.putExtra("force-next", forceNext);
		}
		i.putExtra("closed", true);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Collects tile info for pages before pos in the background, walking back until it reaches the
	 * previous maxPageDrawn or a page without info. Example: maxPageDrawn 3 and pos 7 fetch pages
	 * 6, 5, 4 and 3. The method is synchronized on the activity.
	 */
	synchronized void preloadPage(int pos)
	{
		if (pos <= maxPageDrawn) return;

		//] 백그라운드에서 앞쪽 페이지 정보를 미리 읽어둔다
		AppUtils.runInBackground(new Runnable(){
				@Override
				public void run()
				{
					int start = maxPageDrawn;
					maxPageDrawn = pos;
					int j = pos;
					do
					{
						j = loadPageIndex(j);
					} while (j > start);
				}}, this);
	}

	void showGetReadyHelp()
	{
		View v = findViewById(ViewIds.helpbtns);
		v.setVisibility(View.VISIBLE);
		((TextView)v.findViewById(ViewIds.desc)).setText(StringIds.getready);
		v.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
	}

	/**
	 * Blocking, so it must run off the UI thread. After the initial delay it waits up to 30 steps
	 * of 100 ms (3 s) for window focus, then posts startSlideshow. It stops early if the show is
	 * already active, the activity is ending or auto-next is off.
	 */
	void waitAndStartSlideshow(int delay)
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (Exception e)
		{ }

		// focus를 받을때까지 최대 3초 기다림
		int i = 0;
		while (i < 30 && !slideshowActive && !finishedFlag && autoNextMode)
		{
			if (!windowFocused)
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{ }
				i++;
				continue;
			}
			synchronized (this)
			{
				runOnUiThread(new Runnable(){
						@Override public void run()
						{
							startSlideshow();
						}});
			}
			break;
		}
	}

	void shareImage(int position)
	{
		// Shares the bitmap currently bound at that position, so positions without a bound holder
		// do nothing. The page details stay in ImageViewActivity.pendingExport for the request-55
		// result in onActivityResult.
		ItemViewHolder holder = (ItemViewHolder)recycler.findViewHolderForAdapterPosition(position);
		if (holder != null)
		{
			Drawable drawable = holder.icon.getDrawable();
			if (drawable != null && drawable instanceof BitmapDrawable)
			{
				final PageSource source = fileSource;
				final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				final PageLocation page = fileSource.getPage(getPageIndexOf(position));
				PageSource.PageDetails item = ImageViewActivity.pendingExport = PageSource.PageDetails.of(source, page, bitmap);
				if (bitmap != null)
					BrowserUtils.shareImage(this, item);
				else Toast.makeText(this, StringIds.invalidimg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void stopSlideshow()
	{
		if (timerBar != null) timerBar.setVisibility(View.GONE);
		// Stopping an active slideshow also sets resumeState to -1, which lets updateRunnable try
		// a session restore later.
		if (slideshowActive)
		{
			if ((MainActivity.slideMode & 0x8000) != 0)
				recycler.stopScroll();
			if ((MainActivity.moveInImage & 0xff) > 0)
				Toast.makeText(this, StringIds.slide_stop, Toast.LENGTH_SHORT).show();
			resumeState = -1;
		}
		timerRunning = false;
		slideshowActive = false;
	}

	ColorFilter getColorFilter()
	{
		// Returns the cached filter for the current low byte of invertMode; each is null until
		// applyColorFilter creates it.
		int ccm = MainActivity.invertMode & 0xff;

		if (ccm == 1) return invertFilter;
		if (ccm == 2) return grayFilter;
		if (ccm == 3) return overlayFilter;
		if (ccm == 4) return darkenFilter;
		if (ccm == 7) return sepiaFilter;
		return null;
	}

	/**
	 * Width of a page item scaled to the available height (pageHeight - bottomOffset).
	 * imageMinMode 4 uses the full page width, imageMinMode 2 lets a page be wider than the
	 * screen, and other modes cap it at pageWidth. Example: trimmed 800x1200, height 2000 and
	 * offset 40 give 800 * 1960 / 1200 = 1306, capped to a 1080 page width.
	 */
	int computeImageWidth(PageSource.ImageItem tile)
	{
		if (MainActivity.imageMinMode == 4) return pageWidth;

		// Crop flag 1 asks for half-page trimming in modes 3 and 4, except for portrait pages in
		// split mode, which stay whole.
		int crop = (viewMode != 3 && viewMode != 4)
			|| ((MainActivity.fontIndex & 0x100000) != 0 && tile.height >= tile.width) ? 0 : 1;
		PageSource.TrimInfo ti = ExifUtils.computeCropLayout(tile.width, tile.height, crop, 0,
			(MainActivity.keepRatio & 0x20) == 0 && (MainActivity.recentFileFlags & 0x2000000) == 0);
		if (MainActivity.imageMinMode == 2)
		{
			return ti.width * (pageHeight - bottomOffset) / ti.height;
		}
		return Math.min(ti.width * (pageHeight - bottomOffset) / ti.height, pageWidth);
	}

	/**
	 * Returns adapter positions, not page indices. With nothing laid out both ends are -1, and the
	 * array holds a single -1.
	 */
	public int[] getVisiblePageIndices()
	{
		int start = layoutManager.findFirstVisibleItemPosition();
		int end = layoutManager.findLastVisibleItemPosition();
		int[] indices = new int[end - start + 1];

		for (int i = start; i <= end; ++i) indices[i - start] = i;

		return indices;
	}

	void startSlideshow()
	{
		if (timerBar == null) timerBar = (ProgressBar)findViewById(ViewIds.timer);
		// The bar counts tenths of a second from full down to 0, so 5 s gives a maximum of 49.
		timerBar.setMax((MainActivity.slideMode & 0xff) * 10 - 1);
		if ((MainActivity.moveInImage & 0xff) > 0)
			Toast.makeText(this, StringIds.slide_start, Toast.LENGTH_SHORT).show();
		startTimerProgress();
		if ((MainActivity.slideMode & 0x8000) != 0)
			scrollSlideshow();
	}

	/**
	 * Decodes a page off the UI thread and, back on it, applies the image or an error panel. A
	 * thrown exception becomes an empty ImageItem, which falls through to the generic error text.
	 * On success the bitmap is removed from the tile before caching, so pageInfoMap keeps sizes
	 * only.
	 */
	void loadPageAsync(ItemViewHolder holder, int page, int part)
	{
		new AsyncTask<Integer, Void, PageSource.ImageItem>(){
			@Override
			protected PageSource.ImageItem doInBackground(Integer... params)
			{
				try
				{
					return fileSource.loadTile(fileSource.getPage(page), pageWidth, pageHeight, part);
				}
				catch (Exception e)
				{
					return new PageSource.ImageItem();
				}
			}

			@Override
			protected void onPostExecute(PageSource.ImageItem tile)
			{
				Bitmap bitmap = tile.bitmap;
				if (bitmap != null)
				{
					// Bitmaps over the size limit are dropped and the item gets the full page box
					// with the long-image message.
					if (!isBitmapWithinLimit(bitmap))
					{
						holder.icon.setImageBitmap(null);
						setImageSize(holder.icon);
						showLongImageError(holder);
					}
					else
					{
						holder.icon.setBackgroundColor(Color.TRANSPARENT);
						holder.detail.setVisibility(View.GONE);
						applyColorFilter(holder.icon, tile.bitmap);
						tile.bitmap = null;
						pageInfoMap.put(page, tile);
						applyImageSize(holder.icon, page);
						showSplitSmartGuide(tile);
					}
					return;
				}

				holder.icon.setImageBitmap(null);
				// Error code to message: 2 invalid image, 19 password, 5 memory, 3 long image, 6
				// PDF library, 8 long file name, 9 animated WebP, 7 still downloading. Other codes
				// get a generic message, or the PDF library message for a .pdf file while
				// pdfSecurityBlocked is set.
				int error = tile.errorCode;
				if (error == 2)
					showPageError(holder, StringIds.invalidimage4, StringIds.image_error4);
				else if (error == 19)
					showErrorOnPage(holder, getString(StringIds.invalidimage9), StringIds.password4);
				else if (error == 5)
					showMemoryError(holder);
				else if (error == 3)
				{
					setImageSize(holder.icon);
					showLongImageError(holder);
				}
				else if (error == 6)
					showPageError(holder, StringIds.pdfliberror, StringIds.pdfliberror2);
				else if (error == 8)
					showPageError(holder, StringIds.filenamelong, StringIds.changenameshort);
				else if (error == 9)
					showPageError(holder, StringIds.webpani_err, StringIds.webpani_err2);
				else if (error == 7)
					showPageError(holder, StringIds.downloading2, StringIds.showafterdone);
				else if (!"pdf".equals(AppUtils.getExtension(fileSource.getName())) || !PdfDocumentCache.pdfSecurityBlocked)
					showPageError(holder, StringIds.invalidimage6, 0);
				else
					showPageError(holder, StringIds.pdfliberror, StringIds.pdfliberror2);
				applyImageSize(holder.icon, page);
			}
		}.execute(0);
	}

	void updateMenuButtons()
	{
		// The low byte of menuButton picks the style: 1 side button, 3 bottom button, 2 or 4
		// neither. Other values leave the buttons unchanged.
		int menuStyle = MainActivity.menuButton & 0xff;
		if (menuStyle == 1)
		{
			menuButton2.setVisibility(View.GONE);
			showSideMenuButton();
		}
		else if (menuStyle == 2 || menuStyle == 4)
		{
			hideMenuButtons();
		}
		else if (menuStyle == 3)
		{
			menuButton.setVisibility(View.GONE);
			showBottomMenuButton();
		}
	}

	void showSplitSmartGuide(PageSource.ImageItem tile)
	{
		// Offered once per activity, only with split mode off, in modes 3 or 4, with stateFlags
		// bit 0x200000 clear, and only after a portrait page (height > width) has decoded.
		if (!splitMode && !splitGuideShown && (MainActivity.stateFlags & 0x200000) == 0 && viewMode > 2)
		{
			int w = tile.width;
			if (w > 0 && tile.height > w)
			{
				splitGuideShown = true;
				new MessageDialog(this, getString(StringIds.guide), getString(StringIds.splitsmart_desc2), getString(StringIds.ook), false,
					true, true, getString(StringIds.info), false) {
					@Override
					public void onNegative()
					{
						if (!isDoNotShowAgain())
						{
							MainActivity.stateFlags |= 0x200000;
							MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
						}
						if (dismissed)
						{
							BrowserUtils.openUrl(ImageRecycleViewHorizontal.this, "https://blog.example/splitsmart");
						}
					}

					@Override
					public void onPositive()
					{
						// Accepting turns on split mode and reopens the file so loadIntentFile
						// builds the split map.
						MainActivity.fontIndex |= 0x100000;
						if (!isDoNotShowAgain())
						{
							MainActivity.stateFlags |= 0x200000;
						}
						MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
						ImageRecycleViewHorizontal.this.reopenMe(null);
					}
				}.showDialog();
			}
		}
	}

	@Override
	public PageSource getSource()
	{
		return fileSource;
	}

	/**
	 * Reports the current view mode, 1 to 4, through this ReaderControl method.
	 */
	@Override
	public int getPageCount()
	{
		return viewMode;
	}

	/**
	 * One-based page number plus the side label for the position's half.
	 */
	String getPageLabel(int pos)
	{
		return (getPageIndexOf(pos) + 1) + ImageViewView.sideLabel(getPageHeight(pos));
	}

	@Override
	public String getHistory()
	{
		// Builds the history entry, or null when none should be saved: no source or layout, an
		// empty source, getWidth2() of 2 or 6, dcim or sorted openings, or a split position not
		// yet mapped (part -1). Half modes convert the position into a page index and a half.
		if (fileSource != null && layoutManager != null && fileSource.size() != 0
			&& fileSource.getWidth2() != 2 && fileSource.getWidth2() != 6)
		{
			Intent i = getIntent();
			if (i.getBooleanExtra("dcim", false)) return null;
			if (getIntent().getIntExtra("sort", 0) > 0) return null;

			int pos;
			// The closed-at flags override the visible position, so closing from the end prompt
			// records the last item.
			if (closedAtStart) pos = 0;
			else if (closedAtEnd) pos = pageAdapter.getItemCount() - 1;
			else pos = getCurrentPosition();

			int part = 0;
			if (viewMode > 2)
			{
				part = getPageHeight(pos);
				if (part < 0)
				{
					// 아직 loading 되지 않았음
					return null;
				}
				pos = getPageIndexOf(pos);
			}
			return ImageViewView.buildHistory(fileSource, fileSource.getPage(pos),
				part, viewMode, -1, closedAtEnd, keepHistory);
		}
		return null;
	}

	@Override
	public String getPageTitle(int pos)
	{
		// Page names are returned only for header styles 4 and up; lower styles give an empty
		// string.
		if ((MainActivity.statusBarFlags & 0xff) >= 4)
			return fileSource.getPageName(fileSource.getPage(pos));
		return "";
	}

	/**
	 * Modes 1 and 2 return the position itself, and non-split modes 3 and 4 halve it, so position
	 * 5 is page 2. Split mode looks the position up and throws when it is missing from the map.
	 */
	@Override
	public int getPageIndexOf(int pos)
	{
		int half;
		synchronized (pageIndexMap)
		{
			if (viewMode <= 2) return pos;

			if (splitMode)
			{
				Integer p = pageIndexMap.get(pos);
				if (p == null)
					throw new RuntimeException();
				return p;
			}
			half = pos / 2;
		}
		return half;
	}

	void refreshPages()
	{
		recycler.setBackgroundColor(MainActivity.backgroundColor);
		pageAdapter.notifyDataSetChanged();
		// Redraws every item, for example after a color or mode change, and rebuilds the header
		// label from the current position.
		pageView.setText(getPageUri(MainActivity.statusBarFlags & 0xff));
	}

	@Override
	public String getPagePath(int page)
	{
		return getPageTitle(page);
	}

	void updatePageLabelAll()
	{
		int pos = getCurrentPosition();
		updatePageLabel(getPageIndexOf(pos), getPageHeight(pos), pageView, 0);
		int p = layoutManager.findFirstVisibleItemPosition();
		if (p < 0) return;

		for (int end = layoutManager.findLastVisibleItemPosition(); p <= end; ++p)
		{
			ItemViewHolder holder = (ItemViewHolder)recycler.findViewHolderForAdapterPosition(p);
			if (holder != null)
			{
				// Per-item titles are shown when the header style is non-zero and statusBarFlags
				// bits 8 to 15 are clear, which is also when bottomOffset reserves space for them.
				if ((MainActivity.statusBarFlags & 0xff) != 0 && (MainActivity.statusBarFlags & 0xff00) == 0)
				{
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setTextColor(AppUtils.darkenColor(MainActivity.backgroundColor));
					updatePageLabel(getPageIndexOf(p), getPageHeight(p), holder.title, 1);
					holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
				}
				else holder.title.setVisibility(View.GONE);
			}
		}

		pageAdapter.notifyDataSetChanged();
	}

	@Override
	public String getPageUri(int style)
	{
		int pos = getCurrentPosition();
		return buildPageLabel(style, getPageIndexOf(pos), getPageHeight(pos), 0);
	}

	/**
	 * Timed slideshows only, not scan mode. It sets the deadline to now plus the seconds and fills
	 * the bar, for example 5 s gives a deadline 5000 ms ahead and a progress of 49.
	 */
	void startTimerProgress()
	{
		if (timerBar != null && (MainActivity.slideMode & 0x8000) == 0)
		{
			timerBar.setVisibility(View.VISIBLE);
			timerRunning = true;
			slidePaused = false;
			long now = System.currentTimeMillis();
			int setting = MainActivity.slideMode;
			slideDeadline = now + (setting & 0xff) * 1000;
			timerBar.setProgress((setting & 0xff) * 10 - 1);
		}
	}

	/**
	 * Preloading is skipped in split mode because the page map already holds every size.
	 */
	@Override
	public void setCurrentPosition(int pos)
	{
		if (!splitMode) preloadPage(getPageIndexOf(pos));
	}

	/**
	 * Called every 200 ms from updateRunnable while auto-next is on. When time runs out it moves
	 * to the next item and restarts the timer, or calls finishOrNext after the last item.
	 * Otherwise the bar shows remaining tenths, for example 3400 ms gives 34.
	 */
	void tickSlideshow()
	{
		if (!timerRunning) return;

		slideshowActive = true;

		long remain = slideDeadline - System.currentTimeMillis();
		if (remain <= 0L)
		{
			timerRunning = false;
			if (getCurrentPosition() + 1 < pageAdapter.getItemCount())
			{
				goToNextPage();
				startTimerProgress();
			}
			else
			{
				// 마지막 페이지
				finishOrNext(true, null);
			}
		}
		else
			timerBar.setProgress(Math.max(0, (int)(remain / 100L)));
	}

	/**
	 * Jumps to the item for a page and half, updates the header and sets pageReady, which lets a
	 * pending viewer restore go ahead.
	 */
	@Override
	public void setPageSize(int pi, int part)
	{
		layoutManager.scrollToPositionWithOffset(getPagePosition(pi, part), 0);
		if (!splitMode) preloadPage(pi);
		updatePageLabel(pi, part, pageView, 0);
		pageReady = true;
	}

	void showPageOrderDialog()
	{
		// List index is mode - 1, and an out-of-range mode preselects the first entry.
		int m = viewMode == 1 || viewMode == 2 || viewMode == 3 || viewMode == 4 ? viewMode - 1 : 0;

		new ListDialog(this,
			getString(StringIds.pageorder2),
			new String[]{
				getString(StringIds.left_right),
				getString(StringIds.right_left),
				getString(StringIds.left_right_crop),
				getString(StringIds.right_left_crop)}, m){
			@Override public void onChosen()
			{
				changeViewMode(viewMode, selectedPosition + 1);
			}
		}.show();
	}

	/**
	 * Takes an adapter position, not a page index.
	 */
	@Override
	public void goToPage(int pos)
	{
		layoutManager.scrollToPositionWithOffset(pos, 0);
		mainHandler.postDelayed(labelRunnable, 200L);
	}

	void updateClock()
	{
		String formattedTime = "";
		int clockData = MainActivity.statusBarFlags & 0xff;

		// Header styles 1 and 8 show the clock, and 2 and 16 show time in use. Style 0 returns
		// before the file name and battery updates; any other style sets empty clock text.
		switch (clockData)
		{
			case 1:
			case 8:
				clockDate.setTime(System.currentTimeMillis());
				if (clockFormat == null) clockFormat = AppUtils.getTimeFormat();
				formattedTime = clockFormat.format(clockDate);
				break;

			case 2:
			case 16:
				String elapsed = ImageViewView.elapsedText(this);
				if (elapsed == null)
					formattedTime = getString(StringIds.below1m);
				else formattedTime = elapsed + " " + getString(StringIds.using);
				break;

			case 0:
				return;
		}

		if (!formattedTime.equals(lastClockText))
		{
			lastClockText = formattedTime;
			timeView.setText(formattedTime);
		}

		if (isFileNameShown())
		{
			int pos = getCurrentPosition();
			TextView t = fileNameView;
			synchronized (t)
			{
				if (pos >= 0 && lastFileNamePos != pos)
				{
					lastFileNamePos = pos;
					fileNameView.setText(fileSource.getPageName(fileSource.getPage(getPageIndexOf(pos))));
				}
			}
		}
		if (MainActivity.batteryChanged)
		{
			updateHeaderIcon();
			MainActivity.batteryChanged = false;
		}
	}

	/**
	 * Entries are "page" or "page:part" with a zero-based page index; part appears only when the
	 * position is a half (greater than 0).
	 */
	@Override
	public String[] getPageNames()
	{
		int p = layoutManager.findFirstVisibleItemPosition();
		int e = layoutManager.findLastVisibleItemPosition();

		String[] sz = new String[e - p + 1];

		for (int i = p; i <= e; ++i)
		{
			int part = getPageHeight(i);
			if (part > 0)
				sz[i - p] = getPageIndexOf(i) + ":" + part;
			else sz[i - p] = "" + getPageIndexOf(i);
		}

		return sz;
	}

	/**
	 * Bookmarks are offered only for archive and PDF files. They are stored under "bm-img-" plus
	 * the path as a tab-separated list of "name,page:part" with a one-based page. Example: name
	 * "ch1" at page index 4, half 2 stores "ch1,5:2"; an empty name stores ",5:2".
	 */
	void showBookmarkDialog(int position)
	{
		String ext = AppUtils.getExtension(fileSource.getName());
		if (!AppUtils.isArchiveExtension(ext) && !ext.equals("pdf"))
		{
			new MessageDialog(this, getString(StringIds.info), getString(StringIds.notzip), false, false).showDialog();
			return;
		}
		if (position >= pageAdapter.getItemCount())
		{
			Toast.makeText(this, getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}

		final int pos = getPageIndexOf(position);
		final int part = getPageHeight(position);
		String name = fileSource.getPageName(fileSource.getPage(pos));

		String msg = getString(StringIds.addbookmark) + "\n\n- " + getString(StringIds.lineno)
			+ " " + AppUtils.getOrdinalString(this, pos + 1) + ImageViewView.sideLabel(part)
			+ "\n- " + getString(StringIds.file) + ": " + name;
		final String key = "bm-img-" + fileSource.getUri().getPath();
		final SharedPreferences sp = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		final String bookmarks = sp.getString(key, null);
		NameInputDialog3 d = new NameInputDialog3(this, getString(StringIds.bookmark), AppUtils.toStyledText(msg), null){
			@Override
			public void onNameResult(String name)
			{
				String bookmark;
				if (name != null && name.length() != 0)
					bookmark = name + "," + String.valueOf(pos + 1) + ":" + part;
				else bookmark = "," + String.valueOf(pos + 1) + ":" + part;
				// AppUtils.updateRecentList merges the new entry into the existing list before the
				// string is saved.
				String all = bookmarks != null ? AppUtils.updateRecentList(bookmarks.split("\t"), bookmark, true) : bookmark;
				SharedPreferences.Editor edit = sp.edit();
				edit.putString(key, all);
				edit.apply();
				Toast.makeText(ImageRecycleViewHorizontal.this, StringIds.bookmarkadded, Toast.LENGTH_SHORT).show();
			}
		};
		d.setValidator(new NameInputDialog3.NameValidator(){
				@Override
				public boolean validate(TextView msgView, String input)
				{
					// Rejects names that contain a space, or that equal an existing entry's name
					// (the text before its first comma), and shows the matching error.
					if (bookmarks == null || input == null) return true;

					int err;
					if (input.indexOf(' ') < 0)
					{
						err = 0;
						for (String m : bookmarks.split("\t"))
						{
							if (input.equals(m.substring(0, m.indexOf(','))))
							{
								err = StringIds.invalidname2;
								break;
							}
						}
						if (err == 0) return true;
					}
					else err = StringIds.invalidname5;

					msgView.setText(err);
					return false;
				}
			});
		d.resizeDialog();
	}

	void setImageSize(ImageView image)
	{
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		// Full page box, used for error items that have no size of their own.
		lp.height = pageHeight - bottomOffset;
		lp.width = pageWidth;
		image.setLayoutParams(lp);
	}

	/**
	 * Returns the half code for a position: 1 or 2 for a half, 0 for a whole page, -1 for an
	 * unmapped split position. Non-split mode 3 gives even positions 1 and odd ones 2, and mode 4
	 * swaps them.
	 */
	@Override
	public int getPageHeight(int pos)
	{
		if (viewMode > 2)
		{
			if (!splitMode)
			{
				if (viewMode == 3)
					return pos % 2 == 0 ? 1 : 2;
				if (viewMode == 4)
					return pos % 2 == 0 ? 2 : 1;
				return 0;
			}
			Integer page = pageIndexMap.get(pos);
			if (page == null) return -1;

			int value = page;
			// Split mode decides from the neighbours. With map 0->0, 1->1, 2->1 in mode 3,
			// position 1 shares its page with the next one and gets 1, and position 2 shares with
			// the previous one and gets 2.
			if (pos > 0 && pageIndexMap.get(pos - 1).intValue() == value)
				return viewMode == 4 ? 1 : 2;

			int next = pos + 1;
			if (next < pageIndexMap.size() && pageIndexMap.get(next).intValue() == value)
				return viewMode == 4 ? 2 : 1;
		}
		return 0;
	}

	void applyOverlayVisibility()
	{
		// Style 0 hides the header. Styles 4 and 32 hide the clock and show the name, styles below
		// 4 show the clock and make the name invisible while keeping its space, and other styles
		// show both.
		int style = MainActivity.statusBarFlags & 0xff;
		if (style == 0)
		{
			header.setVisibility(View.GONE);
		}
		else
		{
			header.setVisibility(View.VISIBLE);
			applyTheme();
			if (style != 4 && style != 32)
			{
				timeView.setVisibility(View.VISIBLE);
				if (style < 4)
				{
					fileNameView.setVisibility(View.INVISIBLE);
					return;
				}
			}
			else timeView.setVisibility(View.GONE);
			fileNameView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public PageSource.ImageItem loadTile(int page, int part, int width, int height)
	{
		return fileSource.loadTile(fileSource.getPage(page), width, height, part);
	}

	void showPageList()
	{
		// Like showBookmarkDialog, but only archives qualify here. One visible page is bookmarked
		// directly, while several open a chooser.
		if (!AppUtils.isArchiveExtension(AppUtils.getExtension(instance.fileSource.getName())))
		{
			new MessageDialog(this, getString(StringIds.info), getString(StringIds.notzip), false, false).showDialog();
			return;
		}

		final String[] names = getPageNames();
		if (names.length == 1)
		{
			openBookmarkPage(names[0]);
		}
		else if (names.length > 1)
		{
			String[] labels = new String[names.length];
			for (int i = 0; i < names.length; i++)
			{
				labels[i] = FSImageActivity.formatPageLabel(this, names[i], 1);
			}
			new ListDialog(this, getString(StringIds.addbookmark3), labels, 0){
				@Override
				public void onChosen()
				{
					openBookmarkPage(names[selectedPosition]);
				}
			}.show();
		}
	}

	/**
	 * Sizes an item from its cached tile and returns the width used. Without size info the full
	 * pageWidth is used. When computeImageWidth gives 0 the view still gets pageWidth but 0 is
	 * returned, so bindPageView keeps firstWidth at 0 and decodes the next bind synchronously
	 * again.
	 */
	int applyImageSize(ImageView image, int page)
	{
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		PageSource.ImageItem tile = (PageSource.ImageItem)pageInfoMap.get(page);
		int width = pageWidth;
		lp.height = pageHeight - bottomOffset;
		if (tile != null && tile.width != 0 && tile.height != 0 && (width = computeImageWidth(tile)) == 0)
		{
			lp.width = pageWidth;
		}
		else lp.width = width;
		image.setLayoutParams(lp);
		return width;
	}

	void showLongImageError(ItemViewHolder holder)
	{
		holder.icon.setBackgroundColor(AppUtils.getDialogColor());
		holder.detail.setVisibility(View.VISIBLE);
		holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));

		String path = getString(StringIds.longimage6) + "\n" + fileSource.getPageName(fileSource.getPage(getPageIndexOf(holder.getAdapterPosition())));
		String desc = getString(StringIds.longimage8);

		SpannableStringBuilder b = new SpannableStringBuilder(path + "\n\n" + desc);
		// The accent span covers desc, which starts after the two newlines that follow path.
		b.setSpan(new ForegroundColorSpan(AppUtils.getAccentColor()), path.length() + 2, path.length() + desc.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.detail.setText(b);
	}

	void showBrightnessDialog()
	{
		new BrightnessDialogBase(this){
			@Override
			public void onCancelled()
			{
				// Both ways of leaving the dialog store the checkbox in viewMode bit 0x10, save it
				// and then offer the next guide in the same order runStartupGuides uses.
				MainActivity.viewMode = isShowAgainChecked() ? (MainActivity.viewMode | 0x10) : (MainActivity.viewMode & ~0x10);
				MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				showNextGuide();
			}

			@Override
			public void selectPreset(int n)
			{
				super.selectPreset(n);
				MainActivity.viewMode = isShowAgainChecked() ? (MainActivity.viewMode | 0x10) : (MainActivity.viewMode & ~0x10);
				MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				showNextGuide();
			}

			private void showNextGuide()
			{
				if (!continueFlag && !nextFlag && (MainActivity.viewMode & 4) > 0)
				{
					showPageOrderDialog();
				}
				else if (reopenPosition >= 0)
				{
					showReopenDialog();
				}
				else if (!MainActivity.noticeShown)
				{
					MainActivity.noticeShown = AppUtils.showRatingIfNeeded(ImageRecycleViewHorizontal.this);
				}
			}
		}.showDialog();
	}

	void sendAnalytics(PageSource fs)
	{
		try
		{
			// Reports the source kind, extension, URI origin and size range to Firebase Analytics;
			// any exception is swallowed so the viewer is unaffected.
			Bundle b = new Bundle();
			b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, BrowserUtils.getModeCode(fs.getBytesPerPixel()));
			b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY2, AppUtils.getExtension(fs.getName()));
			b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY3, AppUtils.describeUriSource(fs.getUri(), this));
			b.putString(FirebaseAnalytics.Param.ITEM_VARIANT, AppUtils.formatSizeRange(fs.getDataSize()));
			b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, fromLauncher ? "IV-LA" : "IV-MA");
			FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
		}
		catch (Exception e2)
		{}
	}

	/**
	 * 마지막 쪽에서 파일을 닫거나 계속할지 묻는다.
	 */
	void finishOrNext(final boolean autoFinish, final Runnable next)
	{
		// End-of-file handling. A negative endAction closes only when autoFinish is set: -2 closes
		// as at the start, and other negative values close as at the end. Auto-next from a
		// non-launcher opening moves on with force-next. Otherwise a single prompt is shown,
		// either a delete dialog or a close-or-continue dialog.
		if (isFinishing()) return;

		int autoNextMode2;
		if (autoNextMode)
		{
			autoNextMode = false;
			stopSlideshow();
			autoNextMode2 = 2;
		}
		else autoNextMode2 = 0;

		final Uri uri = fileSource.getUri();
		int action = MainActivity.endAction;
		if (action < 0)
		{
			if (autoFinish)
			{
				if (action == -2)
					finishWithFile(uri, false, false);
				else finishWithFile(uri, true, false);
			}
			return;
		}

		if (!fromLauncher && autoNextMode2 > 0 && ImageViewView.autoNextMode == 4)
		{
			// 자동넘김 모드에서는 그냥 넘어감
			finishWithFile(uri, true, true);
			return;
		}

		if (closePromptShown) return;
		closePromptShown = true;

		String path = uri.getPath();
		File file = new File(path);
		final boolean isImage = AppUtils.isImagePath(fileSource.getName());

		// The delete dialog is used for local files when endAction is positive, no continue action
		// is given, and the file is not an image or endAction is 2. After a slideshow it adds a
		// rewind checkbox preset from slideMode bit 0x10.
		if ("file".equalsIgnoreCase(uri.getScheme())
			&& (!isImage || MainActivity.endAction == 2)
			&& MainActivity.endAction > 0 && next == null)
		{
			FileDeleteDialog d = new ImageRecycleViewHorizontalDeleteCallback(this, this, file, true, uri, isImage);
			if (autoNextMode2 == 2)
				d.setCheckBoxes(getString(StringIds.afterrewind).replace("{0}", getString(StringIds.slide)),
					(MainActivity.slideMode & 0x10) != 0, 0);
			d.showDialog();
		}
		else
		{
			MessageDialog d;
			// With a continue action, the negative button runs it and restarts the slideshow if
			// auto-next was on when the prompt opened.
			if (next != null)
			{
				final boolean wasAutoNext = autoNextMode;
				d = new MessageDialog(this,
					getString(StringIds.fileclose),
					getString(StringIds.islast3),
					getString(StringIds.closefile), false, true, false, getString(StringIds.continue2), true){
					@Override
					public void onPositive()
					{
						finishWithFile(uri, false, false);
						closePromptShown = false;
					}

					@Override
					public void onNegative()
					{
						if (dismissed)
						{
							next.run();
							if (wasAutoNext)
							{
								autoNextMode = true;
								startSlideshow();
							}
						}
						closePromptShown = false;
					}
				};
				d.setCheckBoxVisible(true);
			}
			else
			{
				// Keyboard mode picks alternate button labels.
				int l1;
				int l2;
				if (MainActivity.keyboardMode > 0)
				{
					l1 = StringIds.closefile2;
					l2 = StringIds.setup2;
				}
				else
				{
					l1 = StringIds.closefile;
					l2 = StringIds.setup;
				}

				d = new MessageDialog(this,
					getString(StringIds.fileclose),
					AppUtils.toStyledText(getString(StringIds.islast).replace("{0}", "")),
					getString(l1), false, true, false, getString(l2), true){
					@Override
					public void onPositive()
					{
						finishWithFile(uri, true, false);
						closePromptShown = false;
					}

					@Override
					public void onNegative()
					{
						if (dismissed)
							FileDeleteDialog.showDeleteOptions(ImageRecycleViewHorizontal.this, isImage);
						closePromptShown = false;
					}
				};
			}
			d.showDialog();
		}
	}

	void applyColorFilter(ImageView image, Bitmap bmp)
	{
		// Sets the bitmap and applies the filter for the low byte of invertMode. Filters are built
		// once and cached in fields.
		int ccm = MainActivity.invertMode & 0xff;

		image.setImageBitmap(bmp);

		Drawable d = image.getDrawable();
		if (bmp != null)
		{
			if (ccm == 1)
			{
				if (invertFilter == null)
					invertFilter = new ColorMatrixColorFilter(ImageViewView.invertMatrix);
				d.setColorFilter(invertFilter);
			}
			else if (ccm == 2)
			{
				if (grayFilter == null)
				{
					ColorMatrix mx = new ColorMatrix();
					mx.setSaturation(0f);
					grayFilter = new ColorMatrixColorFilter(mx);
				}
				d.setColorFilter(grayFilter);
			}
			else if (ccm == 3)
			{
				if (overlayFilter == null)
					overlayFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.OVERLAY);
				d.setColorFilter(overlayFilter);
			}
			else if (ccm == 4)
			{
				if (darkenFilter == null)
					darkenFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.DARKEN);
				d.setColorFilter(darkenFilter);
			}
			else if (ccm == 7)
			{
				if (sepiaFilter == null)
				{
					// Sepia is grayscale followed by scaling the channels by 1, 0.95 and 0.82,
					// with alpha kept, combined into one matrix.
					ColorMatrix mx = new ColorMatrix();
					mx.setSaturation(0f);
					ColorMatrix mx2 = new ColorMatrix();
					mx2.setScale(1.0f, 0.95f, 0.82f, 1.0f);
					mx.setConcat(mx2, mx);
					sepiaFilter = new ColorMatrixColorFilter(mx);
				}
				d.setColorFilter(sepiaFilter);
			}
			else d.setColorFilter(null);
		}
		else d.setColorFilter(null);
	}

	void openCropActivity()
	{
		// Passes the page index, half, page name and layout direction of the current position to
		// the crop screen.
		int pos = getCurrentPosition();
		Intent i = new Intent(this, CropImageActivity.class);
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("way", viewMode);
		int p = getPageIndexOf(pos);
		i.putExtra("pos", p);
		i.putExtra("part", getPageHeight(pos));
		i.putExtra("name", fileSource.getPageName(fileSource.getPage(p)));
		i.putExtra("width", decorView.getWidth());
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	void showPageError(ItemViewHolder holder, int causeId, int descId)
	{
		showErrorOnPage(holder, getString(causeId), descId);
	}

	/**
	 * Shows an error panel with cause and page name, and, when descId is non-zero, the description
	 * in the accent color. The span starts 2 characters after text, skipping the blank line.
	 */
	void showErrorOnPage(ItemViewHolder holder, String cause, int descId)
	{
		holder.icon.setBackgroundColor(AppUtils.getDialogColor());
		holder.detail.setVisibility(View.VISIBLE);
		holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));

		String text = cause + "\n";
		String path = fileSource.getPageName(fileSource.getPage(getPageIndexOf(holder.getAdapterPosition())));
		if (path != null) text = text + path;
		if (descId != 0)
		{
			String desc = getString(descId);
			SpannableStringBuilder b = new SpannableStringBuilder(text + "\n\n" + desc);
			b.setSpan(new ForegroundColorSpan(AppUtils.getAccentColor()), text.length() + 2, text.length() + desc.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.detail.setText(b);
		}
		else holder.detail.setText(text);
	}

	void saveRecentFiles()
	{
		try
		{
			// Saves lastFiles and the settings in one editor; a failure opens the error report
			// dialog instead of throwing.
			SharedPreferences.Editor e = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit();
			e.putString("lastfiles", MainActivity.lastFiles);
			MainActivity.writeSettings(e);
			e.apply();
		}
		catch (Exception e)
		{
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
		}
	}

	void updatePageLabel(int page, int part, TextView view, int mode)
	{
		// Keeps the last label in pageLabel; the trailing space is appended only to the view's
		// text.
		pageLabel = buildPageLabel(MainActivity.statusBarFlags & 0xff, page, part, mode);
		view.setText(pageLabel + " ");
	}

	void openFileSystemViewer()
	{
		Intent i = new Intent(this, FSRecycleImageActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("file", AppUtils.uriToPath(fileSource.getUri()));
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("width", decorView.getWidth());
		i.putExtra("sort", getSortName());
		startActivity(i);
	}

	/**
	 * Converts a page index and half into an adapter position. Modes 1 and 2 return the index, and
	 * an unmapped page gives 0. Mode 3 with half 2 moves one position forward when that stays in
	 * the map, and so does mode 4 with half 1. For page 2 in non-split mode 3, positions 4 and 5
	 * hold the page, and half 2 from position 4 yields 5.
	 */
	int getPagePosition(int pi, int part)
	{
		if (viewMode < 3) return pi;

		int pos = -1;
		Iterator<Map.Entry<Integer, Integer>> i = pageIndexMap.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry<Integer, Integer> e = i.next();
			if (e.getValue().intValue() == pi)
			{
				pos = e.getKey();
				break;
			}
		}
		if (pos < 0) return 0;

		int pos2 = pos + 1;
		if ((pos2 < pageIndexMap.size() && viewMode == 3 && part == 2)
			|| (viewMode == 4 && part == 1))
			return pos2;
		return pos;
	}

	void applyTheme()
	{
		header.setBackgroundColor(MainActivity.backgroundColor);
		int tc = ImageViewActivity.getThemeTextColor();
		timeView.setTextColor(tc);
		fileNameView.setTextColor(tc);
		pageView.setTextColor(tc);

		updateHeaderIcon();
	}

	void showReopenDialog()
	{
		// Without a stored position it offers the last page. Resetting the field makes the offer
		// one-shot.
		final int pp = reopenPosition < 0 ? fileSource.size() - 1 : reopenPosition;
		reopenPosition = -1;

		String pname = fileSource.getPageName(fileSource.getPage(pp));

		MessageDialog e = new MessageDialog(this, getString(StringIds.lastfile2),
			AppUtils.toStyledText(getString(StringIds.showreopen).replace("{0}", pname)),
			getString(StringIds.movelast), false, true, !fromLauncher, getString(StringIds.noo), false){
			@Override public void onNegative()
			{
				if (!isDoNotShowAgain())
				{
					// When isDoNotShowAgain() is false, declining clears bit 0x20 and sets 0x80,
					// so later openings go straight to the previous page; accepting clears 0x20
					// and sets 0x40.
					MainActivity.viewMode = MainActivity.viewMode & ~0x20 | 0x80;
					MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				}
			}

			@Override public void onPositive()
			{
				if (!isDoNotShowAgain())
				{
					MainActivity.viewMode = MainActivity.viewMode & ~0x20 | 0x40;
					MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				}
				setPageSize(pp, reopenPart);
			}
		};

		e.setCheckBoxVisible(true);
		e.showDialog();
	}

	void updateHeaderIcon()
	{
		// A null icon from buildBatteryIcon hides the battery view.
		batteryBitmap = ResourceBitmaps.buildBatteryIcon(this, ImageViewActivity.getThemeTextColor(), MainActivity.backgroundColor);
		if (batteryBitmap == null)
		{
			batteryIcon.setVisibility(View.GONE);
		}
		else
		{
			batteryIcon.setVisibility(View.VISIBLE);
			batteryIcon.setImageBitmap(batteryBitmap);
		}
	}

	void showLongClickMenu(final int position)
	{
		if (autoNextMode)
		{
			autoNextMode = false;
			stopSlideshow();
		}

		// menuButton bits 8 to 15 equal to 2 or 3 put color settings in place of the slideshow
		// entry.
		final boolean useColorMenu = ((MainActivity.menuButton >> 8) & 0xff) == 2 || ((MainActivity.menuButton >> 8) & 0xff) == 3;

		Resources res = getResources();
		String[] list = new String[4];
		String first = getString(StringIds.selectact1);
		Bitmap[] icons;

		if (useColorMenu)
		{
			list[0] = first;
			list[1] = getString(StringIds.colorsettings);
			list[2] = getString(StringIds.shareimage);
			list[3] = getString(StringIds.showmenu);
			icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(res), ResourceBitmaps.getColorIcon(res),
				ResourceBitmaps.getShareIcon(res), ResourceBitmaps.getMenuIcon(res)};
		}
		else
		{
			list[0] = first;
			list[1] = getString(StringIds.slide);
			list[2] = getString(StringIds.shareimage);
			list[3] = getString(StringIds.showmenu);
			icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(res), ResourceBitmaps.getSlideshowIcon(res),
				ResourceBitmaps.getShareIcon(res), ResourceBitmaps.getMenuIcon(res)};
		}

		new ListDialog(this, getString(StringIds.selectact), list, icons){
			@Override
			public void onChosen()
			{
				int chosen = selectedPosition;
				if (chosen == 0)
				{
					showBookmarkDialog(position);
				}
				else if (chosen == 1)
				{
					if (useColorMenu)
						openColorSetup();
					else showSlideDescription(getPageLabel(position));
				}
				else if (chosen == 2)
				{
					shareImage(position);
				}
				else if (chosen == 3)
				{
					showOpt(null);
				}
			}
		}.show();
	}

	void applyTextColors()
	{
		recycler.setBackgroundColor(MainActivity.backgroundColor);

		// Returns early when nothing is laid out, because the first visible position is then -1.
		int p = layoutManager.findFirstVisibleItemPosition();
		if (p < 0) return;

		for (int last = layoutManager.findLastVisibleItemPosition(); p <= last; ++p)
		{
			ItemViewHolder holder = (ItemViewHolder)recycler.findViewHolderForAdapterPosition(p);
			holder.title.setTextColor(AppUtils.darkenColor(MainActivity.backgroundColor));
			holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
		}
	}

	void showMoreMenu()
	{
		if (autoNextMode)
		{
			autoNextMode = false;
			stopSlideshow();
		}

		// Same menu as showLongClickMenu, but it works on all visible pages and ends with help
		// instead of the options menu.
		final boolean useColorMenu = ((MainActivity.menuButton >> 8) & 0xff) == 2 || ((MainActivity.menuButton >> 8) & 0xff) == 3;

		Resources res = getResources();
		String[] mitemList = new String[4];
		String first = getString(StringIds.selectact1);
		Bitmap[] icons;

		if (useColorMenu)
		{
			mitemList[0] = first;
			mitemList[1] = getString(StringIds.colorsettings);
			mitemList[2] = getString(StringIds.shareimage);
			mitemList[3] = getString(StringIds.info);
			icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(res), ResourceBitmaps.getColorIcon(res),
				ResourceBitmaps.getShareIcon(res), ResourceBitmaps.getHelpIcon(res)};
		}
		else
		{
			mitemList[0] = first;
			mitemList[1] = getString(StringIds.slide);
			mitemList[2] = getString(StringIds.shareimage);
			mitemList[3] = getString(StringIds.info);
			icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(res), ResourceBitmaps.getSlideshowIcon(res),
				ResourceBitmaps.getShareIcon(res), ResourceBitmaps.getHelpIcon(res)};
		}

		new ListDialog(this, getString(StringIds.selectact), mitemList, icons){
			@Override
			public void onChosen()
			{
				int chosen = selectedPosition;
				if (chosen == 0)
				{
					showPageList();
				}
				else if (chosen == 1)
				{
					if (useColorMenu)
						openColorSetup();
					else showSlideDescription(getPageLabel(getVisiblePageIndices()[0]));
				}
				else if (chosen == 2)
				{
					// Share asks which visible page to use when more than one is on screen, and
					// converts the chosen "page:part" entry back to a position.
					final String[] list = getPageNames();
					if (list.length == 1)
					{
						shareImage(toSharePosition(list[0]));
					}
					else if (list.length > 1)
					{
						String[] strs = new String[list.length];
						for (int p = 0; p < list.length; ++p)
						{
							strs[p] = FSImageActivity.formatPageLabel(ImageRecycleViewHorizontal.this, list[p], 1);
						}
						new ListDialog(ImageRecycleViewHorizontal.this,
							ImageRecycleViewHorizontal.this.getString(StringIds.shareimage), strs, 0){
							@Override public void onChosen()
							{
								shareImage(toSharePosition(list[selectedPosition]));
							}
						}.show();
					}
				}
				else if (chosen == 3)
				{
					ImageViewActivity.openHelp(ImageRecycleViewHorizontal.this);
				}
			}
		}.show();
	}

	private int toSharePosition(String entry)
	{
		// Example: "3:1" gives page index 3, half 1, passed to getPagePosition.
		String[] ar = entry.split(":");
		int part = ar.length > 1 ? Integer.parseInt(ar[1]) : 0;
		return getPagePosition(Integer.parseInt(ar[0]), part);
	}

	void openColorSetup()
	{
		// The color setup screen is not opened in multi-window mode; a warning dialog is shown
		// instead.
		if (isInMultiWindowMode())
		{
			new MessageDialog(this, getString(StringIds.warning), getString(StringIds.nosupportpopup), false, false).showDialog();
			return;
		}

		Intent i = new Intent(this, ColorSetupActivity2.class);
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("width", decorView.getWidth());
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	public ImageRecycleViewHorizontal()
	{
		// labelRunnable is assigned here because it refers to an instance method.
		labelRunnable = () -> updateFileName();
	}

	@Override
	public int getCurrentPosition()
	{
		// Prefers the last fully visible item. When none is fully visible it returns the second of
		// several partly visible items, so items 4 and 5 both clipped give 5. With a single item
		// it returns the first, and with nothing laid out it returns -1.
		int p = layoutManager.findLastCompletelyVisibleItemPosition();
		if (p >= 0) return p;
		p = layoutManager.findFirstVisibleItemPosition();
		return layoutManager.findLastVisibleItemPosition() - p > 0 ? p + 1 : p;
	}

	public void goRslv(View view)
	{
		Intent i = new Intent(this, PrefActivity.class);
		i.putExtra("popup", "dorvitra_reslvl");
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("width", decorView.getWidth());
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	@Override
	public void onActivityResult(int reqCode, int res, Intent i)
	{
		// Every exception is swallowed, so a failing result handler leaves the viewer open.
		try
		{
			super.onActivityResult(reqCode, res, i);
			switch (reqCode)
			{
				// Share or save: a result with a "home" directory saves the pending page there,
				// and pendingExport is cleared in every case.
				case 55: // share image
					if (i != null && res == RESULT_OK)
					{
						PageSource.PageDetails item = ImageViewActivity.pendingExport;
						if (item != null)
						{
							String home = i.getStringExtra("home");
							if (home != null)
								BrowserUtils.saveImage(this, item, new File(home), i.getBooleanExtra("convert", false), new int[]{0});
						}
					}
					ImageViewActivity.pendingExport = null;
					break;

				// Returning from the lock screen marks the activity unlocked and retries the
				// session restore.
				case 100:
					unlocked = true;
					restoreSessionIfNeeded();
					break;

				case 11: // menu
				{
					if (i == null) return;

					int type = i.getIntExtra("action", 0);
					switch (type)
					{
						case 1:
							openFileSystemViewer();
							break;

						case 2: // crop
							openCropActivity();
							break;

						case 3: // color settings
							openColorSetup();
							break;

						case 4:
							showPageOrderDialog();
							break;

						case 9: // help
							ImageViewActivity.openHelp(this);
							break;

						case 5: // orientation
							// After an orientation change the page layout needs a reopen, so the
							// notice is shown. Setting 4 means full sensor rotation.
							V14MenuActivity.showOrientationDialog(this, new Runnable(){
									@Override public void run()
									{
										showReopenNotice();
										int orientation = MainActivity.orientation;
										if (orientation == 4)
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
										else setRequestedOrientation(orientation);
									}});
							break;

						case 10: // more
							showMore(null);
							break;

						case 12:
							if (autoNextMode)
							{
								autoNextMode = false;
								stopSlideshow();
							}
							showSlideDescription(getPageLabel(getCurrentPosition()));
							break;

						case 15:
						case 99:
							finish();
							break;
					}
				}
				break;
			}
		}
		catch (Throwable e)
		{}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		AppUtils.applyLocale(this);
		// Only while focused: after the next layout it records the new recycler size, marks a
		// relayout for updateRunnable and restarts the ad.
		if (windowFocused)
			AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable(){
					@Override
					public void run()
					{
						relayoutPending = true;
						pageWidth = recycler.getWidth();
						pageHeight = recycler.getHeight();

						if (MainActivity.adMode < 10)
							AdBannerController.destroyInstances();
						startAd();
					}});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Preferences and views are set up on the UI thread first. loadIntentFile then runs in the
		// background, and setupRecyclerView runs on the UI thread once it completes.
		super.onCreate(savedInstanceState);
		instance = this;
		MainActivity.setCurrentActivity(this);
		applyPreferences();
		AppUtils.runAsyncTask(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						boolean restored = false;
						// A "destroy-temp" timestamp from onSaveInstanceState marks a re-creation:
						// the history extra is dropped and the file loads with orientationChanged
						// true.
						if (savedInstanceState != null)
						{
							restored = savedInstanceState.getLong("destroy-temp", 0L) > 0L;
							getIntent().removeExtra("history");
						}

						loadIntentFile(restored);

						// When the current orientation differs from the requested "landscape"
						// extra, it waits up to 100 steps of 30 ms (3 s) for the rotation, plus
						// 100 ms after it happens, so the first layout uses the final size.
						boolean landscape = getIntent().getBooleanExtra("landscape", false);
						if (landscape != AppUtils.isCurrentlyLandscape(ImageRecycleViewHorizontal.this))
						{
							for (int i = 0; i < 100; ++i)
							{
								AppUtils.sleepQuietly(30L);
								if (landscape == AppUtils.isCurrentlyLandscape(ImageRecycleViewHorizontal.this))
								{
									AppUtils.sleepQuietly(100L);
									return;
								}
							}
						}
					}
					catch (Throwable e)
					{}
				}}, new Runnable(){
				@Override
				public void run()
				{
					// A missing source, whether from an early return or a swallowed exception,
					// ends the activity before any view setup.
					if (fileSource == null)
					{
						finish();
						return;
					}
					try
					{
						setupRecyclerView();
						if (savedInstanceState != null)
							AdBannerController.initOnce(ImageRecycleViewHorizontal.this, true);
					}
					catch (Throwable e)
					{
						AppUtils.showSendErrorDialog(ImageRecycleViewHorizontal.this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
					}
				}}, this);
	}

	/**
	 * Returning true keeps the options menu enabled so the menu key reaches onPrepareOptionsMenu,
	 * which opens the menu screen itself and returns false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Unregistering can throw when the receiver was never registered, so the exception is
			// ignored.
			unregisterReceiver(batteryReceiver);
		}
		catch (Exception e)
		{}

		if (pageInfoMap != null) pageInfoMap.clear();
		try
		{
			// The source is closed only when the activity is finishing, not on a configuration
			// re-creation.
			if (fileSource != null && isFinishing())
				fileSource.close();

			// After closing at the end, PDF sources (bytes-per-pixel 11 with a PDF extension)
			// delete their cached file, and the file's URI is passed to deleteFileUri.
			if (closedAtEnd)
			{
				if (fileSource.getBytesPerPixel() == 11
					&& AppUtils.isPdfMime(AppUtils.getExtension(fileSource.getName())))
					((PdfDocumentCache)fileSource).getFile().delete();
				BrowserUtils.deleteFileUri(fileSource.getUri(), this);
			}
		}
		catch (Exception e)
		{}

		// Ends the polling thread started in setupRecyclerView.
		finishedFlag = true;

		if (zoomView != null) zoomView.releaseTile();

		System.gc();
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// Mouse wheel: a negative vertical axis value scrolls forward by scrollStep and a positive
		// one scrolls back. An active slideshow is stopped first.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
			&& event.getAction() == MotionEvent.ACTION_SCROLL)
		{
			if (autoNextMode) stopSlideshow();

			if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0F)
				recycler.scrollBy(scrollStep, 0);
			else recycler.scrollBy(-scrollStep, 0);

			return true;
		}

		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		lastInteraction = SystemClock.uptimeMillis();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// Volume keys first try to change the slideshow seconds, down adding one and up
			// removing one.
			if (adjustSlideSeconds(1)) return true;

			// Paging by volume key needs paging3Mode bit 8; otherwise the system volume change
			// happens. An open zoom view swallows the key.
			if ((MainActivity.paging3Mode & 8) == 0)
				return super.onKeyDown(keyCode, event);

			if (zoomView != null && zoomView.getVisibility() == View.VISIBLE)
				return true;

			int keyFlags = MainActivity.actionFlags;
			// actionFlags bit 0x2000 debounces: a press is handled only more than 400 ms after the
			// last one, and lastKeyTime is -1 while the move runs. Volume down goes forward when
			// bit 0x40000000 is set or 0x1000000 is clear.
			if ((keyFlags & 0x2000) != 0)
			{
				if (lastKeyTime >= 0L && SystemClock.uptimeMillis() - lastKeyTime > 400L)
				{
					lastKeyTime = -1L;
					if ((MainActivity.actionFlags & 0x40000000) != 0 || (MainActivity.actionFlags & 0x1000000) == 0)
						goToNextPage();
					else goToPreviousPage();
					lastKeyTime = SystemClock.uptimeMillis();
				}
			}
			else if ((keyFlags & 0x40000000) != 0 || (keyFlags & 0x1000000) == 0)
				goToNextPage();
			else
				goToPreviousPage();

			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (adjustSlideSeconds(-1)) return true;

			if ((MainActivity.paging3Mode & 8) == 0)
				return super.onKeyDown(keyCode, event);

			if (zoomView != null && zoomView.getVisibility() == View.VISIBLE)
				return true;

			int keyFlags = MainActivity.actionFlags;
			if ((keyFlags & 0x2000) != 0)
			{
				if (lastKeyTime >= 0L && SystemClock.uptimeMillis() - lastKeyTime > 400L)
				{
					lastKeyTime = -1L;
					// Volume up goes forward when bit 0x40000000 or bit 0x1000000 is set, and goes
					// back otherwise.
					if ((MainActivity.actionFlags & 0x40000000) != 0 || (MainActivity.actionFlags & 0x1000000) != 0)
						goToNextPage();
					else goToPreviousPage();
					lastKeyTime = SystemClock.uptimeMillis();
				}
			}
			else if ((keyFlags & 0x40000000) != 0 || (keyFlags & 0x1000000) != 0)
				goToNextPage();
			else
				goToPreviousPage();

			return true;
		}

		// Back stops auto-next if it is running, closes the zoom view if it is open, and shows the
		// end prompt when the last page is visible. Otherwise it returns "closed" to the caller
		// and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (fileSource == null)
			{
				return super.onKeyDown(keyCode, event);
			}

			if (autoNextMode)
			{
				cancelAutoNext();
				return true;
			}

			Intent i;
			if (errorShown) i = new Intent();
			else
			{
				if (zoomView != null && zoomView.getVisibility() == View.VISIBLE)
				{
					zoomView.setVisibility(View.GONE);
					int pos = getCurrentPosition();
					pageView.setText(buildPageLabel(MainActivity.statusBarFlags & 0xff, getPageIndexOf(pos), getPageHeight(pos), 0));
					if (isFileNameShown())
						fileNameView.setText(fileSource.getPageName(fileSource.getPage(getPageIndexOf(pos))));
					else fileNameView.setText(fileSource.getName());
					updateMenuButtons();
					return true;
				}

				if (layoutManager != null
					&& layoutManager.findLastVisibleItemPosition() == getPagePosition(fileSource.size() - 1, ImageViewView.mapPageSideAlt(viewMode)))
				{
					finishOrNext(true, null);
					return true;
				}
				i = new Intent();
			}

			i.putExtra("closed", true);
			setResult(RESULT_OK, i);
			finish();
			return true;
		}

		// The headset button toggles pause during auto-next; otherwise it falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) //] 헤드셋 버튼
		{
			if (autoNextMode)
			{
				toggleSlideshowPause();
				return true;
			}
		}
		else
		{
			if (zoomView != null && zoomView.getVisibility() == View.VISIBLE)
				return true;
			if (AppUtils.handleKeyEvent(this, event, StringIds.keyboarddesc_viewer))
				return true;

			// In keyboard mode, left, up and page-up go back, and right, down and page-down go
			// forward.
			if (MainActivity.keyboardMode > 0)
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP)
				{
					goToPreviousPage();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN)
				{
					goToNextPage();
					return true;
				}
			}
			if (keyCode == KeyEvent.KEYCODE_TAB)
			{
				if (event.isCtrlPressed())
					showOpt(null);
				return true;
			}
			// Ctrl+N and Ctrl+P are ignored while ArchiveLoader is busy, and toggle pause during
			// auto-next.
			if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N)
			{
				if (ArchiveLoader.isBusy(this)) return true;
				if (autoNextMode)
				{
					toggleSlideshowPause();
					return true;
				}
				goToNextPage();
				return true;
			}
			if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P)
			{
				if (ArchiveLoader.isBusy(this)) return true;
				if (autoNextMode)
				{
					toggleSlideshowPause();
					return true;
				}
				goToPreviousPage();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Leaving the screen stops auto-next. The history is remembered unless the lock screen is
		// up (resumeState 2) or no page was ready.
		if (autoNextMode)
		{
			autoNextMode = false;
			stopSlideshow();
		}

		if (resumeState < 2 && pageReady)
		{
			resumeState = !ImageViewActivity.rememberRecentFile(getHistory(), this, true) ? 1 : 0;
		}

		saveRecentFiles();
		// A pending reopen closes PDF sources (bytes-per-pixel 11) here.
		if (reopenRequested)
		{
			reopenRequested = false;
			if (fileSource.getBytesPerPixel() == 11)
				fileSource.close();
		}
		lastInteraction = 0L;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		lastInteraction = SystemClock.uptimeMillis();
		Intent i;
		int flags;

		// Same menu launch as showOptionsMenu(true). Returning false keeps the system options menu
		// from opening.
		if ((MainActivity.menuButton & 0xff00) != 256 && (MainActivity.menuButton & 0xff00) != 768)
		{
			i = new Intent(this, V14MenuActivity.class);
			i.putExtra("layout", LayoutIds.imagemenu_bottom);
			flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		else
		{
			i = new Intent(this, FSRecycleImageActivity.class);
			i.putExtra("menu", Boolean.TRUE);
			i.putExtra("file", AppUtils.uriToPath(fileSource.getUri()));
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}

		i.setFlags(flags);
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("width", decorView.getWidth());
		i.putExtra("sort", getSortName());
		startActivityForResult(i, 11);
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ActivityTracker.onActivityOpened(this);

		if (isFinishing()) return;

		// Activities not opened from the main screen that are still locked hand off to the lock
		// screen and skip the window setup; resumeState 2 stops onPause from saving history.
		if (!fromMain && !unlocked)
		{
			resumeState = 2;
			if (!isFinishing())
				AppUtils.startLockScreen(this);
			return;
		}

		try
		{
			Window w = getWindow();
			AppUtils.applyWindowBrightness(w, MainActivity.lastTab);

			if (MainActivity.fullscreenMode == 2)
			{
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}

			// fontIndex bit 0x10000000 turns on FLAG_SECURE, which blocks screenshots, and
			// clearing the bit removes it.
			if ((MainActivity.fontIndex & 0x10000000) != 0)
			{
				// 스크린 캡처 방지
				w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			else w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

			// With keep-screen-on, lastInteraction is reset so the idle timeout counts from now.
			if (MainActivity.keepScreenOn != 0)
			{
				w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				lastInteraction = SystemClock.uptimeMillis();
			}
			else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (stopped)
			{
				showReopenNotice();
				recycler.setVisibility(View.GONE);
				return;
			}
		}
		catch (Exception e)
		{
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle config)
	{
		// Stores only a timestamp; onCreate treats a positive value as a re-creation.
		config.putLong("destroy-temp", System.currentTimeMillis());
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Restores the session on start unless the activity is locked, ending, stopped or in a
		// running slideshow.
		if (!isFinishing() && !stopped)
		{
			if (!fromMain && !unlocked) return;

			ActivityTracker.syncOnStart(false, this, null);

			if (slideshowActive) return;
			restoreSessionIfNeeded();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Focus is recorded first because updateRunnable, slideshow waits and viewer restores all
		// check it.
		windowFocused = hasFocus;

		if (isFinishing()) return;

		if (windowFocused)
		{
			if (!fromMain && !unlocked) return;

			// In keyboard mode a dummy view takes focus so key events reach onKeyDown.
			if (MainActivity.keyboardMode > 0)
				dummyKeyboardView.requestFocus();

			startAd();
			updateMenuButtons();
			if (fileNameView != null && fileSource != null)
			{
				if (zoomView != null && zoomView.getVisibility() == View.VISIBLE)
					fileNameView.setText("(" + getString(StringIds.enlargeani) + ")");
				else if (isFileNameShown())
				{
					int pos = getCurrentPosition();
					TextView t = fileNameView;
					synchronized (t)
					{
						if (pos >= 0 && lastFileNamePos != pos)
						{
							lastFileNamePos = pos;
							fileNameView.setText(fileSource.getPageName(fileSource.getPage(getPageIndexOf(pos))));
						}
					}
				}
				else fileNameView.setText(fileSource.getName());
			}

			// Sources that are null, or have getWidth2() of 2 or 6, defer the startup guides
			// through needsStartup until setupRecyclerView runs them.
			if (fileSource == null || fileSource.getWidth2() == 2 || fileSource.getWidth2() == 6)
			{
				needsStartup = true;
				return;
			}
			// A stopped activity counts as having shown its guides.
			guideShown |= stopped;
			runStartupGuides();
		}
		else
		{
			if (adController != null)
				adController.stopRefresh();
		}
	}

	/**
	 * Returns the path to the caller for a reopen, with force-last for sources whose getHeight2()
	 * is 1. reopenRequested is handled in onPause.
	 */
	public void reopenMe(View v)
	{
		Intent i2 = new Intent();
		i2.putExtra("file", fileSource.getUri().getPath());
		if (fileSource.getHeight2() == 1)
			i2.putExtra("force-last", true);
		setResult(RESULT_OK, i2);

		reopenRequested = true;
		resumeState = 1;
		finish();
	}

	public void showMore(View v)
	{
		showMoreMenu();
	}

	public void showOpt(View v)
	{
		lastInteraction = SystemClock.uptimeMillis();
		showOptionsMenu(false);
	}

	public void showOpt2(View v)
	{
		lastInteraction = SystemClock.uptimeMillis();
		showOptionsMenu(true);
	}

	public void startAd()
	{
		// Any running banner stops refreshing first. Premium users get the ad cleanup, and others
		// get a new fluid banner sized to adHeight.
		if (adController != null)
			adController.stopRefresh();

		if (MainActivity.premiumLevel <= 0)
		{
			adController = AdBannerController.createFluidBanner(adBox, this, adHeight);
			adController.flushPending();
		}
		else AdBannerController.cleanup(this);
	}

	/**
	 * Uses one reused smooth scroller for smoothScrollToPosition. onLayoutChildren drops a layout
	 * pass that throws IndexOutOfBoundsException instead of crashing.
	 */
	class SlideLayoutManager extends LinearLayoutManager
	{
		RecyclerView.SmoothScroller smoothScroller;

		@Override
		public void smoothScrollToPosition(RecyclerView rv, RecyclerView.State state, int position)
		{
			smoothScroller.setTargetPosition(position);
			startSmoothScroll(smoothScroller);
		}

		@Override
		public void onLayoutChildren(RecyclerView.Recycler rc, RecyclerView.State state)
		{
			try
			{
				super.onLayoutChildren(rc, state);
			}
			catch (IndexOutOfBoundsException e)
			{}
		}

		public SlideLayoutManager(Context context, int orientation, boolean reverseLayout)
		{
			super(context, orientation, reverseLayout);
			smoothScroller = new SmoothScroller(context);
		}

		private class SmoothScroller extends LinearSmoothScroller
		{
			/**
			 * -1 snaps the target item to the start edge and 1 to the end edge, so in reversed
			 * layouts the item lines up with the side reading begins from.
			 */
			@Override
			protected int getVerticalSnapPreference()
			{
				return SlideLayoutManager.this.getReverseLayout() ? 1 : -1;
			}

			@Override
			public PointF computeScrollVectorForPosition(int position)
			{
				return SlideLayoutManager.this.computeScrollVectorForPosition(position);
			}

			@Override
			protected int getHorizontalSnapPreference()
			{
				return SlideLayoutManager.this.getReverseLayout() ? 1 : -1;
			}

			public SmoothScroller(Context context)
			{
				super(context);
			}
		}
	}

	public class PageAdapter extends RecyclerView.Adapter
	{
		/**
		 * 0 until the first page has been sized. While 0, bindPageView decodes synchronously on
		 * the UI thread.
		 */
		int firstWidth;
		LayoutInflater inflater = ImageRecycleViewHorizontal.this.getLayoutInflater();

		@Override
		public int getItemCount()
		{
			// Item count: one per page in modes 1 and 2, twice the page count in non-split modes 3
			// and 4, and the map size in split mode.
			if (viewMode > 2)
			{
				if (splitMode)
					return pageIndexMap.size();
				return fileSource.size() * 2;
			}
			return fileSource.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
		{
			bindPageView((ItemViewHolder)holder, pos);
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
		{
			onPageAttached((ItemViewHolder)holder);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder)
		{
			onPageDetached((ItemViewHolder)holder);
		}

		public void bindPageView(ItemViewHolder holder, int pos)
		{
			// A changed recycler width updates the page size and sets relayoutPending, so items
			// bound earlier are re-sized on the next tick.
			if (pageWidth != recycler.getWidth())
			{
				relayoutPending = true;
				pageWidth = recycler.getWidth();
				pageHeight = recycler.getHeight();
			}
			// While the error panel is up, each item shows the "no image" placeholder instead of
			// loading.
			if (errorShown)
			{
				applyImageSize(holder.icon, -1);
				holder.icon.setImageBitmap(null);
				holder.icon.setBackgroundColor(Color.TRANSPARENT);
				showPageError(holder, StringIds.noimage, 0);
				return;
			}

			holder.detail.setVisibility(View.GONE);

			int pi = getPageIndexOf(pos);
			int part = getPageHeight(pos);

			// The first bind decodes on the UI thread so later items can be sized from a real
			// page. Success caches the tile without its bitmap, records firstWidth and, outside
			// split mode, starts preloading. Failures use the same error table as loadPageAsync.
			if (firstWidth == 0)
			{
				// 첫 장은 바로 읽어서 크기를 정한다
				PageSource.ImageItem tile = fileSource.loadTile(fileSource.getPage(pi), pageWidth, pageHeight, part);
				int causeId;
				int descId = 0;
				if (tile != null)
				{
					Bitmap bitmap = tile.bitmap;
					if (bitmap != null)
					{
						if (isBitmapWithinLimit(bitmap))
						{
							holder.icon.setBackgroundColor(Color.TRANSPARENT);
							applyColorFilter(holder.icon, tile.bitmap);
							tile.bitmap = null;
							pageInfoMap.put(pi, tile);
							firstWidth = applyImageSize(holder.icon, pi);
							if (!splitMode)
							{
								preloadPage(pi);
								showSplitSmartGuide(tile);
							}
							return;
						}
						holder.icon.setImageBitmap(null);
						setImageSize(holder.icon);
						showLongImageError(holder);
						return;
					}

					holder.icon.setImageBitmap(null);
					applyImageSize(holder.icon, pi);
					// Whole-file errors (getWidth2() 18 or 2) switch to the help panel instead of
					// a per-page message.
					if (fileSource.getWidth2() == 18 || fileSource.getWidth2() == 2)
					{
						if (!errorShown) showHelpError();
						return;
					}

					int error = tile.errorCode;
					if (error == 2)
					{
						causeId = StringIds.invalidimage4;
						descId = StringIds.image_error4;
					}
					else if (error == 19)
					{
						showErrorOnPage(holder, getString(StringIds.invalidimage9), StringIds.password4);
						return;
					}
					else if (error == 3)
					{
						showLongImageError(holder);
						return;
					}
					else if (error == 5)
					{
						showMemoryError(holder);
						return;
					}
					else if (error == 6)
					{
						causeId = StringIds.pdfliberror;
						descId = StringIds.pdfliberror2;
					}
					else if (error == 8)
					{
						causeId = StringIds.filenamelong;
						descId = StringIds.changenameshort;
					}
					else if (error == 9)
					{
						causeId = StringIds.webpani_err;
						descId = StringIds.webpani_err2;
					}
					else if (error == 7)
					{
						causeId = StringIds.downloading2;
						descId = StringIds.showafterdone;
					}
					else if (!"pdf".equals(AppUtils.getExtension(fileSource.getName())) || !PdfDocumentCache.pdfSecurityBlocked)
					{
						causeId = StringIds.invalidimage6;
					}
					else
					{
						causeId = StringIds.pdfliberror;
						descId = StringIds.pdfliberror2;
					}
				}
				else
				{
					holder.icon.setImageBitmap(null);
					applyImageSize(holder.icon, pi);
					causeId = StringIds.invalidimage4;
					descId = StringIds.image_error4;
				}
				showPageError(holder, causeId, descId);
			}
			else
			{
				// Later binds reserve the computed size and clear the old image before the
				// asynchronous decode, so a recycled view does not show the wrong page.
				applyImageSize(holder.icon, pi);
				holder.icon.setImageBitmap(null);
				loadPageAsync(holder, pi, part);
			}
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final RelativeLayout root = (RelativeLayout)inflater.inflate(LayoutIds.imagerecycleview2, parent, false);
			final MyImageView2 image = (MyImageView2)root.findViewById(ViewIds.img);

			// PDF link handling is added only for PDF sources (bytes-per-pixel 11) on Android R or
			// later with S extension level 13 or more. ACTION_DOWN hit-tests the page's links,
			// with y shifted by the image's top padding, and returns true to receive the matching
			// ACTION_UP, which opens the link.
			if (fileSource.getBytesPerPixel() == 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 13)
			{
				image.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent e)
						{
							int action = e.getAction();
							if (action != MotionEvent.ACTION_DOWN)
							{
								if (action != MotionEvent.ACTION_UP || pendingUri == null) return false;
								ImageViewView.openLink(ImageRecycleViewHorizontal.this, pendingUri.toString());
							}
							else
							{
								ItemViewHolder holder = (ItemViewHolder)recycler.findContainingViewHolder(root);
								if (holder != null && pageInfoMap != null)
								{
									int pos = holder.getAdapterPosition();
									PageSource.ImageItem tile = (PageSource.ImageItem)pageInfoMap.get(getPageIndexOf(pos));
									if (tile != null)
									{
										List links = tile.links;
										if (links != null)
										{
											Uri uri = ((PdfDocumentCache)fileSource).findLinkUri(links, e.getX(), e.getY() - image.getTopPadding(),
												image.getWidth(), image.getImageHeight(), getPageHeight(pos), tile.width, tile.height);
											if (uri != null)
											{
												pendingUri = uri;
												return true;
											}
										}
									}
								}
							}

							// Any other event, or a down with no link under it, clears the pending
							// link and lets the touch pass on.
							pendingUri = null;
							return false;
						}});
			}

			image.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v)
					{
						ItemViewHolder holder = (ItemViewHolder)recycler.findContainingViewHolder(root);
						if (holder != null)
						{
							int pos = holder.getLayoutPosition();
							Drawable dr = image.getDrawable();
							boolean hasImage = dr != null && dr instanceof BitmapDrawable && ((BitmapDrawable)dr).getBitmap() != null;

							// MainActivity.listStyle selects the long-press action: 3 bookmark, 32
							// action menu, 5 slideshow description, 256 a toast, 512 share. Values
							// 4, 1 and 2 show a dialog pointing to the long-click setting.
							// Bookmark and share need a decoded image.
							int action = MainActivity.listStyle;
							if (action == 3)
							{
								if (!hasImage) return false;

								AppUtils.vibrate(ImageRecycleViewHorizontal.this);
								showBookmarkDialog(pos);
							}
							else if (action == 32)
							{
								AppUtils.vibrate(ImageRecycleViewHorizontal.this);
								showLongClickMenu(pos);
							}
							else if (action == 5)
							{
								AppUtils.vibrate(ImageRecycleViewHorizontal.this);
								if (autoNextMode)
								{
									autoNextMode = false;
									stopSlideshow();
								}
								showSlideDescription(getPageLabel(pos));
							}
							else if (action == 256)
							{
								AppUtils.vibrate(ImageRecycleViewHorizontal.this);
								Toast.makeText(ImageRecycleViewHorizontal.this, StringIds.fastskip_desc2, Toast.LENGTH_SHORT).show();
							}
							else if (action == 512)
							{
								if (!hasImage) return false;

								AppUtils.vibrate(ImageRecycleViewHorizontal.this);
								if (autoNextMode)
								{
									autoNextMode = false;
									stopSlideshow();
								}
								shareImage(pos);
							}
							else
							{
								int nameId;
								if (action == 4)
								{
									AppUtils.vibrate(ImageRecycleViewHorizontal.this);
									nameId = StringIds.arrowsetting;
								}
								else if (action == 1 || action == 2)
								{
									AppUtils.vibrate(ImageRecycleViewHorizontal.this);
									nameId = StringIds.showmag_title;
								}
								else return false;

								String name = ImageRecycleViewHorizontal.this.getString(nameId);
								new MessageDialog(ImageRecycleViewHorizontal.this,
									ImageRecycleViewHorizontal.this.getString(StringIds.longclick),
									ImageRecycleViewHorizontal.this.getString(StringIds.filterlimit5).replace("{0}", name),
									ImageRecycleViewHorizontal.this.getString(StringIds.showsetting)){
									@Override
									public void onPositive()
									{
										Intent i = new Intent(ImageRecycleViewHorizontal.this, PrefActivity.class);
										i.putExtra("popup", "dorvitra_longclickm");
										i.putExtra("class", "ImageRecycleViewHorizontal");
										i.putExtra("width", decorView.getWidth());
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
										ImageRecycleViewHorizontal.this.startActivity(i);
									}
								}.showDialog();
							}
						}
						// Every branch returns false, so the long press is never marked as
						// consumed.
						return false;
					}
				});

			return new ItemViewHolder(root, image,
				(TextView)root.findViewById(ViewIds.page),
				(TextView)root.findViewById(ViewIds.desc));
		}

		public void onPageAttached(ItemViewHolder holder)
		{
			super.onViewAttachedToWindow(holder);
			// Per-item titles follow the same condition as updatePageLabelAll: a non-zero header
			// style with statusBarFlags bits 8 to 15 clear.
			if ((MainActivity.statusBarFlags & 0xff) != 0 && (MainActivity.statusBarFlags & 0xff00) == 0)
			{
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setTextColor(AppUtils.darkenColor(MainActivity.backgroundColor));

				int pos = holder.getAdapterPosition();
				updatePageLabel(getPageIndexOf(pos), getPageHeight(pos), holder.title, 1);
				holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
			}
			else holder.title.setVisibility(View.GONE);
		}

		public void onPageDetached(ItemViewHolder holder)
		{
			super.onViewRecycled(holder);
			Drawable dr = holder.icon.getDrawable();
			if (dr instanceof BitmapDrawable)
			{
				// Hands the recycled bitmap to BitmapUtils.releaseBitmap together with the
				// source's getHeight2() value, then detaches it from the view.
				BitmapUtils.releaseBitmap(((BitmapDrawable)dr).getBitmap(), fileSource.getHeight2());
				holder.icon.setImageBitmap(null);
			}
		}
	}

	/**
	 * Intercepts only completed taps; returning true routes the rest of that gesture to the empty
	 * onTouchEvent so RecyclerView does not scroll. Drags pass through to normal scrolling.
	 */
	class PageTouchListener implements RecyclerView.OnItemTouchListener
	{
		PointF lastTouch = new PointF();
		GestureDetector gestureDetector;

		private void handleDelayedSlide()
		{
			toggleSlideshowPause();
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e)
		{}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
		{
			lastInteraction = SystemClock.uptimeMillis();
			// The down point is remembered so that a later move beyond touchSlop pauses an
			// auto-next slideshow and drops any pending PDF link.
			if (e.getAction() == MotionEvent.ACTION_DOWN)
				lastTouch.set(e.getX(), e.getY());
			else if (e.getAction() == MotionEvent.ACTION_MOVE
				&& (Math.abs(e.getX() - lastTouch.x) > touchSlop || Math.abs(e.getY() - lastTouch.y) > touchSlop))
			{
				if (autoNextMode && !slidePaused) toggleSlideshowPause();
				pendingUri = null;
			}

			if (gestureDetector.onTouchEvent(e))
			{
				// During auto-next a tap toggles pause 100 ms later, after the touch has finished.
				if (autoNextMode)
				{
					// 터치가 끝나는 한 타이밍 뒤로 미룬다
					mainHandler.postDelayed(() -> handleDelayedSlide(), 100L);
					return true;
				}

				int w = rv.getWidth();
				int h = rv.getHeight();
				final int x = (int)e.getX();
				final int y = (int)e.getY();
				// The middle 40% box (3/10 to 7/10 of width and height, x 300..700 for a 1000 px
				// wide list) opens the menu when the menu style is 4, or the zoom view when fsType
				// bit 0x40000000 is set. With both, a dialog lets the user choose.
				if (y >= h * 3 / 10 && y <= h * 7 / 10 && x >= w * 3 / 10 && x <= w * 7 / 10)
				{
					if ((MainActivity.menuButton & 0xff) == 4)
					{
						if ((MainActivity.fsType & 0x40000000) != 0)
						{
							new MessageDialog(ImageRecycleViewHorizontal.this,
								ImageRecycleViewHorizontal.this.getString(StringIds.selectact),
								ImageRecycleViewHorizontal.this.getString(StringIds.enlargeani_desc2),
								ImageRecycleViewHorizontal.this.getString(StringIds.showmenu),
								ImageRecycleViewHorizontal.this.getString(StringIds.enlargeani)){
								@Override
								public void onNegative()
								{
									if (dismissed)
										showZoomAt(x, y);
								}

								@Override
								public void onPositive()
								{
									showOptionsMenu(false);
								}
							}.showDialog();
						}
						else showOptionsMenu(false);
						return true;
					}

					if ((MainActivity.fsType & 0x40000000) != 0)
					{
						showZoomAt(x, y);
						return true;
					}
				}

				// Tap paging needs paging3Mode bit 2; without it the tap is consumed and ignored.
				if ((MainActivity.paging3Mode & 2) == 0) return true;

				// The left half goes back and the right half goes forward, and reversed modes 2
				// and 4 swap the halves.
				int hw = w / 2;
				if (viewMode != 2 && viewMode != 4)
				{
					if (x < hw)
					{
						goToPreviousPage();
						return true;
					}
					if (x >= hw)
					{
						goToNextPage();
						return true;
					}
				}
				else
				{
					if (x >= hw)
					{
						goToPreviousPage();
						return true;
					}
					if (x < hw)
					{
						goToNextPage();
						return true;
					}
				}
			}

			return false;
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
		{}

		public PageTouchListener(Context context)
		{
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
					@Override
					public boolean onSingleTapUp(MotionEvent e)
					{
						// A tap counts only when no PDF link is pending and the list is idle, or
						// when auto-next is on so the tap can toggle pause.
						if (pendingUri != null) return false;
						return scrollState == 0 || autoNextMode;
					}
				});
		}
	}
}
