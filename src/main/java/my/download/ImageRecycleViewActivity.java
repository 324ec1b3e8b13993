/*
 * Shows the pages of an opened image document (an archive, a PDF cache or a split source) as a
 * vertical RecyclerView list, with one row per page or, in split modes, two rows for each page
 * that is divided. onCreate builds the views in setupLayout, parses the launch intent into a
 * PageSource and start position on a background thread in openFromIntent, then runs setupRecycler
 * on the UI thread to install the adapter, the scroll and touch listeners and a thread that posts
 * periodicTask every 200 ms. displayMap, pageMode and smartSplit together decide how
 * getPageIndexOf, getPageHeight and mapToRecyclerPosition translate between recycler rows and page
 * indexes and sides. Most behaviour is switched by bit fields in static MainActivity settings, and
 * the slideshow state (slideTimerOn, slidePlaying, slidePaused, slideDeadline) is shared by the
 * ticker, key handling and touch handling. Leaving goes through closeImage and closeSource, which
 * put a result intent in place before finish.
 */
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.ext.SdkExtensions;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import my.dorvitra.ExifUtils;
import my.dorvitra.BrowserUtils;
import my.dorvitra.PdfDocumentCache;
import my.dorvitra.ArchivePageSource;

/**
 * Implements ReaderControl so that other components can reach the document, the current row and
 * page labels through getSource, getCurrentPosition, getPageUri, getPageNames and the related
 * overrides further down.
 */
public class ImageRecycleViewActivity extends Activity implements ReaderControl {
    /**
     * Set to the newest activity in onCreate; openBookmarkPicker reads the document through it.
     */
    public static ImageRecycleViewActivity instance;
    /**
     * Static, so another screen can set it before this one regains focus; showStartupDialog then
     * refreshes the menu buttons and visible labels once and clears it, and while it is set the
     * rating prompt is skipped.
     */
    static boolean pendingRefresh;
    /**
     * Becomes true in setPageSize once the first jump to the start row is done; waitAndOpen and
     * onPause wait on it before using the position.
     */
    private boolean pageShown;
    /**
     * Keeps closeImage from opening a second close dialog while one is pending; each dialog
     * callback clears it again.
     */
    boolean closeInProgress;
    private boolean launchingViewer;
    /**
     * Width of the RecyclerView captured in bindItem and onConfigurationChanged; used as the tile
     * request width and as the row width in sizeImageView.
     */
    int itemWidth;
    /**
     * Copied from bit 0x100000 of MainActivity.fontIndex; when true, split modes give two rows
     * only to pages wider than tall, using the sizes in pageInfos.
     */
    private boolean smartSplit;
    /**
     * Height of the RecyclerView; rows without size information get itemHeight - rowExtra.
     */
    int itemHeight;
    /**
     * Raised when the list width changes; periodicTask clears it and resizes every attached row
     * through refreshBitmaps.
     */
    private boolean needsLayout;
    private boolean splitHintShown;
    /**
     * Row index last targeted by the step navigation methods (moveToPreviousPage,
     * scrollDownOrNext, scrollUpOrPrev).
     */
    private int scrollPos;
    /**
     * Pixels each row spends beyond its image on the label and spacing, computed in setupRecycler
     * and subtracted from itemHeight for rows with no known size.
     */
    private int rowExtra;
    private int adHeight;
    /**
     * State for the viewer hand-off: periodicTask calls startAutoSlide while it is negative,
     * startAutoSlide sets it to 0, onResume sets 2 while the lock screen is pending, and onPause
     * only saves history while it is below 2.
     */
    int resumeState;
    private long slideDeadline;  // 슬라이드쇼: 다음 페이지이동 예정 시간
    /**
     * Uptime of the last key, touch or menu action, checked by ImageViewActivity.isTimedOut in
     * periodicTask; onPause resets it to 0.
     */
    private long lastInteractionTime;
    private ProgressBar timerBar;
    /**
     * Page index to ImageItem holding page sizes (bitmap removed) for row sizing and smart split;
     * either the source's own page map or a synchronized HashMap filled as tiles load.
     */
    Map pageInfos;
    private Uri touchedUri;
    PageAdapter adapter;
    ImageButton menuButton;
    ImageButton menuButton2;
    PageLocation startPage;
    /**
     * Row layout mode: values up to 2 give one row per page; 3 and 4 split each page into two
     * rows, 3 showing side 1 first and 4 showing side 2 first, as getPageHeight returns.
     */
    int pageMode;
    /**
     * Side (part) of the start page, passed with the start index to setPageSize in setupRecycler.
     */
    int startPart;
    RecyclerView recycleView;
    /**
     * Side of the page that showLastFileDialog offers; for split documents it is always 0.
     */
    int reopenPart;
    private LinearLayoutManager layoutManager;
    private View headerView;
    /**
     * The open PageSource; null until openFromIntent succeeds, and onCreate finishes the activity
     * if it is still null afterwards.
     */
    PageSource document;
    private View keyboardDummy;
    private ImageViewView3 zoomView;
    TextView fileNameView;
    boolean guideShown;
    private TextView timeView;
    /**
     * Set by onWindowFocusChanged when focus arrives before the document can show prompts;
     * setupRecycler then runs showStartupDialog itself.
     */
    boolean pendingGuide;
    private TextView pageView;
    boolean windowFocused;
    private ImageView batteryView;
    ViewGroup adBox;
    private View decorView;
    AdBannerController adController;
    /**
     * Checked by startAutoSlide, waitAndOpen, onStart and onResume; when set, onResume shows the
     * reopen notice instead of the list.
     */
    boolean destroyed;
    /**
     * Stops the ticker thread's loop started in setupRecycler; set on timeout in periodicTask and
     * in onDestroy.
     */
    boolean tickerStopped;
    /**
     * True while the launch asked for slideshow mode (autonext 4); many actions clear it and call
     * stopSlideshow before doing anything else.
     */
    boolean slideshow;
    boolean fromMain;
    /**
     * Copied from result.reopen; when false, openFromIntent resets unsupported page modes and
     * showStartupDialog may offer the page order dialog.
     */
    private boolean keepPosition;
    private SimpleDateFormat timeFormat;
    private boolean nextMode;
    /**
     * Last text put into timeView, so updateStatusLine only writes the view when the text changes.
     */
    String lastTitle;
    /**
     * finishedAtEnd and finishedAtStart record which end closeSource left from; getHistory saves
     * the last or first row accordingly and onDestroy acts on finishedAtEnd.
     */
    private boolean finishedAtEnd;
    private boolean finishedAtStart;
    Bitmap batteryBitmap;
    private boolean errorShown;
    /**
     * True while the timer-mode countdown runs; tickSlideshow does nothing without it.
     */
    private boolean slideTimerOn;
    /**
     * True once a slideshow has started moving, in either timer or scroll mode; stopSlideshow
     * clears it.
     */
    private boolean slidePlaying;
    /**
     * Pause state for togglePause; in timer mode slideDeadline then holds the remaining
     * milliseconds instead of a wall-clock time.
     */
    private boolean slidePaused;
    /**
     * Uptime of the last handled volume key when debouncing is on; -1 while a key is being handled
     * so a repeat arriving meanwhile is ignored.
     */
    long lastKeyTime;
    /**
     * True when launched with the "fromlauncher" extra; the open result then comes from
     * ImageViewLauncher.currentState rather than from parsing the intent.
     */
    private boolean fromLauncher;
    /**
     * Highest page index already passed to the background walk in preloadAround; lower requests
     * return at once.
     */
    private int preloadedUpTo;
    /**
     * False when a numeric PIN is set and the launch did not carry "unlocked"; onResume then
     * starts the lock screen and request 100 in onActivityResult sets it.
     */
    private boolean unlocked;
    /**
     * The five filter fields are created lazily in applyColorFilter and reused for every row;
     * getColorFilter hands the current one to the zoom view.
     */
    private ColorFilter invertFilter;
    private boolean reopening;
    private ColorFilter grayFilter;
    /**
     * True when the source reports 2 bytes per pixel; the document is then a SplitPageSource and
     * indexes refer to split entries, with the real pages reached through unwrap().
     */
    private boolean isSplitDoc;
    private ColorFilter overlayFilter;
    boolean alternatePage;
    private ColorFilter darkenFilter;
    /**
     * Set when the start index's major part is negative; showStartupDialog then offers
     * showRewindDialog once.
     */
    private boolean rewindPending;
    private ColorFilter sepiaFilter;
    /**
     * Last RecyclerView scroll state, used to spot the change to idle in the scroll listener and
     * by the tap detector, which only reports taps while idle or in a slideshow.
     */
    private int scrollState = 0;
    /**
     * Movement in pixels above which a touch counts as a drag; starts at 5 and becomes 5 dp in
     * setupLayout.
     */
    private int touchSlop = 5;
    /**
     * Recycler position to page index, rebuilt by buildPageMap whenever the row layout changes;
     * its size is the item count in smart split mode.
     */
    private final HashMap displayMap = new HashMap<>();
    /**
     * Main-looper handler used to post the delayed scrollCheck after jumps and the close after a
     * scroll-mode slideshow ends.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Copies the battery level, scale and status from the sticky broadcast into static
     * MainActivity fields and raises batteryChanged, which updateStatusLine consumes to redraw the
     * icon; registered at the end of openFromIntent and unregistered in onDestroy.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int level = intent.getIntExtra("level", 0);
                MainActivity.batteryScale = intent.getIntExtra("scale", 0);
                int status = intent.getIntExtra("status", 0);

                MainActivity.batteryChanged = true;
                MainActivity.batteryLevel = level;
                MainActivity.batteryStatus = status;
            }
        }
    };
    /**
     * Index offered by showLastFileDialog; -1 means there is nothing to offer, and the dialog
     * resets it so it is asked once.
     */
    int reopenIndex = -1;
    /**
     * Start entry for split documents, given to setPageSize in place of a page index.
     */
    int startSplitIndex = -1;

    // runs on the UI thread every 200ms while the activity is alive
    final Runnable periodicTask = new Runnable() {
        // Lets the lambda posted below call the outer refreshBitmaps from inside this anonymous
        // class.
        private void refresh() {
            refreshBitmaps();
        }

        @Override
        public void run() {
            // Runs before the other steps so the clock, usage text, page title and battery icon
            // are current on each tick; tickSlideshow itself returns at once unless the timer
            // countdown is on.
            updateStatusLine();
            if (slideshow)
                tickSlideshow();
            // needsLayout is cleared before refreshing, so a width change seen during binding
            // resizes the attached rows exactly once.
            if (needsLayout) {
                needsLayout = false;
                runOnUiThread(() -> refresh());
            }
            // On inactivity timeout the activity finishes and tickerStopped ends the posting
            // thread, so no further ticks run against a finishing activity.
            if (ImageViewActivity.isTimedOut(lastInteractionTime)) {
                Toast.makeText(ImageRecycleViewActivity.this, StringIds.timerfinish, Toast.LENGTH_SHORT).show();
                finish();
                tickerStopped = true;
            } else if (windowFocused && resumeState < 0 && !destroyed && !slidePlaying
                    && !isFinishing() && !isDestroyed()) {
                // resumeState below zero marks the hand-off as due; startAutoSlide sets it to 0,
                // so this fires once until something sets it negative again.
                startAutoSlide();
            }
        }
    };
    /**
     * Reused by updateStatusLine on every tick instead of allocating a new Date.
     */
    private Date currentDate = new Date();
    /**
     * Position whose page name is currently in fileNameView; the three writers compare against it
     * under a lock on fileNameView so the title is only rewritten when the row changes.
     */
    int lastTitlePosition = -1;
    /**
     * Last label built by updateStatus; overlayText2 below is a suffix such as "(12)" showing how
     * many archive pages have loaded so far, empty once all are loaded.
     */
    String overlayText = "";
    String overlayText2 = "";
    /**
     * Posted 200 ms after jumps made with scrollToPositionWithOffset, and run directly on scroll
     * events, to refresh the title and page label.
     */
    private Runnable scrollCheck;

    public ImageRecycleViewActivity() {
        scrollCheck = () -> updatePageInfo();
    }

