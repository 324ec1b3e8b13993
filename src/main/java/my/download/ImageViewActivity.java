/*
 * Opens an image, archive or PDF source from an intent, a content URI or a launcher hand-off, and
 * shows it in the ImageViewView. parseOpenIntent builds an OpenResult holding the page source and
 * the start position, taken from an explicit start point, a passed history record or a matching
 * recent-files record. applyOpenResult then opens it, either at that position or at the file's
 * start with a reopen prompt, and starts a background thread that posts refreshTask to the UI
 * thread every 200 ms until destroyed is set. Startup prompts are chained: showStartupGuidesDialog
 * shows the first one that applies, and each dialog's callbacks continue to the next. Page-mode
 * changes pass through applyPageOrder, the direction and merge dialogs, changePageMode and
 * applyRotation, which write into MainActivity's static settings shared with the rest of the app.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import a9.StringUtil;

import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipException;
import my.dorvitra.ArchivePageSource;
import my.dorvitra.RecentFiles;
import my.dorvitra.BrowserUtils;
import my.dorvitra.PdfDocumentCache;

@SuppressLint("NewApi")
public class ImageViewActivity extends Activity {
	/**
	 * Holds the most recently created viewer; onCreate assigns it and this class does not reset it
	 * in onDestroy.
	 */
	public static ImageViewActivity instance;

	/**
	 * Values for OpenResult.errorCode and for the one-slot returnCodeHolder array that openFromUri
	 * and openFile fill. onCreate stops on ERROR_UNSUPPORTED and ERROR_NO_FILE and forwards
	 * ERROR_UNSUPPORTED_INFO to the text viewer; the two EXTERNAL codes are set only for heic and
	 * avifs below API 28, and the source is still returned with them.
	 */
	private final static int ERROR_EXTERNAL_IMAGE=10, ERROR_EXTERNAL_ANIMATION=11, ERROR_UNSUPPORTED=13, ERROR_UNSUPPORTED_INFO=14, ERROR_NO_FILE=15, ERROR_UNSUPPORTED_DECODER=16;
	/**
	 * Request codes for startActivityForResult; onActivityResult also handles the literal codes
	 * 44, 55 and 100, so new codes must avoid those numbers.
	 */
	private final static int ACTION_FILEOPT=11, ACTION_CROPEDIT=12;

	/**
	 * Read by onActivityResult for request code 55, which exports it into the returned folder and
	 * then clears it on every outcome of that request.
	 */
	public static PageSource.PageDetails pendingExport;
	public static PageSource.PageDetails pendingShare;
	/**
	 * When set, onWindowFocusChanged calls layoutByMode once and clears it, and
	 * showStartupGuidesDialog holds back the rating prompt.
	 */
	static boolean needsReload;

	ImageViewView viewer;
	ImageViewView2 webpView; // WebP용 호환 뷰
	View topBar;
	TextView pageText, timeText, fileText; // 파일, 페이지, 시간표시용 TextView
	ImageView batteryIcon; // 배터리 잔량 표시

	ImageButton prevButton, nextButton,menuButton,menuButton2;
	View buttonsLayout,helpButtons,dummy4Keyboard;
	Button helpButton1, helpButton2;

	private View decorView;

	/**
	 * Stops the background refresh loop started in applyOpenResult; set by onDestroy and by the
	 * auto-close timer, and it also ends waitAndRefresh's wait.
	 */
	boolean destroyed; // 화면 종료 유무 구분 플래그
	/**
	 * hasFocus mirrors onWindowFocusChanged; unlocked comes from the "unlocked" extra,
	 * BrowserUtils.isPinNumeric or request code 100; autoNext is true while a slideshow runs and
	 * is cleared by back, pause and the startup prompts; suspended blocks slideshow restarts and
	 * the periodic prompt check.
	 */
	boolean controlsVisible, dialogShown, hasFocus, unlocked, fromMain,fromLauncher,autoNext,suspended;
	/**
	 * Wall-clock time of the last setControlsVisible(true); refreshTask dims the arrows once more
	 * than 1200 ms have passed and the viewer is not busy.
	 */
	long controlsShownAt; // 이동 버튼이 마지막으로 표시된 시간

	ViewGroup adBox;
	AdBannerController adManager;

	/**
	 * SystemClock.uptimeMillis of the last key, touch, button or menu use, read by isTimedOut;
	 * onPause writes 0, which turns the timer off until onResume sets it again, and onResume does
	 * so only when auto-close is on.
	 */
	long lastTouchTime;
	/**
	 * reopened copies OpenResult.reopen and openNext the "next" extra; both suppress the
	 * orientation and page-order prompts. rewindPending is read and cleared by
	 * showStartupGuidesDialog so the rewind prompt shows once.
	 */
	boolean reopened,openNext,rewindPending;
	boolean pendingViewMode, pendingNormalView;
	int textLine;
	/**
	 * Page index for the continue-reading prompt, -1 when there is none; pendingPart is the side
	 * shown with it. applyOpenResult fills both, and showReopenDialog and checkOpenPrompts consume
	 * pendingIndex by resetting it to -1.
	 */
	int pendingIndex = -1,pendingPart; // 다시 열 이미지

	/**
	 * resumeState of -1 after a session restore lets refreshTask run checkOpenPrompts once more,
	 * since that method sets it to 0; 2 marks a locked start that onPause must not save; 1 or 0
	 * record whether saveState remembered the file. sourceKind caches getBytesPerPixel of the
	 * source, where 100 selects the longer restore wait and the archive restart in
	 * showReopenDialog.
	 */
	int resumeState, sourceKind;

	/**
	 * Used only when actionFlags bit 0x2000 is set: -1 while a volume-key page turn runs,
	 * otherwise the uptime of the last one; it starts at 0, so the first press passes the 400 ms
	 * gap.
	 */
	long lastVolumeKeyTime; // 볼륨 키 연속 처리를 위한 마지막 키 처리 시간

	/**
	 * Loaded from the "iarrow" preference with -1 as default; saveState writes it to both "iarrow"
	 * and "tarrow".
	 */
	int imageArrowMode;

	/**
	 * Copies level, scale and status from each battery broadcast into MainActivity's static
	 * fields, missing extras reading as 0, and sets batteryChanged. Registered at the end of
	 * applyOpenResult and unregistered in onDestroy.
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

	// 주기적으로 화면 정보 갱신, 자동 넘기기, 타이머 종료 처리
	final Runnable refreshTask=new Runnable(){
		// Posted to the UI thread every 200 ms by the thread in applyOpenResult, so each step runs
		// on the main thread; any exception is swallowed and the next tick runs as usual.
		@Override
		public void run() {
			try{
				if(viewer!=null) {
					// Dimming waits until the viewer is idle; setControlsVisible(false) also
					// ignores the request while viewer.busy is set.
					if(!viewer.busy && controlsVisible) {
						if((System.currentTimeMillis()-controlsShownAt)>1200L) setControlsVisible(false);
					}

					viewer.updateInfoText();

					// Each tick advances the slideshow clock, except while viewer.touchMode is 7.
					if(autoNext && viewer.touchMode!=7) viewer.tickSlide(); // 자동 넘기기

					// Once the inactivity limit passes, the activity finishes and destroyed stops
					// the loop; otherwise, with focus, a negative resumeState and a loaded,
					// unsuspended, live viewer, the pending open prompts run, and since
					// checkOpenPrompts resets resumeState to 0 this happens once per arming.
					if(isTimedOut(lastTouchTime)) { // 타이머에 의한 종료
						Toast.makeText(ImageViewActivity.this, StringIds.timerfinish,Toast.LENGTH_SHORT).show();
						finish();
						destroyed=true;
					}
					else if(hasFocus && resumeState<0 && !viewer.loadFailed && !suspended && !isFinishing() && !isDestroyed()) checkOpenPrompts();
				}
			}
			catch(Exception ignored){}
		}
	};

	// 앱별 백업 복원 처리
	static void restoreSession(final Activity activity,final String curpath,final int pendingIndex) {
		// Takes the pending remote backup string and clears it so it is handled once. Lines are
		// split on '\n': entries 0 to 2 feed showAutoSyncDialog (device, app, epoch millis), entry
		// 3 is a history record, optionally "v3:"-prefixed, whose tab fields are the path,
		// "major:minor[:count]/rangeStart/rangeEnd[/split]" and "pageMode[:part]", and entry 4,
		// when present, goes to isSameFile. Callers here run it through AppUtils.runInBackground,
		// and it posts its dialogs with runOnUiThread.
		String encoded=ActivityTracker.remoteValue;
		ActivityTracker.remoteValue=null;
		Runnable runnable;

		if(encoded!=null) {
			final String[] history=encoded.split("\n");
			String prefix="v3:";
			String[] fileInfo;
			if(history[3].startsWith("v3:")) fileInfo=history[3].substring(3).split("\t");
			else {
				fileInfo=history[3].split("\t");
				prefix="";
			}

			// 복원할 이미지 파일이 다를 경우
			if(prefix.length()<=0 || !ActivityTracker.isSameFile(activity,curpath,fileInfo[0],history.length>4?history[4]:null)) {
				if(!TextViewActivity.tryRestoreFromArchive(activity,history,fileInfo[0])) ActivityTracker.showFilePreview(activity,fileInfo,history,prefix);
				return;
			}

			// The history this activity was opened with takes priority over the recent-files
			// lookup, and the extra is removed so a later call does not reuse it.
			String def=activity.getIntent().getStringExtra("history");
			if(def==null) def=MainActivity.findHistoryEntry(curpath,null);
			else activity.getIntent().removeExtra("history");

			// When the local record re-encodes to the same string as the backup there is no
			// position to move to, and only the zip-streaming hint is offered; otherwise the
			// backup position is turned into a page index and side and offered in a dialog.
			if(def==null || !ActivityTracker.encodeRecordWithSize(activity,def,null).equals(history[3])) {
				final PageSource source;
				final int mode;

				// ReaderControl activities supply their own source and report getPageCount in the
				// page-mode slot; for this class the viewer's source and pageMode are used.
				if(activity instanceof ReaderControl) {
					source=((ReaderControl)activity).getSource();
					mode=((ReaderControl)activity).getPageCount();
				}
				else {
					source=((ImageViewActivity)activity).viewer.pageList;
					mode=((ImageViewActivity)activity).viewer.pageMode;
				}

				// A bytes-per-pixel value of 2 marks a split source, which is cast to
				// SplitPageSource below to count or look up split pages.
				final boolean isSplit=source.getBytesPerPixel()==2;

				final String[] tiles=fileInfo[2].split(":"),parts=fileInfo[1].split("/"),splitInfos=parts[0].split(":");

				PageLocation currentIndex=new PageLocation();
				currentIndex.major =AppUtils.parseIntOr(splitInfos[0],0);
				currentIndex.minor =AppUtils.parseIntOr(splitInfos[1],0);
				// The third position field is the page count the record was saved with; when it is
				// missing, the current size is used.
				currentIndex.index =splitInfos.length>2?AppUtils.parseIntOr(splitInfos[2],0):source.size();

				// A negative major stands for the last page in sources whose getHeight2 is 1.
				if(currentIndex.major<0 && source.getHeight2()==1) currentIndex.major=source.size()-1;

				final int part=tiles.length>1?AppUtils.parseIntOr(tiles[1],0):0;

				final int index;
				if(isSplit) {
					// A stored split index in the fourth "/" field is used unless it is "-";
					// otherwise the split is recounted from the location, and the location is then
					// re-read from that index.
					if(parts.length>3 && !parts[3].equals("-")) index=Integer.parseInt(parts[3]);
					else index=((SplitPageSource)source).countSplits(currentIndex);
					currentIndex=source.getPage(index);
				}
				else index=source.getPageIndex(currentIndex);

				// Spread modes (above 2) keep a stored side of 1 or 2 and otherwise take 1, or 2
				// when the mode is 4, each filtered by resolveSplitMode; single-page modes turn a
				// positive side into 0. Example: mode 3 with part 0 calls resolveSplitMode with 1,
				// which stays 1 unless fontIndex bit 0x00100000 is set and the page is not wider
				// than tall, in which case it becomes 0.
				final int actualPart=mode>2?((part!=2 && part!=1)?resolveSplitMode(source, currentIndex, mode!=4?1:2):resolveSplitMode(source, currentIndex, part)):(mode<=2 && part>0?0:part);

				// 자동 처리 대화 상자 표시
				activity.runOnUiThread(()->showAutoSyncDialog(activity,history,index,actualPart,source,pendingIndex));
				return;
			}

			final PageSource source=activity instanceof ReaderControl?((ReaderControl)activity).getSource():((ImageViewActivity)activity).viewer.pageList;
			// Both remaining paths end in the same zip-streaming hint, posted to the UI thread at
			// the end.
			runnable=()->offerZipStreamingAfterSync(activity,source);
		}
		else {
			final PageSource source=activity instanceof ReaderControl?((ReaderControl)activity).getSource():((ImageViewActivity)activity).viewer.pageList;
			runnable=()->offerZipStreamingAfterRestore(activity,source);
		}
		activity.runOnUiThread(runnable);
	}

	/**
	 * One-time hint suggesting the zip-streaming setting. It applies only when fontIndex bit
	 * 0x01000000 is clear, the source has bytes-per-pixel 0, lies on a local path, is larger than
	 * 5242880 bytes (5 MiB) and its name ends in zip or cbz; the cast to BitmapUtils reads the
	 * file length.
	 */
	static void offerZipStreaming(final Activity activity, PageSource source) {
		if(source!=null && (MainActivity.fontIndex&0x01000000)==0 && source.getBytesPerPixel()==0 && ArchiveLoader.isLocalPath(activity,source.getUri().getPath()) && ((BitmapUtils)source).length()>5242880L) {
			final String ext=AppUtils.getExtension(source.getName());
			if("zip".equals(ext) || "cbz".equals(ext)) {
				// The bit is saved before the dialog opens, so the hint does not repeat whichever
				// button is pressed.
				MainActivity.fontIndex|=0x01000000; // 한 번만 안내
				MainActivity.saveSettings(activity);

				new MessageDialog(activity, activity.getString(StringIds.zipstreaming), activity.getString(StringIds.zipstreaming_desc4), activity.getString(StringIds.settings)){
					@Override
					public void onPositive() {
						// The settings screen opens directly on the zip-streaming entry, with the
						// current window width passed as "width".
						Intent intent = new Intent(activity, PrefActivity.class);
						intent.putExtra("popup", "dorvitra_fileopt2_zip_streaming");
						intent.putExtra("class", "ImageViewActivity");
						intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						activity.startActivity(intent);
					}
				}.showDialog();
			}
		}
	}

	// 양면보기->한면보기로 강제 시 누락된 기본 분할 처리 리턴
	static int effectiveSplit(PageSource.ImageItem item, int p) {
		// Same rule as resolveSplitMode, with the page info already at hand. With fontIndex bit
		// 0x00100000 clear the side passes through; with it set, only pages wider than tall keep
		// their side. Example: a 1600x1200 page keeps p, while an 800x1200 page, a zero width or a
		// null item gives 0.
		if((MainActivity.fontIndex&0x00100000)==0) return p;
		else if(item==null || ((item.height>=item.width) || item.width==0)) return 0;
		else return p;
	}

	/**
	 * Splits at the last File.separatorChar into parent and name, written into parts[0] and
	 * parts[1]. Example: "/a/b/c.zip" gives "/a/b" and "c.zip" and returns true; a path with no
	 * separator puts the whole path in both slots and returns false. parts must have room for two
	 * entries.
	 */
	static boolean splitParentPath(final String path,String[] parts) { // 정상 리턴 시 true
		final int last=path.lastIndexOf(File.separatorChar);
		if(last<0) {
			parts[0]=path;
			parts[1]=path;
			return false;
		}
		else {
			parts[0]=path.substring(0,last);
			parts[1]=path.substring(last+1);
			return true;
		}
	}

	/**
	 * Looks the page's size up through getCachedPageInfo, which may fetch and cache it, so with
	 * bit 0x00100000 set a call can cost a read; confirmRotation preloads every page with
	 * getPageMap behind a waiting dialog before spread modes apply.
	 */
	static int resolveSplitMode(PageSource source,PageLocation item,int p) {
		if((MainActivity.fontIndex&0x00100000)==0) return p;
		else {
			PageSource.ImageItem bpi=getCachedPageInfo(source, source.getPageIndex(item), item);
			if(bpi==null || ((bpi.height>=bpi.width) || bpi.width==0)) return 0;
			else return p;
		}
	}

	/**
	 * Decides on pause whether the file joins the recent list: openings with the "dcim" extra or a
	 * sort are left out, viewer.skipRecent counts as remembered without writing anything, and
	 * otherwise the viewer's current record goes through rememberRecentFile.
	 */
	private boolean shouldRememberFile() {
		if(viewer!=null) {
			if(getIntent().getBooleanExtra("dcim",false)) return false;
			else if(getIntent().getIntExtra("sort",0)>0) return false;
			else if(viewer.skipRecent) return true;
			else return rememberRecentFile(viewer.getLastInfo(),this,true);
		}
		else return false;
	}

	/**
	 * Side for archive sources: 0 in single-page modes; with fontIndex bit 0x00100000 set, also 0
	 * when location.major is not yet in getLoadedCounts or the page is not wider than tall; a
	 * stored side other than 1 or 2 is replaced by the mode's default from mapPageSideAlt.
	 */
	static int resolveArchiveSplit(ArchivePageSource source, PageLocation location, int pageMode, int part) {
		if(pageMode<=2) return 0;
		if((MainActivity.fontIndex&0x00100000)!=0) {
			if(!source.getLoadedCounts().containsKey(location.major)) return 0;
			PageSource.ImageItem item=(PageSource.ImageItem)source.getPageMap().get(source.getPageIndex(location));
			if(item.height>=item.width) return 0;
		}
		if(part!=1 && part!=2) return ImageViewView.mapPageSideAlt(pageMode);
		return part;
	}

	// 최근 파일 목록 맨 앞에 기록
	static boolean rememberRecentFile(String s,Context ctx,boolean addToRecent) {
		// Puts s at the head of MainActivity.lastFiles, drops older records for the same path
		// (compared after removing a "v2:" or "v3:" prefix), and keeps at most getRecentFileLimit
		// records counting the new one. Example with the default limit of 100: the new record plus
		// at most 99 others remain. A null s changes nothing and returns false.
		if(s!=null) {
			if(MainActivity.lastFiles==null) MainActivity.lastFiles=s;
			else {
				final List list=StringUtil.split(MainActivity.lastFiles, '\n', 100);

				StringBuilder sb=new StringBuilder(s);

				String s2=s.split("\t")[0];
				if(s2.startsWith("v2:") || s2.startsWith("v3:")) s2=s2.substring(3);

				int num=1;
				for(String ss:(List<String>)list) {
					String s3=ss.split("\t")[0];
					if(s3.startsWith("v2:") || s3.startsWith("v3:")) s3=s3.substring(3);

					if(s2.equals(s3)) continue;
					if(num<getRecentFileLimit()) {
						sb.append('\n');
						sb.append(ss);
						num++;
					}
				}
				MainActivity.lastFiles=sb.toString();
			}

			// Besides the in-memory list, the record goes to RecentFiles and, when addToRecent is
			// set, is queued with ActivityTracker.setPendingRecord.
			RecentFiles.recordReadSafely(s,ctx);
			if(addToRecent) ActivityTracker.setPendingRecord(s);
			return true;
		}
		else return false;
	}

	private void applyRotation(final int pagemode,SharedPreferences.Editor edit) {
		// Rotation is sampled before the mode changes, so the toast below reports only a switch
		// between rotated and unrotated.
		boolean rotated1=viewer.rotationOf(viewer.pageMode)>0;
		viewer.pageMode=pagemode;
		// The low byte of pageModePref holds the mode as a signed byte, so -5 is stored as 0xfb
		// and parseOpenIntent reads it back with a (byte) cast. Since & binds tighter than |, this
		// is (pref & ~0xff) | (mode & 0xff).
		MainActivity.pageModePref=MainActivity.pageModePref&~0xff | pagemode&0xff;
		MainActivity.writeSettings(edit);
		edit.apply();

		int sp;
		// In spread modes a side of 0 becomes the aligned edge (2 when isLeftAligned, else 1)
		// filtered by resolveSplitMode, with no scroll; on the first page of a file that is not
		// being reopened, mode 3 starts on side 1 and mode 4 on side 2. sp carries the side to
		// scroll to after the view reset.
		if(viewer.pageMode>2) {
			if(viewer.pageSide==0) {
				viewer.pageSide=viewer.isLeftAligned()?resolveSplitMode(viewer.pageList ,viewer.currentEntry,2):resolveSplitMode(viewer.pageList ,viewer.currentEntry,1);
				sp=0;
			}
			else {
				if(!reopened && viewer.currentEntry.major==0 && viewer.currentEntry.minor==0) {
					if(viewer.pageMode==3) viewer.pageSide=1;
					else if(viewer.pageMode==4) viewer.pageSide=2;
				}
				if(viewer.pageSide==2) sp=2;
				else if(viewer.pageSide==1) sp=1;
				else sp=0;
			}
		}
		else {
			viewer.pageSide=0;
			// For negative modes a current page index below 2 is moved back to page 0.
			if(viewer.pageMode<0 && viewer.currentEntry!=null && viewer.pageList.getPageIndex(viewer.currentEntry)<2) viewer.currentEntry=viewer.pageList.getPage(0);
			sp=0;
		}

		viewer.setView(ImageViewView.sameDirection); // 뷰 리셋

		boolean rotated2=viewer.rotationOf(pagemode)>0;
		String msg;
		if(!rotated1 && rotated2) {
			viewer.scrollAndRedraw(true);
			// The angle is 90 degrees times the nibble at bits 8 to 11 of colorIndex, modulo 360.
			// Example: a nibble of 3 gives 270, and 5 gives 450 % 360 = 90.
			msg=getString(StringIds.rotate_applied).replace("{0}", String.valueOf(((MainActivity.colorIndex>>8&0xf)*90)%360));
		}
		else if(rotated1 && !rotated2) {
			viewer.scrollAndRedraw(true);
			msg=getString(StringIds.rotate_notapplied);
		}
		else {
			// With no change in rotation there is no toast; the view only scrolls to the chosen
			// edge, passing true for side 2 and false for side 1.
			if(sp==1) viewer.scrollHorizontal(false, true,true);
			else if(sp==2) viewer.scrollHorizontal(true,true, true);
			return;
		}
		Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Spread modes with fontIndex bit 0x00100000 set need every page's size, so getPageMap runs in
	 * a background task behind a waiting dialog and applyRotation follows when it finishes;
	 * otherwise the mode is applied at once.
	 */
	private void confirmRotation(final int pagemode) {
		if(pagemode>2 && (MainActivity.fontIndex&0x00100000)!=0) AppUtils.showWaitingDialog(this,new DialogInterface.OnShowListener() {
			private void loadPageInfo(DialogInterface dialog) {
				viewer.pageList.getPageMap();
				AppUtils.dismissQuietly(dialog);
			}

			private void apply(int pagemode) {
				applyRotation(pagemode,getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit());
			}

			@Override
			public void onShow(DialogInterface dialog) {AppUtils.runAsyncTask(()->loadPageInfo(dialog),()->apply(pagemode), ImageViewActivity.this);}
		});
		else applyRotation(pagemode,getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit());
	}

	private static PageSource openFromUri(final Activity activity , final Uri uri, String mime, final OpenResult result,final TextView curlText, final int sort,final int[] returnCodeHolder ) throws IOException {
		// Maps a URI to a page source, or to null with the reason in result flags or
		// returnCodeHolder[0]. "file" URIs open the file directly, "content" URIs are resolved
		// through the provider's display name and data path, and any other scheme gives
		// ERROR_NO_FILE. Exceptions propagate, and parseOpenIntent turns them into result.error.
		final String scheme=uri.getScheme();
		if(scheme.equals("file")) {
			if(AppUtils.isOfficeExtension(AppUtils.getExtension(uri.getLastPathSegment()))) {
				result.unsupportedType=true;
				return null;
			}
			return openFile(activity,new File(uri.getSchemeSpecificPart()),curlText,sort,returnCodeHolder);
		}
		if(scheme.equals("content")) {
			// For the "mms" host only the last path segment is used: office names are refused, the
			// types matched by the extension and MIME checks below (PDF among them) are reported
			// as needing permission, and archives are read through UriDocumentSource.
			if(uri.getHost().equals("mms")) {
				String name=uri.getLastPathSegment(),ext=AppUtils.getExtension(name);

				if(AppUtils.isOfficeExtension(ext)) {
					result.unsupportedType=true;
					return null;
				}
				if(AppUtils.isKindleExtension(ext) || AppUtils.isKindleMime(mime) || "pdf".equals(ext) || AppUtils.isPdfMime(mime)) {
					result.needsPermission=true;
					result.accessDenied=true;
					return null;
				}
				if(AppUtils.isArchiveExtension(ext)) return new UriDocumentSource(name,mime,uri,activity);
			}
			// 파일 이름 구하기
			final String[] cols={OpenableColumns.DISPLAY_NAME,MediaStore.MediaColumns.DATA};
			// DISPLAY_NAME gives a name for the stream, and the DATA column, when filled, gives a
			// path that can be opened as a File. The cursor is closed on both the found and the
			// not-found paths.
			final Cursor cursor= activity.getContentResolver().query(uri, cols,null,null,null);

			if(cursor!=null && cursor.moveToFirst()) {
				int index=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				final String restoredName=index>=0?cursor.getString(index):null;
				String file=null;
				if((index=cursor.getColumnIndex(MediaStore.MediaColumns.DATA))>=0) file=cursor.getString(index);

				cursor.close();

				// A readable data path is opened as a plain file; an unreadable one is reported as
				// access denied and, for the types matched on the following checks, as needing
				// permission.
				if(file!=null) {
					File f=new File(file);
					String ext=AppUtils.getExtension(f.getName());

					if(AppUtils.isOfficeExtension(AppUtils.getExtension(f.getName()))) {
						result.unsupportedType=true;
						return null;
					}
					if(f.canRead()) return openFile(activity , f, curlText,sort,returnCodeHolder);

					if(AppUtils.isKindleExtension(ext) || AppUtils.isKindleMime(mime) || "pdf".equals(ext) || AppUtils.isPdfMime(mime)) result.needsPermission=true;
					result.accessDenied=true;
					return null;
				}

				String name,ext;
				// Without a display name, the current uptime becomes the name and the extension is
				// empty, so only the MIME type decides the handling below.
				if (restoredName!=null) {
					name=AppUtils.sanitizeFileName(restoredName);
					ext=AppUtils.getExtension(name);
				}
				else {
					name=String.valueOf(SystemClock.uptimeMillis());
					ext="";
				}

				if(AppUtils.isOfficeExtension(ext)) {
					result.unsupportedType=true;
					return null;
				}
				if(AppUtils.isKindleExtension(ext) || AppUtils.isKindleMime(mime) || "pdf".equals(ext) || AppUtils.isPdfMime(mime)) {
					result.needsPermission=true;
					result.accessDenied=true;
					return null;
				}
				if(AppUtils.isArchiveExtension(ext) || AppUtils.isArchiveMime(mime)) return new UriDocumentSource(name,mime,uri,activity);
				// Streams that are neither archives nor refused types are not decoded here: text
				// types are routed to the text viewer through ERROR_UNSUPPORTED_INFO and the rest
				// get ERROR_UNSUPPORTED_DECODER.
				if(AppUtils.isPlainTextExtension(ext) || AppUtils.isTextMime(mime)) returnCodeHolder[0]=ERROR_UNSUPPORTED_INFO;
				else returnCodeHolder[0]=ERROR_UNSUPPORTED_DECODER;
				return null;
			}
			if(cursor!=null) cursor.close();

			// With no cursor row, the URI path itself is tried as a file path. For the one host
			// matched here whose paths begin with "/file", those 5 characters are removed:
			// "/file/sdcard/a.jpg" becomes "/sdcard/a.jpg".
			String path=uri.getPath();
			File f;
			if("com.metago.astro.filecontent".equals(uri.getHost()) && path.startsWith("/file")) f=new File(path.substring(5)); // 일부 파일 관리자 경로 처리
			else f=new File(path);
			String ext = AppUtils.getExtension(f.getName());

			// An unreadable file is still recorded in pendingFile along with the access flags.
			if(!f.canRead()) {
				if(AppUtils.isOfficeExtension(ext)) {
					result.unsupportedType=true;
					return null;
				}
				if(AppUtils.isKindleExtension(ext) || AppUtils.isKindleMime(mime) || "pdf".equals(ext) || AppUtils.isPdfMime(mime)) result.needsPermission=true;
				result.accessDenied=true;
				result.pendingFile=f;
				return null;
			}
			if(AppUtils.isOfficeExtension(ext)) {
				result.unsupportedType=true;
				result.pendingFile=f;
				return null;
			}
			return openFile(activity, f, curlText,sort,returnCodeHolder);
		}
		returnCodeHolder[0]=ERROR_NO_FILE;
		return null;
	}

	// 파일 헤더로 형식 판별
	public static String detectExtension(final byte[] buff, int len) {
		// Detects the format from the first bytes, testing fixed signatures in the order written
		// and returning the first match, or null. Each test checks len first, so bytes beyond what
		// was read are not compared, and a len of -1 from an empty file gives null. The zip test
		// packs four bytes into one big-endian int before comparing.
		String ext;

		if(len>7 && (buff[0]&0xff)==0x89 && buff[1]==0x50 && buff[2]==0x4E && buff[3]==0x47 && buff[4]==0x0D && buff[5]==0x0A && buff[6]==0x1A && buff[7]==0x0A)
			ext="png";
		else if(len>3 && buff[0]==0x47 && buff[1]==0x49 && buff[2]==0x46 && buff[3]==0x38) ext="gif";
		else if(len>3 && (buff[0]&0xff)==0xFF && (buff[1]&0xff)==0xD8 && (buff[2]&0xff)==0xFF && (buff[3]&0xff) > 0xDF) ext="jpg";
		else if(len>1 && buff[0]==0x42 && buff[1]==0x4D) ext="bmp";
		else if(len>11 && buff[0]==0x52 && buff[1]==0x49 && buff[2]==0x46 && buff[3]==0x46 && buff[8]==0x57 && buff[9]==0x45 && buff[10]==0x42 && buff[11]==0x50) ext="webp";
		else if(len>3 && ((buff[0]&0xff)<<24)+((buff[1]&0xff)<<16)+((buff[2]&0xff)<<8)+(buff[3]&0xff)==0x504b0304) ext="zip";
		else if(len>6 && (buff[0])==0x52 && buff[1]==0x61 && buff[2]==0x72 && buff[3]==0x21 && buff[4]==0x1a && buff[5]==0x7 && buff[6]==0x0) ext="rar";
		else if(len>5 && buff[0]==0x37  && buff[1]==0x7A && (buff[2]&0xff)==0xbc && (buff[3]&0xff)==0xaf && buff[4]==0x27 && buff[5]==0x1c) ext="7z";
		else if(len>3 && buff[0]==0x25 && buff[1]==0x50 && buff[2]==0x44 && buff[3]==0x46) ext="pdf";
		else if(len>3 && (buff[0]==0x49 && buff[1]==0x49 && buff[2]==0x2a && buff[3]==0 || buff[0]==0x4D && buff[1]==0x4D && buff[2]==0 && buff[3]==0x2A)) ext="tif";
		else ext=null;

		return ext;
	}

	/**
	 * Returns the page's size info from the source's page map; on a miss it fetches it with
	 * getTileInfo and stores it under index. Sources of kind 100 are not fetched, so a miss there
	 * returns null.
	 */
	static PageSource.ImageItem getCachedPageInfo(PageSource source, int index, PageLocation location) {
		HashMap map=source.getPageMap();
		PageSource.ImageItem item=(PageSource.ImageItem)map.get(index);
		if(item==null && source.getBytesPerPixel()!=100) {
			item=source.getTileInfo(location);
			map.put(index, item);
		}
		return item;
	}

	// 최근 파일 기록 개수 리턴
	public static int getRecentFileLimit() {
		// Flag bits set the size of the recent-files list: actionFlags 0x10 removes the cap,
		// otherwise fabFlags 0x8000 gives 200 and 0x10000 gives 400, checked in that order, and
		// the default is 100.
		if((MainActivity.actionFlags&0x00000010)!=0) return Integer.MAX_VALUE;
		else if((MainActivity.fabFlags&0x00008000)!=0) return 200;
		else if((MainActivity.fabFlags&0x00010000)!=0) return 400;
		else return 100;
	}

	private String getSortName() {
		// Turns the "sort" extra into an index into the nine labels below, with 0 meaning no sort
		// and returning null. 255 maps to the last label, 8 and 9 to 6 and 7, 14 and 15 to 6 and
		// 7, 1, 6 and 7 fold modulo 6, and the rest fold modulo 8. Examples: 9 gives 7, 6 gives 0,
		// 10 gives 2, 3 gives 3.
		int sortIndex=getIntent().getIntExtra("sort", 0);
		if(sortIndex==0) return null;
		if(sortIndex == 255) sortIndex = 8;
		else{
			if (sortIndex == 8 || sortIndex == 9) sortIndex -= 2;
			else if (sortIndex  == 14 || sortIndex  == 15) sortIndex -= 8;
			else {
				if (sortIndex  == 0 || sortIndex  == 1 || sortIndex  == 6 || sortIndex  == 7) sortIndex = sortIndex  % 6;
				else sortIndex = sortIndex % 8;
			}
		}
		return new String[]{getString(StringIds.sort_name_up),getString(StringIds.sort_name_dw),getString(StringIds.sort_date_up),getString(StringIds.sort_date_dw),getString(StringIds.sort_size_up),getString(StringIds.sort_size_dw),getString(StringIds.sort_ext_up),getString(StringIds.sort_ext_dw),getString(StringIds.random)}[sortIndex];
	}

	static int getThemeTextColor() {
		// Picks one of three fixed ARGB text colours: one when the background is neither of the
		// first two preset colours, otherwise one of two chosen by statusBarFlags bit 0x1000000.
		int[] presets=ColorSetupActivity2.colors;
		if(MainActivity.backgroundColor!=presets[0] && MainActivity.backgroundColor!=presets[1]) return -15724528;
		if((MainActivity.statusBarFlags&0x1000000)!=0) return -1052689;
		return -11385;
	}

	private void applyPageState(PageSource source, int pageMode, PageLocation startIndex, int part) {
		// Single-page modes carry the reading direction in the side value: side 2 means
		// right-to-left and the side is reset to 0. Mode 2 on a file that is not being reopened
		// reads right-to-left regardless, and spread modes pass the side on unchanged with rtl
		// false.
		final boolean rtl;

		if(pageMode==2 && !reopened) rtl=true;
		else if(pageMode<=2) {
			rtl=part==2;
			part=0;
		}
		else rtl=false;

		viewer.openFile(source, startIndex, pageMode, part, rtl);
	}

	/**
	 * Turns an opening intent into an OpenResult. It reads the "file", "start", "sort" and
	 * "history" extras, builds a page source from the file or URI, picks the start position from a
	 * start point, a passed history record or a matching recent-files record, and loads any crop
	 * margins into CropImageActivity's static fields. Problems come back in errorCode or error
	 * rather than as exceptions, and a result without a source means nothing could be opened.
	 */
	static OpenResult parseOpenIntent(final Activity activity, final Intent intent, final boolean matchExact,final TextView curlTextView) {
		BaseBundle ex = intent.getExtras();
		final OpenResult result=new OpenResult();
		String type=intent.getType();
		File file;
		String startPoint;
		String history;
		int sort;

		if(ex!=null) {
			file=(File) ex.get("file");
			startPoint=ex.getString("start");
			sort=ex.getInt("sort",0);
			history=ex.getString("history");
		}
		else {
			sort=0;
			history=null;
			file=null;
			startPoint=null;
		}

		// The default page mode is the low byte of pageModePref read as a signed byte, so a stored
		// 0xfb comes back as -5.
		byte defaultMode=(byte)MainActivity.pageModePref;
		boolean sameFile;
		int pagemode;
		String[] cur;

		// A passed history record is used only when no sort is requested. Records without a "v2:"
		// or "v3:" prefix must pass isValidHistoryEntry, "v2:" records get size information
		// appended, and the page mode is the first ":" field of the third tab field, defaulting to
		// 1.
		if(sort==0 && history!=null) {
			final boolean v2=history.startsWith("v2:");
			if(!v2 && !history.startsWith("v3:")) {
				cur=history.split("\t");
				if(!isValidHistoryEntry(cur)) cur=null;
			}
			else cur=history.substring(3).split("\t");

			if (v2 && cur!=null) MainActivity.appendSizeInfo(cur);

			pagemode=cur!=null?AppUtils.parseIntOr(cur[2].split(":")[0],1):defaultMode;
			sameFile=cur!=null;
		}
		else {
			pagemode=defaultMode;
			cur=null;
			sameFile=false;
		}

		Uri data=intent.getData();
		PageSource source;
		String path;

		try {
			if (file != null) {
				boolean removableDisk = UsbStorage.isUsbPath(file.getAbsolutePath());

				// A file is opened when it exists and is not empty, when a copy task is pending,
				// or when it lies on USB storage; a file matching the pending copy task's URI
				// reuses that task instead of opening again.
				if(file.exists() && file.length()>0L || MainActivity.copyTask!=null || removableDisk) {
					final String ext = AppUtils.getExtension(file.getName());

					if ("pdf".equals(ext)) {
						if(MainActivity.copyTask!=null && Uri.fromFile(file).equals(MainActivity.copyTask.getUri())) source=MainActivity.copyTask;
						else {
							source=PdfDocumentCache.openCached(file, activity, false, removableDisk);
							if(source==null) {
								result.error=activity.getString(StringIds.pdferror);
								return result;
							}
						}
					}
					else {
						// Office documents, and on the main thread any non-archive file, are
						// handed back to the caller with finishWithResult and ERROR_UNSUPPORTED,
						// so this activity does not display them itself.
						if(MainActivity.copyTask==null && AppUtils.isOfficeExtension(ext)) {
							finishWithResult(activity,file.getAbsolutePath());
							result.errorCode=ERROR_UNSUPPORTED;
							return result;
						}

						if(MainActivity.copyTask!=null && Uri.fromFile(file).equals(MainActivity.copyTask.getUri())) source=MainActivity.copyTask;
						else {
							if(removableDisk && UsbStorage.getRoot()==null) MainActivity.initUsbRoot(activity);

							if(!AppUtils.isArchiveExtension(ext) && Looper.getMainLooper()==Looper.myLooper()) {
								if(!removableDisk) {
									final StorageFile sf=ArchiveLoader.getStorageFile(activity,file.getAbsolutePath(),false);

									// Storage types above FLAG_U32 are first fetched into the
									// cache by convertAndOpen in a background task, which then
									// hands the path back the same way.
									if(sf.type()>StorageUris.FLAG_U32) {
										final File target = file;

										AppUtils.runInBackground(()->convertAndOpen(target,sf,activity), activity);
										result.errorCode=ERROR_UNSUPPORTED;
										return result;
									}
								}

								finishWithResult(activity,file.getAbsolutePath());
								result.errorCode=ERROR_UNSUPPORTED;
								return result;
							}

							// aniMode2 low byte 255 wraps every source in SplitPageSource; on
							// USB only archives qualify.
							if((MainActivity.aniMode2&0xff)==255) {
								if(removableDisk) {
									if(!AppUtils.isArchiveExtension(ext)) {
										finishWithResult(activity,file.getAbsolutePath());
										result.errorCode=ERROR_UNSUPPORTED;
										return result;
									}
									source=new SplitPageSource(new ArchivePageSource(file, null, activity, 1, true, sort));
								}
								else source=new SplitPageSource(new BitmapUtils(file, activity, curlTextView, MainActivity.isQueued(file.getParentFile()), sort));
							}
							else if(AppUtils.isArchiveExtension(ext)) {
								// Local archives use ArchivePageSource when archiveFlags bit 0x400
								// is set and the page mode is not a split mode; other archives and
								// plain images go through BitmapUtils, whose queue flag comes from
								// MainActivity.isQueued only for archives.
								if((MainActivity.archiveFlags&0x400)!=0 && ArchiveLoader.isLocalPath(activity,file.getAbsolutePath()) && !ArchiveLoader.isSplitMode(pagemode))
									source=new ArchivePageSource(file, null, activity, 1,removableDisk,sort);
								else source=new BitmapUtils(file, activity,curlTextView, MainActivity.isQueued(file.getParentFile()), sort);
							}
							else source=new BitmapUtils(file, activity, curlTextView, false, sort);
						}

						// heic and avifs below API 28 only set a code; the source is still
						// returned and opened.
						if(Build.VERSION.SDK_INT<28 && "heic".equals(ext)) result.errorCode=ERROR_EXTERNAL_IMAGE;
						else if(Build.VERSION.SDK_INT<28 && "avifs".equals(ext)) result.errorCode=ERROR_EXTERNAL_ANIMATION;
					}

					path=file.getAbsolutePath();
				}
				else if(file.exists() && file.length()!=0L || ArchiveLoader.isLocalPath(activity,file.getAbsolutePath())) {
					finishWithResult(activity, file.getAbsolutePath());
					result.errorCode=ERROR_UNSUPPORTED;
					return result;
				}
				else {
					result.errorCode=ERROR_NO_FILE;
					return result;
				}
			}
			else {
				// Without a file extra the URI comes from the intent data, or from EXTRA_STREAM
				// when data is null. Shared text without a URI goes to the text viewer unless it
				// is an http or https link, which counts as no file; without extras there is no
				// source and the empty result returns below.
				Uri uri=data==null && ex!=null?(Uri)ex.get(Intent.EXTRA_STREAM):data;

				if(uri==null) {
					if(ex!=null) {
						final String text=ex.getString(Intent.EXTRA_TEXT);

						if(text!=null && !text.startsWith("http://") && !text.startsWith("https://")) result.errorCode=ERROR_UNSUPPORTED_INFO;
						else result.errorCode=ERROR_NO_FILE;
						return result;
					}
					source=null;
					path=null;
				}
				else if (MainActivity.copyTask!=null && uri.equals(MainActivity.copyTask.getUri())) {
					source=MainActivity.copyTask;
					MainActivity.copyTask = null;
					path=null;
				}
				else {
					final int[] returnCodeHolder=new int[1];
					try {
						source=openFromUri(activity,uri ,type,result, curlTextView,sort,returnCodeHolder);
					}
					catch(Exception e) {
						result.error=AppUtils.stackTraceToString(e);
						return result;
					}

					// The path matched against history is the source's file path for file URIs and
					// otherwise its full URI string; with no source the original URI string is
					// used so the error code can still be chosen by extension.
					if(source!=null) {
						Uri sourceUri=source.getUri();
						if("file".equals(sourceUri.getScheme())) path=sourceUri.getPath();
						else path=sourceUri.toString();
					}
					else path=uri.toString();

					final String ext=AppUtils.getExtension(path);
					if(Build.VERSION.SDK_INT<28 && "heic".equals(ext)) result.errorCode=ERROR_EXTERNAL_IMAGE;
					else if(Build.VERSION.SDK_INT<28 && "avifs".equals(ext)) result.errorCode=ERROR_EXTERNAL_ANIMATION;
					else result.errorCode=returnCodeHolder[0];
				}
			}

			if (source == null) return result;
		}
		catch (ZipException e) {
			result.error=activity.getString(StringIds.ziperror)+"\n\n"+AppUtils.stackTraceToString(e);
			return result;
		}
		catch (Exception e) {
			result.error=AppUtils.stackTraceToString(e);
			return result;
		}

		// Default side for the mode. savedIndex is the file's start: page splitCount for sources
		// whose getHeight2 is 1, page 0 otherwise, with the page count from size().
		int part=ImageViewView.mapPageSideAlt(pagemode);
		final int splitCount=source.getSplitCount();
		final boolean isSplit=source.getBytesPerPixel()==2;

		(result.savedIndex=new PageLocation()).index=source.size();
		if(source.getHeight2()==1) {
			result.savedIndex.major=splitCount;
			result.savedIndex.start=splitCount;
		}
		else {
			result.savedIndex.major=0;
			result.savedIndex.start=0;
		}

		PageLocation startIndex;
		// A start point beginning with a tab is parsed whole by PageLocation.parse. Otherwise the
		// text after the first comma is "page[:side]": "x,12:2" starts on page 12 with side 2, and
		// a split source also gets result.split. Kind 100 sources keep an empty location and pass
		// the page through prevIndex.
		if (startPoint != null) {
			if(startPoint.charAt(0)=='\t') startIndex=PageLocation.parse(startPoint.substring(1),source.size());
			else {
				startPoint=startPoint.substring(startPoint.indexOf(',')+1);
				String[] restoredLocation = startPoint.split(":");

				int startPos = AppUtils.parseIntOr(restoredLocation[0],0);
				if (restoredLocation.length > 1) {
					part = AppUtils.parseIntOr(restoredLocation[1],0);
					if (isSplit) result.split=((SplitPageSource) source).splitPages(startPos,false);
				}

				if(source.getBytesPerPixel()==100) {
					startIndex=new PageLocation();
					result.prevIndex=startPos;
				}
				else startIndex=source.getPage(startPos);
			}
		}
		else {
			// Without a start point, split sources begin at split index splitCount and others at
			// page splitCount, and in spread modes the saved side is filtered by resolveSplitMode.
			if(isSplit) {
				result.savedSplit=splitCount;
				startIndex=source.getPageAt(splitCount);
			}
			else {
				startIndex=new PageLocation();
				startIndex.index=source.size();
				startIndex.major=splitCount;
			}

			if (pagemode > 2 && source.getBytesPerPixel()!=100) result.savedPart=resolveSplitMode(source,result.savedIndex,part);
			else result.savedPart=part;
		}

		// 최근 파일 목록에서 같은 파일(또는 같은 폴더의 압축 파일) 이력 찾기
		if(sort==0 && cur==null && MainActivity.lastFiles!=null && path!=null) {
			final String[] parts=new String[2];
			final String curFolder;
			if(source.getHeight2()==1) {
				splitParentPath(path,parts);
				curFolder=parts[0];
			}
			else curFolder=null;

			final StringTokenizer st=new StringTokenizer(MainActivity.lastFiles,"\n");
			while(st.hasMoreTokens()) {
				final String ss=st.nextToken();
				try {
					final boolean v2=ss.startsWith("v2:");
					if(v2 || ss.startsWith("v3:")) cur=ss.substring(3).split("\t");
					else {
						cur=ss.split("\t");
						if(!isValidHistoryEntry(cur)) {
							cur=null;
							continue;
						}
					}

					if(v2) MainActivity.appendSizeInfo(cur);
					sameFile=path.equals(cur[0]);
					if(sameFile) break;
					if(!matchExact && curFolder!=null && splitParentPath(cur[0],parts) && AppUtils.isArchiveExtension(AppUtils.getExtension(parts[1])) && parts[0].equals(curFolder)) break;
					cur=null;
				}
				catch(ArrayIndexOutOfBoundsException ex1) {
					final String report=activity.getClass().getName()+":InitResult init(...):ArrayIndexOutOfBoundsException:"+Base64.encodeToString(BrowserUtils.toUtf8Bytes(ss), Base64.URL_SAFE|Base64.NO_WRAP);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.showSendErrorDialog(activity, report, StringIds.errormail_title);
						}
					});
				}
			}
		}

		if(cur!=null) {
			final String[] pageMode1 = cur[2].split(":");
			final String[] parts = cur[1].split("/");

			// For the same file the history sets page, side and split unless a start point was
			// given, and for sources whose getHeight2 is 1 the stored range fields 1 and 2 are
			// applied with setRange.
			if(sameFile) {
				result.sameFile=true;
				result.matchExact=matchExact;
				if (startPoint==null) {
					final String[] splitInfos=parts[0].split(":");
					startIndex.major=AppUtils.parseIntOr(splitInfos[0],0);
					startIndex.minor=AppUtils.parseIntOr(splitInfos[1],0);
					if(splitInfos.length>2) startIndex.index=AppUtils.parseIntOr(splitInfos[2],0);
					else startIndex.index=source.size();

					if(startIndex.major<0 && source.getHeight2()==1) startIndex.major=source.size()-1;

					if(pageMode1.length>1) part=AppUtils.parseIntOr(pageMode1[1],0);
					if(isSplit) {
						result.split=parts.length<=3 || parts[3].equals("-")?((SplitPageSource) source).countSplits(startIndex):Integer.parseInt(parts[3]);
					}
					else if(parts.length>3 && !parts[3].equals("-")) result.split=Integer.parseInt(parts[3]);
				}

				if(source.getHeight2()==1) source.setRange(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			}
			else {
				// For another archive of the same folder, a record with fewer than three position
				// fields returns at once without reopen; otherwise its page, page count, split and
				// side go into the prev fields for applyOpenResult.
				final String[] splitInfos=parts[0].split(":");
				if(splitInfos.length<3) {
					result.source=source;
					result.part=part;
					result.pageMode=pagemode;
					result.index=startIndex;
					return result;
				}

				result.prevIndex=AppUtils.parseIntOr(splitInfos[0],0);
				result.prevCount=AppUtils.parseIntOr(splitInfos[2],0);
				if(result.prevIndex<0 && source.getHeight2()==1) result.prevIndex=source.size()-1;

				if(isSplit) result.prevSplit=parts.length>3 && !parts[3].equals("-")?Integer.parseInt(parts[3]):((SplitPageSource) source).countSplits(startIndex);
				if(pageMode1.length>1) result.prevPart=AppUtils.parseIntOr(pageMode1[1],0);
			}

			// Older records store the mode as "true" or "false", read as modes 2 and 1.
			if(!pageMode1[0].equals("true") && !pageMode1[0].equals("false")) pagemode=AppUtils.parseIntOr(pageMode1[0],1);
			else pagemode=Boolean.parseBoolean(pageMode1[0])?2:1;

			// 자르기 정보 처리
			final String[] cropInfo;
			// The fifth tab field holds crop margins as "left:top[:right:bottom[:center:flags]]".
			// With a single value the raw history goes back as error with ERROR_UNSUPPORTED_INFO,
			// and onCreate passes it to the text viewer.
			if (cur.length > 4) {
				cropInfo=cur[4].split(":");

				if(cropInfo.length==1) {
					result.errorCode=ERROR_UNSUPPORTED_INFO;
					result.error=history;
					return result;
				}

				CropImageActivity.leftPercent=AppUtils.parseIntOr(cropInfo[0],0);
				CropImageActivity.topPercent=AppUtils.parseIntOr(cropInfo[1],0);
			}
			else cropInfo=null;

			// Without explicit center and flags, equal margins on all sides set option bit 0x1
			// with that margin as center, and two values mirror left to right and top to bottom.
			// Example: "10:10" gives all margins 10, bit 0x1 and center 10, while "5:8" clears the
			// bit and sets center 0.
			if(cropInfo!=null && cropInfo.length>3) {
				CropImageActivity.rightPercent=AppUtils.parseIntOr(cropInfo[2],0);
				CropImageActivity.bottomPercent=AppUtils.parseIntOr(cropInfo[3],0);

				if(cropInfo.length>5) {
					CropImageActivity.centerPercent=AppUtils.parseIntOr(cropInfo[4],0);
					CropImageActivity.optionFlags=AppUtils.parseIntOr(cropInfo[5],0);
				}
				else if(CropImageActivity.leftPercent==CropImageActivity.topPercent && CropImageActivity.leftPercent==CropImageActivity.rightPercent && CropImageActivity.leftPercent==CropImageActivity.bottomPercent) {
					CropImageActivity.optionFlags|=0x1;
					CropImageActivity.centerPercent=CropImageActivity.leftPercent;
				}
				else {
					CropImageActivity.optionFlags&=~0x1;
					CropImageActivity.centerPercent=0;
				}
			}
			else {
				CropImageActivity.rightPercent=CropImageActivity.leftPercent;
				CropImageActivity.bottomPercent=CropImageActivity.topPercent;
				if(CropImageActivity.leftPercent==CropImageActivity.topPercent) {
					CropImageActivity.optionFlags|=0x1;
					CropImageActivity.centerPercent=CropImageActivity.leftPercent;
				}
				else {
					CropImageActivity.optionFlags&=~0x1;
					CropImageActivity.centerPercent=0;
				}
			}
			// Tells applyOpenResult that a history record was applied.
			result.reopen=true;
		}

		result.source=source;
		// In spread modes the side is filtered by resolveSplitMode, except for kind 100 sources.
		result.part=pagemode>2 && source.getBytesPerPixel()!=100?resolveSplitMode(source,startIndex,part):part;
		result.pageMode=pagemode;
		result.index=startIndex;
		return result;
	}

	// 히스토리가 유효한지 판별
	static boolean isValidHistoryEntry(String[] history) {
		// A record is invalid only when its first field has an image extension and its last field
		// a plain-text extension. Example: a record starting "a.jpg" and ending "notes.txt" is
		// rejected, while one starting "a.zip" is kept whatever it ends with.
		return !AppUtils.isImageExtension(AppUtils.getExtension(history[0])) || !AppUtils.isPlainTextExtension(AppUtils.getExtension(history[history.length-1]));
	}

	private void openFileOptions() {
		// Called through AppUtils.runInBackground from showMenu; in spread modes with fontIndex
		// bit 0x00100000 set, getPageMap loads every page's size before the menu opens, and the
		// menu's choice returns as ACTION_FILEOPT.
		if (viewer.pageMode > 2 && (MainActivity.fontIndex & 0x00100000) != 0) viewer.pageList.getPageMap();

		Intent intent = new Intent(this, FSImageActivity.class);
		intent.putExtra("menu", Boolean.TRUE);
		intent.putExtra("file", viewer.pageList.getUri());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", "ImageViewActivity");
		intent.putExtra("width", decorView.getWidth());
		intent.putExtra("sort", getSortName());
		startActivityForResult(intent, ACTION_FILEOPT);
	}

	private static void showAutoSyncDialog(final Activity activity, String[] des,int index,int split,PageSource source,int seq){
		// An earlier progress or sync dialog is dismissed first, and the new one is stored in
		// ActivityTracker.progressDialog so the next call can close it.
		Dialog progress=ActivityTracker.progressDialog;
		if(progress!=null && progress.isShowing())
			AppUtils.dismissQuietly(ActivityTracker.progressDialog);

		StringBuilder sb=new StringBuilder();

		sb.append("\n\n");
		// 백업 기기
		sb.append("- ");
		sb.append(activity.getString(StringIds.backudevice));
		sb.append(": ");
		sb.append(des[0]);
		sb.append("\n");

		// 백업 앱
		sb.append("- ");
		sb.append(activity.getString(StringIds.backuapp));
		sb.append(": ");
		sb.append(des[1]);
		sb.append("\n");

		// 날짜
		sb.append("- ");
		sb.append(activity.getString(StringIds.backupdate));
		sb.append(": ");
		sb.append(new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date(Long.parseLong(des[2]))));

		MessageDialog dlg = new ImageViewActivityUpdateTask(activity,activity.getString(StringIds.autosync), BrowserUtils.fromHtml(activity.getString(StringIds.autosync_desc2)+sb.toString()), activity.getString(StringIds.ook),activity,index,split,source,seq);

		dlg.showDialog();
		ActivityTracker.progressDialog=dlg.getDialog();
	}

	private static void offerZipStreamingAfterSync(final Activity activity,PageSource source){
		offerZipStreaming(activity,source);
	}

	private static void offerZipStreamingAfterRestore(final Activity activity,PageSource source){
		offerZipStreaming(activity,source);
	}

	private void restoreSessionAt(final int pendingIndex) {
		// Setting resumeState to -1 after the restore lets refreshTask run checkOpenPrompts again
		// once focus and loading allow it.
		restoreSession(this,viewer.pageList.getUri().getPath(),pendingIndex);
		resumeState=-1;
	}

	// 이미지 로딩이 끝날 때까지 기다린 후 복원
	private void waitForViewerThenRestore(final int pendingIndex) {
		// Polls every 100 ms until the source is loaded (pendingFlags above 1) and the window has
		// focus, up to 50 tries, about 5 s, or 3000, about 5 minutes, for kind 100 sources. When
		// the limit is reached without focus the restore still runs if the source is ready; it
		// returns quietly if the activity finishes or loading fails.
		long limit=sourceKind==100?3000:50;
		int i=0;
		while(true) {
			PageSource source=viewer.pageList;
			if(source!=null && viewer.pendingFlags>1 && hasFocus || i>=limit) {
				if(source!=null && viewer.pendingFlags>1) {
					restoreSession(this,source.getUri().getPath(),pendingIndex);
					resumeState=-1;
				}
				return;
			}
			AppUtils.sleepQuietly(100L);
			if(isFinishing() || isDestroyed() || viewer.loadFailed) return;
			i++;
		}
	}

	// 압축 파일을 Zip으로 변환 후 다시 열기
	private static void convertAndOpen(final File file, final StorageFile sf, final Activity activity) {
		// Started as a background task by parseOpenIntent; once the file is in the cache, the path
		// goes back to the caller with finishWithResult for reopening.
		ArchiveLoader.downloadToCache(file,sf, sf.size());
		finishWithResult(activity,file.getAbsolutePath());
	}

	private void openFileOptionsMenu() {
		// Same steps as openFileOptions, used from onPrepareOptionsMenu.
		if (viewer.pageMode > 2 && (MainActivity.fontIndex & 0x00100000) != 0) viewer.pageList.getPageMap();

		Intent intent = new Intent(this, FSImageActivity.class);
		intent.putExtra("menu", Boolean.TRUE);
		intent.putExtra("file", viewer.pageList.getUri());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", "ImageViewActivity");
		intent.putExtra("width", decorView.getWidth());
		intent.putExtra("sort", getSortName());
		startActivityForResult(intent, ACTION_FILEOPT);
	}

	private boolean handleKeyDown(int keyCode,KeyEvent event) {
		// Every key press restarts the auto-close timer.
		lastTouchTime=SystemClock.uptimeMillis();

		// Volume keys turn pages when paging3Mode bit 8 is set and are swallowed while a page
		// loads. Volume down goes forward unless actionFlags has 0x01000000 without 0x40000000;
		// volume up goes forward when either bit is set. Example with neither bit: down is next
		// and up is previous.
		if ((MainActivity.paging3Mode & 8) != 0) {
			if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
				if(viewer.isLoading()) return true;
				if((MainActivity.actionFlags&0x2000)!=0) {
					// With actionFlags bit 0x2000, presses less than 400 ms after the last handled
					// one are dropped, and the -1 during the turn blocks re-entry.
					if(lastVolumeKeyTime>=0 && SystemClock.uptimeMillis()-lastVolumeKeyTime > 400) {
						lastVolumeKeyTime=-1;
						if((MainActivity.actionFlags&0x40000000)!=0 || (MainActivity.actionFlags&0x01000000)==0) viewer.goNext();
						else viewer.goPrevious();
						lastVolumeKeyTime=SystemClock.uptimeMillis();
					}
				}
				else if((MainActivity.actionFlags&0x40000000)!=0 || (MainActivity.actionFlags&0x01000000)==0) viewer.goNext();
				else viewer.goPrevious();

				return true;
			}
			if(keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
				if(viewer.isLoading()) return true;
				if((MainActivity.actionFlags&0x2000)!=0) {
					if(lastVolumeKeyTime>=0 && SystemClock.uptimeMillis()-lastVolumeKeyTime > 400) {
						lastVolumeKeyTime=-1;
						if((MainActivity.actionFlags&0x40000000)!=0 || (MainActivity.actionFlags&0x01000000)!=0) viewer.goNext();
						else viewer.goPrevious();
						lastVolumeKeyTime=SystemClock.uptimeMillis();
					}
				}
				else if((MainActivity.actionFlags&0x40000000)!=0 || (MainActivity.actionFlags&0x01000000)!=0) viewer.goNext();
				else viewer.goPrevious();

				return true;
			}
		}

		// Back first stops a running slideshow; a further press closes the viewer with "closed" in
		// the result.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			if(autoNext) {
				autoNext=false;
				ImageViewView.autoNextMode = 0;
				viewer.stopSlide();
				return true;
			}
			Intent intent=new Intent();
			intent.putExtra("closed",true);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		}
		// The headset button only toggles a running slideshow; otherwise it falls through to the
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_HEADSETHOOK) {
			if(autoNext) {
				viewer.toggleSlide();
				return true;
			}
		}
		else {
			// 키보드 설명
			if (AppUtils.handleKeyEvent(this, event, StringIds.keyboarddesc_viewer)) return true;

			// Arrow keys follow arrowDirection, where 3 swaps left and right. Left and right do
			// not return here, so they also reach super.onKeyDown, while the up, down and page
			// keys are consumed.
			if(MainActivity.keyboardMode>0) {
				if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
					if(MainActivity.arrowDirection==3) viewer.goNext();
					else viewer.goPrevious();
				}
				else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
					if(MainActivity.arrowDirection!=3) viewer.goNext();
					else viewer.goPrevious();
				}
				else if(keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_PAGE_UP) {
					viewer.goPrevious();
					return true;
				}
				else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN || keyCode==KeyEvent.KEYCODE_PAGE_DOWN) {
					viewer.goNext();
					return true;
				}
			}
			// Tab is always consumed; only Ctrl+Tab opens the options menu.
			if(keyCode==KeyEvent.KEYCODE_TAB) {
				if(event.isCtrlPressed()) showOpt(null);
				return true;
			}
			// Ctrl+N and Ctrl+P are ignored while ArchiveLoader reports busy; during a slideshow
			// either one toggles it instead of turning a page.
			if(event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_N){
				if(ArchiveLoader.isBusy(this)) return true;
				if(autoNext) viewer.toggleSlide();
				else viewer.goNext();
				return true;
			}
			if(event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_P) {
				if(ArchiveLoader.isBusy(this)) return true;
				if(autoNext) viewer.toggleSlide();
				else viewer.goPrevious();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void openFileBrowser() {
		// Opens the file browser at the current file without waiting for a result;
		// openFileBrowserLater runs it as a background task, so the page-size preload does not
		// hold the UI.
		if (viewer.pageMode > 2 && (MainActivity.fontIndex & 0x00100000) != 0) viewer.pageList.getPageMap();

		Intent intent = new Intent(this, FSImageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", decorView.getWidth());
		intent.putExtra("file", viewer.pageList.getUri());
		intent.putExtra("sort", getSortName());
		startActivity(intent);
	}

	/**
	 * Opens a local file: PDFs through PdfDocumentCache, archives and images through BitmapUtils.
	 * Files with any other extension are checked by their first 16 bytes, so a PDF without its
	 * extension still opens, and anything else gives ERROR_UNSUPPORTED_DECODER and null. A missing
	 * file gives ERROR_NO_FILE.
	 */
	static PageSource openFile(final Activity activity, final File file, final TextView status, final int sort, final int[] returnCodeHolder) throws IOException {
		// A file that is not there opens no folder in its place.
		if(!file.exists()) {
			returnCodeHolder[0]=ERROR_NO_FILE;
			return null;
		}
		final String ext=AppUtils.getExtension(file.getName());
		if("pdf".equals(ext)) return PdfDocumentCache.openCached(file, activity, false, false);
		if(!AppUtils.isArchiveExtension(ext) && !AppUtils.isImageExtension(ext)) {
			InputStream is=new FileInputStream(file);
			byte[] b=new byte[16];

			// read may return fewer than 16 bytes, or -1 for an empty file; len is passed on so
			// detectExtension looks only at bytes actually read.
			final int len=is.read(b);
			is.close();
			if("pdf".equals(detectExtension(b,len))) return PdfDocumentCache.openCached(file, activity, false, false);
			if(AppUtils.isArchiveExtension(ext)) return new BitmapUtils(file, activity,status,false,sort);
			returnCodeHolder[0]=ERROR_UNSUPPORTED_DECODER;
			return null;
		}
		return new BitmapUtils(file, activity,status,false,sort);
	}

	/**
	 * Asks how taps, arrows and drags should run for the new mode before applying it. Modes 2, 4,
	 * -4, -2 and -6 read right to left and get a three-way choice, the others a two-way one. Each
	 * highlighted span runs from its start offset to the next newline, or to the end of the text
	 * for the last one.
	 */
	private void showDirectionDialog(final int pagemode) {
		if(pagemode!=2 && pagemode!=4 && pagemode!=-4 && pagemode!=-2 && pagemode!=-6) {
			String info=getString(StringIds.changedirection2)+"\n\n"+getString(StringIds.onetap);
			int start0=info.length();
			info+="("+getString(StringIds.bothside)+")\n"+getString(StringIds.arrow);
			int start1=info.length();
			info+="("+getString(StringIds.arrownormal)+")\n"+getString(StringIds.drag);
			int start2=info.length();
			info+="("+getString(StringIds.drageleftright)+")";

			SpannableStringBuilder ssb = new SpannableStringBuilder(info);
			int color=AppUtils.getAccentColor();
			ssb.setSpan(new ForegroundColorSpan(color), start0 ,info.indexOf('\n',start0+1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(color), start1,info.indexOf('\n',start1+1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(color), start2,info.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			MessageDialog dlg = new MessageDialog(this, getString(StringIds.changedirection), ssb,
					getString(StringIds.righthand), getString(StringIds.keepcurrent)) {
				@Override
				public void onNegative() {
					applyPageModeNow(pagemode);
				}

				@Override
				public void onPositive() {
					// Left-to-right defaults: tapMode 1, arrowDirection 0 and the second byte of
					// arrowType cleared; the other button applies the mode without touching these.
					MainActivity.tapMode=1;
					MainActivity.arrowType&=~0xff00;
					MainActivity.arrowDirection=0;
					applyPageModeNow(pagemode);
				}
			};
			// showDialog sets the dialog up before showing it.
			dlg.showDialog();
		}
		else {
			String prefix=getString(StringIds.changedirection1)+"\n\n  ";
			String info=prefix+getString(StringIds.onetap);
			int start0=info.length();
			info+="("+getString(StringIds.bothside3)+")\n  "+getString(StringIds.arrow);
			int start1=info.length();
			info+="("+getString(StringIds.arrowreverse)+")\n  "+getString(StringIds.drag);
			int start2=info.length();
			info+="("+getString(StringIds.dragerightleft)+")";

			SpannableStringBuilder ssb = new SpannableStringBuilder(info);
			int color=AppUtils.getAccentColor();
			ssb.setSpan(new ForegroundColorSpan(color), start0 ,info.indexOf('\n',start0+1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(color), start1,info.indexOf('\n',start1+1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(color), start2,info.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// Everything after the heading prefix is drawn at 90% size.
			ssb.setSpan(new RelativeSizeSpan(0.9f), prefix.length(),info.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			ConfirmDialog dlg = new ConfirmDialog(this, getString(StringIds.changedirection), ssb, getString(StringIds.lefthand),
					getString(StringIds.righthand), getString(StringIds.keepcurrent), false, true) {
				@Override
				public void handleNo() {
					MainActivity.tapMode=1;
					MainActivity.arrowType&=~0xff00;
					MainActivity.arrowDirection=0;
					applyPageModeNow(pagemode);
				}

				@Override
				public void handleDismiss() {
					applyPageModeNow(pagemode);
				}

				@Override
				public void handleYes() {
					// Right-to-left choice: tapMode 4, arrowDirection 3 and bit 0x100 in
					// arrowType; handleNo sets the left-to-right defaults, and dismissing keeps
					// the current settings.
					MainActivity.tapMode=4;
					MainActivity.arrowType|=0x100;
					MainActivity.arrowDirection=3;
					applyPageModeNow(pagemode);
				}
			};
			// updateLayout sets the dialog up and shows it.
			dlg.updateLayout();
		}
	}

	/**
	 * True once autoCloseMinutes minutes have passed since lastTouchTime. Example: 5 minutes gives
	 * a limit of 300000 ms. A setting of 0, or a lastTouchTime of 0 as set by onPause, turns it
	 * off.
	 */
	static boolean isTimedOut(long lastTouchTime) {
		return MainActivity.autoCloseMinutes>0 && lastTouchTime>0L && SystemClock.uptimeMillis() - lastTouchTime > MainActivity.autoCloseMinutes*60000;
	}

	private void applyPageModeNow(int pageMode) {
		// Converts from the viewer's current mode.
		changePageMode(viewer.pageMode, pageMode);
	}

	/**
	 * Hands a file back to the calling activity with flags asking it to reopen the path in the
	 * image viewer at its last position, then finishes. Setting resumeState to 1 on any of the
	 * three viewer types keeps refreshTask from starting the open prompts while it finishes.
	 */
	static void finishWithResult(final Activity activity,String path) {
		final Intent intent=new Intent();
		intent.putExtra("file", path);
		intent.putExtra("force-last",true);
		intent.putExtra("force-imageviewer",true);
		activity.setResult(RESULT_OK, intent);

		if(activity instanceof ImageViewActivity) ((ImageViewActivity)activity).resumeState=1;
		else if(activity instanceof ImageRecycleViewActivity) ((ImageRecycleViewActivity)activity).resumeState=1;
		else if(activity instanceof ImageRecycleViewHorizontal) ((ImageRecycleViewHorizontal)activity).resumeState=1;

		activity.finish();
	}

	// 페이지 모드 변경
	private void changePageMode(int from, final int to){
		// Modes stay in one group when they agree on being above 2 and on being above 3. Within a
		// group a sign change, or a switch between two different negative modes, goes through
		// applyRotation, and a same-sign change only updates rotation and saves the mode; a change
		// across groups goes through confirmRotation. Example: 1 to 2 stays in the group, 3 to 4
		// crosses, since only 4 is above 3.
		if((to>2)==(from>2) && (to>3)==(from>3)) {
			if((from<0 && to<0 && from!=to) || (from<0) != (to<0)) applyRotation(to,getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit());
			else {
				boolean rotated1=viewer.rotationOf(from)>0, rotated2=viewer.rotationOf(to)>0;
				viewer.pageMode=to;

				// Only a switch between rotated and unrotated resets and redraws the view and
				// shows a toast.
				if(rotated1 && !rotated2) {
					viewer.setView(ImageViewView.sameDirection);
					viewer.scrollAndRedraw(true);
					Toast.makeText(this,getString(StringIds.rotate_notapplied), Toast.LENGTH_SHORT).show();
				}
				else if(!rotated1 && rotated2) {
					viewer.setView(ImageViewView.sameDirection);
					viewer.scrollAndRedraw(true);
					Toast.makeText(this,getString(StringIds.rotate_applied).replace("{0}", String.valueOf(((MainActivity.colorIndex>>8&0xf)*90)%360)), Toast.LENGTH_SHORT).show();
				}

				MainActivity.pageModePref=MainActivity.pageModePref&~0xff | to&0xff;
				MainActivity.saveSettings(this);
			}
		}
		else confirmRotation(to);
	}

	void showMergeDialog() {
		final int from=viewer.pageMode;
		int idx;

		// Maps the current merge mode to its list position: -5 and -6 to 0 and 1, and -1 to -4 to
		// 2 to 5. A non-negative mode is switched to -5 at once and stored as 0xfb, starting the
		// list at 0, while from keeps the old mode for changePageMode.
		if(from < -4) idx=-(from+5);
		else if(from<0) idx=-from+1;
		else {
			viewer.pageMode=-5;
			MainActivity.pageModePref=MainActivity.pageModePref&~0xff | 0xfb;
			MainActivity.saveSettings(this);
			idx=0;
		}

		String[] choices = new String[]{getString(StringIds.pagemerge_leftright),getString(StringIds.pagemerge_rightleft) ,getString(StringIds.pagemerge_1_23_45),getString(StringIds.pagemerge_1_32_54),getString(StringIds.pagemerge_12_34),getString(StringIds.pagemerge_21_43) };

		OptionDialog dlg = new OptionDialog(this, getString(StringIds.pageorder3), choices, idx,(MainActivity.actionFlags&0x00000200)!=0) {
			@Override
			public void onOptionChosen() {
				// Inverse of the mapping above: items 0 and 1 give -5 and -6, items 2 to 5 give -1
				// to -4.
				final int newPageMode = selectedItem < 2 ? -selectedItem - 5 : -selectedItem + 1;

				// With actionFlags 0x800 the direction dialog asks first; with 0x400 the
				// navigation is set without asking, right to left for -4, -2 and -6.
				if ((MainActivity.actionFlags&0x00000800) != 0) showDirectionDialog(newPageMode);
				else {
					if((MainActivity.actionFlags & 0x400) != 0){
						if (newPageMode != -4 && newPageMode != -2 && newPageMode != -6) {
							MainActivity.tapMode = 1;
							MainActivity.arrowType&=~0xff00;
							MainActivity.arrowDirection = 0;
						}
						else{
							MainActivity.tapMode = 4;
							MainActivity.arrowType|=0x100;
							MainActivity.arrowDirection = 3;
						}
					}

					changePageMode(from, newPageMode);
				}
			}
		};

		dlg.show();
	}

	void showPageOrderDialog2(final int pageMode) {
		// Target navigation for the mode: modes 2, 4, -4 and -2 use tapMode 4, arrowDirection 3
		// and bit 0x100 of arrowType; the rest use tapMode 1, arrowDirection 0 and a cleared
		// second byte.
		final boolean rightToLeft=pageMode==2 || pageMode==4 || pageMode==-4 || pageMode==-2;
		final int savedY0,savedMode,savedK0;

		if(rightToLeft) {
			savedY0=MainActivity.arrowType|0x100;
			savedMode=4;
			savedK0=3;
		}
		else {
			savedY0=MainActivity.arrowType&~0xff00;
			savedMode=1;
			savedK0=0;
		}

		// The info dialog appears only when the target differs from the current settings and
		// stateFlags bit 0x04000000 is clear; otherwise the values are applied silently along with
		// the mode.
		if((MainActivity.stateFlags&0x04000000)==0 && (savedMode!=MainActivity.tapMode || savedY0!=MainActivity.arrowType || savedK0!=MainActivity.arrowDirection)) {
			CharSequence title = AppUtils.toStyledText(getString(StringIds.paging4));
			String info="\n\n  "+getString(StringIds.onetap);
			int dragId;

			if(rightToLeft) {
				info+="("+getString(StringIds.bothside3)+")\n  "+getString(StringIds.arrow);
				info+="("+getString(StringIds.arrowreverse)+")\n  "+getString(StringIds.drag)+"(";
				dragId=StringIds.dragerightleft;
			}
			else {
				info+="("+getString(StringIds.bothside)+")\n  "+getString(StringIds.arrow);
				info+="("+getString(StringIds.arrownormal)+")\n  "+getString(StringIds.drag)+"(";
				dragId=StringIds.drageleftright;
			}
			info+=getString(dragId)+")";

			SpannableStringBuilder ssb = new SpannableStringBuilder(info);
			ssb.setSpan(new RelativeSizeSpan(0.9f), 0,info.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			MessageDialog dlg = new MessageDialog(this, getString(StringIds.info), ssb.insert(0,title), getString(StringIds.ook),false,true,true,getString(StringIds.keepcurrent),false) {
				@Override
				public void onPositive() {
					// stateFlags bit 0x04000000 is saved whenever isDoNotShowAgain() returns
					// false, before the chosen values apply.
					if(!isDoNotShowAgain()) {
						MainActivity.stateFlags|=0x04000000;
						MainActivity.saveSettings(ImageViewActivity.this);
					}

					MainActivity.tapMode=savedMode;
					MainActivity.arrowType=savedY0;
					MainActivity.arrowDirection=savedK0;

					applyPageModeNow(pageMode);
				}

				@Override
				public void onNegative() {
					if(!isDoNotShowAgain()) {
						MainActivity.stateFlags|=0x04000000;
						MainActivity.saveSettings(ImageViewActivity.this);
					}

					// Only when dismissed is set does this path switch actionFlags to bit 0x1000,
					// clearing 0xc00, and apply the mode with the navigation unchanged.
					if (dismissed) {
						MainActivity.actionFlags=MainActivity.actionFlags&~0xc00 | 0x1000;
						applyPageModeNow(pageMode);
					}
				}
			};

			// showDialog sets the dialog up before showing it.
			dlg.showDialog();
		}
		else {
			MainActivity.tapMode=savedMode;
			MainActivity.arrowType=savedY0;
			MainActivity.arrowDirection=savedK0;
			applyPageModeNow(pageMode);
		}
	}

	private void showMenu(final boolean bottom){
		// A second byte of 0x100 or 0x300 in menuButton opens the file options screen from a
		// background task; any other value opens V14MenuActivity with the top or bottom layout.
		// Both report back as ACTION_FILEOPT.
		final int style=MainActivity.menuButton;
		if((style&0xff00)!=0x100 && (style&0xff00)!=0x300) {
			final Intent intent = new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout", bottom?LayoutIds.imagemenu_bottom:LayoutIds.imagemenu);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("class", "ImageViewActivity");
			intent.putExtra("width", decorView.getWidth());
			intent.putExtra("sort", getSortName());
			startActivityForResult(intent, ACTION_FILEOPT);
		}
		else AppUtils.runInBackground(()->openFileOptions(), this);
	}

	static void openHelp(Activity activity) {
		// Portrait opens the in-app help screen; landscape opens the guide page in the browser.
		if(activity.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
			final Intent intent = new Intent(activity, HelpActivity.class);
			intent.putExtra("help", 2);
			intent.putExtra("url","https://blog.example/guide/221807471784");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.startActivity(intent);
		}
		else BrowserUtils.openUrl(activity,"https://blog.example/guide/221807471784");
	}

	// 화면 회전 설정
	void showOrientationDialog(){
		// The current setting is matched as a string against the values array; with no match,
		// index ends equal to values.length.
		final String[] choices = getResources().getStringArray(ResourceIds.orient);
		final String[] values = getResources().getStringArray(ResourceIds.orientValues);

		int index;
		for(index=0; index<values.length && !values[index].equals(String.valueOf(MainActivity.orientation)); index++) {}

		final int initialIndex = index;
		ListDialog dlg=new ListDialog(this, getString(StringIds.orientation), choices, index){
			@Override
			public void onCancelled() {
				// Cancel and choice both continue the startup chain: page order, then the reopen
				// prompt, then the rating prompt.
				if(!reopened && !openNext && (MainActivity.viewMode&4)>0) showPageOrderDialog();
				else if(pendingIndex>=0) showReopenDialog();
				else if(!MainActivity.noticeShown) MainActivity.noticeShown=AppUtils.showRatingIfNeeded(ImageViewActivity.this);
			}

			@Override
			public void onChosen() {
				if(initialIndex!=selectedPosition){
					final int or=Integer.parseInt(values[selectedPosition]);
					MainActivity.orientation=or;
					// Value 4 means full-sensor rotation; any other value is passed to
					// setRequestedOrientation as it is.
					if(or==4) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					else setRequestedOrientation(or);
				}

				if(!reopened && !openNext && (MainActivity.viewMode&4)>0) showPageOrderDialog();
				else if(pendingIndex>=0) showReopenDialog();
				else if(!MainActivity.noticeShown) MainActivity.noticeShown=AppUtils.showRatingIfNeeded(ImageViewActivity.this);
			}
		};

		dlg.setFooter("https://blog.example/guide/221056570936");
		dlg.show();
	}

	private void checkOpenPrompts() {
		// Resetting resumeState to 0 means refreshTask stops calling this until resumeState turns
		// negative again.
		if (viewer != null && !viewer.loadFailed) {
			resumeState = 0;

			if (viewer.pageMode<0) {
				final PageSource source=viewer.pageList;
				if(source!=null) {
					final int orientation=source.getOrientation();
					// Merge modes are accepted only when the source's getOrientation is 0 or 6;
					// anything else marks the view as failed and offers the page-order or sort
					// settings.
					if(orientation!=0 && orientation!=6) {
						dialogShown = true;

						viewer.loadFailed = true;
						viewer.ready = false;
						viewer.invalidate();

						new MessageDialog(this, getString(StringIds.pagemerge), getString(StringIds.mergenotsupport), getString(StringIds.pageorder), getString(StringIds.selectfilesort)){
							@Override
							public void onNegative() {
								if(dismissed) {
									Intent intent = new Intent(ImageViewActivity.this, PrefActivity.class);
									intent.putExtra("popup", "dorvitra_sortviewer");
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
									startActivity(intent);
								}
							}

							@Override
							public void onPositive() {showPageOrderDialog();}
						}.showDialog();

						return;
					}
				}
			}

			// With fontIndex bit 0x40000 the remote session is reconnected and restored in a
			// background task; pendingIndex is taken and cleared first, so showStartupGuidesDialog
			// will not also show the reopen prompt. Otherwise only the zip-streaming hint runs.
			if((MainActivity.fontIndex&0x40000)!=0) {
				ActivityTracker.reconnectRemote();

				final int pendingIndex = this.pendingIndex;
				this.pendingIndex = -1;
				Runnable runnable;
				if(viewer.pageList!=null && viewer.pendingFlags>1 && hasFocus) runnable=()->restoreSessionAt(pendingIndex);
				else runnable=()->waitForViewerThenRestore(pendingIndex);
				AppUtils.runInBackground(runnable, this);
			}
			else offerZipStreaming(this, viewer.pageList);
		}
	}

	void updateArrowButtons() {
		if(viewer==null)return;

		final int resid;
		// The low byte of arrowType picks the button background, 1 to 4 selecting a style and any
		// other value the default; both buttons share it.
		final int style=MainActivity.arrowType&0xff;
		if(style==1) resid=DrawableIds.leafx;
		else if(style==2) resid=DrawableIds.cloverx;
		else if(style==3) resid=DrawableIds.circlex;
		else if(style==4) resid=DrawableIds.squarex;
		else resid=DrawableIds.prevx;

		prevButton.setBackgroundResource(resid);
		nextButton.setBackgroundResource(resid);
	}

	void updateColors(){
		// Header bar colours follow the viewer background, and the overlay image is reloaded
		// afterwards.
		topBar.setBackgroundColor(MainActivity.backgroundColor);

		int color=getThemeTextColor();
		timeText.setTextColor(color);
		fileText.setTextColor(color);
		pageText.setTextColor(color);

		viewer.loadOverlayImage();
	}

	void openColorSetup() {
		// The colour setup screen is refused in multi-window mode.
		if (isInMultiWindowMode()) {
			new MessageDialog(this,getString(StringIds.warning),getString(StringIds.nosupportpopup),false,false).showDialog();
			return;
		}
		Intent intent = new Intent(this, ColorSetupActivity2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", decorView.getWidth());
		startActivity(intent);
	}

	public void closeSource() {
		if (viewer != null && viewer.pageList != null) viewer.pageList.close();
	}

	// 파일을 연 뒤 순서대로 안내 대화 상자 표시
	void showStartupGuidesDialog() {
		// Shows at most one startup prompt per call, the first that applies: open-as-text for an
		// empty loaded source, reading mode, orientation, rewind, page order, reopen, the
		// long-image hint, then the arrow guide or the rating prompt. Several of these continue to
		// later ones from their own callbacks. dialogShown ends up true on every path past the
		// first check, so later focus changes do not repeat this.
		if(dialogShown) return;

		guides: {
			// Kind 100 sources get a three-button dialog; both variants offer reopening the file
			// in the text viewer with "delete-history" set, or closing.
			if(viewer.pageList.size()==0 && viewer.pageList.isReady() && !fromLauncher) {
				dialogShown = true;
				if(viewer.pageList.getBytesPerPixel()==100) {
					new ConfirmDialog(this, getString(StringIds.guide), getString(StringIds.launchastext),getString(StringIds.textviewer),getString(StringIds.closefile),getString(StringIds.cnl),false,false){
						@Override
						public void handleNo() {finish();}

						@Override
						public void handleYes() {
							Intent intent = new Intent();
							intent.putExtra("file", viewer.pageList.getUri().getPath());
							intent.putExtra("force-textviewer",true);
							intent.putExtra("delete-history",true);
							ImageViewActivity.this.setResult(Activity.RESULT_OK,intent);
							finish();
						}
					}.updateLayout();
				}
				else {
					final MessageDialog dlg=new MessageDialog(this, getString(StringIds.guide), getString(StringIds.launchastext),getString(StringIds.textviewer),getString(StringIds.closefile)) {
						@Override
						public void onNegative() {if(dismissed) finish();}

						@Override
						public void onPositive() {
							Intent intent = new Intent();
							intent.putExtra("file", viewer.pageList.getUri().getPath());
							intent.putExtra("force-textviewer",true);
							intent.putExtra("delete-history",true);
							ImageViewActivity.this.setResult(Activity.RESULT_OK,intent);
							finish();
						}
					};
					dlg.showDialog();
				}
			}
			else if((MainActivity.viewMode&1)>0 && ((MainActivity.viewMode&0x10)==0 || ((MainActivity.viewMode&0x10)>0 && BrightnessDialogBase.shouldShowAd()))) {
				dialogShown=true;
				showReadingModeDialog();
			}
			else if (!reopened && !openNext && (MainActivity.viewMode&2)>0){
				dialogShown = true;
				showOrientationDialog();
			}
			else if(rewindPending){
				rewindPending=false;
				showRewindDialog();
			}
			else if (!reopened && !openNext && (MainActivity.viewMode&4)>0){
				dialogShown = true;
				if(viewer.pageList.size()>0) showPageOrderDialog();
			}
			else if(pendingIndex>=0) {
				dialogShown=true;
				showReopenDialog();
			}
			else {
				if((MainActivity.stateFlags&0x00000080)==0) {
					final PageSource.ImageItem page=viewer.currentPage;
					// Pages more than three times taller than wide, or wider than tall, trigger
					// the minimum-size hint once. Example: 1000x3500 qualifies because 3000 <
					// 3500, while 1000x2900 does not.
					if(page.width*3<page.height || page.height*3<page.width) {
						dialogShown=true;
						MainActivity.stateFlags|=0x00000080;
						MainActivity.saveSettings(this);

						new MessageDialog(this, getString(StringIds.setminsize_title), BrowserUtils.fromHtml(getString(StringIds.longimage5)), getString(StringIds.showsetting), false, true, false, null,false){
							@Override
							public void onPositive() {
								Intent intent = new Intent(ImageViewActivity.this, PrefActivity.class);
								intent.putExtra("class", "ImageViewActivity");
								intent.putExtra("popup", "dorvitra_setminsize");
								intent.putExtra("width", decorView.getWidth());
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(intent);
							}
						}.showDialog();
						break guides;
					}
				}
				if(MainActivity.debugMode) {
					int runCount=MainActivity.runCount;
				}
				// The arrow guide shows once, when stateFlags bit 0x4000 is clear and paging3Mode
				// bit 4 is set; otherwise the rating prompt may show.
				if((MainActivity.stateFlags&0x00004000)!=0 || (MainActivity.paging3Mode&0x00000004)==0) {
					if (!needsReload && !MainActivity.noticeShown && !autoNext) dialogShown = MainActivity.noticeShown = AppUtils.showRatingIfNeeded(this);
				}
				else {
					dialogShown = true;
					MainActivity.stateFlags|=0x00004000;
					MainActivity.saveSettings(this);

					MessageDialog dlg = new MessageDialog(this,getString(StringIds.selectact2), BrowserUtils.fromHtml(getString(StringIds.guide_arrow)), getString(StringIds.showsetting), getString(StringIds.info)) {
						@Override
						public void onNegative() {if(dismissed) BrowserUtils.openUrl(ImageViewActivity.this, "https://blog.example/guide/221053971554");}

						@Override
						public void onPositive() {ImageViewView.showArrowMenu(ImageViewActivity.this, viewer, prevButton, nextButton, buttonsLayout);}
					};
					dlg.showDialog();
				}
			}
		}

		// 안내 대화 상자 표시 중에는 자동 넘기기 중지
		if (autoNext && dialogShown) {
			autoNext = false;
			ImageViewView.autoNextMode=0;
			viewer.stopSlide();
		}

		dialogShown = true;
	}

	void waitAndRefresh(int delay) {
		// Waits delay ms, then up to 30 times 100 ms for window focus while the slideshow stays
		// active, and posts startSlide to the UI thread under the same viewer lock that
		// onWindowFocusChanged takes. Leaves early on suspend, on destroy or when the slideshow
		// stops.
		try {Thread.sleep(delay);} catch (Exception e) {}

		int k=0;
		while(k<30 && !suspended && !destroyed && autoNext) {
			if (!hasFocus) {
				try {Thread.sleep(100L);} catch (Exception e) {}
				k++;
				continue;
			}
			synchronized(viewer) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {viewer.startSlide();}
				});
			}
			break;
		}
	}

	void openAnimationSettings() {
		Intent intent = new Intent(this, PrefActivity.class);
		intent.putExtra("class", "ImageViewActivity");
		intent.putExtra("popup", "dorvitra_ani2");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	void openWebHelp() {
		BrowserUtils.openUrl(this,"https://blog.example/guide/221306968249");
	}

	void openResolutionSettings() {
		Intent intent = new Intent(this, PrefActivity.class);
		intent.putExtra("class", "ImageViewActivity");
		intent.putExtra("popup", "dorvitra_reslvl");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	// 파일 분석 결과 적용
	void applyOpenResult(OpenResult result,boolean restored) {
		// Opens the parsed source at the position the result and settings call for, then starts
		// the 200 ms refresh loop and the battery receiver; each call starts another loop and
		// another registration.
		Intent intent = getIntent();
		final boolean forceLast = intent.getBooleanExtra("force-last", false),dcim=intent.getBooleanExtra("dcim",false);
		// Reopen prompts are allowed with viewMode bit 0x20 or when started from the launcher.
		final boolean allowDialog = (MainActivity.viewMode & 0x20) != 0 || fromLauncher;

		pendingIndex = -1;

		final PageSource source = result.source;
		// Only sources whose getHeight2 is 1, on opens not forced by "force-last", "dcim",
		// matchExact or a restored instance, choose between prompt and jump. Example: saved start
		// 0 and history page 12 with prompts allowed opens page 0 and leaves pendingIndex 12 for
		// showReopenDialog.
		if (source.getHeight2()==1 && !forceLast && !dcim && !result.matchExact && !restored) {
			if (result.reopen && allowDialog) {
				if(result.sameFile && result.index.major<source.size() && (result.index.major!=result.savedIndex.major || result.pageMode>2 && result.part!=result.savedPart)) {
					pendingIndex = result.index.major;
					pendingPart=result.part;
				}
				else if(!result.sameFile && result.prevIndex<source.size() && (result.prevIndex!=result.savedIndex.major || result.pageMode>2 && result.prevPart!=result.savedPart)) {
					pendingIndex = result.prevIndex;
					pendingPart=result.prevPart;
				}
				applyPageState(source, result.pageMode, result.savedIndex, result.savedPart);
			}
			else if ((MainActivity.viewMode & 0x80) == 0) {
				if (result.prevIndex >= 0) {
					final boolean rtl;

					// In single-page modes a stored side of 2 becomes right-to-left reading with
					// side 0, as in applyPageState.
					if (result.pageMode <= 2) {
						rtl = result.prevPart == 2;
						result.prevPart=0;
					}
					else rtl=false;

					PageLocation location=new PageLocation();
					location.index=source.size();
					location.start=location.major=result.prevIndex;

					viewer.openFile(source, location, result.pageMode, result.prevPart, rtl);
				}
				else applyPageState(source, result.pageMode, result.index, result.part);
			}
			else applyPageState(source, result.pageMode, result.savedIndex, result.savedPart);
		}
		else {
			// Kind 100 sources carry a line number in prevIndex, kept in textLine.
			if (source.getBytesPerPixel() == 100 && result.prevIndex > 0) textLine = result.prevIndex;
			applyPageState(source, result.pageMode, result.index, result.part);
		}

		// startTime is reset only when the viewer was not opened from MainActivity.
		if(!fromMain) MainActivity.startTime=System.currentTimeMillis();

		// The loop posts refreshTask every 200 ms until destroyed is set; the sleep happens on
		// this thread, leaving the UI thread free.
		new Thread() {
			@Override
			public void run() {
				do {
					runOnUiThread(refreshTask);

					try{Thread.sleep(200L);}
					catch(InterruptedException e){}
				} while(!destroyed);
			}
		}.start();

		// Above API 33 the receiver is registered with RECEIVER_NOT_EXPORTED.
		if(Build.VERSION.SDK_INT>33) registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	// 화면 복귀 시 상태 복원
	void refreshUiState() {
		if(viewer!=null) {
			// Arrow buttons are shown or hidden from paging3Mode bit 4 each time the screen
			// returns.
			if(buttonsLayout!=null) {
				if ((MainActivity.paging3Mode & 0x00000004) != 0) {
					buttonsLayout.setVisibility(View.VISIBLE);
					controlsVisible = true;
				} else {
					buttonsLayout.setVisibility(View.GONE);
					controlsVisible=false;
				}
			}

			// A failed load resets the transform and refits; otherwise a pending view mode, or
			// else a pending normal view, is applied once and cleared.
			if(viewer.loadFailed) {
				viewer.clearTransform();
				viewer.fitContent(true);
			}
			else if(pendingViewMode){
				viewer.setView(ImageViewView.sameDirection);
				pendingViewMode=false;
			}
			else if(pendingNormalView){
				viewer.setView(ImageViewView.noChangeCode);
				pendingNormalView=false;
			}
		}
	}

	boolean isHeaderShown(){
		return buttonsLayout != null && buttonsLayout.isShown();
	}

	boolean saveState(){
		// Writes the arrow modes, the recent list and all settings; exceptions are ignored, and
		// remember keeps what shouldRememberFile returned, or false if it threw.
		boolean remember=false;
		try {
			remember=shouldRememberFile();
			SharedPreferences.Editor edit = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit();
			edit.putInt("iarrow",imageArrowMode);
			edit.putInt("tarrow",imageArrowMode); // 텍스트 뷰어 설정과 공유
			edit.putString("lastfiles",MainActivity.lastFiles);
			MainActivity.writeSettings(edit);
			edit.apply();
		}
		catch(Exception ignored) {}

		return remember;
	}

	void showPageOrderDialog() {
		// List positions: 0 for mode 0, 1 for any merge mode, p+1 for a positive mode p, matching
		// applyPageOrder.
		int pageMode=viewer.pageMode,idx=pageMode==0?0:pageMode<0?1:pageMode+1;

		String[] choices = new String[]{getString(StringIds.pageorder_none),getString(StringIds.pagemerge),getString(StringIds.left_right),getString(StringIds.right_left),getString(StringIds.left_right_crop),getString(StringIds.right_left_crop) };

		OptionDialog dlg = new OptionDialog(this, getString(StringIds.pageorder2), choices, idx, (MainActivity.actionFlags&0x00000200)!=0) {
			@Override
			public void onOptionChosen() {applyPageOrder(selectedItem);}
		};

		dlg.show();
	}

	void applyPageOrder(int selectedIndex) {
		// The first set bit among 0x800, 0x400 and 0x1000 of actionFlags decides how a choice
		// applies: ask the direction, show the navigation info dialog, or apply directly; with
		// none set nothing happens. Position 0 means mode 0, a position k of 2 or more means mode
		// k-1, and position 1 opens the merge dialog when the source's orientation is 0. Example:
		// position 3 applies mode 2.
		final int options=MainActivity.actionFlags;
		if ((options & 0x800) != 0) {
			if (selectedIndex == 0) {
				showDirectionDialog(0);
				return;
			}
			if (selectedIndex != 1) {
				showDirectionDialog(selectedIndex-1);
				return;
			}
			if(viewer.pageList.getOrientation()!=0) {
				showMergeNotSupported();
				return;
			}
		}
		else if ((options & 0x400) != 0) {
			if (selectedIndex == 0) {
				showPageOrderDialog2(0);
				return;
			}
			if (selectedIndex != 1) {
				showPageOrderDialog2(selectedIndex - 1);
				return;
			}
			if (viewer.pageList.getOrientation() != 0) {
				showMergeNotSupported();
				return;
			}
		}
		else {
			if ((options & 0x00001000) == 0) return;
			if (selectedIndex == 0) {
				applyPageModeNow(0);
				return;
			}
			if (selectedIndex != 1) {
				applyPageModeNow(selectedIndex - 1);
				return;
			}
			if(viewer.pageList.getOrientation()!=0) {
				showMergeNotSupported();
				return;
			}
		}
		showMergeDialog();
	}

	private void showMergeNotSupported() {
		// The continue button opens the merge dialog anyway; the other button returns to the
		// page-order list.
		new MessageDialog(this, getString(StringIds.pagemerge), getString(StringIds.mergenotsupport), getString(StringIds.cont)) {
			@Override
			public void onNegative() {showPageOrderDialog();}

			@Override
			public void onPositive() {showMergeDialog();}
		}.showDialog();
	}

	public void setControlsVisible(final boolean visible) {
		// Acts only while the header is on screen. Hiding dims both buttons to alpha 64 unless the
		// viewer is busy; showing restores alpha 255 and restarts the 1200 ms dim timer in
		// refreshTask.
		if(isHeaderShown()) {
			Drawable bg;
			if(!visible && !viewer.busy) {
				controlsVisible = false;
				if((bg=prevButton.getBackground())!=null) {
					bg.setAlpha(64);
					prevButton.setBackgroundDrawable(bg);
				}
				if((bg=nextButton.getBackground())!=null) {
					bg.setAlpha(64);
					nextButton.setBackgroundDrawable(bg);
				}
			}
			else {
				controlsShownAt = System.currentTimeMillis();
				controlsVisible = true;

				if((bg=prevButton.getBackground())!=null) {
					bg.setAlpha(255);
					prevButton.setBackgroundDrawable(bg);
				}
				if((bg=nextButton.getBackground())!=null) {
					bg.setAlpha(255);
					nextButton.setBackgroundDrawable(bg);
				}
			}
		}
	}

	void updateHeaderVisibility(){
		// Low byte of statusBarFlags: 0 hides the bar, 4 or 0x20 hide the time and show the file
		// name, 1 to 3 show the time with the name invisible, and any other value shows both.
		// Example: 2 gives the time only, 5 both.
		final int flag=MainActivity.statusBarFlags&0xff;

		if(flag == 0) topBar.setVisibility(View.GONE);
		else{
			topBar.setVisibility(View.VISIBLE);
			updateColors();
			if (flag != 4 && flag != 0x20) {
				timeText.setVisibility(View.VISIBLE);
				if(flag<4) {
					fileText.setVisibility(View.INVISIBLE);
					return;
				}
			}
			else timeText.setVisibility(View.GONE);
			fileText.setVisibility(View.VISIBLE);
		}
	}

	void showReadingModeDialog() {
		new BrightnessDialogBase(this) {
			@Override
			public void onCancelled() {
				// Both paths save the show-again choice in viewMode bit 0x10 and then continue the
				// startup chain: orientation, page order, reopen, rating.
				MainActivity.viewMode=isShowAgainChecked()?MainActivity.viewMode|0x10:MainActivity.viewMode&~0x10;
				MainActivity.saveSettings(ImageViewActivity.this);
				if (!reopened && !openNext && (MainActivity.viewMode&2)>0) showOrientationDialog();
				else if (!reopened && !openNext && (MainActivity.viewMode&4)>0) showPageOrderDialog();
				else if(pendingIndex>=0) showReopenDialog();
				else if (!MainActivity.noticeShown) MainActivity.noticeShown = AppUtils.showRatingIfNeeded(ImageViewActivity.this);
			}

			@Override
			public void selectPreset(int selectedValue) {
				super.selectPreset(selectedValue);
				MainActivity.viewMode=isShowAgainChecked()?MainActivity.viewMode|0x10:MainActivity.viewMode&~0x10;
				MainActivity.saveSettings(ImageViewActivity.this);
				if (!reopened && !openNext && (MainActivity.viewMode&2)>0) showOrientationDialog();
				else if (!reopened && !openNext && (MainActivity.viewMode&4)>0) showPageOrderDialog();
				else if(pendingIndex>=0) showReopenDialog();
				else if (!MainActivity.noticeShown) MainActivity.noticeShown = AppUtils.showRatingIfNeeded(ImageViewActivity.this);
			}
		}.showDialog();
	}

	void openCropEditor() {
		// Cropping is refused in spread mode. For an animated pair both page names go to the
		// editor with side 0, otherwise the current page and side; the editor returns as
		// ACTION_CROPEDIT, which redraws.
		if(viewer.isSpreadMode()) {
			new MessageDialog(this,getString(StringIds.warning),getString(StringIds.notsupportcrop2),false,false).showDialog();
			return;
		}
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", "ImageViewActivity");
		intent.putExtra("way", viewer.pageMode);
		intent.putExtra("pos", viewer.pageList.getPageIndex(viewer.currentEntry));

		if(viewer.isAnimated() && viewer.spreadPair.loaded) {
			intent.putExtra("name", viewer.pageList.getPageName(viewer.spreadPair.pending));
			intent.putExtra("part", 0);
			intent.putExtra("name2", viewer.pageList.getPageName(viewer.spreadPair.previous));
		}
		else {
			intent.putExtra("name", viewer.pageList.getPageName(viewer.currentEntry));
			intent.putExtra("part", viewer.pageSide);
		}

		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent, ACTION_CROPEDIT);
	}

	void showFirstRunHelp() {
		// Runs once: stateFlags bit 1 is saved even when landscape skips the help screen.
		if((MainActivity.stateFlags&0x00000001)==0) {
			MainActivity.stateFlags|=0x00000001;
			MainActivity.saveSettings(this);

			if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
				Intent intent = new Intent(this, HelpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("help", 2);
				startActivity(intent);
			}
		}
	}

	void openFileBrowserLater() {
		// Runs openFileBrowser as a background task.
		AppUtils.runInBackground(()->openFileBrowser(), this);
	}

	void logOpenEvent(PageSource source) {
		// Logs the opening as an analytics event with the source mode, extension, source
		// description, size and whether it came from the launcher; any failure is ignored.
		try {
			Bundle bundle=new Bundle();
			bundle.putString("item_category", BrowserUtils.getModeCode(source.getBytesPerPixel()));
			bundle.putString("item_category2", AppUtils.getExtension(source.getName()));
			bundle.putString("item_category3", AppUtils.describeUriSource(source.getUri(), this));
			bundle.putString("item_variant", AppUtils.formatSize(source.getDataSize(), ""));
			bundle.putString("content_type", fromLauncher?"IV-LA":"IV-MA");
			FirebaseAnalytics.getInstance(this).logEvent("select_content", bundle);
		}
		catch(Exception ignored) {}
	}

	void showReopenDialog(){
		// Consumes pendingIndex. When isDoNotShowAgain() is false the choice rewrites viewMode for
		// later opens: declining sets 0x80 and clears 0x60 (open at the start), accepting sets
		// 0x40 and clears 0x20 and 0x80 (jump without asking unless started from the launcher).
		final int index=pendingIndex;
		pendingIndex=-1;
		final PageSource source=viewer.pageList;

		String name=source.getPageName(source.getPage(index));
		String title=pendingPart!=0?name+"("+ImageViewView.sideLabel(pendingPart)+")":name;
		final MessageDialog dlg=new MessageDialog(this, getString(StringIds.lastfile2),BrowserUtils.fromHtml(getString(StringIds.showreopen).replace("{0}",title)),getString(StringIds.movelast),false,true,!fromLauncher,getString(StringIds.noo),false) {
			@Override
			public void onNegative() {
				if(!isDoNotShowAgain()) {
					MainActivity.viewMode=MainActivity.viewMode&~0x60 | 0x80;
					MainActivity.saveSettings(ImageViewActivity.this);
				}

				if(!reopened && !openNext && (MainActivity.viewMode&2)>0) showOrientationDialog();
				else if(!reopened && !openNext && (MainActivity.viewMode&4)>0) showPageOrderDialog();
				else if(!MainActivity.noticeShown) MainActivity.noticeShown=AppUtils.showRatingIfNeeded(ImageViewActivity.this);
			}

			@Override
			public void onPositive() {
				if(!isDoNotShowAgain()) {
					MainActivity.viewMode=MainActivity.viewMode&~0xa0 | 0x40;
					MainActivity.saveSettings(ImageViewActivity.this);
				}

				int part=pendingPart;
				boolean scroll=false;
				// Single-page modes treat side 2 as the right edge: the page opens with side 0 and
				// is scrolled to that edge.
				if(part==2 && viewer.pageMode<=2) {
					part=0;
					scroll=true;
				}

				viewer.openEntryAt(index,part);
				if(scroll) viewer.scrollHorizontal(true,true,true);

				// Kind 100 archive sources restart from the chosen index.
				if (sourceKind == 100) ((ArchivePageSource)viewer.pageList).restartFrom(index);

				if(!reopened && !openNext && (MainActivity.viewMode&2)>0) showOrientationDialog();
				else if(!reopened && !openNext && (MainActivity.viewMode&4)>0) showPageOrderDialog();
				else if(!MainActivity.noticeShown) MainActivity.noticeShown=AppUtils.showRatingIfNeeded(ImageViewActivity.this);
			}
		};
		// showDialog sets the dialog up before showing it.
		dlg.showDialog();
	}

	void showBitmapInfo(final PageSource.ImageItem item) {
		// A non-null item is shown in the companion view over the viewer background, with a
		// one-time guide recorded in fabFlags bit 0x00800000; null clears and hides the view.
		if(item!=null) {
			webpView.setVisibility(View.VISIBLE);
			webpView.setBackgroundColor(MainActivity.backgroundColor);
			webpView.setImageInfo(item);
			if((MainActivity.fabFlags&0x00800000)==0) {
				MainActivity.fabFlags|=0x00800000;
				MainActivity.saveSettings(this);
				new MessageDialog(this,getString(StringIds.guide),getString(StringIds.gifani_limit),false,false).showDialog();
			}
		}
		else{
			webpView.setImageDrawable(null);
			webpView.setVisibility(View.GONE);
		}
	}

	private void showRewindDialog() {
		// Shown only with viewMode bit 0x100 set and at least two pages; accepting reopens page 0
		// with the default side of the saved page mode.
		if((MainActivity.viewMode&0x100)==0 || (viewer!=null && viewer.pageList.size()<2)) return;

		dialogShown=true;
		new MessageDialog(this, getString(StringIds.guide), getString(StringIds.rewindclosed), getString(StringIds.rewindall), false, true, true, null,false){
			@Override
			public void onNegative() {
				if(dismissed && !isDoNotShowAgain()) {
					MainActivity.viewMode&=~0x100;
					MainActivity.saveSettings(ImageViewActivity.this);
				}
			}

			@Override
			public void onPositive() {
				if(!isDoNotShowAgain()){
					MainActivity.viewMode&=~0x100;
					MainActivity.saveSettings(ImageViewActivity.this);
				}

				viewer.openEntryAt(0,ImageViewView.mapPageSideAlt((byte)MainActivity.pageModePref));
			}
		}.showDialog();
	}

	public void goSoft(View v) {
		Intent intent = new Intent(this, PrefActivity.class);
		intent.putExtra("class", "ImageViewActivity");
		intent.putExtra("popup", "dorvitra_imageopt_softacc2");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Results of the menu, crop, request 44, export and lock screens arrive here; any Throwable is
	 * ignored so a failing action does not close the viewer.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			if(requestCode==ACTION_FILEOPT) {
				if(intent!=null) {
					// Menu actions: 1 browser, 2 crop, 3 colours, 4 page order, 5 orientation, 9
					// help, 10 more menu, 12 slideshow settings (a running slideshow stops first),
					// 15 close.
					int action=intent.getIntExtra("action", 0);
					if(action==1) openFileBrowserLater();
					else if(action==2) openCropEditor();
					else if(action==3) openColorSetup();
					else if(action==4) showPageOrderDialog();
					else if(action==9) openHelp(this);
					else if(action==5) {
						V14MenuActivity.showOrientationDialog(this, new Runnable() {
							@Override
							public void run() {
								int orientation=MainActivity.orientation;
								if(orientation==4) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
								else setRequestedOrientation(orientation);
							}
						});
					}
					else if(action==10) showMore(null);
					else if(action==12) {
						if(autoNext) {
							autoNext=false;
							viewer.stopSlide();
						}
						new SlideshowSettings(this, false, false, StringIds.slide_desc, viewer.getCurrentPageLabel()).resizeDialog();
					}
					else if(action==15) finish();
				}
			}
			else if(requestCode==ACTION_CROPEDIT) viewer.scrollAndRedraw(true);
			else if(requestCode==44) {
				// Request 44: without data CharSets.deletefile runs on the current file, otherwise
				// the returned volume goes to StorageHelper2.releaseVolume; either way the current
				// URI is reloaded when done.
				final Uri uri=viewer.pageList.getUri();
				Runnable reload=new Runnable() {
					@Override
					public void run() {
						viewer.reloadUri(uri, true, false);
					}
				};
				if(intent==null) CharSets.deletefile(Collections.singletonList(new File(uri.getPath())), this, true, reload);
				else StorageHelper2.releaseVolume(intent.getData(), this, uri, reload);
			}
			else if(requestCode==55) {
				// Request 55 saves pendingExport into the returned "home" folder, with "convert"
				// taken from the result, and clears it whatever the outcome.
				if(intent!=null && resultCode==RESULT_OK) {
					PageSource.PageDetails provider=pendingExport;
					if(provider!=null) {
						String home=intent.getStringExtra("home");
						if(home!=null) BrowserUtils.saveImage(this, provider, new File(home), intent.getBooleanExtra("convert", false), new int[]{0});
					}
				}
				pendingExport=null;
			}
			else if(requestCode==100) {
				// Request 100 returns from the lock screen, after which the open prompts can run.
				unlocked=true;
				checkOpenPrompts();
			}
		}
		catch(Throwable ignored) {}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AppUtils.applyLocale(this);

		// Only while focused: the ad is rebuilt after layout (existing instances destroyed when
		// dirCount is below 10), portrait releases the spread pair and recycles the current page,
		// and the view refits.
		if(hasFocus){
			AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable(){
				@Override
				public void run(){
					if(MainActivity.dirCount<10) AdBannerController.destroyInstances();
					startAd();
				}
			});

			if(viewer!=null) {
				if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
					viewer.spreadPair.release(true);
					viewer.currentPage.recycle2();
				}

				viewer.clearTransform();
				viewer.fitContent(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Settings load before the theme and views are set up, since the code below reads
		// MainActivity's statics; any failure during setup goes to reportErrorSimple.
		super.onCreate(savedInstanceState);
		try {
			instance=this;
			MainActivity.setCurrentActivity(this);
			SharedPreferences sp=getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
			MainActivity.initActivity(this);
			MainActivity.loadSettings(sp);
			ImageViewView.transientBitmapMax=sp.getInt("transient-bitmap-max", 0);
			ImageViewView.transientBitmapSoft=sp.getInt("transient-bitmap-soft", 0);

			Intent intent=getIntent();
			fromMain=intent.getBooleanExtra("fromMain", false);
			fromLauncher=intent.getBooleanExtra("fromlauncher", false);
			if(intent.getBooleanExtra("unlocked", false)) unlocked=true;
			else unlocked=!BrowserUtils.isPinNumeric();

			AppUtils.applyTheme(this, false);
			decorView=getWindow().getDecorView();
			if(MainActivity.fullscreenMode>0) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// Fullscreen mode 2 hides the navigation bar again whenever it reappears.
				if(MainActivity.fullscreenMode==2) {
					decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					});
				}
			}

			setContentView(LayoutIds.imageactivity);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			openNext=intent.getBooleanExtra("next", false);
			// autoNextMode takes the raw extra, but the slideshow runs only for the value 4.
			autoNext=(ImageViewView.autoNextMode=intent.getIntExtra("autonext", 0))==4;
			// Openings from other entry points save history first.
			if(!fromMain && !fromLauncher) MainActivity.saveHistory(sp, this);

			imageArrowMode=sp.getInt("iarrow", -1);
			topBar=findViewById(ViewIds.ihead);
			dummy4Keyboard=findViewById(ViewIds.dummy4keyboard);
			if(BrowserUtils.isOrientationLocked(this)) topBar.setPadding(AppUtils.dpToPx(this, 12.0f), topBar.getPaddingTop(), AppUtils.dpToPx(this, 12.0f), topBar.getPaddingBottom());

			timeText=(TextView)findViewById(ViewIds.itime);
			pageText=(TextView)findViewById(ViewIds.ipage);
			BrowserUtils.setEllipsizeMode(fileText=(TextView)findViewById(ViewIds.ifile), true);
			batteryIcon=(ImageView)findViewById(ViewIds.ibattery);
			viewer=(ImageViewView)findViewById(ViewIds.curlview);
			webpView=(ImageViewView2)findViewById(ViewIds.webp);

			buttonsLayout=findViewById(ViewIds.buttons);
			prevButton=(ImageButton)buttonsLayout.findViewById(ViewIds.prevb2);
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lastTouchTime=SystemClock.uptimeMillis();
					if(v==prevButton) {
						setControlsVisible(true);
						if(viewer.isLoading()) return;
						if((MainActivity.arrowType>>8&0xff)==0) viewer.goPrevious();
						else viewer.goNext();
					}
				}
			});
			nextButton=(ImageButton)buttonsLayout.findViewById(ViewIds.nextb2);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lastTouchTime=SystemClock.uptimeMillis();
					if(v==nextButton) {
						setControlsVisible(true);
						if(viewer.isLoading()) return;
						if((MainActivity.arrowType>>8&0xff)==0) viewer.goNext();
						else viewer.goPrevious();
					}
				}
			});
			menuButton=(ImageButton)findViewById(ViewIds.menub);
			menuButton2=(ImageButton)findViewById(ViewIds.menub2);
			helpButtons=findViewById(ViewIds.helpbtns);
			helpButtons.setBackgroundColor(MainActivity.backgroundColor);
			helpButton1=(Button)helpButtons.findViewById(ViewIds.helpbtns1);
			helpButton2=(Button)helpButtons.findViewById(ViewIds.helpbtns2);
			adBox=(ViewGroup)findViewById(ViewIds.adbox);
			if(MainActivity.premiumLevel<=0) adBox.setVisibility(View.VISIBLE);

			boolean restored;
			// A nonzero "destroy-temp" written by onSaveInstanceState marks a recreated activity,
			// and the history extra is removed.
			if(savedInstanceState!=null) {
				restored=savedInstanceState.getLong("destroy-temp", 0L)>0L;
				getIntent().removeExtra("history");
				AdBannerController.initOnce(this, true);
			}
			else restored=false;

			OpenResult result;
			// Launcher starts take the parsed result from ImageViewLauncher.currentState and clear
			// it; without one the activity finishes.
			if(fromLauncher) {
				result=ImageViewLauncher.currentState;
				ImageViewLauncher.currentState=null;
				if(result==null) {
					finish();
					return;
				}
				TextViewActivity.showCloudGuide(this, result.lastFiles);
			}
			else {
				result=parseOpenIntent(this, intent, intent.getBooleanExtra("match-exact", false), null);
				if(result!=null) {
					int code=result.errorCode;
					// ERROR_UNSUPPORTED means parseOpenIntent already handed the file back, so the
					// viewer only records it; a missing file shows a toast and finishes 100 ms
					// later.
					if(code==ERROR_UNSUPPORTED || code==ERROR_NO_FILE) {
						if(code==ERROR_UNSUPPORTED) viewer.openState=ERROR_UNSUPPORTED;
						else {
							Toast.makeText(this, StringIds.nofile, Toast.LENGTH_SHORT).show();
							new Handler().postDelayed(this::finish, 100L);
						}
						return;
					}
				}
				// A text record or shared text goes back to the caller as a request to use the
				// text viewer.
				if(result!=null && result.errorCode==ERROR_UNSUPPORTED_INFO) {
					Intent data=new Intent();
					data.putExtra("history", result.error);
					data.putExtra("force-textviewer", true);
					data.putExtra("msg", getString(StringIds.launchas).replace("{0}", getString(StringIds.textviewer)));
					setResult(RESULT_OK, data);
					finish();
					return;
				}
				if(result==null || result.source==null) {
					Toast.makeText(this, StringIds.nofile, Toast.LENGTH_SHORT).show();
					AppUtils.reportError(this, result!=null?"code:"+result.errorCode+"\nerror:"+result.error:null, this::finish);
					return;
				}
			}

			// 다음 파일/자동 넘기기로 열면 처음부터 표시
			if(!restored && (MainActivity.nextAlgorithm&0xffff00)==0 && (openNext || autoNext)) {
				// Next-file and slideshow openings start on the first page with the mode's default
				// side unless nextAlgorithm has bits 8 to 23 set; matchExact keeps applyOpenResult
				// from prompting.
				result.matchExact=true;
				result.index.major=0;
				result.index.minor=0;
				result.part=ImageViewView.mapPageSideAlt(result.pageMode);
			}

			// The source kind, reopen flag and URI are recorded before the source is opened.
			sourceKind=result.source.getBytesPerPixel();
			reopened=result.reopen;
			MainActivity.currentUri=result.source.getUri();
			updateHeaderVisibility();
			applyOpenResult(result, restored);
		}
		catch(Throwable e) {
			AppUtils.reportErrorSimple(this, AppUtils.stackTraceToString(e));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws when applyOpenResult never registered the receiver, hence the
		// catch; destroyed then stops the refresh thread.
		super.onDestroy();
		try {
			unregisterReceiver(batteryReceiver);
		}
		catch(Exception ignored) {}
		destroyed=true;
		if(viewer!=null) viewer.release();
		System.gc();
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Mouse-wheel scrolling turns pages, a negative vertical axis value going forward.
		if (viewer!=null && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL) {
			if(event.getAxisValue(MotionEvent.AXIS_VSCROLL)<0.0f) viewer.goNext();
			else viewer.goPrevious();
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A NullPointerException during key handling is reported in a dialog, and the key falls
		// back to the default handling.
		try {
			return handleKeyDown(keyCode, event);
		}
		catch(NullPointerException e) {
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause(){
		super.onPause();

		// Pausing stops the slideshow and saves state unless resumeState is 2 (locked start);
		// resumeState becomes 0 when the file was remembered and 1 otherwise.
		if(autoNext){
			autoNext = false;
			viewer.stopSlide();
		}
		if (viewer != null) {
			if (resumeState < 2) resumeState=!saveState()?1:0;

			if(viewer.busy) viewer.resetUi();
			viewer.currentPage.stopped = true;
			viewer.touchMode=0;
		}

		// A zero lastTouchTime turns the auto-close timer off while paused.
		lastTouchTime = 0L;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The hardware menu key opens the same menus as showMenu(true); returning false keeps the
		// system options menu from showing.
		lastTouchTime=SystemClock.uptimeMillis();

		final int style=MainActivity.menuButton;
		if((style&0xff00)!=0x100 && (style&0xff00)!=0x300) {
			Intent intent = new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout", LayoutIds.imagemenu_bottom);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("class", "ImageViewActivity");
			intent.putExtra("width", decorView.getWidth());
			intent.putExtra("sort", getSortName());
			startActivityForResult(intent, ACTION_FILEOPT);
			return false;
		}

		AppUtils.runInBackground(()->openFileOptionsMenu(), this);
		return false;
	}

	@Override
	public void onResume(){
		super.onResume();

		ActivityTracker.onActivityOpened(this);

		// Without unlock the lock screen starts, and resumeState 2 keeps onPause from saving.
		if(!fromMain && !unlocked){
			resumeState=2;

			if(!isFinishing()) AppUtils.startLockScreen(this);
			return;
		}

		try{
			final int orien=MainActivity.orientation;

			if(orien==4) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			else setRequestedOrientation(orien);

			final Window window=getWindow();

			AppUtils.applyWindowBrightness(window,MainActivity.lastTab);

			if(viewer!=null) viewer.touchMode=0;

			if(MainActivity.fullscreenMode==2) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			// fontIndex bit 0x10000000 sets FLAG_SECURE, which blocks screenshots of the window.
			if((MainActivity.fontIndex&0x10000000)!=0) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

			// With auto-close on, the screen stays on and the timer starts from now.
			if(MainActivity.autoCloseMinutes!=0) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				lastTouchTime=SystemClock.uptimeMillis();
			}
			else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			showFirstRunHelp();

			refreshUiState();

			// Below API 28 the companion view's animation is resumed.
			if(Build.VERSION.SDK_INT<28 && viewer.currentPage.isValid()){
				webpView.imageInfo.stopped=false;
				webpView.invalidate();
			}
		}
		catch(Exception e){
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e),StringIds.errormail_title);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only this timestamp is saved; onCreate treats a nonzero value as a restored instance.
		outState.putLong("destroy-temp", System.currentTimeMillis());
	}

	@Override
	public void onStart(){
		super.onStart();

		// Skipped before unlock and while suspended; otherwise syncs with ActivityTracker and runs
		// the open prompts.
		if(!isFinishing() && !viewer.loadFailed) {
			if(!fromMain && !unlocked) return;

			ActivityTracker.syncOnStart(false, this,null);

			if(suspended) return;

			checkOpenPrompts();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		lastTouchTime=SystemClock.uptimeMillis();

		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On gaining focus after unlock, keyboard mode moves focus to the hidden dummy view, the
		// arrow buttons are laid out from the third byte of arrowType and ads start. Sources whose
		// getWidth2 is 2 or 6 skip the startup prompts, reload and slideshow resume; losing focus
		// stops ad refresh.
		this.hasFocus = hasFocus;

		if (hasFocus){
			if(!fromMain && !unlocked) return;

			if (MainActivity.keyboardMode > 0) dummy4Keyboard.requestFocus();
			ImageViewView.layoutButtons(MainActivity.arrowType>>16&0xff, prevButton, nextButton, buttonsLayout,this);

			startAd();

			if(viewer!=null) {
				final PageSource source=viewer.pageList;
				if(source!=null && source.getWidth2()!=2 && viewer.pageList.getWidth2()!=6) {
					// A failed load counts as a shown dialog, so the startup prompts are skipped.
					dialogShown|=viewer.loadFailed;
					showStartupGuidesDialog();

					if(needsReload){
						needsReload = false;
						viewer.layoutByMode();
					}

					// 자동 넘기기 재개
					if(autoNext) {
						synchronized(viewer) {
							if(!suspended) viewer.startSlide();
						}
					}
				}
			}
			return;
		}

		if(adManager!=null) adManager.stopRefresh();
	}

	/**
	 * Public handlers that take a View so they can serve as click targets; showOpt and showOpt2
	 * also restart the auto-close timer.
	 */
	public void showMore(View v){
		if(viewer!=null) viewer.showMenu(false);
	}

	public void showOpt(View v){
		lastTouchTime=SystemClock.uptimeMillis();
		showMenu(false);
	}

	public void showOpt2(View v) {
		lastTouchTime=SystemClock.uptimeMillis();
		showMenu(true);
	}

	/**
	 * Ads run only while premiumLevel is 0 or below; otherwise ad state is cleaned up.
	 */
	public void startAd(){
		if (adManager != null) adManager.stopRefresh();
		if(MainActivity.premiumLevel<=0) {
			adManager = AdBannerController.getInstance(this,adBox, true);
			adManager.flushPending();
		}
		else AdBannerController.cleanup(this);
	}

	// 파일 분석 결과
	static class OpenResult {
		/**
		 * Filled by parseOpenIntent: the "prev" fields describe a sibling archive's record, the
		 * "saved" fields the file's start, and index and part the position to open; the -1
		 * defaults mark values that were not set.
		 */
		boolean accessDenied,reopen,sameFile,matchExact,needsPermission,unsupportedType;
		PageSource source;
		int part,pageMode,prevPart,split,savedPart,errorCode;
		PageLocation index;
		PageLocation savedIndex;
		String[] lastFiles;
		String error;
		File pendingFile;
		int prevIndex=-1,prevSplit=-1,prevCount=-1,savedSplit=-1;

		@Override
		public String toString() {
			return source.getClass().getSimpleName()+":same="+sameFile+",reopen="+reopen+",idx="+index+",part="+part+",split="+split+",pIdx="+prevIndex+",pPart="+prevPart+",pSplit="+prevSplit+",sIdx="+savedIndex+",sPart="+savedPart+",sSplit="+savedSplit;
		}
	}
}