    /**
     * Lets the volume keys change the slideshow interval while one is playing and bit 0x10000 of
     * slideMode is set; returns true when the key was consumed. The low byte holds the seconds,
     * clamped to 1..180: 5 with delta +1 gives 6, 1 with delta -1 stays 1, 180 with delta +1 stays
     * 180.
     */
    private boolean adjustSlideSeconds(int delta) {
        if (!slidePlaying || (MainActivity.slideMode & 0x10000) == 0)
            return false;
        int seconds = MainActivity.slideMode & 255;
        int next = delta < 0 ? Math.max(1, delta + seconds) : Math.min(180, delta + seconds);
        // Bit 0x8000 marks scroll mode, where the list moves continuously; changing the speed
        // restarts scrollToEnd so the new duration applies to the remaining distance.
        if ((MainActivity.slideMode & 0x8000) != 0) {
            if (seconds != next) {
                // Only the low byte is replaced, keeping the mode flags in the upper bits.
                MainActivity.slideMode = (MainActivity.slideMode & 0xffffff00) | next;
                scrollToEnd();
            }
            // The toast is shown only when the low byte of moveInImage is positive, the same
            // switch that gates the other slideshow toasts.
            if ((MainActivity.moveInImage & 0xff) <= 0)
                return true;
            seconds = next;
        } else {
            if (seconds != next) {
                // Shifts the pending deadline by the change in seconds: a deadline at T+3000 with
                // 5 s becomes T+4000 when raised to 6 s, so the current page keeps its elapsed
                // time.
                slideDeadline = slideDeadline - seconds * 1000L + next * 1000L;
                // Progress counts in tenths of a second from max down to 0, so 6 s gives a maximum
                // of 59.
                timerBar.setMax(next * 10 - 1);

                MainActivity.slideMode = MainActivity.slideMode & 0xffffff00 | next;
                tickSlideshow();
                seconds = next;
            }
            if ((MainActivity.moveInImage & 0xff) <= 0)
                return true;
        }
        Toast.makeText(this, seconds + getString(StringIds.sec), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Compares the longer side with ImageViewView.getBitmapMax(); a limit of 0 or less means no
     * limit. With a limit of 4096 a 4000x300 bitmap passes, with 2048 it fails and the row shows
     * the long-image message.
     */
    static boolean isBitmapWithinLimit(Bitmap bitmap) {
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int limit = ImageViewView.getBitmapMax();
        return limit <= 0 || size <= limit;
    }

    /**
     * Puts the top menu button 5 dp below the header when the header is shown (low byte of
     * statusBarFlags nonzero), otherwise 5 dp below the top edge.
     */
    private void showTopButton() {
        menuButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
        lparams.topMargin = (MainActivity.statusBarFlags & 255) != 0 ? headerView.getHeight() + AppUtils.dpToPx(this, 5) : AppUtils.dpToPx(this, 5);
        menuButton.setLayoutParams(lparams);
    }

    /**
     * Sets the bottom margin to 70 dp when premiumLevel is 1 and to 120 dp otherwise.
     */
    private void showBottomButton() {
        menuButton2.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) menuButton2.getLayoutParams();
        lparams.bottomMargin = AppUtils.dpToPx(this, MainActivity.premiumLevel == 1 ? 70 : 120);
        menuButton2.setLayoutParams(lparams);
    }

    /**
     * Shows at most one startup prompt per activity, guarded by guideShown, in a fixed priority
     * order: the text-viewer offer for an errored document, the brightness prompt, rewind, page
     * order, last-file reopen, then the rating prompt. Afterwards it applies a pending refresh and
     * starts a requested slideshow.
     */
    private void showStartupDialog() {
        if (!guideShown) {
            // An errored document that is ready and not from the launcher can be handed back to
            // the caller as text: the result carries the path with force-textviewer and
            // delete-history set before finishing.
            if (errorShown && document.isReady() && !fromLauncher) {
                guideShown = true;
                new MessageDialog(this, getString(StringIds.guide), getString(StringIds.launchastext),
                        getString(StringIds.textviewer), getString(StringIds.closefile)) {
                    @Override
                    public void onNegative() {
                        // Finishes only when the dialog's dismissed flag is set.
                        if (dismissed)
                            ImageRecycleViewActivity.this.finish();
                    }

                    @Override
                    public void onPositive() {
                        Intent data = new Intent();
                        data.putExtra("file", document.getUri().getPath());
                        data.putExtra("force-textviewer", true);
                        data.putExtra("delete-history", true);

                        ImageRecycleViewActivity.this.setResult(Activity.RESULT_OK, data);
                        ImageRecycleViewActivity.this.finish();
                    }
                }.showDialog();
            } else {
                int flags = MainActivity.viewMode;
                // guideFlags bit 1 enables the brightness prompt. If bit 0x10 is set, the prompt
                // also needs BrightnessDialogBase.shouldShowAd().
                if ((flags & 1) > 0 && ((flags & 0x10) == 0 || (flags & 0x10) > 0 && BrightnessDialogBase.shouldShowAd())) {
                    guideShown = true;
                    showRotationPromptFlow();
                } else if (rewindPending) {
                    rewindPending = false;
                    showRewindDialog();
                } else if (!keepPosition && !nextMode && (MainActivity.viewMode & 4) > 0) {
                    // The page order question appears only for a fresh open (not keepPosition, not
                    // next mode) with bit 4 of viewMode, and is skipped for an errored document or
                    // continuous mode (aniMode2 low byte 255).
                    guideShown = true;
                    if (!errorShown && (MainActivity.aniMode2 & 255) != 255)
                        showPageOrderDialog();
                } else if (!launchingViewer && reopenIndex >= 0) {
                    // Offers to jump to the last-read position found by openFromIntent; skipped
                    // while the image viewer hand-off is being launched.
                    guideShown = true;
                    showLastFileDialog();
                } else if (!pendingRefresh && !MainActivity.noticeShown && !slideshow) {
                    // showRatingIfNeeded's result marks both flags, so the rating prompt is tried
                    // once while noticeShown stays false and counts as this activity's prompt.
                    guideShown = MainActivity.noticeShown = AppUtils.showRatingIfNeeded(this);
                }
            }

            // Any prompt shown here cancels the automatic slideshow so the list does not move
            // under the dialog.
            if (slideshow && guideShown)
                cancelAutoNext();
            // Set regardless of which branch ran, so the prompt selection above happens only once.
            guideShown = true;
        }
        if (pendingRefresh) {
            pendingRefresh = false;
            updateMenuButtons();
            updateVisibleLabels();
        }
        // Synchronized with waitAndStartSlideshow, and slidePlaying is checked inside the lock, so
        // the slideshow is started only once.
        if (slideshow) {
            synchronized (this) {
                if (!slidePlaying) {
                    updateFirstVisible();
                    startSlideshow();
                }
            }
        }
    }

    /**
     * Turns the "sort" extra into the label of the listing's sort order, or null when absent. The
     * index rules: 0xff is random (8); 8 and 9 give 6 and 7; 14 and 15 give 6 and 7; 1, 6 and 7
     * use flags % 6, so 7 gives 1; anything else uses flags % 8, so 13 gives 5 (size descending).
     */
    private String getSortName() {
        int flags = getIntent().getIntExtra("sort", 0);
        if (flags == 0)
            return null;
        int idx = flags == 0xff ? 8 : ((flags == 8 || flags == 9) ? flags - 2 :
                    ((flags == 14 || flags == 15) ? flags - 8 :
                    ((flags == 0 || flags == 1 || flags == 6 || flags == 7) ? flags % 6 : flags % 8)));

        String[] sorts = {
                getString(StringIds.sort_name_up),
                getString(StringIds.sort_name_dw),
                getString(StringIds.sort_date_up),
                getString(StringIds.sort_date_dw),
                getString(StringIds.sort_size_up),
                getString(StringIds.sort_size_dw),
                getString(StringIds.sort_ext_up),
                getString(StringIds.sort_ext_dw),
                getString(StringIds.random)};
        return sorts[idx];
    }

    /**
     * Opens the library help page in the browser; used by the button shown for the getWidth2() ==
     * 6 error state.
     */
    static void openHelpPage(Context context) {
        BrowserUtils.openUrl(context, "https://help.example/pdflib");
    }

    /**
     * Turns the help button into one that opens StructureActivity on the document's path and
     * finishes this activity; used by the invalid-state screen for local files.
     */
    private void addStructureButton(View helpBox) {
        Button btn = (Button) helpBox.findViewById(ViewIds.helpbtn);
        btn.setVisibility(View.VISIBLE);
        btn.setText(StringIds.showstructure2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StructureActivity.open(ImageRecycleViewActivity.this, document.getUri().getPath());
                finish();
            }
        });
    }

    private void hideNavButtons() {
        menuButton.setVisibility(View.GONE);
        menuButton2.setVisibility(View.GONE);
    }

    // smooth-scrolls to the end of the list at the slideshow speed
    private void scrollToEnd() {
        // The last attached row and its adapter position are where the remaining scroll distance
        // is measured from.
        View childAt = recycleView.getChildAt(recycleView.getChildCount() - 1);
        int position = recycleView.getChildViewHolder(childAt).getAdapterPosition();

        Rect rect = new Rect(0, 0, childAt.getWidth(), childAt.getHeight());
        // When the last row is only partly on screen, its visible height is subtracted so the
        // scroll covers just what is left; with itemHeight 2000 and 600 px visible this is 600.
        int visibleHeight = childAt.getLocalVisibleRect(rect) && rect.height() < itemHeight ? rect.height() : 0;
        // Distance = itemHeight for each row from this one to the end, minus the visible part:
        // with 10 rows, position 7 and 600 px visible, 2000 * 3 - 600 = 5400 px.
        int total = itemHeight * (adapter.getItemCount() - position) - visibleHeight;
        // When the third byte of statusBarFlags is below 2, each remaining row is taller by 3 dp
        // plus rowExtra, so that amount is added per row.
        if ((MainActivity.statusBarFlags & 0xff0000) < 0x20000) {
            total += (AppUtils.dpToPx(this, 3) + rowExtra) * (adapter.getItemCount() - position);
        }
        float duration = (MainActivity.slideMode & 255) * 1000;
        // The duration makes each itemHeight of travel take the configured seconds: 5 s and 5400
        // px over 2000 px rows gives 13500 ms. The extra 10 px carries the scroll past the
        // computed end so the last row can end fully visible, which the scroll listener checks
        // before closing.
        recycleView.smoothScrollBy(0, total + 10, null, (int) (duration * total / itemHeight));
        slidePlaying = true;
    }

    /**
     * Runs on a background thread from onCreate, so view work is posted with runOnUiThread. It
     * resolves the PageSource, the start page and side, a possible last-read position to offer,
     * the row map, and registers the battery receiver.
     */
    private void openFromIntent(boolean reconstructing) {
        Intent intent = getIntent();
        TextView descView = null;
        ImageViewActivity.OpenResult result;
        // The launcher path consumes a prepared static result exactly once by clearing it; a
        // missing result finishes the activity.
        if (fromLauncher) {
            result = ImageViewLauncher.currentState;
            ImageViewLauncher.currentState = null;
            if (result == null) {
                finish();
                return;
            }
            ImageViewActivity.OpenResult textResult = result;
            runOnUiThread(() -> openTextViewer(textResult));
        } else {
            if (reconstructing) {
                // On recreation the description view is shown and passed to the parser, which can
                // write progress text into it.
                descView = (TextView) findViewById(ViewIds.desc);
                final TextView desc = descView;
                runOnUiThread(() -> desc.setVisibility(View.VISIBLE));
            }
            result = ImageViewActivity.parseOpenIntent(this, intent, intent.getBooleanExtra("match-exact", false), descView);
            if (result != null) {
                // Error codes 13 and 15 stop here with document still null, so the completion step
                // in onCreate finishes the activity; 15 also shows the no-file toast first.
                int code = result.errorCode;
                if (code == 13 || code == 15) {
                    if (code != 13) {
                        runOnUiThread(() -> showNoFileAndFinish());
                    }
                    return;
                }
            }
            // A missing result or source shows the no-file toast and reports the error code and
            // text, finishing in the report's callback.
            if (result == null || result.source == null) {
                ImageViewActivity.OpenResult failed = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImageRecycleViewActivity.this, StringIds.nofile, Toast.LENGTH_SHORT).show();
                        AppUtils.reportError(ImageRecycleViewActivity.this,
                                failed != null ? "code:" + failed.errorCode + "\nerror:" + failed.error : null,
                                ImageRecycleViewActivity.this::finish);
                    }
                });
                return;
            }
        }
        smartSplit = (MainActivity.fontIndex & 0x100000) != 0;
        // A fresh open in next or slideshow mode, when bits 8..23 of nextAlgorithm are clear,
        // starts from the first page: the location is reset to 0 and, in split modes, the starting
        // side comes from resolveSplitMode.
        if (!reconstructing && (MainActivity.nextAlgorithm & 0xffff00) == 0 && (nextMode || slideshow)) {
            result.matchExact = true;
            PageLocation location = result.index;
            location.major = 0;
            location.minor = 0;
            if (result.pageMode > 2) {
                result.part = ImageViewActivity.resolveSplitMode(result.source, location, ImageViewView.mapPageSideAlt(result.pageMode));
            } else {
                result.part = 0;
            }
        }
        // From here document is set and its URI is published to MainActivity.currentUri.
        MainActivity.currentUri = (document = result.source).getUri();
        keepPosition = result.reopen;
        isSplitDoc = document.getBytesPerPixel() == 2;
        if (isSplitDoc) {
            startSplitIndex = result.savedSplit;
            startPage = result.index;
        }
        boolean forceLast = getIntent().getBooleanExtra("force-last", false);
        boolean dcim = getIntent().getBooleanExtra("dcim", false);
        // resumeLast is 1 when bit 0x20 of viewMode is set or when launched from the launcher; it
        // decides whether the saved position is used with a reopen offer.
        int resumeLast = (MainActivity.viewMode & 0x20) == 0 && !fromLauncher ? 0 : 1;
        // Only multi-file sources (getHeight2() == 1) opened without force-last, dcim, an exact
        // match or recreation compare the saved and last-read positions; every other open starts
        // at result.index in the final else branches.
        if (document.getHeight2() == 1 && !forceLast && !dcim && !result.matchExact && !reconstructing) {
            if (result.reopen && resumeLast != 0) {
                // Same file: the start is the saved position and the last-read index is offered
                // when it differs. Example: saved page 3 side 0, index 10 side 0 gives start 3 and
                // reopenIndex 10; equal values offer nothing.
                if (result.sameFile && result.index.major < document.size()) {
                    if (!isSplitDoc) {
                        int index = result.index.major;
                        if (index != result.savedIndex.major || result.part != result.savedPart) {
                            reopenIndex = index;
                            reopenPart = result.part;
                        }
                    } else {
                        int split = result.split;
                        if (split >= 0 && split != result.savedSplit) {
                            reopenIndex = split;
                            reopenPart = 0;
                        }
                    }
                } else if (!result.sameFile && result.prevIndex < document.size()) {
                    if (!isSplitDoc) {
                        int index = result.prevIndex;
                        if (index != result.savedIndex.major || result.prevPart != result.savedPart) {
                            reopenIndex = index;
                            reopenPart = result.prevPart;
                        }
                    } else {
                        int split = result.prevSplit;
                        if (split >= 0 && split != result.savedSplit) {
                            reopenIndex = split;
                            reopenPart = 0;
                        }
                    }
                }
                if (!isSplitDoc) {
                    startPart = result.savedPart;
                    startPage = result.savedIndex;
                    pageMode = result.pageMode;
                } else {
                    startSplitIndex = result.savedSplit;
                    startPage = result.index;
                }
            } else if ((MainActivity.viewMode & 0x80) == 0) {
                if (result.prevIndex >= 0) {
                    if (isSplitDoc) {
                        PageLocation location = new PageLocation();
                        location.index = document.size();
                        location.start = location.major = result.prevIndex;
                        startPage = location;
                        startSplitIndex = result.prevSplit;
                    } else {
                        PageLocation location = new PageLocation();
                        location.index = document.size();
                        location.start = location.major = result.prevIndex;
                        startPage = location;
                        pageMode = result.pageMode;
                        startPart = result.prevPart;
                    }
                } else if (isSplitDoc) {
                    startPage = result.index;
                    startSplitIndex = result.split;
                } else {
                    pageMode = result.pageMode;
                    startPart = result.part;
                    startPage = result.index;
                }
            } else if (!isSplitDoc) {
                startPart = result.savedPart;
                startPage = result.savedIndex;
                pageMode = result.pageMode;
            } else {
                startSplitIndex = result.savedSplit;
                startPage = result.index;
            }
        } else if (!isSplitDoc) {
            pageMode = result.pageMode;
            startPart = result.part;
            startPage = result.index;
        } else {
            startPage = result.index;
            startSplitIndex = result.split;
        }
        // A source reporting 100 bytes per pixel is an ArchivePageSource that loads lazily; while
        // not every page is loaded, a listener shows the loaded count in the page label and fills
        // visible rows whose pages have just arrived.
        if (document.getBytesPerPixel() == 100) {
            ArchivePageSource lazySource = (ArchivePageSource) document;
            if (lazySource.getLoadedCounts().size() < lazySource.size()) {
                lazySource.setListener(new ArchivePageSource.LoadListener() {
                    Runnable statusUpdater = new Runnable() {
                        @Override
                        public void run() {
                            int currentPosition = ImageRecycleViewActivity.this.getCurrentPosition();
                            updateStatus(ImageRecycleViewActivity.this.getPageIndexOf(currentPosition),
                                    ImageRecycleViewActivity.this.getPageHeight(currentPosition), pageView, 0);
                        }
                    };

                    @Override
                    public void onProgress(Set loaded, int total) {
                        // Example: 12 of 40 pages loaded gives "(12)", appended by buildPageLabel;
                        // when all 40 are loaded the suffix is emptied.
                        if (loaded.size() == total) {
                            overlayText2 = "";
                        } else {
                            overlayText2 = "(" + loaded.size() + ")";
                        }
                        runOnUiThread(statusUpdater);
                        int childCount = recycleView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View childAt = recycleView.getChildAt(i);
                            if (childAt == null)
                                break;
                            ItemViewHolder holder = (ItemViewHolder) recycleView.findContainingViewHolder(childAt);
                            if (holder != null) {
                                int position = holder.getAdapterPosition();
                                int page = ImageRecycleViewActivity.this.getPageIndexOf(position);
                                if (loaded.contains(page)) {
                                    Drawable drawable = holder.icon.getDrawable();
                                    // Only rows still showing no bitmap are reloaded, so rows that
                                    // already have an image are not fetched twice.
                                    if (drawable == null || ((BitmapDrawable) drawable).getBitmap() == null) {
                                        loadBitmapAsync(holder, position, page, ImageRecycleViewActivity.this.getPageHeight(position));
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                    }
                });
            }
        }
        // A negative major index at the start marks that showStartupDialog should offer the rewind
        // dialog.
        rewindPending = result.index.major < 0;
        int position = ImageViewView.findPosition(startPage, document, this);
        // When the position is not kept, split documents drop any page mode and derive
        // startSplitIndex from the found position, while other documents keep only modes 0, 3 and
        // 4; mode 1 or 2 becomes 0. Either way the low byte of pageModePref is cleared and saved.
        if (!keepPosition) {
            if (isSplitDoc) {
                if (position > 0) {
                    startSplitIndex = ((SplitPageSource) document).splitPages(position, false);
                }
                pageMode = 0;
                startPart = 0;
                reopenPart = 0;
                MainActivity.pageModePref &= ~0xff;
                MainActivity.saveSettings(this);
            } else {
                int mode = pageMode;
                if (mode != 0 && mode != 3 && mode != 4) {
                    pageMode = 0;
                    startPart = 0;
                    MainActivity.pageModePref &= ~0xff;
                    MainActivity.saveSettings(this);
                }
            }
        }
        // Smart split in a split mode needs every page's size up front to know which pages are
        // wide, so it takes the source's page map; otherwise an empty synchronized map is filled
        // as tiles load.
        pageInfos = pageMode > 2 && smartSplit ? result.source.getPageMap() : Collections.synchronizedMap(new HashMap<>());
        // The map must exist before the adapter is created in setupRecycler, since getItemCount
        // and getPageIndexOf read it.
        buildPageMap(pageMode, result.source.size());
        // Above API 33 a runtime-registered receiver must state whether it is exported, so
        // RECEIVER_NOT_EXPORTED is passed; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        }
    }

    // maps recycler positions to page indexes; split modes use two rows per page
    private void buildPageMap(int mode, int pages) {
        displayMap.clear();
        if (mode > 2) {
            if (!smartSplit) {
                // Without smart split every page gets two rows: 3 pages give 0,1 -> 0, 2,3 -> 1
                // and 4,5 -> 2.
                for (int i = 0, j = 0; i < pages; i++, j += 2) {
                    displayMap.put(j, i);
                    displayMap.put(j + 1, i);
                }
            } else {
                // With smart split only pages wider than tall get two rows; a page with no size
                // info gets one. Pages portrait, landscape, portrait give 0 -> 0, 1 -> 1, 2 -> 1,
                // 3 -> 2.
                for (int i = 0, j = 0; i < pages; i++) {
                    PageSource.ImageItem info = (PageSource.ImageItem) pageInfos.get(i);
                    if (info != null && info.width > info.height) {
                        displayMap.put(j++, i);
                        displayMap.put(j++, i);
                    } else {
                        displayMap.put(j++, i);
                    }
                }
            }
        } else {
            for (int i = 0; i < pages; i++) {
                displayMap.put(i, i);
            }
        }
    }

    /**
     * Runs on the UI thread after openFromIntent has set document. It warns about filters that
     * this view does not support, works out rowExtra, installs the adapter and listeners, jumps to
     * the start row and starts the 200 ms ticker thread.
     */
    private void setupRecycler() {
        int flags = MainActivity.invertMode;
        // The low byte of invertMode is the active filter and the next byte a second one; values 5
        // and 6 produce a toast naming the filter with the filterlimit text, and the primary takes
        // precedence.
        int primary = flags & 255;
        int secondary = flags >> 8 & 255;
        if (primary != 5 && primary != 6) {
            if (secondary == 5 || secondary == 6) {
                Toast.makeText(this, getString(isSplitDoc ? StringIds.filterlimit6abbr : StringIds.filterlimit2abbr)
                        .replace("{0}", getString(ColorSetupActivity2.filterNames[secondary])), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(isSplitDoc ? StringIds.filterlimit6abbr : StringIds.filterlimit2abbr)
                    .replace("{0}", getString(ColorSetupActivity2.filterNames[primary])), Toast.LENGTH_SHORT).show();
        }

        if (!fromMain)
            MainActivity.startTime = System.currentTimeMillis();

        int header;
        // rowExtra is 0 in continuous mode (aniMode2 low byte 255) or when the second byte of
        // statusBarFlags is 0x11; 3 dp when that byte is otherwise nonzero; and 3 dp plus the row
        // text size when it is zero.
        if ((MainActivity.aniMode2 & 0xff) != 255 && ((header = MainActivity.statusBarFlags) & 0xff00) != 0x1100) {
            rowExtra = (header & 0xff00) != 0 ? AppUtils.dpToPx(this, 3)
                    : AppUtils.dpToPx(this, 3) + getResources().getDimensionPixelSize(DimenResources.maru_row_text_size3);
        } else {
            rowExtra = 0;
        }

        PageAdapter a = adapter = new PageAdapter();
        recycleView.setAdapter(a);
        recycleView.addOnItemTouchListener(new TouchListener(this));
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private void closeAtEnd() {
                closeImage(true, null);
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Acts on the change from moving to idle; after settling, the labels are refreshed
                // once more because the last onScrolled may come before the final position.
                if (scrollState > RecyclerView.SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        scrollCheck.run();
                    }

                    // In scroll-mode slideshow, reaching a fully visible last row stops the
                    // slideshow and closes one second later.
                    if (slidePlaying && (MainActivity.slideMode & 0x8000) != 0
                            && layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                        stopSlideshow();
                        handler.postDelayed(() -> closeAtEnd(), 1000L);
                    }
                }

                // The state is stored after the checks so the next call can compare old against
                // new.
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView r, int dx, int dy) {
                scrollCheck.run();
            }
        });

        PageSource source = document;
        if (source == null) {
            showInvalidState();
        } else {
            // The help box is hidden only when the source has pages and getWidth2() is 0 or 17;
            // any other code switches to the invalid-state screen.
            if (source.size() != 0 && (document.getWidth2() == 0 || document.getWidth2() == 17)) {
                findViewById(ViewIds.helpbtns).setVisibility(View.GONE);
            } else {
                showInvalidState();
            }
            // Split documents start at startSplitIndex, others at the page index of startPage,
            // along with startPart.
            setPageSize(isSplitDoc ? startSplitIndex : document.getPageIndex(startPage), startPart);
            // A prompt that was deferred because focus arrived before the document was ready is
            // shown now.
            if (pendingGuide) {
                pendingGuide = false;
                showStartupDialog();
            }
            logSelectEvent(document);
        }
        // A plain thread posts periodicTask to the UI thread every 200 ms; the do-while runs at
        // least one tick and ends once tickerStopped is set by timeout or onDestroy.
        new Thread() {
            @Override
            public void run() {
                do {
                    runOnUiThread(periodicTask);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }
                } while (!tickerStopped);
            }
        }.start();
    }

    /**
     * Hands the document and reopenIndex to ImageViewActivity.restoreSession, with launchingViewer
     * set during the call so showStartupDialog skips the reopen offer meanwhile.
     */
    private void openImageViewer() {
        launchingViewer = true;
        ImageViewActivity.restoreSession(this, document.getUri().getPath(), reopenIndex);
        launchingViewer = false;
        resumeState = -1;
    }

    /**
     * Background wait for the first page to be placed and the window to be focused, polling up to
     * 100 times at 100 ms (about 10 s); it gives up at once if the activity is finishing or
     * destroyed and only opens the viewer if the page was shown.
     */
    private void waitAndOpen() {
        for (int i = 0; (!pageShown || !windowFocused) && i < 100; i++) {
            AppUtils.sleepQuietly(100L);
            if (isFinishing() || isDestroyed() || destroyed)
                return;
        }
        if (!isFinishing() && !isDestroyed() && pageShown) {
            ImageViewActivity.restoreSession(this, document.getUri().getPath(), reopenIndex);
            launchingViewer = false;
            resumeState = -1;
        }
    }

    private void openTextViewer(ImageViewActivity.OpenResult result) {
        TextViewActivity.showCloudGuide(this, result.lastFiles);
    }

    private void showNoFileAndFinish() {
        Toast.makeText(this, StringIds.nofile, Toast.LENGTH_SHORT).show();
        // The finish is posted 100 ms later so the toast is queued before the activity goes.
        new Handler().postDelayed(this::finish, 100L);
    }

    /**
     * The scrollCheck target: refreshes the title and page label for the current row; returns when
     * there are no rows (position -1).
     */
    private void updatePageInfo() {
        int page = getCurrentPosition();
        if (page < 0)
            return;

        // Locked on fileNameView because updateStatusLine and onWindowFocusChanged also rewrite
        // the title and lastTitlePosition.
        synchronized (fileNameView) {
            final int index = getPageIndexOf(page);
            // In multi-page mode the title follows the current page's name, rewritten only when
            // the row changes.
            if (isMultiPageMode() && lastTitlePosition != page) {
                lastTitlePosition = page;

                fileNameView.setText(document.getPageName(document.getPage(index)));
            }
            updateStatus(index, getPageHeight(page), pageView, 0);
        }
    }

    /**
     * Chooses a direction for a volume key (down is true for volume down): with bit 0x40000000 of
     * actionFlags both keys go forward; with 0x1000000 clear, down goes forward and up back; with
     * it set the keys are swapped. Continuous mode steps by screen, other modes by row.
     */
    private void handleVolumeKey(boolean down) {
        if ((MainActivity.actionFlags & 0x40000000) != 0) {
            if ((MainActivity.aniMode2 & 255) == 255) {
                scrollDownOrNext();
            } else
                moveToNextPage();
        } else if ((MainActivity.actionFlags & 0x1000000) == 0) {
            if (!down) {
                if ((MainActivity.aniMode2 & 255) == 255) {
                    scrollUpOrPrev();
                } else
                    moveToPreviousPage();
            } else if ((MainActivity.aniMode2 & 255) == 255) {
                scrollDownOrNext();
            } else
                moveToNextPage();
        } else if (down) {
            if ((MainActivity.aniMode2 & 255) == 255) {
                scrollUpOrPrev();
            } else
                moveToPreviousPage();
        } else if ((MainActivity.aniMode2 & 255) == 255) {
            scrollDownOrNext();
        } else
            moveToNextPage();
    }

    /**
     * Advances one row in paged mode; returns false and starts closing when the last row is
     * already fully visible.
     */
    private boolean moveToNextPage() {
        if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 == adapter.getItemCount()) {
            closeImage(true, null);
            return false;
        }

        // This branch uses layoutManager.getChildCount() and V1(). Otherwise the target is the row of the
        // child at index offset-1.
        final int offset = layoutManager.getChildCount();
        // With at most one child, or two with none fully visible, the next row after the first
        // visible one is the target: one tall row at position 5 leads to 6, and past the end the
        // document closes.
        if (offset <= 2 && (offset <= 1 || layoutManager.findFirstCompletelyVisibleItemPosition() < 0)) {
            final int nextItem = layoutManager.findFirstVisibleItemPosition() + 1;
            if (nextItem < adapter.getItemCount()) {
                // The second byte of moveInImage selects smooth scrolling; a direct jump does not
                // go through the settling state, so the labels are refreshed by the delayed
                // scrollCheck instead.
                if ((MainActivity.moveInImage & 0xff00) != 0) {
                    layoutManager.smoothScrollToPosition(recycleView, null, nextItem);
                } else {
                    layoutManager.scrollToPositionWithOffset(nextItem, 0);
                    handler.postDelayed(scrollCheck, 200L);
                }
                // Any move during a slideshow restarts the countdown for the new row.
                if (slideshow) {
                    resetSlideTimer();
                }
                return true;
            }
            closeImage(true, null);
            return false;
        }
        // With several children, the last attached child is aligned to the top: children at 4, 5
        // and 6 lead to 6.
        int position = layoutManager.getPosition(layoutManager.getChildAt(offset - 1));
        if ((MainActivity.moveInImage & 0xff00) != 0) {
            layoutManager.smoothScrollToPosition(recycleView, null, position);
        } else {
            layoutManager.scrollToPositionWithOffset(position, 0);
            handler.postDelayed(scrollCheck, 200L);
        }
        return true;
    }

    /**
     * Side letter for a part: 1 gives "L", 2 gives "R", anything else an empty string.
     */
    static String getSideLabel(int part) {
        if (part == 1)
            return "L";
        else if (part == 2)
            return "R";
        else
            return "";
    }

    /**
     * Scroll mode pauses by calling recycleView.stopScroll() and resumes by restarting scrollToEnd. Timer
     * mode turns slideDeadline into time left when pausing and back into a wall-clock time when
     * resuming. Example: paused with 3000 ms left at time T, resumed at T2, new deadline T2+3000.
     */
    private void togglePause() {
        if ((MainActivity.slideMode & 0x8000) != 0) {
            if (!slidePaused) {
                if ((MainActivity.moveInImage & 255) > 0)
                    Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT).show();
                recycleView.stopScroll();
                slidePaused = true;
                return;
            } else {
                scrollToEnd();
            }
        } else {
            if (!slidePaused) {
                slideTimerOn = false;
                slidePaused = true;
                if ((MainActivity.moveInImage & 255) > 0)
                    Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT).show();

                slideDeadline -= System.currentTimeMillis();
                return;
            } else {
                slideDeadline += System.currentTimeMillis();
                // On resuming, the first visible row becomes the reference position for the next
                // step.
                scrollPos = getVisiblePositions()[0];
                slideTimerOn = true;
            }
        }
        slidePaused = false;
    }

    /**
     * Loads preferences into the static MainActivity settings and builds the views; it runs before
     * openFromIntent, which depends on those settings. It also fixes orientation, fullscreen, the
     * lock state and shows the get-ready placeholder.
     */
    private void setupLayout() {
        SharedPreferences pref = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        MainActivity.initActivity(this);
        MainActivity.loadSettings(pref);
        ImageViewView.transientBitmapMax = pref.getInt("transient-bitmap-max", 0);
        ImageViewView.transientBitmapSoft = pref.getInt("transient-bitmap-soft", 0);
        int orientation = MainActivity.orientation;
        // Orientation 4 or a negative value locks the orientation the device has now; other values
        // are applied as given.
        if (orientation >= 0 && orientation != 4) {
            setRequestedOrientation(orientation);
        } else
            AppUtils.lockCurrentOrientation(this);

        Intent intent = getIntent();
        fromMain = intent.getBooleanExtra("fromMain", false);
        fromLauncher = intent.getBooleanExtra("fromlauncher", false);
        // Without the "unlocked" extra, the activity counts as unlocked only when
        // BrowserUtils.isPinNumeric() is false; otherwise onResume starts the lock screen.
        if (intent.getBooleanExtra("unlocked", false))
            unlocked = true;
        else
            unlocked = !BrowserUtils.isPinNumeric();

        AppUtils.applyTheme(this, false);

        decorView = getWindow().getDecorView();

        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode == 2) {
                // In fullscreen mode 2, navigation is hidden again whenever the system shows it,
                // using immersive sticky mode.
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                });
            }
        }
        setContentView(LayoutIds.imagerecycle);

        recycleView = (RecyclerView) findViewById(ViewIds.recycleview);
        // The custom layout manager makes smooth scrolls snap the target row to the top, matching
        // the direct jumps used elsewhere.
        layoutManager = new LinearLayoutManagerWithSmoothScroller(this, LinearLayoutManager.VERTICAL,
                false);
        recycleView.setLayoutManager(layoutManager);

        headerView = findViewById(ViewIds.ihead);
        if (AppUtils.isLegacyDevice()) {
            headerView.setPadding(AppUtils.dpToPx(this, 12), headerView.getPaddingTop(),
                    AppUtils.dpToPx(this, 12), headerView.getPaddingBottom());
        }
        timeView = (TextView) headerView.findViewById(ViewIds.itime);
        fileNameView = (TextView) headerView.findViewById(ViewIds.ifile);
        BrowserUtils.setEllipsizeMode(fileNameView, true);
        pageView = (TextView) headerView.findViewById(ViewIds.ipage);
        batteryView = (ImageView) headerView.findViewById(ViewIds.ibattery);
        menuButton = (ImageButton) findViewById(ViewIds.menub);
        menuButton2 = (ImageButton) findViewById(ViewIds.menub2);
        adBox = (ViewGroup) findViewById(ViewIds.adbox);
        // The ad box is shown only for premiumLevel 0 or less, and its height is kept for startAd.
        if (MainActivity.premiumLevel <= 0) {
            adBox.setVisibility(View.VISIBLE);
            adHeight = AdBannerController.sizeToFullWidth(adBox, this);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        nextMode = intent.getBooleanExtra("next", false);

        MainActivity.noticeShown = false;
        // Autonext mode 4 means slideshow; it is also stored in ImageViewView.autoNextMode, which
        // closeSource and closeImage check when chaining to the next file.
        slideshow = (ImageViewView.autoNextMode = intent.getIntExtra("autonext", 0)) == 4;
        if (!fromMain && !fromLauncher)
            MainActivity.saveHistory(pref, this);

        recycleView.setBackgroundColor(MainActivity.backgroundColor);

        keyboardDummy = findViewById(ViewIds.dummy4keyboard);

        applyHeaderVisibility();
        // The drag threshold is set in dp here so the touch listener sees a density-independent
        // slop.
        touchSlop = AppUtils.dpToPx(this, 5);
        // The placeholder stays until setupRecycler hides the help box or replaces its text with
        // an error.
        showGetReady();
    }

    /**
     * Steps back one row in paged mode. If the top of the first child is cut off (rect.top > 0) it
     * is aligned to the top first; otherwise the previous row is shown. Example: row 8 with 300 px
     * hidden above goes to 8; fully shown, it goes to 7.
     */
    private void moveToPreviousPage() {
        final View view = recycleView.getChildAt(0);
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());

        if (view.getLocalVisibleRect(rect)) {
            int position = recycleView.getChildAdapterPosition(view);
            scrollPos = position;

            if (rect.top > 0) {
                if ((MainActivity.moveInImage & 0xff00) != 0) {
                    layoutManager.smoothScrollToPosition(recycleView, null, position);
                    return;
                }
                layoutManager.scrollToPositionWithOffset(position, 0);
                handler.postDelayed(scrollCheck, 200L);
                return;
            }
            // Row 0 fully shown has nothing before it, so nothing happens.
            if (position <= 0)
                return;
            if ((MainActivity.moveInImage & 0xff00) != 0) {
                layoutManager.smoothScrollToPosition(recycleView, null, --position);
            } else {
                layoutManager.scrollToPositionWithOffset(--position, 0);
                handler.postDelayed(scrollCheck, 200L);
            }
            if (!slideshow)
                return;
        } else {
            // When the first child is not visible at all, the first visible row is used as the
            // reference instead.
            int position = layoutManager.findFirstVisibleItemPosition();
            scrollPos = position;
            if (position <= 0)
                return;
            if ((MainActivity.moveInImage & 0xff00) != 0) {
                layoutManager.smoothScrollToPosition(recycleView, null, --position);
            } else {
                layoutManager.scrollToPositionWithOffset(--position, 0);
                handler.postDelayed(scrollCheck, 200L);
            }
            if (!slideshow)
                return;
        }
        // Only reached after stepping to a previous row during a slideshow, so the countdown
        // restarts for it.
        resetSlideTimer();
    }

    // entry is "page" or "page:part"
    private void addBookmarkForEntry(String entry) {
        String[] parts = entry.split(":");
        int page = Integer.parseInt(parts[0]);
        int part = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        // A non-null location means the page belongs to the wrapped source of a split document, so
        // the bookmark uses the underlying page index and name.
        PageLocation location = document.getPageAt(page);
        String name;
        if (location != null) {
            PageSource source = document.unwrap();
            page = source.getPageIndex(location);
            name = source.getPageName(location);
        } else {
            name = document.getPageName(document.getPage(page));
        }
        ImageViewView.addBookmark(this, document.getUri(), name, page, part, null);
    }

    /**
     * Re-sizes every attached row after a width change, using the stored page sizes; called from
     * periodicTask when needsLayout is set.
     */
    private void refreshBitmaps() {
        if (recycleView != null) {
            for (int i = 0, count = recycleView.getChildCount(); i < count; i++) {
                ItemViewHolder hr = (ItemViewHolder) recycleView.findContainingViewHolder(recycleView.getChildAt(i));

                if (hr != null) {
                    sizeImageView(hr.icon, getPageIndexOf(hr.getAdapterPosition()));
                }
            }
        }
    }

    /**
     * Marks the hand-off as started (resumeState 0) and, when bit 0x40000 of fontIndex is set,
     * reconnects the tracker and opens the image viewer in the background, at once if the page is
     * shown and focused, otherwise through waitAndOpen.
     */
    private void startAutoSlide() {
        if (destroyed)
            return;
        resumeState = 0;

        if ((MainActivity.fontIndex & 0x40000) != 0) {
            ActivityTracker.reconnectRemote();
            Runnable runnable;
            if (pageShown && windowFocused) {
                runnable = () -> openImageViewer();
            } else {
                launchingViewer = true;
                runnable = () -> waitAndOpen();
            }
            AppUtils.runInBackground(runnable, this);
        }
    }

    /**
     * Builds the page label; mode 2 gives "page/count", mode 1 adds the page title, and otherwise
     * layout type 4 gives a percentage and the rest a visible range. Examples with 20 pages: mode
     * 2, p 4, side 1 gives "5L/20"; first visible page 3 and current 5 gives "4-6/20".
     */
    private String buildPageLabel(int layoutType, int p, int part, int mode) {
        // Nothing is shown while the invalid-state screen is up.
        if (errorShown)
            return "";
        String partStr;
        if (pageMode > 2) {
            partStr = ImageViewView.sideLabel(part);
        } else {
            partStr = "";
        }
        // The zoom view uses mode 2, so it never includes the title or the loading suffix.
        if (mode > 1)
            return (p + 1) + partStr + "/" + document.size();
        if (mode > 0) {
            String name = getPageTitle(p);
            if (name != null)
                return name + "   " + (p + 1) + partStr + "/" + document.size();
            return (p + 1) + partStr + "/" + document.size();
        }
        if (layoutType == 4) {
            final int next = p + 1;
            // On the last page the percentage is fixed at exactly "100".
            if (next == document.size())
                return "100" + partStr + "%";
            // Integer division then a float divide keeps one decimal: p 4 of 30 gives 5 * 1000 /
            // 30 = 166, then 16.6, shown as "16.6%".
            return next * 1000 / document.size() / 10f + partStr + "%" + overlayText2;
        }
        final int start = layoutManager.findFirstVisibleItemPosition();
        if (start >= 0) {
            // When an earlier row is partly visible, the label shows the range from its page and
            // side to the current one.
            if (start < getCurrentPosition()) {
                return getPageIndexOf(start) + 1 + ImageViewView.sideLabel(getPageHeight(start)) + "-"
                        + (p + 1) + partStr + "/" + document.size() + overlayText2;
            }
            return (p + 1) + partStr + "/" + document.size() + overlayText2;
        }
        return "";
    }

    /**
     * Makes sure the page before the given one has size info cached and returns its index, or -1
     * when the source has no info, which ends the loop in preloadAround. Example: page 10 caches
     * and returns 9.
     */
    private int findPrevCachedPage(int page) {
        int target = page - 1;
        if (pageInfos.get(target) == null) {
            PageSource.ImageItem info = document.getTileInfo(document.getPage(target));
            if (info != null)
                pageInfos.put(target, info);
            else
                target = -1;
        }
        return target;
    }

    /**
     * Changes the row layout while staying on the same page: the page is read before the map is
     * rebuilt, then mapped back to a row under the new layout, since old and new positions differ.
     */
    private void changeLayoutMode(final int mode) {
        int page = getPageIndexOf(getCurrentPosition());
        saveViewMode(mode, getSharedPreferences("guelga-pref", MODE_PRIVATE).edit());

        buildPageMap(mode, document.size());

        refreshAfterChange();
        if (mode > 2)
            layoutManager.scrollToPositionWithOffset(mapToRecyclerPosition(page, ImageViewView.mapPageSideAlt(mode)), 0);
        else
            layoutManager.scrollToPositionWithOffset(page, 0);
        handler.postDelayed(scrollCheck, 200L);
    }

    /**
     * Split to non-split (or back) changes the number of rows, so switchLayout rebuilds
     * everything; between orders 3 and 4 only the side order changes, so saving and refreshing is
     * enough; other changes only store the mode. Example: 0 to 3 rebuilds, 3 to 4 refreshes.
     */
    private void changePageOrder(int oldmode, int mode) {
        boolean oldSplit = oldmode > 2;
        boolean newSplit = mode > 2;
        if (newSplit ^ oldSplit) {
            switchLayout(mode);
        } else if (oldSplit && mode != oldmode) {
            saveViewMode(mode, getSharedPreferences("guelga-pref", MODE_PRIVATE).edit());
            refreshAfterChange();
        } else {
            pageMode = mode;

            MainActivity.pageModePref = (MainActivity.pageModePref & ~255) | (mode & 255);
            MainActivity.saveSettings(this);
        }
    }

    /**
     * Opens the zoom view on the row under the tap, using the original bitmap from MyImageView,
     * the mode 2 label and the current colour filter; the slideshow is stopped first. Rows without
     * an original bitmap are ignored.
     */
    private void openZoomView(final int clickX, final int clickY) {
        View view = recycleView.findChildViewUnder(clickX, clickY);
        if (view != null) {
            ItemViewHolder holder = (ItemViewHolder) recycleView.getChildViewHolder(view);
            if (holder == null)
                return;

            if (slideshow) {
                slideshow = false;
                stopSlideshow();
            }

            Bitmap bitmap = ((MyImageView) holder.icon).getOrg();
            if (bitmap != null) {
                int position = holder.getAdapterPosition();

                int page = getPageIndexOf(position);
                int part = getPageHeight(position);

                if (zoomView == null)
                    zoomView = (ImageViewView3) findViewById(ViewIds.zoom);
                zoomView.setImage(bitmap, buildPageLabel(MainActivity.statusBarFlags & 255, page, part, 2),
                        pageView, getColorFilter());
                // For a PdfDocumentCache source (11 bytes per pixel) with bit 8 of keepRatio, the
                // zoom view also gets the page, part and document.
                if (document.getBytesPerPixel() == 11 && (MainActivity.keepRatio & 8) != 0) {
                    zoomView.setPageSource(page, part, (PdfDocumentCache) document);
                }
                zoomView.setVisibility(View.VISIBLE);
                hideNavButtons();
                // The title shows the zoom label until the back key closes the zoom view and
                // restores it.
                fileNameView.setText("(" + getString(StringIds.enlargeani) + ")");
            }
        }
    }

    /**
     * Opens the custom menu: when the second byte of MainActivity.menuButton is 1 or 3 it is
     * FSRecycleImageActivity in menu mode with the file path; otherwise the V14MenuActivity popup
     * with the top or bottom layout. The result comes back as request 11 in onActivityResult.
     */
    private void openMenu(boolean bottom) {
        int menu = MainActivity.menuButton;
        Intent intent;
        int flags;
        if ((menu & 0xff00) != 0x100 && (menu & 0xff00) != 0x300) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", bottom ? LayoutIds.imagemenu_bottom : LayoutIds.imagemenu);
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        } else {
            intent = new Intent(this, FSRecycleImageActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            PageSource source = document;
            if (source != null)
                intent.putExtra("file", AppUtils.uriToPath(source.getUri()));
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        }
        intent.setFlags(flags);
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("class", "ImageRecycleViewActivity");
        intent.putExtra("sort", getSortName());
        startActivityForResult(intent, 11);
    }

    private void cancelAutoNext() {
        slideshow = false;
        // Clearing autoNextMode as well means closing no longer chains to the next file.
        ImageViewView.autoNextMode = 0;
        stopSlideshow();
    }

    /**
     * Stores the mode in the low byte of pageModePref, keeping its other bits; apply() writes the
     * preferences asynchronously.
     */
    private void saveViewMode(final int mode, SharedPreferences.Editor editor) {
        pageMode = mode;

        MainActivity.pageModePref = mode & 255 | (MainActivity.pageModePref & ~255);
        MainActivity.writeSettings(editor);
        editor.apply();
    }

    private void switchLayout(final int mode) {
        // Smart split needs every page's size, which may take a while, so the page map is loaded
        // in the background behind a waiting dialog, and the layout is changed only after that
        // finishes.
        if (mode > 2 && smartSplit) {
            AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                private void loadPageMap(DialogInterface dialogInterface) {
                    pageInfos = document.getPageMap();
                    AppUtils.dismissQuietly(dialogInterface);
                }

                private void applyMode(int newMode) {
                    changeLayoutMode(newMode);
                }

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AppUtils.runAsyncTask(() -> loadPageMap(dialogInterface), () -> applyMode(mode),
                            ImageRecycleViewActivity.this);
                }
            });
        } else
            changeLayoutMode(mode);
    }

    /**
     * Multi-file sources (getHeight2() == 1), or type 0 sources when bit 0x10 of keepRatio is set,
     * show the current page's name as the title instead of the document name.
     */
    private boolean isMultiPageMode() {
        return document.getHeight2() == 1 || ((MainActivity.keepRatio & 0x10) != 0 && document.getHeight2() == 0);
    }

    /**
     * Offers to move to the last-read position, falling back to the last page when reopenIndex is
     * negative; reopenIndex is cleared so the offer appears once. Unless "do not show again" is
     * ticked, the answer is remembered: yes sets viewMode bit 0x40, no sets 0x80, both clearing
     * 0x20.
     */
    void showLastFileDialog() {
        final int index = reopenIndex < 0 ? document.size() - 1 : reopenIndex;
        reopenIndex = -1;

        String name = document.getPageName(document.getPage(index));
        // Split documents show the 1-based entry number, e.g. "(#11)" for index 10; other
        // documents add the side letter when reopenPart is nonzero.
        if (isSplitDoc) {
            name = name + "(#" + (index + 1) + ")";
        } else if (reopenPart != 0) {
            name = name + "(" + getSideLabel(reopenPart) + ")";
        }
        MessageDialog dialog = new MessageDialog(this, getString(StringIds.lastfile2),
                AppUtils.toStyledText(getString(StringIds.showreopen).replace("{0}", name)),
                getString(StringIds.movelast), false, true, !fromLauncher, getString(StringIds.noo), false
        ) {
            @Override
            public void onNegative() {
                if (!isDoNotShowAgain()) {
                    MainActivity.viewMode = (MainActivity.viewMode & ~0x20) | 0x80;
                    MainActivity.saveSettings(ImageRecycleViewActivity.this);
                }
            }

            @Override
            public void onPositive() {
                if (!isDoNotShowAgain()) {
                    MainActivity.viewMode = (MainActivity.viewMode & ~0x20) | 0x40;
                    MainActivity.saveSettings(ImageRecycleViewActivity.this);
                }
                setPageSize(index, reopenPart);
            }
        };
        dialog.onNeutral();
        dialog.showDialog();
    }

    /**
     * Long-click actions for one row: bookmark, slideshow hint or colour settings, share, and the
     * menu. When the second byte of menuButton is 2 or 3 the slideshow entry is replaced by colour
     * settings.
     */
    void showImageActions(int position, Drawable drawable) {
        if (slideshow) {
            slideshow = false;
            stopSlideshow();
        }
        final boolean slide = (MainActivity.menuButton >> 8 & 255) == 2 || (MainActivity.menuButton >> 8 & 255) == 3;
        Resources resources1 = getResources();
        String[] items = new String[4];
        String bookmark = getString(StringIds.selectact1);
        Bitmap[] icons;
        if (slide) {
            items[0] = bookmark;
            items[1] = getString(StringIds.colorsettings);
            items[2] = getString(StringIds.shareimage);
            items[3] = getString(StringIds.showmenu);
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources1), ResourceBitmaps.getColorIcon(resources1),
                    ResourceBitmaps.getShareIcon(resources1), ResourceBitmaps.getMenuIcon(resources1)};
        } else {
            items[0] = bookmark;
            items[1] = getString(StringIds.slide);
            items[2] = getString(StringIds.shareimage);
            items[3] = getString(StringIds.showmenu);
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources1), ResourceBitmaps.getSlideshowIcon(resources1),
                    ResourceBitmaps.getShareIcon(resources1), ResourceBitmaps.getMenuIcon(resources1)};
        }
        new ListDialog(this, getString(StringIds.selectact), items, icons) {
            @Override
            public void onChosen() {
                int selected = selectedPosition;
                if (selected == 0) {
                    addBookmark(position);
                } else if (selected == 1) {
                    if (slide)
                        openColorSetup();
                    else
                        showSlideHint(describePage(position));
                } else if (selected == 2) {
                    // Sharing needs the row's drawable; a row with no image only shows the
                    // invalid-image toast.
                    if (drawable == null) {
                        Toast.makeText(ImageRecycleViewActivity.this, StringIds.invalidimg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    shareImage(position);
                } else if (selected == 3) {
                    showOpt(null);
                }
            }
        }.show();
    }

    public void closeDocument() {
        PageSource source = document;
        if (source != null)
            source.close();
    }

    /**
     * Same action list as showImageActions but acting on all visible rows: bookmarking goes
     * through openBookmarkPicker and sharing asks which visible row when there are several.
     */
    void showMoreActions() {
        if (slideshow) {
            slideshow = false;
            stopSlideshow();
        }
        final boolean slide = (MainActivity.menuButton >> 8 & 255) == 2 || (MainActivity.menuButton >> 8 & 255) == 3;
        Resources resources = getResources();
        String[] items = new String[4];
        String bookmark = getString(StringIds.selectact1);
        Bitmap[] icons;
        if (slide) {
            items[0] = bookmark;
            items[1] = getString(StringIds.colorsettings);
            items[2] = getString(StringIds.shareimage);
            items[3] = getString(StringIds.info);
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getColorIcon(resources),
                    ResourceBitmaps.getShareIcon(resources), ResourceBitmaps.getHelpIcon(resources)};
        } else {
            items[0] = bookmark;
            items[1] = getString(StringIds.slide);
            items[2] = getString(StringIds.shareimage);
            items[3] = getString(StringIds.info);
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getSlideshowIcon(resources),
                    ResourceBitmaps.getShareIcon(resources), ResourceBitmaps.getHelpIcon(resources)};
        }
        new ListDialog(this, getString(StringIds.selectact), items, icons) {
            @Override
            public void onChosen() {
                int selected = selectedPosition;
                if (selected == 0) {
                    openBookmarkPicker();
                } else if (selected == 1) {
                    if (slide)
                        openColorSetup();
                    else
                        showSlideHint(describePage(getVisiblePositions()[0]));
                } else if (selected == 2) {
                    // Entries are "page" or "page:part"; both map back to the row of that half.
                    String[] names = getPageNames();
                    if (names.length == 1) {
                        // With a single visible row it is shared directly without asking.
                        shareImage(toSharePosition(names[0]));
                    } else if (names.length > 1) {
                        String[] strs = new String[names.length];
                        for (int i = 0; i < names.length; i++)
                            strs[i] = FSImageActivity.formatPageLabel(ImageRecycleViewActivity.this, names[i], 1);
                        new ListDialog(ImageRecycleViewActivity.this, getString(StringIds.shareimage), strs, 0) {
                            @Override
                            public void onChosen() {
                                shareImage(toSharePosition(names[selectedPosition]));
                            }
                        }.show();
                    }
                } else if (selected == 3) {
                    ImageViewActivity.openHelp(ImageRecycleViewActivity.this);
                }
            }
        }.show();
    }

    /**
     * Ends viewing with a result for the caller: the file path, the last page's name for
     * multi-file sources, and the autonext request only while focused and in slideshow mode 4; the
     * finish side is recorded for getHistory and onDestroy.
     */
    void closeSource(Uri uri, boolean atEnd, boolean forceNext) {
        if (atEnd)
            finishedAtEnd = true;
        else
            finishedAtStart = true;
        Intent intent = new Intent();
        intent.putExtra("file", uri.getPath());
        intent.putExtra("viewer", "image");

        if (document.getHeight2() == 1) {
            PageLocation page = document.getPage(document.size() - 1);
            intent.putExtra("lastfile", document.getPageName(page));
        }

        if (windowFocused && ImageViewView.autoNextMode == 4) {
            intent.putExtra("autonext", 4);
            intent.putExtra("force-next", forceNext);
        }

        intent.putExtra("closed", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // caches tile infos of the pages before the given one in the background
    synchronized void preloadAround(int page) {
        // Returns at once when this page is already covered; the method is synchronized so two
        // calls cannot both pass the check for the same page.
        if (page <= preloadedUpTo)
            return;

        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Walks back from the page to the previous mark, caching each page's size.
                // Example: mark 0 and page 5 caches pages 4 down to 0; a page without info returns
                // -1 and ends the walk early.
                int old = preloadedUpTo;
                preloadedUpTo = page;
                int current = page;
                do {
                    current = findPrevCachedPage(current);
                } while (current > old);
            }
        }, this);
    }

    /**
     * Replaces the list with the help box and a message chosen by the source's getWidth2() code
     * (2, 19, 18, 6 or other). The structure button is kept only for local file URIs whose
     * getHeight2() is 0; for code 6 the button opens the library help page instead.
     */
    void showInvalidState() {
        errorShown = true;
        recycleView.setVisibility(View.GONE);
        View helpBox = findViewById(ViewIds.helpbtns);
        helpBox.setVisibility(View.VISIBLE);
        TextView desc = (TextView) helpBox.findViewById(ViewIds.desc);
        if (document != null) {
            if (document.getWidth2() == 2) {
                desc.setText(StringIds.invalidimage4);
                if (document.getHeight2() != 0 || !document.getUri().getScheme().equals("file"))
                    helpBox.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
                else {
                    addStructureButton(helpBox);
                }
            } else if (document.getWidth2() == 19) {
                desc.setText(StringIds.invalidimage9);
                if (document.getHeight2() != 0 || !document.getUri().getScheme().equals("file"))
                    helpBox.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
                else {
                    addStructureButton(helpBox);
                }
            } else if (document.getWidth2() == 18) {
                desc.setText(StringIds.invalidpass);
                if (document.getHeight2() != 0 || !document.getUri().getScheme().equals("file"))
                    helpBox.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
                else {
                    addStructureButton(helpBox);
                }
            } else if (document.getWidth2() == 6) {
                desc.setText(AppUtils.styleHashText(getString(StringIds.pdfliberror) + "\n#" + getString(StringIds.pdfliberror2) + "#"));
                Button btnbtn = ((Button) helpBox.findViewById(ViewIds.helpbtn));
                btnbtn.setText(StringIds.guide);
                btnbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openHelpPage(ImageRecycleViewActivity.this);
                        finish();
                    }
                });
            } else {
                desc.setText(StringIds.noimage);
                if (document.getHeight2() != 0 || !document.getUri().getScheme().equals("file"))
                    helpBox.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
                else {
                    addStructureButton(helpBox);
                }
            }
        } else {
            desc.setText(StringIds.noimage);
            helpBox.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
        }

        desc.setTypeface(null, Typeface.ITALIC);
        desc.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
    }

    /**
     * Runs off the UI thread: after the given delay it waits up to 30 times 100 ms for window
     * focus, then starts the slideshow once on the UI thread; it stops early if a slideshow
     * already plays, the ticker has stopped or slideshow was turned off.
     */
    void waitAndStartSlideshow(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        int tries = 0;
        while (tries < 30 && !slidePlaying && !tickerStopped && slideshow) {
            if (!windowFocused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                tries++;
                continue;
            }
            synchronized (this) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFirstVisible();
                        startSlideshow();
                    }
                });
            }
            break;
        }
    }

    /**
     * Shows the notice that the file must be reopened, keeping the help button only when a
     * document exists.
     */
    void showReopenNeeded() {
        View helpBox = findViewById(ViewIds.helpbtns);
        helpBox.setVisibility(View.VISIBLE);
        TextView desc = (TextView) helpBox.findViewById(ViewIds.desc);
        desc.setVisibility(View.VISIBLE);
        desc.setText(StringIds.needreopen);
        helpBox.findViewById(ViewIds.helpbtn).setVisibility(document == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Turns a "page" or "page:part" entry back into its row: "3:2" maps page 3, side 2.
     */
    private int toSharePosition(String entry) {
        String[] ar = entry.split(":");
        return mapToRecyclerPosition(Integer.parseInt(ar[0]), ar.length > 1 ? Integer.parseInt(ar[1]) : 0);
    }

    /**
     * Shares the image of a row that is currently bound; for rows off screen nothing happens.
     * Split documents take the current bitmap from the SplitPageSource and the underlying page;
     * others use the row's bitmap. The details stay in ImageViewActivity.pendingShare for request
     * 55 in onActivityResult.
     */
    void shareImage(int pos) {
        ItemViewHolder holder = (ItemViewHolder) recycleView.findViewHolderForAdapterPosition(pos);
        if (holder == null)
            return;
        PageLocation pl;
        Bitmap bitmap;
        PageSource doc;
        if ((pl = document.getPageAt(pos)) != null) {
            doc = document.unwrap();
            bitmap = ((SplitPageSource) document).getCurrentBitmap();
        } else {
            Drawable drawable = holder.icon.getDrawable();
            if (drawable == null || !(drawable instanceof BitmapDrawable))
                return;
            doc = document;
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            pl = document.getPage(getPageIndexOf(pos));
        }

        PageSource.PageDetails details = ImageViewActivity.pendingShare = PageSource.PageDetails.of(doc, pl, bitmap);
        if (bitmap != null)
            BrowserUtils.shareImage(this, details);
        else
            Toast.makeText(this, StringIds.invalidimg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers to start from the beginning only when bit 0x100 of viewMode is set and there are at
     * least two pages; accepting jumps to page 0 on the first side for the current mode.
     */
    void showRewindDialog() {
        if ((MainActivity.viewMode & 0x100) != 0 && document.size() >= 2) {
            guideShown = true;
            new MessageDialog(this, getString(StringIds.guide), getString(StringIds.rewindclosed), getString(StringIds.rewindall), false, true, true, null, false) {
                @Override
                public void onNegative() {
                    if (dismissed && !isDoNotShowAgain()) {
                        MainActivity.viewMode &= ~0x100;
                        MainActivity.saveSettings(ImageRecycleViewActivity.this);
                    }
                }

                @Override
                public void onPositive() {
                    if (!isDoNotShowAgain()) {
                        MainActivity.viewMode &= ~0x100;
                        MainActivity.saveSettings(ImageRecycleViewActivity.this);
                    }

                    setPageSize(0, ImageViewView.mapPageSideAlt(pageMode));
                }
            }.showDialog();
        }
    }

    /**
     * Returns the filter object for the current filter type (1, 2, 3, 4 or 7); these objects are
     * created lazily by applyColorFilter, so this returns null until one has been built.
     */
    ColorFilter getColorFilter() {
        int filter = MainActivity.invertMode & 255;
        if (filter == 1)
            return invertFilter;
        if (filter == 2)
            return grayFilter;
        if (filter == 3)
            return overlayFilter;
        if (filter == 4)
            return darkenFilter;
        if (filter == 7)
            return sepiaFilter;
        return null;
    }

    /**
     * Shows the low-memory message with the page name, and highlights the help text after it. The
     * span starts after head and the two newlines and covers intro, rslv, caching and their two
     * separators: head 10, intro 5, rslv 6, caching 7 gives 12 to 32, the end of the text.
     */
    void showTooLowMemory(ItemViewHolder holder) {
        holder.icon.setBackgroundColor(AppUtils.getDialogColor());
        holder.detail.setVisibility(View.VISIBLE);
        holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));

        String head = getString(StringIds.toolowmem) + "\n" + document.getPageName(document.getPage(getPageIndexOf(holder.getAdapterPosition())));
        String intro = getString(StringIds.image_error);
        String rslv = getString(StringIds.rslv_path);
        String caching = getString(StringIds.caching_path);
        SpannableStringBuilder span = new SpannableStringBuilder(head + "\n\n" + intro + "\n" + rslv
            + "\n" + caching);
        span.setSpan(new ForegroundColorSpan(AppUtils.getAccentColor()), head.length() + 2, head.length() + intro.length() + rslv.length() + caching.length() + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.detail.setText(span);
    }

    /**
     * Lists every row index from first to last visible; with no rows both are -1 and the result is
     * the single value -1.
     */
    public int[] getVisiblePositions() {
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        int[] out = new int[end - start + 1];
        for (int i = start; i <= end; i++)
            out[i - start] = i;
        return out;
    }

    /**
     * Opens the slideshow settings with one of four texts, chosen by continuous mode (aniMode2 low
     * byte 255) and scroll mode (slideMode bit 0x8000).
     */
    void showSlideHint(String page) {
        ((MainActivity.aniMode2 & 255) == 255
                ? (MainActivity.slideMode & 0x8000) != 0 ? new SlideshowSettings(this, false, true, StringIds.slide_desc5, page)
                : new SlideshowSettings(this, false, true, StringIds.slide_desc4, page)
                : (MainActivity.slideMode & 0x8000) != 0 ? new SlideshowSettings(this, true, false, StringIds.slide_desc5, page)
                : new SlideshowSettings(this, true, false, StringIds.slide_desc3, page)).resizeDialog();
    }

    /**
     * Shows the get-ready text in the help box while the document is still being opened.
     */
    void showGetReady() {
        View helpbox = findViewById(ViewIds.helpbtns);
        helpbox.setVisibility(View.VISIBLE);
        ((TextView) helpbox.findViewById(ViewIds.desc)).setText(StringIds.getready);
        helpbox.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
    }

    /**
     * Stops either slideshow kind and hides the timer bar; resumeState -1 lets periodicTask start
     * the hand-off again afterwards.
     */
    void stopSlideshow() {
        if (timerBar != null) {
            timerBar.setVisibility(View.GONE);
        }

        if (slidePlaying) {
            if ((MainActivity.slideMode & 0x8000) != 0) {
                recycleView.stopScroll();
            }

            if ((MainActivity.moveInImage & 255) > 0)
                Toast.makeText(this, StringIds.slide_stop, Toast.LENGTH_SHORT).show();

            resumeState = -1;
        }
        slideTimerOn = false;
        slidePlaying = false;
    }

    /**
     * Row height for a page in paged mode: imageMinMode 4 always uses the full row; otherwise the
     * crop layout is scaled to itemWidth and mode 3 caps it at the row. Example: crop 1000x1500
     * with itemWidth 1080 gives 1620, capped at 1900 - rowExtra in mode 3.
     */
    int computeTargetHeight(PageSource.ImageItem info) {
        if (MainActivity.imageMinMode == 4)
            return itemHeight - rowExtra;
        // The split flag is 1 only in split modes, and with smart split a page that is taller than
        // wide (or square) stays whole.
        int split = pageMode != 3 && pageMode != 4
                || (MainActivity.fontIndex & 0x100000) != 0 && info.height >= info.width ? 0 : 1;
        PageSource.TrimInfo sz = ExifUtils.computeCropLayout(info.width, info.height, split, 0,
                (MainActivity.keepRatio & 0x20) == 0 && (MainActivity.recentFileFlags & 0x2000000) == 0);
        int width = sz.width;
        // A zero crop width would divide by zero, so the full row height is used instead.
        if (width == 0)
            return itemHeight - rowExtra;
        int h = sz.height * itemWidth / width;
        return MainActivity.imageMinMode == 3 ? Math.min(itemHeight - rowExtra, h) : h;
    }

    /**
     * Starts the slideshow in the current mode: the timer bar's maximum is the interval in tenths
     * of a second, the timer mode countdown is restarted, and scroll mode starts moving to the
     * end.
     */
    void startSlideshow() {
        if (timerBar == null) {
            timerBar = (ProgressBar) findViewById(ViewIds.timer);
        }
        timerBar.setMax((MainActivity.slideMode & 0xff) * 10 - 1);
        if ((MainActivity.moveInImage & 0xff) > 0) {
            Toast.makeText(this, StringIds.slide_start, Toast.LENGTH_SHORT).show();
        }
        resetSlideTimer();
        if ((MainActivity.slideMode & 0x8000) != 0) {
            scrollToEnd();
        }
    }

    /**
     * Keeps the first visible row as the reference position when a slideshow starts.
     */
    void updateFirstVisible() {
        scrollPos = layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Loads a row's tile off the UI thread; p is the adapter position at request time, position
     * the page index and part the side. A failed load returns an empty ImageItem, which ends in
     * the generic error text.
     */
    void loadBitmapAsync(final ItemViewHolder holder, final int p, final int position, final int part) {
        new AsyncTask() {
            public PageSource.ImageItem loadTile(Integer... integers) {
                try {
                    PageSource doc = document;
                    PageLocation page = doc.getPage(position);
                    return doc.loadTile(page, itemWidth, itemHeight, part);
                } catch (Exception ex) {
                    return new PageSource.ImageItem();
                }
            }

            public void showTile(PageSource.ImageItem info) {
                // The row may have been rebound to another position while loading; then the result
                // is dropped so it cannot show in the wrong row.
                if (p != holder.getAdapterPosition())
                    return;
                if (info == null) {
                    holder.icon.setImageBitmap(null);
                    sizeImageView(holder.icon, position);
                    showErrorWithRes(holder, StringIds.invalidimage4, StringIds.image_error4);
                    return;
                }
                if (info.bitmap != null) {
                    if (!isBitmapWithinLimit(info.bitmap)) {
                        holder.icon.setImageBitmap(null);
                        resetImageHeight(holder.icon);
                        showLongImageError(holder);
                    } else {
                        holder.icon.setBackgroundColor(Color.TRANSPARENT);
                        holder.detail.setVisibility(View.GONE);
                        applyColorFilter(holder.icon, info.bitmap);
                        // The bitmap is removed from the ImageItem before it is cached, so
                        // pageInfos holds sizes only and does not keep bitmaps alive.
                        info.bitmap = null;
                        pageInfos.put(position, info);
                        sizeImageView(holder.icon, position);
                        showSplitHint(info);
                    }
                } else {
                    holder.icon.setImageBitmap(null);
                    // Each error code of the loaded item picks a message: 2 a broken image, 19 a
                    // password, 5 low memory, 3 a long image, 6 the PDF library, 8 a long file
                    // name, 9 an animated image, 7 a download in progress, and otherwise a PDF
                    // security block or a generic text.
                    if (info.errorCode == 2)
                        showErrorWithRes(holder, StringIds.invalidimage4, StringIds.image_error4);
                    else if (info.errorCode == 19)
                        showErrorMessage(holder, getString(StringIds.invalidimage9), StringIds.password4);
                    else if (info.errorCode == 5) {
                        showTooLowMemory(holder);
                    } else if (info.errorCode == 3) {
                        resetImageHeight(holder.icon);
                        showLongImageError(holder);
                    } else if (info.errorCode == 6) {
                        showErrorWithRes(holder, StringIds.pdfliberror, StringIds.pdfliberror2);
                    } else if (info.errorCode == 8) {
                        showErrorWithRes(holder, StringIds.filenamelong, StringIds.changenameshort);
                    } else if (info.errorCode == 9) {
                        showErrorWithRes(holder, StringIds.webpani_err, StringIds.webpani_err2);
                    } else if (info.errorCode == 7) {
                        showErrorWithRes(holder, StringIds.downloading2, StringIds.showafterdone);
                    } else if ("pdf".equals(AppUtils.getExtension(document.getName())) && PdfDocumentCache.pdfSecurityBlocked) {
                        showErrorWithRes(holder, StringIds.pdfliberror, StringIds.pdfliberror2);
                    } else {
                        showErrorWithRes(holder, StringIds.invalidimage6, 0);
                    }
                    sizeImageView(holder.icon, position);
                }
            }

            @Override
            public Object doInBackground(Object[] objects) {
                return loadTile((Integer[]) objects);
            }

            @Override
            public void onPostExecute(Object o) {
                showTile((PageSource.ImageItem) o);
            }
        }.execute(new Integer[]{0});
    }

    /**
     * Applies the menu button placement from the low byte of menuButton: 1 shows only the top
     * button, 3 only the bottom one, 2 and 4 hide both, and other values leave them unchanged.
     */
    void updateMenuButtons() {
        switch (MainActivity.menuButton & 0xff) {
            case 1:
                menuButton2.setVisibility(View.GONE);
                showTopButton();
                break;
            case 3:
                menuButton.setVisibility(View.GONE);
                showBottomButton();
                break;
            case 2:
            case 4:
                hideNavButtons();
                break;
            default:
                break;
        }
    }

    @Override
    public PageSource getSource() {
        return document;
    }

    /**
     * In split mode without smart split, the first page taller than wide suggests smart split,
     * once per activity and not at all once stateFlags bit 0x200000 is set. Accepting turns smart
     * split on and reopens the file so the new row layout applies.
     */
    void showSplitHint(PageSource.ImageItem info) {
        if (!smartSplit && !splitHintShown && (MainActivity.stateFlags & 0x200000) == 0 && pageMode > 2) {
            int width = info.width;
            if (width > 0 && info.height > width) {
                splitHintShown = true;
                new MessageDialog(this, getString(StringIds.guide), getString(StringIds.splitsmart_desc2), getString(StringIds.ook), false, true, true, getString(StringIds.info), false) {
                    @Override
                    public void onNegative() {
                        if (!isDoNotShowAgain()) {
                            MainActivity.stateFlags |= 0x200000;
                            MainActivity.saveSettings(ImageRecycleViewActivity.this);
                        }
                        if (dismissed) {
                            BrowserUtils.openUrl(ImageRecycleViewActivity.this, "https://help.example/splitsmart");
                        }
                    }

                    @Override
                    public void onPositive() {
                        MainActivity.fontIndex |= 0x100000;
                        if (!isDoNotShowAgain()) {
                            MainActivity.stateFlags |= 0x200000;
                        }
                        MainActivity.saveSettings(ImageRecycleViewActivity.this);

                        reopenMe(null);
                    }
                }.showDialog();
            }
        }
    }

    @Override
    public int getPageCount() {
        return pageMode;
    }

    /**
     * Builds the history entry for this document, or null when there is none to save: no document
     * or rows, error codes 2 or 6, dcim launches, or sorted listings. The saved row is 0 after
     * closing at the start, the last row after closing at the end, otherwise the current one.
     */
    @Override
    public String getHistory() {
        PageSource source = document;
        if (source != null && layoutManager != null && source.size() != 0 && document.getWidth2() != 2 && document.getWidth2() != 6) {
            Intent intent = getIntent();
            int part = 0;
            if (intent.getBooleanExtra("dcim", false))
                return null;
            if (getIntent().getIntExtra("sort", 0) > 0)
                return null;
            int position;
            if (finishedAtStart) {
                position = 0;
            } else if (finishedAtEnd) {
                position = adapter.getItemCount() - 1;
            } else {
                position = getCurrentPosition();
            }
            // In split modes the side is saved separately and the row is turned into its page; a
            // row without a side (-1) saves nothing.
            if (pageMode > 2) {
                part = getPageHeight(position);
                if (part < 0)
                    return null;
                position = getPageIndexOf(position);
            }
            PageLocation location = document.getPageAt(position);
            if (location != null) {
                return ImageViewView.buildHistory(document, location, part, pageMode, position, finishedAtEnd, alternatePage);
            }
            PageSource current = document;
            return ImageViewView.buildHistory(current, current.getPage(position), part, pageMode, -1, finishedAtEnd, alternatePage);
        }
        return null;
    }

    /**
     * Continuous-mode forward step. If the last child runs past the bottom, the list moves so its
     * unseen part starts at the top; otherwise the next row is aligned to the top, or the document
     * closes after the last row. With no children the slideshow stops.
     */
    boolean scrollDownOrNext() {
        View childAt = recycleView.getChildAt(recycleView.getChildCount() - 1);
        if (childAt == null) {
            slideshow = false;
            stopSlideshow();
            return false;
        }
        Rect rect = new Rect(0, 0, childAt.getWidth(), childAt.getHeight());
        if (childAt.getLocalVisibleRect(rect)) {
            scrollPos = recycleView.getChildAdapterPosition(childAt);
            if (rect.bottom < childAt.getHeight()) {
                if ((MainActivity.moveInImage & 0xff0000) != 0) {
                    // Offset -rect.bottom puts the first unseen pixel at the top: a 3000 px row
                    // with its top 1200 px visible moves by 1200. The third byte of moveInImage
                    // keeps a 20 dp overlap with what was already seen.
                    layoutManager.scrollToPositionWithOffset(scrollPos, -rect.bottom + AppUtils.dpToPx(this, 20));
                } else
                    layoutManager.scrollToPositionWithOffset(scrollPos, -rect.bottom);
                handler.postDelayed(scrollCheck, 200L);
                if (slideshow) {
                    resetSlideTimer();
                }
            } else {
                if (scrollPos + 1 >= adapter.getItemCount()) {
                    closeImage(true, null);
                    return false;
                }
                scrollPos++;
                layoutManager.scrollToPositionWithOffset(scrollPos, 0);
                handler.postDelayed(scrollCheck, 200L);
            }
            return true;
        }
        // When the last child is not visible at all, the step goes from the last visible row
        // instead.
        scrollPos = layoutManager.findLastVisibleItemPosition();
        if (scrollPos + 1 < adapter.getItemCount()) {
            scrollPos++;
            layoutManager.scrollToPositionWithOffset(scrollPos, 0);
            handler.postDelayed(scrollCheck, 200L);
            if (slideshow) {
                resetSlideTimer();
            }
            return true;
        }
        closeImage(true, null);
        return false;
    }

    /**
     * Page names appear only when the low byte of statusBarFlags is 4 or more; otherwise the title
     * is empty.
     */
    @Override
    public String getPageTitle(int pageIndex) {
        return (MainActivity.statusBarFlags & 255) >= 4 ? document.getPageName(document.getPage(pageIndex)) : "";
    }

    /**
     * Turns a row into its page index: one row per page is the identity; non-smart split halves it
     * (row 7 is page 3); smart split reads displayMap and throws for a row that is not mapped.
     */
    @Override
    public int getPageIndexOf(int pos) {
        if (pageMode > 2) {
            if (!smartSplit)
                return pos / 2;
            Integer page = (Integer) displayMap.get(pos);
            if (page == null)
                throw new RuntimeException();
            return page;
        }
        return pos;
    }

    /**
     * Split documents name the page from the wrapped source; others use getPageTitle.
     */
    @Override
    public String getPagePath(int pageIndex) {
        if (isSplitDoc)
            return document.unwrap().getPageName(document.unwrap().getPage(pageIndex));
        return getPageTitle(pageIndex);
    }

    /**
     * The argument is a row: its page and side are found, mapped to the underlying page for split
     * documents, and returned as page + 1 followed by ImageViewView.sideLabel(part).
     */
    String describePage(int pageIndex) {
        int part = getPageHeight(pageIndex);
        int page = getPageIndexOf(pageIndex);
        PageLocation pl = document.getPageAt(page);
        if (pl != null)
            page = document.unwrap().getPageIndex(pl);
        return (page + 1) + ImageViewView.sideLabel(part);
    }

    /**
     * Label for the current row in the given layout type, using the default mode 0.
     */
    @Override
    public String getPageUri(int layoutType) {
        int page = getCurrentPosition();
        return buildPageLabel(layoutType, getPageIndexOf(page), getPageHeight(page), 0);
    }

    /**
     * Without smart split, moving to a row preloads the sizes of the pages before its page.
     */
    @Override
    public void setCurrentPosition(int position) {
        if (!smartSplit)
            preloadAround(getPageIndexOf(position));
    }

    /**
     * Jumps to a page and side, preloads earlier page sizes, updates the label and marks the first
     * page as shown for waitAndOpen and onPause.
     */
    @Override
    public void setPageSize(int index, int part) {
        layoutManager.scrollToPositionWithOffset(mapToRecyclerPosition(index, part), 0);
        if (!smartSplit)
            preloadAround(index);
        updateStatus(index, part, pageView, 0);
        pageShown = true;
    }

    /**
     * Continuous-mode backward step by about one screen. rect.top is how much of the first child
     * is hidden above it; if that is less than a screen, earlier rows are added back until one is
     * tall enough, otherwise the same row moves back by one screen.
     */
    void scrollUpOrPrev() {
        final View child = recycleView.getChildAt(0);
        if (child == null)
            return;

        Rect rect = new Rect(0, 0, child.getWidth(), child.getHeight());
        if (child.getLocalVisibleRect(rect)) {
            scrollPos = recycleView.getChildAdapterPosition(child);
            int height = recycleView.getHeight();
            int top = rect.top;

            if (top < height) {
                // Example with a 2000 px screen and 500 px hidden: 1500 px are still needed; a
                // previous 1200 px row leaves 300, and the row before it (1800 px) then sits at
                // offset -1500, showing its last 300 px.
                int lastHeight = height - top;
                for (int i = 0; i < 10; i++) {
                    if (scrollPos <= 0)
                        break;
                    scrollPos--;
                    // Row heights are scaled from the stored page sizes to the list width; rows
                    // with no size are skipped in the sum but still stepped over. At most 10 rows
                    // are checked, after which the reached row is aligned to the top.
                    PageSource.ImageItem info = document.getTileInfo(document.getPage(scrollPos));
                    if (info != null) {
                        int pageHeight = info.height * recycleView.getWidth() / info.width;
                        if (pageHeight >= lastHeight) {
                            if ((MainActivity.moveInImage & 0xff0000) != 0) {
                                layoutManager.scrollToPositionWithOffset(scrollPos, -(pageHeight - lastHeight) - AppUtils.dpToPx(this, 20));
                            } else
                                layoutManager.scrollToPositionWithOffset(scrollPos, -(pageHeight - lastHeight));
                            handler.postDelayed(scrollCheck, 200L);
                            return;
                        }
                        lastHeight -= pageHeight;
                    }
                }
                layoutManager.scrollToPositionWithOffset(scrollPos, 0);
            } else if ((MainActivity.moveInImage & 0xff0000) != 0) {
                // A row whose hidden part is at least a screen moves back by one screen within
                // itself: 5000 px hidden on a 2000 px screen gives offset -3000, with the optional
                // 20 dp overlap.
                layoutManager.scrollToPositionWithOffset(scrollPos, -(top - height)
                        - AppUtils.dpToPx(this, 20));
            } else {
                layoutManager.scrollToPositionWithOffset(scrollPos, -(top - height));
            }
            handler.postDelayed(scrollCheck, 200L);
            return;
        }
        // When the first child is not visible at all, the previous row is aligned to the top
        // instead.
        if (scrollPos > 0) {
            scrollPos--;
            layoutManager.scrollToPositionWithOffset(scrollPos, 0);
            handler.postDelayed(scrollCheck, 200L);
        }
    }

    /**
     * Takes a row position directly, not a page index.
     */
    @Override
    public void goToPage(int p) {
        layoutManager.scrollToPositionWithOffset(p, 0);
        handler.postDelayed(scrollCheck, 200L);
    }

    /**
     * Adds a bookmark for a row of an archive or PDF; other types only get an info dialog.
     * Bookmarks are stored under "bm-img-" plus the path as tab-separated "label,page:side"
     * entries with a 1-based page: label "ch2", page index 4 and side 1 give "ch2,5:1".
     */
    void addBookmark(int pos) {
        final String ext = AppUtils.getExtension(document.getName());
        if (!AppUtils.isArchiveExtension(ext) && !ext.equals("pdf")) {
            new MessageDialog(this, getString(StringIds.info), getString(StringIds.notzip), false, false).showDialog();
            return;
        }

        if (pos >= adapter.getItemCount()) {
            Toast.makeText(this, getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
            return;
        }

        int side = getPageHeight(pos);
        int page = getPageIndexOf(pos);
        // A non-null location means a split document, so the underlying page index and name are
        // stored.
        PageLocation pl = document.getPageAt(page);
        String name;
        if (pl != null) {
            PageSource source = document.unwrap();
            page = source.getPageIndex(pl);
            name = source.getPageName(pl);
        } else {
            name = document.getPageName(document.getPage(page));
        }

        String intro = getString(StringIds.addbookmark) + "\n\n- "
                + getString(StringIds.lineno) + " " + AppUtils.getOrdinalString(this, page + 1) + ImageViewView.sideLabel(side)
                + "\n- " + getString(StringIds.file) + ": " + name;
        final String key = "bm-img-" + document.getUri().getPath();
        final SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
        final String bookmark = pref.getString(key, null);
        final int start = page;
        NameInputDialog3 dialog = new NameInputDialog3(this, getString(StringIds.bookmark), AppUtils.toStyledText(intro), null) {
            @Override
            public void onNameResult(String label) {
                String line;
                if (label != null && label.length() != 0)
                    line = label + "," + String.valueOf(start + 1) + ":" + side;
                else
                    line = "," + String.valueOf(start + 1) + ":" + side;

                // The new entry is merged into the existing list by AppUtils.updateRecentList;
                // with no list yet it becomes the whole value.
                String bm = bookmark != null
                        ? AppUtils.updateRecentList(bookmark.split("\t"), line, true)
                        : line;

                SharedPreferences.Editor editor = pref.edit();
                editor.putString(key, bm);
                editor.apply();
                Toast.makeText(ImageRecycleViewActivity.this, StringIds.bookmarkadded, Toast.LENGTH_SHORT).show();
            }
        };
        dialog.setValidator(new NameInputDialog3.NameValidator() {
            @Override   // returns valid
            public boolean validate(TextView desc, String label) {
                // Labels containing a space are rejected, and so are labels that equal the text
                // before the first comma of an existing entry; without an existing list, or with a
                // null label, everything passes.
                if (bookmark != null && label != null) {
                    if (label.indexOf(' ') < 0) {
                        String[] strs = bookmark.split("\t");
                        for (String str : strs) {
                            if (label.equals(str.substring(0, str.indexOf(',')))) {
                                desc.setText(StringIds.invalidname2);
                                return false;
                            }
                        }
                    } else {
                        desc.setText(StringIds.invalidname5);
                        return false;
                    }
                }
                return true;
            }
        });
        dialog.resizeDialog();
    }

    /**
     * Applies colour changes and rebinds every row, then refreshes the page label for the new
     * settings.
     */
    void refreshAfterChange() {
        recycleView.setBackgroundColor(MainActivity.backgroundColor);
        adapter.notifyDataSetChanged();
        pageView.setText(getPageUri(MainActivity.statusBarFlags & 255));
    }

    /**
     * Names each visible row as "page" or "page:side" for bookmarking and sharing: rows 6 and 7 in
     * non-smart mode 3 give "3:1" and "3:2".
     */
    @Override
    public String[] getPageNames() {
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        String[] strs = new String[end - start + 1];
        for (int i = start; i <= end; i++) {
            int part = getPageHeight(i);
            if (part > 0)
                strs[i - start] = getPageIndexOf(i) + ":" + part;
            else
                strs[i - start] = "" + getPageIndexOf(i);
        }
        return strs;
    }

    /**
     * Refreshes the header label and every visible row's own label after settings changed, then
     * rebinds all rows.
     */
    void updateVisibleLabels() {
        int page = getCurrentPosition();
        updateStatus(getPageIndexOf(page), getPageHeight(page), pageView, 0);
        int offset = layoutManager.findFirstVisibleItemPosition();
        if (offset < 0)
            return;
        for (int i = offset, to = layoutManager.findLastVisibleItemPosition(); i <= to; i++) {
            ItemViewHolder holder = (ItemViewHolder) recycleView.findViewHolderForAdapterPosition(i);
            if (holder != null && (MainActivity.aniMode2 & 255) != 255) {
                // Row labels appear only when a header type is set and the second byte of
                // statusBarFlags is 0.
                if ((MainActivity.statusBarFlags & 255) != 0 && (MainActivity.statusBarFlags & 0xff00) == 0) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setTextColor(AppUtils.darkenColor(MainActivity.backgroundColor));
                    updateStatus(getPageIndexOf(i), getPageHeight(i), holder.title, 1);
                    holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
                } else {
                    holder.title.setVisibility(View.GONE);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the side of a row: 0 for a whole page, 1 or 2 for a half, -1 for an unmapped row.
     * Non-smart mode 3 gives 1 on even rows and 2 on odd ones; mode 4 the reverse.
     */
    @Override
    public int getPageHeight(int pos) {
        if (pageMode > 2) {
            if (!smartSplit) {
                if (pageMode == 3)
                    return pos % 2 == 0 ? 1 : 2;
                if (pageMode == 4)
                    return pos % 2 == 0 ? 2 : 1;
                return 0;
            }
            Integer page = (Integer) displayMap.get(pos);
            if (page == null)
                return -1;
            int value = page;
            // In smart split a page's two rows are adjacent, so the first row (next row has the
            // same page) is side 1 in mode 3 and the second row is side 2. Example map 0 -> 0, 1
            // -> 1, 2 -> 1: row 1 gives 1 and row 2 gives 2; single rows give 0.
            if (pos > 0 && ((Integer) displayMap.get(pos - 1)) == value)
                return pageMode == 4 ? 1 : 2;
            if (pos + 1 < displayMap.size() && ((Integer) displayMap.get(pos + 1)) == value)
                return pageMode == 4 ? 2 : 1;
        }
        return 0;
    }

    /**
     * Bookmarks from the menu accept archive extensions only; with several visible rows the user
     * chooses one.
     */
    void openBookmarkPicker() {
        if (!AppUtils.isArchiveExtension(AppUtils.getExtension(instance.document.getName()))) {
            new MessageDialog(this, getString(StringIds.info), getString(StringIds.notzip), false, false).showDialog();
            return;
        }
        String[] names = getPageNames();
        if (names.length == 1) {
            addBookmarkForEntry(names[0]);
        } else if (names.length > 1) {
            String[] labels = new String[names.length];
            for (int i = 0; i < names.length; i++)
                labels[i] = FSImageActivity.formatPageLabel(this, names[i], 1);
            new ListDialog(this, getString(StringIds.addbookmark3), labels, 0) {
                @Override
                public void onChosen() {
                    addBookmarkForEntry(names[selectedPosition]);
                }
            }.show();
        }
    }

    /**
     * Restarts the timer-mode countdown only (scroll mode has no timer bar): 5 s gives a deadline
     * 5000 ms from now and full progress of 49.
     */
    void resetSlideTimer() {
        View bar = timerBar;
        if (bar != null && (MainActivity.slideMode & 0x8000) == 0) {
            bar.setVisibility(View.VISIBLE);
            slideTimerOn = true;
            slidePaused = false;
            long now = System.currentTimeMillis();
            int interval = MainActivity.slideMode;
            slideDeadline = now + (interval & 0xff) * 1000;
            timerBar.setProgress((interval & 0xff) * 10 - 1);
        }
    }

    /**
     * Loads a tile for other components; split documents load from the wrapped source so indexes
     * refer to real pages.
     */
    @Override
    public PageSource.ImageItem loadTile(int page, int part, int width, int height) {
        PageSource source;
        if (isSplitDoc) {
            source = document.unwrap();
        } else {
            source = document;
        }
        return source.loadTile(source.getPage(page), width, height, part);
    }

    /**
     * Sets a row's image size and returns the height: continuous mode scales the page's size to
     * the list width, other modes use computeTargetHeight. Example: an 800x1200 page at width 1080
     * gives 1620. Missing info, error codes 3 and 7, or a zero result use itemHeight - rowExtra.
     */
    int sizeImageView(ImageView view, int index) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int height2;
        PageSource.ImageItem info = (PageSource.ImageItem) pageInfos.get(index);
        if (info != null && info.errorCode != 3 && info.errorCode != 7) {
            if ((MainActivity.aniMode2 & 255) == 255) {
                height2 = info.height != 0 ? info.height * itemWidth / info.width : 0;
            } else
                height2 = computeTargetHeight(info);
            if (height2 == 0)
                height2 = itemHeight - rowExtra;
        } else
            height2 = itemHeight - rowExtra;

        params.height = height2;
        params.width = itemWidth;
        view.setLayoutParams(params);
        return height2;
    }

    /**
     * Called on every tick; advances when the deadline passes, otherwise shows the remaining time
     * in tenths: 2345 ms left shows 23. A failed move (closing at the end) leaves the timer off.
     */
    void tickSlideshow() {
        if (!slideTimerOn)
            return;
        slidePlaying = true;
        long remaining = slideDeadline - System.currentTimeMillis();
        if (remaining <= 0L) {
            slideTimerOn = false;
            if ((MainActivity.aniMode2 & 0xff) == 255) {
                if (!scrollDownOrNext())
                    return;
            } else if (!moveToNextPage()) {
                return;
            }
            resetSlideTimer();
        } else {
            timerBar.setProgress(Math.max(0, (int) (remaining / 100L)));
        }
    }

    /**
     * Asks for the page order, preselecting the current split mode: 3 shows item 1, 4 item 2,
     * anything else item 0; choosing 1 or 2 sets mode 3 or 4. Not offered in continuous mode.
     */
    void showPageOrderDialog() {
        if ((MainActivity.aniMode2 & 255) == 255) {
            new MessageDialog(this, getString(StringIds.warning), getString(StringIds.notsupportsplit), false, false).showDialog();
            return;
        }
        int level = pageMode != 0 && pageMode >= 0 && (pageMode == 3 || pageMode == 4) ? pageMode - 2 : 0;
        new ListDialog(this, getString(StringIds.pageorder2),
                new String[]{getString(StringIds.pageorder_none), getString(StringIds.left_right_crop), getString(StringIds.right_left_crop)}, level) {
            @Override
            public void onChosen() {
                if (selectedPosition > 0)
                    changePageOrder(pageMode, selectedPosition + 2);
                else
                    changePageOrder(pageMode, 0);
            }
        }.show();
    }

    /**
     * Logs which kind of source was opened, its extension, origin and size range; any exception is
     * swallowed so logging cannot stop the open.
     */
    void logSelectEvent(PageSource document) {
        try {
            Bundle params = new Bundle();
            params.putString("item_category", BrowserUtils.getModeCode(document.getBytesPerPixel()));
            params.putString("item_category2", AppUtils.getExtension(document.getName()));
            params.putString("item_category3", AppUtils.describeUriSource(document.getUri(), this));
            params.putString("item_variant", AppUtils.formatSizeRange(document.getDataSize()));
            params.putString("content_type", fromLauncher ? "IV-LA" : "IV-MA");
            FirebaseAnalytics.getInstance(this).logEvent("select_content", params);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the header on each tick: the low byte of statusBarFlags 1 or 8 shows the clock, 2 or
     * 16 the usage time, 0 returns at once, and other values show empty text. The title and
     * battery icon follow.
     */
    void updateStatusLine() {
        String sub = "";
        int type = MainActivity.statusBarFlags & 255;
        if (type != 1 && type != 8) {
            if (type != 2 && type != 16) {
                if (type == 0)
                    return;
            } else {
                String usage = ImageViewView.elapsedText(this);
                if (usage == null)
                    sub = getString(StringIds.below1m);
                else
                    sub = usage + " " + getString(StringIds.using);
            }
        } else {
            currentDate.setTime(System.currentTimeMillis());
            if (timeFormat == null)
                timeFormat = AppUtils.getTimeFormat();
            sub = timeFormat.format(currentDate);
        }
        if (!sub.equals(lastTitle)) {
            lastTitle = sub;
            timeView.setText(sub);
        }

        if (isMultiPageMode()) {
            int page = getCurrentPosition();
            synchronized (fileNameView) {
                if (page >= 0 && lastTitlePosition != page) {
                    lastTitlePosition = page;
                    fileNameView.setText(document.getPageName(document.getPage(getPageIndexOf(page))));
                }
            }
        }
        if (MainActivity.batteryChanged) {
            updateBatteryIcon();
            MainActivity.batteryChanged = false;
        }
    }

    /**
     * Sets the bitmap and applies the current colour filter to its drawable; filters are created
     * once and reused. Type 1 inverts, 2 desaturates, 3 and 4 blend a semi-transparent black with
     * overlay or darken, and 7 desaturates then scales green by 0.95 and blue by 0.82.
     */
    void applyColorFilter(ImageView image, Bitmap bitmap) {
        int filterType = MainActivity.invertMode & 255;
        image.setImageBitmap(bitmap);
        ColorFilter filter;
        if (bitmap == null) {
            filter = null;
        } else if (filterType == 1) {
            if (invertFilter == null)
                invertFilter = new ColorMatrixColorFilter(ImageViewView.invertMatrix);
            filter = invertFilter;
        } else if (filterType == 2) {
            if (grayFilter == null) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                grayFilter = new ColorMatrixColorFilter(matrix);
            }
            filter = grayFilter;
        } else if (filterType == 3) {
            if (overlayFilter == null)
                overlayFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.OVERLAY);
            filter = overlayFilter;
        } else if (filterType == 4) {
            if (darkenFilter == null)
                darkenFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.DARKEN);
            filter = darkenFilter;
        } else if (filterType == 7) {
            if (sepiaFilter == null) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrix colorScale = new ColorMatrix();
                colorScale.setScale(1, 0.95f, 0.82f, 1);
                matrix.setConcat(colorScale, matrix);

                sepiaFilter = new ColorMatrixColorFilter(matrix);
            }
            filter = sepiaFilter;
        } else
            filter = null;

        image.getDrawable().setColorFilter(filter);
    }

    /**
     * Gives a row the default height, used for long or failed images where no page size applies.
     */
    void resetImageHeight(ImageView icon) {
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.height = itemHeight - rowExtra;
        icon.setLayoutParams(params);
    }

    /**
     * Header layout by the low byte of statusBarFlags: 0 hides it; 4 and 32 hide the clock and
     * show the name; 1 to 3 show the clock and keep the name invisible but laid out; other values
     * show both.
     */
    void applyHeaderVisibility() {
        int type = MainActivity.statusBarFlags & 0xff;
        if (type == 0) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            applyTheme();
            if (type != 4 && type != 32) {
                timeView.setVisibility(View.VISIBLE);
                if (type < 4) {
                    fileNameView.setVisibility(View.INVISIBLE);
                    return;
                }
            } else {
                timeView.setVisibility(View.GONE);
            }
            fileNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the label in overlayText and shows it with a trailing space.
     */
    void updateStatus(int p, int part, TextView view, int mode) {
        overlayText = buildPageLabel(MainActivity.statusBarFlags & 255, p, part, mode);
        view.setText(overlayText + " ");
    }

    /**
     * Shows the long-image message with the page name, highlighting the explanation that follows
     * the blank line.
     */
    void showLongImageError(ItemViewHolder holder) {
        holder.icon.setBackgroundColor(AppUtils.getDialogColor());
        holder.detail.setVisibility(View.VISIBLE);
        holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));

        String head = getString(StringIds.longimage6) + "\n" + document.getPageName(document.getPage(getPageIndexOf(holder.getAdapterPosition())));
        String intro = getString(StringIds.longimage8);
        SpannableStringBuilder span = new SpannableStringBuilder(head + "\n\n" + intro);
        span.setSpan(new ForegroundColorSpan(AppUtils.getAccentColor()), head.length() + 2, head.length() + intro.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.detail.setText(span);
    }

    /**
     * Writes the last-files list and the current settings; any failure opens the error report
     * dialog.
     */
    void saveLastFiles() {
        try {
            SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
            editor.putString("lastfiles", MainActivity.lastFiles);
            MainActivity.writeSettings(editor);
            editor.apply();
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
    }

    /**
     * Finds the row for a page and side. One row per page maps directly (page 7 is row 7); split
     * modes scan displayMap for a row of that page, return 0 when none exists, and take the next
     * row for mode 3 with side 2 (when a next row exists) or for mode 4 with side 1.
     */
    int mapToRecyclerPosition(int page, int part) {
        if (pageMode < 3)
            return page;
        int position = -1;
        for (Iterator iterator = displayMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry e = (Map.Entry) iterator.next();
            if ((Integer) e.getValue() == page) {
                position = (Integer) e.getKey();
                break;
            }
        }
        if (position < 0)
            return 0;
        int next = position + 1;
        return next < displayMap.size() && pageMode == 3 && part == 2 || pageMode == 4 && part == 1 ? next : position;
    }

    /**
     * Shows the brightness prompt; closing it or choosing a preset stores the show-again choice in
     * viewMode bit 0x10 and then continues with the next startup prompt in the same order as
     * showStartupDialog.
     */
    void showRotationPromptFlow() {
        new BrightnessDialogBase(this) {
            @Override
            public void onCancelled() {
                MainActivity.viewMode = isShowAgainChecked() ? MainActivity.viewMode | 0x10 : MainActivity.viewMode & ~0x10;
                MainActivity.saveSettings(ImageRecycleViewActivity.this);
                if (!keepPosition && !nextMode && (MainActivity.viewMode & 4) > 0) {
                    showPageOrderDialog();
                } else if (reopenIndex >= 0) {
                    showLastFileDialog();
                } else if (!MainActivity.noticeShown) {
                    MainActivity.noticeShown = AppUtils.showRatingIfNeeded(ImageRecycleViewActivity.this);
                }
            }

            @Override
            public void selectPreset(int at) {
                super.selectPreset(at);
                MainActivity.viewMode = isShowAgainChecked() ? MainActivity.viewMode | 0x10 : MainActivity.viewMode & ~0x10;
                MainActivity.saveSettings(ImageRecycleViewActivity.this);
                if (!keepPosition && !nextMode && (MainActivity.viewMode & 4) > 0) {
                    showPageOrderDialog();
                } else if (reopenIndex >= 0) {
                    showLastFileDialog();
                } else if (!MainActivity.noticeShown) {
                    MainActivity.noticeShown = AppUtils.showRatingIfNeeded(ImageRecycleViewActivity.this);
                }
            }
        }.showDialog();
    }

    /**
     * Colours the header with the background colour and theme text colour, and rebuilds the
     * battery icon for the new colours.
     */
    void applyTheme() {
        headerView.setBackgroundColor(MainActivity.backgroundColor);
        int textColor = ImageViewActivity.getThemeTextColor();
        timeView.setTextColor(textColor);
        fileNameView.setTextColor(textColor);
        pageView.setTextColor(textColor);
        updateBatteryIcon();
    }

    /**
     * Ends viewing when the user moves past an end or presses back on the last page; onContinue,
     * when given, offers to keep viewing instead. A negative endAction closes without asking, but
     * only at the end: -2 as if at the start, others at the end.
     */
    void closeImage(final boolean atEnd, final Runnable onContinue) {
        if (isFinishing())
            return;
        int stopped;
        if (slideshow) {
            slideshow = false;
            stopSlideshow();
            stopped = 2;
        } else {
            stopped = 0;
        }

        final Uri uri = document.getUri();
        int endAction = MainActivity.endAction;
        if (endAction < 0) {
            if (atEnd) {
                if (endAction == -2)
                    closeSource(uri, false, false);
                else
                    closeSource(uri, true, false);
            }
            return;
        }
        // A slideshow that was running in autonext mode 4, outside the launcher, closes at once
        // and asks the caller for the next file.
        if (!fromLauncher && stopped > 0 && ImageViewView.autoNextMode == 4) {
            closeSource(uri, true, true);
            return;
        }
        if (closeInProgress)
            return;
        closeInProgress = true;

        String path = uri.getPath();
        File f = new File(path);
        final boolean plainText = AppUtils.isPlainTextExtension(document.getName());
        // Local files with a positive endAction, when the file is not plain text or endAction is
        // 2, and no continuation is given, get the delete dialog; after a stopped slideshow it
        // also carries the slideshow checkbox from slideMode bit 0x10.
        if ("file".equalsIgnoreCase(uri.getScheme()) && (!plainText || MainActivity.endAction == 2) && MainActivity.endAction > 0 && onContinue == null) {
            FileDeleteDialog deleteDialog = new ImageRecycleViewActivityDeleteCallback(this, this, f, true, uri, plainText);
            if (stopped == 2) {
                deleteDialog.setCheckBoxes(getString(StringIds.afterrewind).replace("{0}", getString(StringIds.slide)),
                        (MainActivity.slideMode & 0x10) != 0, 0);
            }
            deleteDialog.showDialog();
        } else {
            MessageDialog dialog;
            if (onContinue != null) {
                final boolean resumeSlideshow = slideshow;
                dialog = new MessageDialog(this, getString(StringIds.fileclose), getString(StringIds.islast3), getString(StringIds.closefile), false, true, false, getString(StringIds.continue2), true) {
                    @Override
                    public void onPositive() {
                        closeSource(uri, false, false);
                        closeInProgress = false;
                    }

                    @Override
                    public void onNegative() {
                        if (dismissed) {
                            onContinue.run();
                            if (resumeSlideshow) {
                                slideshow = true;
                                startSlideshow();
                            }
                        }
                        closeInProgress = false;
                    }
                };
                dialog.onNeutral();
            } else {
                // Without a continuation the dialog offers closing or settings; the keyboard
                // variants of both labels are used when keyboardMode is on.
                dialog = new MessageDialog(this, getString(StringIds.fileclose),
                        AppUtils.toStyledText(getString(StringIds.islast).replace("{0}", "")),
                        getString(MainActivity.keyboardMode > 0 ? StringIds.closefile2 : StringIds.closefile), false, true, false,
                        getString(MainActivity.keyboardMode > 0 ? StringIds.setup2 : StringIds.setup), true) {
                    @Override
                    public void onPositive() {
                        closeSource(uri, true, false);
                        closeInProgress = false;
                    }

                    @Override
                    public void onNegative() {
                        if (dismissed) {
                            FileDeleteDialog.showDeleteOptions(ImageRecycleViewActivity.this, plainText);
                        }
                        closeInProgress = false;
                    }
                };
            }
            dialog.showDialog();
        }
    }

    /**
     * Rebuilds the battery icon in the current colours; a null bitmap hides the icon.
     */
    void updateBatteryIcon() {
        batteryBitmap = ResourceBitmaps.buildBatteryIcon(this, ImageViewActivity.getThemeTextColor(), MainActivity.backgroundColor);
        if (batteryBitmap == null)
            batteryView.setVisibility(View.GONE);
        else {
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setImageBitmap(batteryBitmap);
        }
    }

    /**
     * Opens the crop screen for the current row with its page, side, mode and name; not available
     * in continuous mode.
     */
    void openCrop() {
        if ((MainActivity.aniMode2 & 255) == 255) {
            new MessageDialog(this, getString(StringIds.warning), getString(StringIds.notsupportcrop), false, false).showDialog();
            return;
        }
        final int page = getCurrentPosition();

        Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("class", "ImageRecycleViewActivity");
        intent.putExtra("way", pageMode);
        final int page2 = getPageIndexOf(page);
        intent.putExtra("pos", page2);
        intent.putExtra("part", getPageHeight(page));
        intent.putExtra("name", document.getPageName(document.getPage(page2)));
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Re-colours the background and visible row labels without rebinding rows.
     */
    void refreshColors() {
        recycleView.setBackgroundColor(MainActivity.backgroundColor);
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first < 0)
            return;
        for (int i = first, to = layoutManager.findLastVisibleItemPosition(); i <= to; i++) {
            ItemViewHolder holder = (ItemViewHolder) recycleView.findViewHolderForAdapterPosition(i);
            holder.title.setTextColor(AppUtils.darkenColor(MainActivity.backgroundColor));
            holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
        }
    }

    void showErrorWithRes(ItemViewHolder holder, int msg, int desc) {
        showErrorMessage(holder, getString(msg), desc);
    }

    /**
     * The colour settings screen is not opened in multi-window mode; a warning is shown instead.
     */
    public void openColorSetup() {
        if (isInMultiWindowMode()) {
            new MessageDialog(this, getString(StringIds.warning), getString(StringIds.nosupportpopup), false, false).showDialog();
            return;
        }

        Intent intent = new Intent(this, ColorSetupActivity2.class);
        intent.putExtra("class", "ImageRecycleViewActivity");
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Shows an error in a row: the message, the page name when known, and an optional highlighted
     * explanation after a blank line; desc 0 shows the message alone.
     */
    void showErrorMessage(ItemViewHolder holder, String msg, int desc) {
        holder.icon.setBackgroundColor(AppUtils.getDialogColor());
        holder.detail.setVisibility(View.VISIBLE);
        holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
        String head = msg + "\n";
        String name = document.getPageName(document.getPage(getPageIndexOf(holder.getAdapterPosition())));
        if (name != null)
            head += name;
        if (desc != 0) {
            String intro = getString(desc);
            SpannableStringBuilder span = new SpannableStringBuilder(head + "\n\n" + intro);
            span.setSpan(new ForegroundColorSpan(AppUtils.getAccentColor()), head.length() + 2, head.length() + intro.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.detail.setText(span);
        } else
            holder.detail.setText(head);
    }

    /**
     * Opens the share listing for the document with the current sort passed along.
     */
    void openShare() {
        Intent intent = new Intent(this, FSRecycleImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("file", AppUtils.uriToPath(document.getUri()));
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("sort", getSortName());
        startActivity(intent);
    }

    /**
     * The current row is the last fully visible one; when none is fully visible (a row taller than
     * the screen), it is the second visible row if there are two, else the first. With rows 3 and
     * 4 only partly shown it is 4; with no rows it is -1.
     */
    @Override
    public int getCurrentPosition() {
        int page = layoutManager.findLastCompletelyVisibleItemPosition();
        if (page >= 0)
            return page;
        final int offset2 = layoutManager.findFirstVisibleItemPosition();
        if (layoutManager.findLastVisibleItemPosition() - offset2 > 0) {
            return offset2 + 1;
        } else
            return offset2;
    }

    /**
     * Click handler taking a View, as layout onClick attributes need; opens the preference popup
     * for the resolution setting.
     */
    public void goRslv(View view) {
        Intent intent = new Intent(this, PrefActivity.class);
        intent.putExtra("popup", "dorvitra_reslvl");
        intent.putExtra("class", "ImageRecycleViewActivity");
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Same as goRslv, for the software-acceleration preference popup.
     */
    public void goSoft(View view) {
        Intent intent = new Intent(this, PrefActivity.class);
        intent.putExtra("popup", "dorvitra_softacc");
        intent.putExtra("class", "ImageRecycleViewActivity");
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Handles three requests: 11 carries the menu's chosen action, 55 saves the pending shared
     * image to the chosen folder and clears it, and 100 marks the lock screen as passed. Any
     * Throwable is swallowed.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        try {
            super.onActivityResult(request, result, data);
            if (request != 11) {
                if (request != 55) {
                    if (request == 100) {
                        unlocked = true;
                        startAutoSlide();
                    }
                } else {
                    if (data != null && result == Activity.RESULT_OK) {
                        PageSource.PageDetails details = ImageViewActivity.pendingShare;
                        if (details != null) {
                            String home = data.getStringExtra("home");
                            if (home != null)
                                BrowserUtils.saveImage(this, details, new File(home), data.getBooleanExtra("convert", false),
                                        new int[]{0});
                        }
                    }
                    ImageViewActivity.pendingShare = null;
                }
            } else if (data != null) {
                int action = data.getIntExtra("action", 0);
                if (action == 1) {
                    openShare();
                } else if (action == 2) {
                    openCrop();
                } else if (action == 3) {
                    openColorSetup();
                } else if (action == 4) {
                    showPageOrderDialog();
                } else if (action == 9) {
                    ImageViewActivity.openHelp(this);
                } else if (action == 5) {
                    // After an orientation change is chosen, the reopen notice is shown and the
                    // new orientation is applied, with 4 meaning full sensor.
                    V14MenuActivity.showOrientationDialog(this, new Runnable() {
                        @Override
                        public void run() {
                            showReopenNeeded();
                            int orientation = MainActivity.orientation;
                            if (orientation == 4)
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            else
                                setRequestedOrientation(orientation);
                        }
                    });
                } else if (action == 10) {
                    showMore(null);
                } else if (action == 12) {
                    if (slideshow) {
                        slideshow = false;
                        stopSlideshow();
                    }
                    // The slideshow stops before its settings hint appears for the current row.
                    showSlideHint(describePage(getCurrentPosition()));
                } else if (action == 15 || action == 99) {
                    finish();
                }
            }
        } catch (Throwable err) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
        // After a configuration change, and only while focused, the new list size is read once
        // layout has run, rows are resized through needsLayout and the ad is recreated; ad
        // instances are destroyed first while runCount is below 10.
        if (windowFocused)
            AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
                @Override
                public void run() {
                    needsLayout = true;
                    itemWidth = recycleView.getWidth();
                    itemHeight = recycleView.getHeight();
                    if (MainActivity.runCount < 10) {
                        AdBannerController.destroyInstances();
                    }
                    startAd();
                }
            });
    }

    /**
     * Splits startup in three steps: setupLayout on the UI thread, openFromIntent on a background
     * thread, then setupRecycler on the UI thread once the document exists; a missing document
     * finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        MainActivity.setCurrentActivity(this);
        setupLayout();
        AppUtils.runAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean reconstructing = false;
                    if (savedInstanceState != null) {
                        // A positive "destroy-temp" stored by onSaveInstanceState marks a
                        // recreation, which keeps the intent's position; the history extra is
                        // removed so it is not applied again.
                        reconstructing = savedInstanceState.getLong("destroy-temp", 0L) > 0L;

                        getIntent().removeExtra("history");
                    }

                    openFromIntent(reconstructing);

                    boolean landscaped = getIntent().getBooleanExtra("landscape", false);
                    // wait for a pending rotation to settle
                    if (landscaped != AppUtils.isCurrentlyLandscape(ImageRecycleViewActivity.this)) {
                        for (int w = 0; w < 100; w++) {
                            AppUtils.sleepQuietly(30L);
                            if (landscaped == AppUtils.isCurrentlyLandscape(ImageRecycleViewActivity.this)) {
                                AppUtils.sleepQuietly(100L);
                                return;
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (document == null) {
                    finish();
                    return;
                }
                try {
                    setupRecycler();
                    if (savedInstanceState != null) {
                        // On recreation the ad controller is set up again.
                        AdBannerController.initOnce(ImageRecycleViewActivity.this, true);
                    }
                } catch (Throwable e) {
                    AppUtils.showSendErrorDialog(ImageRecycleViewActivity.this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
                }
            }
        }, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the menu key working; onPrepareOptionsMenu then opens the custom
        // menu and returns false so no system menu appears.
        return true;
    }

    /**
     * Releases everything: the receiver (errors from an unregistered receiver are ignored), cached
     * page sizes, the document when finishing, and after closing at the end the document's URI
     * goes to BrowserUtils.deleteFileUri, with a PdfDocumentCache built from an office file having
     * its file deleted first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
        }
        Map infos = pageInfos;
        if (infos != null)
            infos.clear();
        try {
            if (document != null && isFinishing())
                document.close();
            if (finishedAtEnd) {
                if (document.getBytesPerPixel() == 11 && AppUtils.isOfficeExtension(AppUtils.getExtension(document.getName())))
                    ((PdfDocumentCache) document).getFile().delete();
                BrowserUtils.deleteFileUri(document.getUri(), this);
            }
        } catch (Exception e) {
        }
        // Ends the ticker thread's loop so periodicTask is no longer posted.
        tickerStopped = true;
        ImageViewView3 zoom = zoomView;
        if (zoom != null)
            zoom.releaseTile();
        System.gc();
    }

    /**
     * A mouse wheel scroll stops the slideshow, then the event is handled as usual.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL
                && slideshow) {
            stopSlideshow();
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key counts as activity for the inactivity timeout.
        lastInteractionTime = SystemClock.uptimeMillis();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // During a slideshow the volume keys first change the interval; page turning with them
            // needs bit 8 of paging3Mode, otherwise they change the volume.
            if (adjustSlideSeconds(1))
                return true;
            if ((MainActivity.paging3Mode & 8) == 0)
                return super.onKeyDown(keyCode, event);
            View zoom = zoomView;
            if (zoom != null && zoom.getVisibility() == View.VISIBLE)
                return true;
            // With bit 0x2000 of actionFlags, volume presses within 400 ms of the last handled one
            // are ignored; lastKeyTime is -1 while handling so an overlapping press is dropped
            // too.
            if ((MainActivity.actionFlags & 0x2000) != 0) {
                if (lastKeyTime >= 0L && SystemClock.uptimeMillis() - lastKeyTime > 400L) {
                    lastKeyTime = -1L;
                    handleVolumeKey(true);
                    lastKeyTime = SystemClock.uptimeMillis();
                }
            } else {
                handleVolumeKey(true);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (adjustSlideSeconds(-1))
                return true;
            if ((MainActivity.paging3Mode & 8) == 0)
                return super.onKeyDown(keyCode, event);
            View zoom = zoomView;
            if (zoom != null && zoom.getVisibility() == View.VISIBLE)
                return true;
            if ((MainActivity.actionFlags & 0x2000) != 0) {
                if (lastKeyTime >= 0L && SystemClock.uptimeMillis() - lastKeyTime > 400L) {
                    lastKeyTime = -1L;
                    handleVolumeKey(false);
                    lastKeyTime = SystemClock.uptimeMillis();
                }
            } else {
                handleVolumeKey(false);
            }
            return true;
        }
        // Back works in stages: cancel a slideshow, close the zoom view and restore its labels,
        // run the close flow when the last page's row is visible, and otherwise finish with a
        // "closed" result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (document == null)
                return super.onKeyDown(keyCode, event);
            if (slideshow) {
                cancelAutoNext();
                return true;
            }
            Intent intent;
            if (errorShown) {
                intent = new Intent();
            } else {
                View zoom = zoomView;
                if (zoom != null && zoom.getVisibility() == View.VISIBLE) {
                    zoomView.setVisibility(View.GONE);
                    int currentPosition = getCurrentPosition();
                    int page = getPageIndexOf(currentPosition);
                    pageView.setText(buildPageLabel(MainActivity.statusBarFlags & 0xff, page, getPageHeight(currentPosition), 0));
                    updateMenuButtons();
                    if (isMultiPageMode()) {
                        fileNameView.setText(document.getPageName(document.getPage(page)));
                    } else {
                        fileNameView.setText(document.getName());
                    }
                    return true;
                }
                LinearLayoutManager manager = layoutManager;
                if (manager != null && manager.findLastVisibleItemPosition() == mapToRecyclerPosition(document.size() - 1, ImageViewView.mapPageSideAlt(pageMode))) {
                    closeImage(true, null);
                    return true;
                }
                intent = new Intent();
            }
            intent.putExtra("closed", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        // The headset button pauses or resumes a running slideshow.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (slideshow) {
                togglePause();
                return true;
            }
        } else {
            View zoom = zoomView;
            if (zoom != null && zoom.getVisibility() == View.VISIBLE)
                return true;
            if (AppUtils.handleKeyEvent(this, event, StringIds.keyboarddesc_viewer))
                return true;
            // With keyboardMode on, left, up and page-up go back and right, down and page-down go
            // forward, by screen in continuous mode and by row otherwise.
            if (MainActivity.keyboardMode > 0) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                    if ((MainActivity.aniMode2 & 0xff) == 255)
                        scrollUpOrPrev();
                    else
                        moveToPreviousPage();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                    if ((MainActivity.aniMode2 & 0xff) == 255)
                        scrollDownOrNext();
                    else
                        moveToNextPage();
                    return true;
                }
            }
            // Tab is always consumed; only Ctrl+Tab opens the menu.
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                if (event.isCtrlPressed())
                    showOpt(null);
                return true;
            }
            // Ctrl+N and Ctrl+P step forward and back, or pause and resume a running slideshow;
            // they do nothing while ArchiveLoader reports busy.
            if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
                if (ArchiveLoader.isBusy(this))
                    return true;
                if (slideshow) {
                    togglePause();
                    return true;
                }
                if ((MainActivity.aniMode2 & 0xff) == 255)
                    scrollDownOrNext();
                else
                    moveToNextPage();
                return true;
            }
            if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P) {
                if (ArchiveLoader.isBusy(this))
                    return true;
                if (slideshow) {
                    togglePause();
                    return true;
                }
                if ((MainActivity.aniMode2 & 0xff) == 255)
                    scrollUpOrPrev();
                else
                    moveToPreviousPage();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops any slideshow, saves the history entry unless locked (resumeState 2) or no page was
     * shown yet, and stores settings. resumeState becomes 1 when rememberRecentFile returns false
     * and 0 otherwise.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (slideshow) {
            slideshow = false;
            stopSlideshow();
        }

        if (resumeState < 2 && pageShown) {
            resumeState = !ImageViewActivity.rememberRecentFile(getHistory(), this, true) ? 1 : 0;
        }

        saveLastFiles();
        // When reopenMe started a restart, a PdfDocumentCache source (11 bytes per pixel) is
        // closed here.
        if (reopening) {
            reopening = false;
            if (document.getBytesPerPixel() == 11)
                document.close();
        }

        lastInteractionTime = 0L;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The menu key opens the same custom menu as openMenu(true), returning false so the system
     * menu stays hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        lastInteractionTime = SystemClock.uptimeMillis();
        int menuStyle = MainActivity.menuButton;
        Intent intent;
        int flags;
        if ((menuStyle & 0xff00) != 0x100 && (menuStyle & 0xff00) != 0x300) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", LayoutIds.imagemenu_bottom);
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        } else {
            intent = new Intent(this, FSRecycleImageActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            intent.putExtra("file", AppUtils.uriToPath(document.getUri()));
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        }
        intent.setFlags(flags);
        intent.putExtra("class", "ImageRecycleViewActivity");
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("sort", getSortName());
        startActivityForResult(intent, 11);
        return false;
    }

    /**
     * Shows the lock screen first when required (resumeState 2), then applies brightness,
     * immersive mode, secure mode from fontIndex bit 0x10000000 and keep-screen-on; a destroyed
     * state shows the reopen notice instead of the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityOpened(this);
        if (isFinishing())
            return;
        if (!fromMain && !unlocked) {
            resumeState = 2;
            if (!isFinishing())
                AppUtils.startLockScreen(this);
            return;
        }
        try {
            Window window = getWindow();
            AppUtils.applyWindowBrightness(window, MainActivity.lastTab);

            if (MainActivity.fullscreenMode == 2)
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if ((MainActivity.fontIndex & 0x10000000) != 0)
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

            if (MainActivity.keepScreenOn != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                lastInteractionTime = SystemClock.uptimeMillis();
            } else
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (destroyed) {
                showReopenNeeded();
                recycleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a timestamp is saved; onCreate reads a positive value as a recreation.
        outState.putLong("destroy-temp", System.currentTimeMillis());
    }

    /**
     * Starts the viewer hand-off on start unless finishing, destroyed, locked or already in a
     * slideshow.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isFinishing() || destroyed)
            return;
        if (!fromMain && !unlocked)
            return;
        ActivityTracker.syncOnStart(false, this, null);

        if (slidePlaying)
            return;
        startAutoSlide();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityFinished(this);
    }

    /**
     * On focus: keyboard focus, ad, menu buttons and the title are refreshed, then the startup
     * prompt runs, or is deferred through pendingGuide while the document is missing or in error
     * state 2 or 6; a destroyed activity counts as already prompted. Losing focus stops ad
     * refresh.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
        if (isFinishing())
            return;
        if (windowFocused) {
            if (!fromMain && !unlocked)
                return;

            if (MainActivity.keyboardMode > 0)
                keyboardDummy.requestFocus();
            startAd();
            updateMenuButtons();

            if (fileNameView != null && document != null) {
                View zoom = zoomView;
                if (zoom != null && zoom.getVisibility() == View.VISIBLE) {
                    fileNameView.setText("(" + getString(StringIds.enlargeani) + ")");
                } else if (isMultiPageMode()) {
                    final int page = getCurrentPosition();
                    synchronized (fileNameView) {
                        if (page >= 0 && lastTitlePosition != page) {
                            lastTitlePosition = page;

                            fileNameView.setText(document.getPageName(document.getPage(getPageIndexOf(page))));
                        }
                    }
                } else
                    fileNameView.setText(document.getName());
            }

            if (document == null || document.getWidth2() == 2 || document.getWidth2() == 6) {
                pendingGuide = true;
                return;
            }
            guideShown |= destroyed;
            showStartupDialog();
        } else {
            AdBannerController controller = adController;
            if (controller != null)
                controller.stopRefresh();
        }
    }

    /**
     * Asks the caller to open this file again, at the last page for multi-file sources; reopening
     * lets onPause close a PDF cache source.
     */
    public void reopenMe(View view) {
        Intent data = new Intent();
        data.putExtra("file", document.getUri().getPath());
        if (document.getHeight2() == 1) {
            data.putExtra("force-last", true);
        }

        setResult(Activity.RESULT_OK, data);
        reopening = true;
        resumeState = 1;
        finish();
    }

    public void showMore(View view) {
        showMoreActions();
    }

    /**
     * showOpt opens the top menu and showOpt2 the bottom one; both count as activity for the
     * timeout.
     */
    public void showOpt(View view) {
        lastInteractionTime = SystemClock.uptimeMillis();
        openMenu(false);
    }

    public void showOpt2(View view) {
        lastInteractionTime = SystemClock.uptimeMillis();
        openMenu(true);
    }

    /**
     * Replaces the ad banner: the old controller stops refreshing and a new banner of adHeight is
     * created for non-premium users; premium users get the ad state cleaned up.
     */
    public void startAd() {
        AdBannerController controller = adController;
        if (controller != null)
            controller.stopRefresh();
        if (MainActivity.premiumLevel <= 0) {
            (adController = AdBannerController.createFluidBanner(adBox, this, adHeight)).flushPending();
        } else
            AdBannerController.cleanup(this);
    }

    /**
     * Layout manager whose smooth scrolls reuse one scroller that snaps the target row to the top,
     * matching scrollToPositionWithOffset(position, 0); index errors during layout are caught and
     * ignored.
     */
    public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
        RecyclerView.SmoothScroller scroller;

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
            }
        }

        public LinearLayoutManagerWithSmoothScroller(Context context, int orientation,
                                                     boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            scroller = new PointScroller(context);
        }

        /**
         * SNAP_TO_START aligns the target row's top with the list's top; the direction comes from
         * the layout manager.
         */
        private class PointScroller extends LinearSmoothScroller {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
            }

            public PointScroller(Context context) {
                super(context);
            }
        }
    }

    /**
     * Adapter that binds one row per recycler position. The first rows up to one screen height
     * load synchronously so the first screen appears complete; later rows load in the background.
     * heightSum only grows here, so this happens for the first rows bound.
     */
    public class PageAdapter extends RecyclerView.Adapter {
        int heightSum;
        LayoutInflater inflater = getLayoutInflater();

        @Override
        public int getItemCount() {
            // Non-smart split has exactly two rows per page (12 pages give 24); smart split has as
            // many rows as displayMap entries.
            if (pageMode > 2) {
                if (smartSplit)
                    return displayMap.size();
                return document.size() * 2;
            }
            return document.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            attachItem((ItemViewHolder) holder);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleItem((ItemViewHolder) holder);
        }

        public void bindItem(ItemViewHolder holder, int position) {
            // A change in list width is detected on binding and marked for periodicTask to resize
            // all attached rows.
            if (itemWidth != recycleView.getWidth()) {
                needsLayout = true;
                itemWidth = recycleView.getWidth();
                itemHeight = recycleView.getHeight();
            }
            // In error state every row shows the no-image text at the default height.
            if (errorShown) {
                sizeImageView(holder.icon, -1);
                holder.icon.setImageBitmap(null);
                holder.icon.setBackgroundColor(Color.TRANSPARENT);
                showErrorWithRes(holder, StringIds.noimage, 0);
                return;
            }
            final int page = getPageIndexOf(position);
            final int part = getPageHeight(position);
            holder.detail.setVisibility(View.GONE);
            // load the first screen synchronously, the rest in the background
            if (heightSum <= recycleView.getHeight()) {
                PageSource doc = document;
                PageLocation location = doc.getPage(page);
                PageSource.ImageItem tile = doc.loadTile(location, itemWidth, itemHeight, part);
                int message;
                int desc = 0;
                if (tile != null) {
                    if (tile.bitmap != null) {
                        if (isBitmapWithinLimit(tile.bitmap)) {
                            holder.icon.setBackgroundColor(Color.TRANSPARENT);
                            applyColorFilter(holder.icon, tile.bitmap);
                            tile.bitmap = null;
                            pageInfos.put(page, tile);

                            // Without smart split, binding also preloads earlier page sizes and
                            // may suggest smart split.
                            if (!smartSplit) {
                                preloadAround(page);
                                showSplitHint(tile);
                            }

                            // Only successful synchronous loads add to heightSum, so failed rows
                            // do not count toward the first screen.
                            heightSum += sizeImageView(holder.icon, page);
                            return;
                        }
                        holder.icon.setImageBitmap(null);
                        resetImageHeight(holder.icon);
                        showLongImageError(holder);
                        return;
                    }
                    holder.icon.setImageBitmap(null);
                    sizeImageView(holder.icon, page);
                    // Source codes 18 and 2 switch the whole screen to the invalid state instead
                    // of showing per-row errors.
                    if (document.getWidth2() == 18 || document.getWidth2() == 2) {
                        if (!errorShown)
                            showInvalidState();
                        return;
                    }
                    if (tile.errorCode == 2) {
                        message = StringIds.invalidimage4;
                        desc = StringIds.image_error4;
                    } else if (tile.errorCode == 19) {
                        showErrorMessage(holder, getString(StringIds.invalidimage9), StringIds.password4);
                        return;
                    } else if (tile.errorCode == 3) {
                        showLongImageError(holder);
                        return;
                    } else if (tile.errorCode == 5) {
                        showTooLowMemory(holder);
                        return;
                    } else if (tile.errorCode == 6) {
                        message = StringIds.pdfliberror;
                        desc = StringIds.pdfliberror2;
                    } else if (tile.errorCode == 8) {
                        message = StringIds.filenamelong;
                        desc = StringIds.changenameshort;
                    } else if (tile.errorCode == 9) {
                        message = StringIds.webpani_err;
                        desc = StringIds.webpani_err2;
                    } else if (tile.errorCode == 7) {
                        message = StringIds.downloading2;
                        desc = StringIds.showafterdone;
                    } else if ("pdf".equals(AppUtils.getExtension(document.getName())) && PdfDocumentCache.pdfSecurityBlocked) {
                        message = StringIds.pdfliberror;
                        desc = StringIds.pdfliberror2;
                    } else {
                        message = StringIds.invalidimage6;
                    }
                } else {
                    holder.icon.setImageBitmap(null);
                    sizeImageView(holder.icon, page);
                    message = StringIds.invalidimage4;
                    desc = StringIds.image_error4;
                }
                showErrorWithRes(holder, message, desc);
            } else {
                sizeImageView(holder.icon, page);
                holder.icon.setImageBitmap(null);
                loadBitmapAsync(holder, position, page, part);
            }
        }

        /**
         * Creates a row with the continuous layout in continuous mode or when the second byte of
         * statusBarFlags is 0x11, otherwise the standard layout, and attaches the link and
         * long-click handlers.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout layout;
            ImageView imageView;
            if ((MainActivity.aniMode2 & 0xff) == 0xff) {
                layout = (RelativeLayout) inflater.inflate(LayoutIds.imagerecycleview3, parent, false);
                MyImageView myImg = (MyImageView) layout.findViewById(ViewIds.img);
                imageView = myImg;
                myImg.setAlign(1);
            } else {
                int layoutId = (MainActivity.statusBarFlags & 0xff00) == 0x1100 ? LayoutIds.imagerecycleview3 : LayoutIds.imagerecycleview;
                layout = (RelativeLayout) inflater.inflate(layoutId, parent, false);
                imageView = (ImageView) layout.findViewById(ViewIds.img);
            }
            final RelativeLayout container = layout;
            final ImageView image = imageView;
            // PDF link taps need API R or later with extension version 13 or more: a press over a
            // link stores its URI and consumes the touch, releasing opens it, and any other event
            // clears it.
            if (document.getBytesPerPixel() == 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && SdkExtensions.getExtensionVersion(31) >= 13) {
                imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int action = motionEvent.getAction();
                        if (action != MotionEvent.ACTION_DOWN) {
                            if (action != MotionEvent.ACTION_UP || touchedUri == null)
                                return false;
                            ImageViewView.openLink(ImageRecycleViewActivity.this, touchedUri.toString());
                        } else {
                            RecyclerView.ViewHolder holder = recycleView.findContainingViewHolder(container);
                            if (holder != null && pageInfos != null) {
                                int pos = holder.getAdapterPosition();
                                PageSource.ImageItem info = (PageSource.ImageItem) pageInfos.get(getPageIndexOf(pos));
                                if (info != null) {
                                    List links = info.links;
                                    if (links != null) {
                                        Uri uri = ((PdfDocumentCache) document).findLinkUri(links, motionEvent.getX(), motionEvent.getY(),
                                                image.getWidth(), image.getHeight(), getPageHeight(pos), info.width, info.height);
                                        if (uri != null) {
                                            touchedUri = uri;
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        touchedUri = null;
                        return false;
                    }
                });
            }
            // The long-click action comes from MainActivity.listStyle: 3 bookmarks, 0x20 shows the
            // action list, 5 the slideshow hint, 0x100 a toast, 0x200 shares; 4, 1 and 2 explain
            // which setting uses long click. It returns false in every branch.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RecyclerView.ViewHolder holder = recycleView.findContainingViewHolder(container);
                    if (holder != null) {
                        int pos = holder.getAdapterPosition();
                        final Drawable drawable = image.getDrawable();
                        boolean hasImage = drawable != null && drawable instanceof BitmapDrawable
                                && ((BitmapDrawable) drawable).getBitmap() != null;
                        int action = MainActivity.listStyle;
                        if (action == 3) {
                            if (!hasImage) {
                                return false;
                            }
                            AppUtils.vibrate(ImageRecycleViewActivity.this);
                            addBookmark(pos);
                        } else if (action == 0x20) {
                            AppUtils.vibrate(ImageRecycleViewActivity.this);
                            showImageActions(pos, !hasImage ? null : drawable);
                        } else if (action == 0x05) {
                            AppUtils.vibrate(ImageRecycleViewActivity.this);
                            if (slideshow) {
                                slideshow = false;
                                stopSlideshow();
                            }
                            showSlideHint(describePage(pos));
                        } else if (action == 0x0100) {
                            AppUtils.vibrate(ImageRecycleViewActivity.this);
                            Toast.makeText(ImageRecycleViewActivity.this, StringIds.fastskip_desc2,
                                    Toast.LENGTH_SHORT).show();
                        } else if (action == 0x200) {
                            if (!hasImage) {
                                return false;
                            }
                            AppUtils.vibrate(ImageRecycleViewActivity.this);
                            if (slideshow) {
                                slideshow = false;
                                stopSlideshow();
                            }
                            shareImage(pos);
                        } else {
                            int setting;
                            if (action == 0x04) {
                                AppUtils.vibrate(ImageRecycleViewActivity.this);
                                setting = StringIds.arrowsetting;
                            } else {
                                if (action != 0x01 && action != 0x02)
                                    return false;
                                AppUtils.vibrate(ImageRecycleViewActivity.this);
                                setting = StringIds.showmag_title;
                            }
                            String settingName = getString(setting);
                            new MessageDialog(ImageRecycleViewActivity.this, getString(StringIds.longclick),
                                    getString(StringIds.filterlimit2).replace("{0}", settingName), getString(StringIds.showsetting)) {
                                @Override
                                public void onPositive() {
                                    Intent intent = new Intent(ImageRecycleViewActivity.this, PrefActivity.class);
                                    intent.putExtra("popup", "dorvitra_longclickm");
                                    intent.putExtra("class", "ImageRecycleViewActivity");
                                    intent.putExtra("width", decorView.getWidth());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                    ImageRecycleViewActivity.this.startActivity(intent);
                                }
                            }.showDialog();
                        }
                    }
                    return false;
                }
            });
            return new ItemViewHolder(layout,
                    imageView,
                    (TextView) layout.findViewById(ViewIds.page),
                    (TextView) layout.findViewById(ViewIds.desc));
        }

        /**
         * Shows or hides the row's own page label as it is attached, with the same conditions as
         * updateVisibleLabels.
         */
        public void attachItem(ItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if ((MainActivity.aniMode2 & 255) != 0xff) {
                if ((MainActivity.statusBarFlags & 255) != 0 && (MainActivity.statusBarFlags & 0xff00) == 0) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setTextColor(AppUtils.darkenColor(MainActivity.backgroundColor));
                    int pos = holder.getAdapterPosition();
                    updateStatus(getPageIndexOf(pos), getPageHeight(pos), holder.title, 1);
                    holder.detail.setTextColor(AppUtils.darkenColor(AppUtils.getDialogColor()));
                } else {
                    holder.title.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Releases the row's bitmap through BitmapUtils with the source's getHeight2() value and
         * clears the image.
         */
        public void recycleItem(ItemViewHolder holder) {
            super.onViewRecycled(holder);
            Drawable drawable = holder.icon.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapUtils.releaseBitmap(((BitmapDrawable) drawable).getBitmap(), document.getHeight2());
            }
            holder.icon.setImageBitmap(null);
        }
    }

    /**
     * Intercepts touches on the list: drags pause a slideshow and cancel a pending link, taps in a
     * slideshow toggle pause, the center box opens the menu or zoom, and other taps page back in
     * the top half and forward in the bottom half.
     */
    class TouchListener implements RecyclerView.OnItemTouchListener {
        PointF downPoint = new PointF();
        GestureDetector detector;

        private void togglePauseSafely() {
            togglePause();
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent event) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
            lastInteractionTime = SystemClock.uptimeMillis();
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                downPoint.set(event.getX(), event.getY());
            else if (event.getAction() == MotionEvent.ACTION_MOVE && (Math.abs(event.getX() - downPoint.x) > touchSlop
                    || Math.abs(event.getY() - downPoint.y) > touchSlop)) {
                // A drag beyond touchSlop pauses a running slideshow once and drops any pending
                // link tap.
                if (slideshow && !slidePaused) {
                    togglePause();
                }
                touchedUri = null;
            }

            if (detector.onTouchEvent(event)) {
                if (slideshow) {
                    // In a slideshow a tap toggles pause 100 ms later and is consumed.
                    handler.postDelayed(() -> togglePauseSafely(), 100L);
                    return true;
                }
                // The center box is the middle 40% each way. On 1000x2000 that is x 300..700 and y
                // 600..1400. It opens the menu (menu style 4) or the zoom view (fsType
                // 0x40000000), or asks which.
                final int width = view.getWidth();
                final int height = view.getHeight();
                final int clickX = (int) event.getX();
                final int clickY = (int) event.getY();

                // tap in the center area
                if (clickY >= height * 3 / 10 && clickY <= height * 7 / 10 && clickX >= width * 3 / 10 && clickX <= width * 7 / 10) {
                    if ((MainActivity.menuButton & 0xff) == 0x04) {
                        if ((MainActivity.fsType & 0x40000000) != 0) {
                            new MessageDialog(ImageRecycleViewActivity.this, getString(StringIds.selectact), getString(StringIds.enlargeani_desc2),
                                    getString(StringIds.showmenu), getString(StringIds.enlargeani)) {
                                @Override
                                public void onNegative() {
                                    if (dismissed) {
                                        openZoomView(clickX, clickY);
                                    }
                                }

                                @Override
                                public void onPositive() {
                                    openMenu(false);
                                }
                            }.showDialog();
                        } else {
                            openMenu(false);
                        }
                        return true;
                    }
                    if ((MainActivity.fsType & 0x40000000) != 0) {
                        openZoomView(clickX, clickY);
                        return true;
                    }
                }

                // With bit 2 of paging3Mode clear, taps outside the center do not turn pages but
                // are still consumed.
                if ((MainActivity.paging3Mode & 2) == 0)
                    return true;
                int half = height / 2;
                // The screen is split at half its height: with 2000 px, y 999 goes back and y 1000
                // goes forward.
                if (clickY < half) {
                    if ((MainActivity.aniMode2 & 255) == 255) {
                        scrollUpOrPrev();
                    } else
                        moveToPreviousPage();
                    return true;
                }
                if (clickY >= half) {
                    if ((MainActivity.aniMode2 & 255) == 255) {
                        scrollDownOrNext();
                    } else
                        moveToNextPage();
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
        }

        /**
         * The detector reports single taps only while the list is idle or during a slideshow, and
         * never while a link tap is pending.
         */
        public TouchListener(Context context) {
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    if (touchedUri != null)
                        return false;
                    return scrollState == RecyclerView.SCROLL_STATE_IDLE || slideshow;
                }
            });
        }
    }
}
