/*
 * Opens a plain-text, book or archive document named by the launching intent, lays it out in a
 * paged reader view and drives page buttons, read-aloud, slide show and the one-time guide dialogs
 * around it. onCreate calls initView, which loads settings into MainActivity statics, resolves the
 * intent through resolveIntent, openFromUri and openFromFile into an OpenResult, and hands the
 * document and start position to textView. A background thread posts clockRunnable every 200 ms;
 * each tick redraws the clock, dims idle buttons, advances the slide timer or auto paging,
 * enforces the inactivity timeout and calls scheduleStartup while historyState is negative.
 * Opening a book or archive needs a worker thread, so on the UI thread the file goes back to the
 * caller through returnFileToCaller as a RESULT_OK intent. onPause and onDestroy write the reading
 * position and preferences, and onWindowFocusChanged shows at most one guide before starting any
 * queued read-aloud or slide show.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import speech.SpeechEngine;
import my.dorvitra.BrowserUtils;

/**
 * The reader activity; it also implements ValueStore, so speech code can read and move the view's
 * position through getString2, getData and setData.
 */
@SuppressLint("NewApi")
public class TextViewActivity extends Activity implements ValueStore {
	/**
	 * Assigned in onCreate to the most recently created viewer; nothing shown here clears it.
	 */
	static TextViewActivity instance;
	/**
	 * Display density, set by initView and used to turn dp defaults into pixels; resetPreferences
	 * reads it too, so before any viewer has run initView it is 0 and adds nothing to the default
	 * size.
	 */
	static float density;
	/**
	 * Set when a settings screen returns (request codes 15 and 16) and consumed on the next window
	 * focus, which reloads the text behind a waiting dialog.
	 */
	static boolean needsReload;
	/**
	 * Null until checkSilentMode switches to alarms-only; then it holds the interruption filter
	 * that was in effect, and being non-null stops the switch from happening twice.
	 */
	static Integer savedInterruptionFilter;
	/**
	 * Carries savedLine across returnFileToCaller to the next onCreate that has no saved state;
	 * that onCreate copies it into savedLine and resets it to 0.
	 */
	static int restoreLine;
	boolean ttsPaused;
	boolean isBook;
	boolean bookChapterMode;
	boolean askRewind;
	boolean restoreWakeLock;
	boolean notificationAllowed;
	/**
	 * Uptime of the last key, button or menu use; the clock tick passes it to
	 * ImageViewActivity.isTimedOut and onPause sets it to 0.
	 */
	long lastInteraction;
	/**
	 * Set by reopenMe; while true, onStart and the clock tick schedule no startup,
	 * restoreViewState shows only the help buttons and onDestroy keeps ReaderView.lastEmbedFont.
	 */
	boolean reopening;
	boolean systemUiChanged;
	boolean clockDirty;
	boolean inMultiWindow;
	/**
	 * Embed-font state for books: 0 not chosen, 1 chosen, 2 not to be offered again;
	 * loadEmbeddedFonts also accepts 3, turns it into 1 and reapplies the last embed font.
	 */
	int embedFontMode;
	/**
	 * Layout flags of the book at open time; waitForLoad polls 300 times (30 s) when this is 4 or
	 * more and 50 times (5 s) otherwise.
	 */
	int bookMode;
	/**
	 * Set to 8 or 2 by the reopen dialogs just before reopenMe finishes the activity.
	 */
	int reopenMode;
	int savedLine;
	/**
	 * Startup and history state: the clock tick calls scheduleStartup whenever it is negative, and
	 * scheduleStartup sets it to 0; onPause saves plainly for -2 and otherwise stores 0 or 1 from
	 * saveHistory for values below 2; 2 marks the lock screen, 1 a hand-off to the caller.
	 */
	int historyState;
	AudioPlayerController audioController;
	TtsSettingsController ttsState;
	/**
	 * Screen-size string; the line saved in onSaveInstanceState is restored only when the
	 * recreated activity has the same key.
	 */
	String displayKey;
	/**
	 * Once true, onWindowFocusChanged shows no further guide dialogs, so at most one guide appears
	 * per opening.
	 */
	boolean guideShown;
	boolean windowFocused;
	ViewGroup adBox;
	TextViewView textView;
	AdBannerController adBanner;
	ImageButton nextButton;
	boolean stopped;
	ImageButton prevButton;
	ImageButton menuButton;
	/**
	 * Time the page buttons were last made opaque; the clock tick dims them once 1200 ms have
	 * passed.
	 */
	long controlsShownAt;
	ImageButton menuButton2;
	/**
	 * Alpha for the page button backgrounds: 64 when dimmed, 255 when shown.
	 */
	int buttonAlpha;
	ImageButton playButton;
	boolean controlsVisible;
	ImageButton ttsButton;
	int arrowStyle;
	ImageView imageView;
	int playBottom;
	View imageBox;
	/**
	 * Debounce stamp for volume-key paging; set to -1 while a press is handled, so a nested press
	 * is ignored, then to the current uptime.
	 */
	long lastVolumeKey;
	View keyboardDummy;
	ProgressBar slideTimer;
	View lastSearchView;
	/**
	 * While the slide timer runs this is an absolute deadline in ms; toggleSlide turns it into the
	 * remaining ms while paused and back on resume.
	 */
	long slideDeadline;
	/**
	 * Runs after the reload that a settings result triggers on the next focus, then is cleared.
	 */
	Runnable pendingAction;
	/**
	 * Pages read at this many counted characters per minute: startSlideShow sets it to bits 8-15
	 * of slideMode times 20, e.g. 10 gives 200.
	 */
	int slideSpeed;
	AudioManager.OnAudioFocusChangeListener audioFocusListener;
	/**
	 * Page index the slide show starts from or resumes on.
	 */
	int slideStartPage;
	View decorView;
	/**
	 * True while the slide timer counts down; updateSlideProgress clears it when the deadline
	 * passes.
	 */
	boolean slideRunning;
	View pageButtons;
	boolean slidePaused;
	View ttsButtons;
	/**
	 * Set on the first tick of a running slide timer and cleared by stopSlideShow; it blocks a
	 * second startSlideShow and the startup scheduling.
	 */
	boolean slideActive;
	boolean fromMain;
	/**
	 * Requested by autonext value 6; onPause, back key and any guide dialog cancel it.
	 */
	boolean slideShow;
	/**
	 * Read-aloud session flag; code that checks ttsMode || ttsPaused treats either as a session,
	 * blocking page buttons and the options menu while speech is playing.
	 */
	boolean ttsMode;
	/**
	 * Background read-aloud flag; when true, volume keys go to the system and the clock tick
	 * schedules no startup.
	 */
	boolean ttsBackground;
	boolean historyFound;
	boolean openedNext;
	boolean fromArchive;
	boolean showEpubGuide;
	boolean fromLauncher;
	boolean unlocked;
	boolean restored;
	int pendingPage = -1;
	int lastSavedPage = -1;
	boolean ttsSpeaking;
	int ttsSessionState;
	int resumeLine = -1;
	int resumeChar;
	boolean dialogShown;
	boolean waitForLayout;
	int lastFileIndex;
	boolean imageSearchEnabled;
	boolean autoScrollPaused;
	boolean fullscreenText;
	View indicatorView;
	MediaSessionHelper mediaSession;
	boolean continuous;
	boolean highlight;
	/**
	 * Copies level, scale and status from each battery broadcast into MainActivity statics and
	 * raises batteryChanged, which makes the next clock tick redraw; missing extras read as 0.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				MainActivity.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				MainActivity.batteryChanged = true;
				MainActivity.batteryLevel = level;
				MainActivity.batteryStatus = status;
			}
		}
	};
	/**
	 * Handles the stop and pause broadcasts and Bluetooth disconnects; initView registers it once
	 * per action.
	 */
	private BroadcastReceiver ttsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// A disconnect stops speech only when TtsSettingsController counts the device as a
				// speech output and bit 0x200000 of viewerFlags is set.
				if (TtsSettingsController.isTtsDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
						&& (MainActivity.viewerFlags & 0x200000) != 0) stopTtsRequested();
			} else if ("Dorvitra.Stop.TTS".equals(action)) {
				stopTtsRequested();
			} else if ("Dorvitra.Pause.TTS".equals(action)) {
				// Uses cause 4, the same as the play button, so a pause from the broadcast can be
				// resumed by the button and the reverse.
				pauseOrResumeTts(4);
			}
		}
	};

	/**
	 * Runs on the UI thread every 200 ms; lastClock and clockShown live only in this runnable and
	 * remember what was drawn last.
	 */
	final Runnable clockRunnable = new Runnable() {
		String lastClock;
		boolean clockShown;

		@Override
		public void run() {
			try {
				if (textView != null) {
					// The clock is left alone while the view prepares the next speech chunk.
					if (!textView.isSpeakingNext) {
						String clock = textView.getClock();
						// Redraws when the battery changed, nothing has been drawn yet, the dirty
						// flag is set or the clock text differs from the last drawn.
						if (MainActivity.batteryChanged || !clockShown || clockDirty || (clock != null && !clock.equals(lastClock))) {
							if (clockDirty) {
								textView.clearClock(0);
								clockDirty = false;
							}
							// When updateClock returns false lastClock stays old, so the next tick
							// tries again.
							if (textView.updateClock(clock, true)) {
								lastClock = clock;
								clockDirty = false;
								clockShown = true;
							}
						}
					}
					// 1200 ms after the controls were shown they are dimmed unless an overlay is
					// open, and the speech buttons are hidden while speaking.
					if (System.currentTimeMillis() - controlsShownAt > 1200) {
						if (!textView.overlayShown && controlsVisible) refreshButtonAlpha(false);
						if (textView.speaking && ttsMode) ttsButtons.setVisibility(View.GONE);
					}
					// A slide show takes precedence; otherwise auto paging runs only in
					// auto-scroll mode 1, with bit 0x4000000 of textOptionFlags clear and the low
					// byte of textLayoutFlags zero.
					if (slideShow) updateSlideProgress();
					else if (textView.autoScrollMode == 1 && (MainActivity.textOptionFlags & 0x4000000) == 0 && (MainActivity.textLayoutFlags & 0xff) == 0) textView.autoScroll();	// Auto paging
				}
				// On inactivity timeout the activity finishes and stopped ends the tick thread;
				// otherwise, when focused and no reopen, read-aloud or slide show is in progress,
				// a negative historyState triggers scheduleStartup; any exception in a tick is
				// dropped.
				if (ImageViewActivity.isTimedOut(lastInteraction)) {
					Toast.makeText(TextViewActivity.this, StringIds.timerfinish, Toast.LENGTH_SHORT).show();
					finish();
					stopped = true;
				} else if (windowFocused && historyState < 0 && !reopening && !isFinishing() && !isDestroyed() && !ttsBackground && !ttsPaused && !slideActive) scheduleStartup();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * In portrait the help opens in the app's help activity with the page address as an extra; in
	 * landscape it opens in an external browser.
	 */
	static void openHelp(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Intent intent = new Intent(activity, HelpActivity.class);
			intent.putExtra("help", 1);
			intent.putExtra("url", "https://blog.example/reader/221807475435");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.startActivity(intent);
		} else {
			BrowserUtils.openUrl(activity, "https://blog.example/reader/221807475435");
		}
	}

	/**
	 * If no orientation value matches the current setting the loop ends with rot equal to the
	 * array length, so any choice counts as a change. Cancel and choose both go on to the next
	 * guide in the same order as onWindowFocusChanged: rewind prompt, else the charset chooser,
	 * else the rating notice.
	 */
	private void showOrientationDialog() {
		final String[] rotst = getResources().getStringArray(ResourceIds.orient);
		final String[] rotlist = getResources().getStringArray(ResourceIds.orientValues);
		int rot;
		for (rot = 0; rot < rotlist.length; rot++) {
			if (rotlist[rot].equals(String.valueOf(MainActivity.orientation))) break;
		}
		final int initRot = rot;
		final Activity activity = this;
		ListDialog dlg = new ListDialog(activity, getString(StringIds.orientation), rotst, initRot) {
			@Override
			public void onCancelled() {
				if (askRewind) {
					askRewind = false;
					showRewindPrompt();
				} else if (!historyFound && !openedNext && (MainActivity.viewMode & 8) > 0) showCharsetChooser(false);
				else if (!MainActivity.noticeShown) MainActivity.noticeShown = AppUtils.showRatingIfNeeded(activity);
			}

			@Override
			public void onChosen() {
				// Orientation is written and applied only when the selection differs from the one
				// shown at open.
				if (initRot != selectedPosition) {
					MainActivity.orientation = Integer.parseInt(rotlist[selectedPosition]);
					applyOrientation();
				}
				if (askRewind) {
					askRewind = false;
					showRewindPrompt();
				} else if (!historyFound && !openedNext && (MainActivity.viewMode & 8) > 0) showCharsetChooser(false);
				else if (!MainActivity.noticeShown) MainActivity.noticeShown = AppUtils.showRatingIfNeeded(activity);
			}
		};
		dlg.setFooter("https://blog.example/reader/221056570936");
		dlg.show();
	}

	/**
	 * Returns null with reason[0] set to 2048 for an unreadable file URI, 1024 for a PDF and 4096
	 * for an unsupported type; other null returns set unreadable, needsSpecialReader or redirected
	 * in result instead.
	 */
	private static BookSource openFromUri(OpenResult result, Activity context, Uri uri, String mime, boolean forceDoc, int[] reason) throws IOException {
		if (uri.getScheme().equals("file")) {
			File file = new File(uri.getSchemeSpecificPart());
			if (!file.canRead()) {
				reason[0] = 2048;
				return null;
			}
			return openFromFile(result, context, file, mime, forceDoc);
		}
		// Content URIs are queried for their display name and their filesystem path column; only
		// the first row is read and the cursor is closed before opening.
		String[] projection = { "_display_name", "_data" };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int ndx = cursor.getColumnIndex("_display_name");
			String filename = ndx >= 0 ? cursor.getString(ndx) : null;
			ndx = cursor.getColumnIndex("_data");
			String path = ndx >= 0 ? cursor.getString(ndx) : null;
			cursor.close();
			// When the provider exposes a readable path the file is opened directly; a book or
			// archive extension or MIME type forces document mode, e.g. a .zip path opens as an
			// archive even when forceDoc is false.
			if (path != null) {
				File file = new File(path);
				if (file.canRead()) {
					String ext = AppUtils.getExtension(file.getName());
					if ("pdf".equals(ext)) {
						reason[0] = 1024;
						return null;
					}
					boolean book = forceDoc || AppUtils.isArchiveExtension(ext) || "epub".equals(ext) || AppUtils.isArchiveMime(mime) || AppUtils.isEpubMime(mime);
					return openFromFile(result, context, file, mime, book);
				}
			}
			// Open in memory
			String name;
			String ext;
			if (filename != null) {
				name = AppUtils.sanitizeFileName(filename);
				ext = AppUtils.getExtension(name);
			} else {
				// Without a display name the name comes from uptime and has no extension, so only
				// a text MIME type can pass the check below.
				name = String.valueOf(SystemClock.uptimeMillis());
				ext = "";
			}
			// Plain text needs a text extension or MIME type; it is read from the URI into a
			// FileTextSource with a cache file, and the two-slot extras array is passed to
			// getReferrerCacheFile, which may fill it for showCloudGuide.
			if (!AppUtils.isArchiveExtension(ext) && !"epub".equals(ext) && !AppUtils.isArchiveMime(mime) && !AppUtils.isEpubMime(mime)) {
				if (!AppUtils.isPlainTextExtension(ext) && !AppUtils.isTextMime(mime)) {
					if ("pdf".equals(ext)) {
						reason[0] = 1024;
						return null;
					}
					reason[0] = 4096;
					return null;
				}
				result.extras = new String[2];
				return new FileTextSource(name, uri, context, BrowserUtils.getReferrerCacheFile(context, name, result.extras));
			}
			// A book or archive reachable only through the stream cannot be opened here, so the
			// caller is told it needs the special reader.
			result.needsSpecialReader = true;
			result.unreadable = true;
			return null;
		}
		// With no row the URI path itself is tried as a file; for one file-manager host a leading
		// "/file" is stripped, e.g. "/file/sdcard/a.txt" becomes "/sdcard/a.txt".
		if (cursor != null) cursor.close();
		File file;
		String path = uri.getPath();
		if ("com.metago.astro.filecontent".equals(uri.getHost()) && path.startsWith("/file")) {
			file = new File(path.substring(5));
		} else {
			file = new File(path);
		}
		// An unreadable book or archive path also sets needsSpecialReader; every unreadable path
		// sets unreadable.
		if (!file.canRead()) {
			String ext = AppUtils.getExtension(file.getName());
			if (AppUtils.isArchiveExtension(ext) || AppUtils.isArchiveMime(mime) || "epub".equals(ext) || AppUtils.isEpubMime(mime)) {
				result.needsSpecialReader = true;
			}
			result.unreadable = true;
			return null;
		}
		return openFromFile(result, context, file, mime, forceDoc);
	}

	/**
	 * Books and archives are opened only off the main looper; plain text opens on any thread. On
	 * the UI thread a book or archive is handed back to the caller and null is returned with
	 * redirected set, e.g. an .epub opened from onCreate finishes this activity with a
	 * force-textviewer result.
	 */
	private static BookSource openFromFile(OpenResult result, Activity context, File file, String mime, boolean forceDocText) throws IOException {
		String ext = AppUtils.getExtension(file.getName());
		if ("epub".equals(ext) || AppUtils.isEpubMime(mime)) {
			if (Looper.getMainLooper() != Looper.myLooper()) {
				return new BookPageSource(file, context, (MainActivity.askFlags & 0x200000) != 0);
			}
		} else if (AppUtils.isKindleExtension(ext) || AppUtils.isKindleMime(mime)) {
			if (Looper.getMainLooper() != Looper.myLooper()) {
				return BookPageSource.openBook(file, context, (MainActivity.askFlags & 0x200000) != 0);
			}
		} else if (!forceDocText && !AppUtils.isArchiveMime(mime)) {
			return new TextDocument(file);
		} else if (Looper.getMainLooper() != Looper.myLooper()) {
			return new ArchiveDocument(file, context);
		}
		// Can't open on the UI thread, hand the file back to the caller
		returnFileToCaller(context, file.getAbsolutePath());
		result.redirected = true;
		return null;
	}

	/**
	 * Acts only inside a speech session; when the view is active it also stops the engine, saves
	 * the position and sets restoreWakeLock so the next window focus reapplies the wake lock.
	 */
	private void stopTtsRequested() {
		if (ttsMode || ttsPaused) {
			if (textView != null) {
				ttsMode = true;
				ttsPaused = false;
				if (textView.active) {
					textView.stopTts();
					restoreWakeLock = true;
					ReaderView.stopTtsEngine();
					saveHistory();
				} else textView.stopTts();
			}
		}
	}

	/**
	 * Builds the whole reader from the intent and stored preferences; every Throwable is caught
	 * and shown in an error-report dialog, so a failure leaves the activity open with whatever was
	 * set up.
	 */
	private void initView() {
		try {
			density = getResources().getDisplayMetrics().density;
			SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
			// Settings are loaded into MainActivity statics first, because every flag test below
			// reads them.
			MainActivity.initActivity(this);
			MainActivity.loadSettings(pref);

			Intent intent = getIntent();
			fromMain = intent.getBooleanExtra("fromMain", false);
			fromLauncher = intent.getBooleanExtra("fromlauncher", false);
			// The viewer counts as unlocked when the intent says so or when
			// BrowserUtils.isPinNumeric returns false; onResume shows the lock screen otherwise.
			boolean unlockfl = intent.getBooleanExtra("unlocked", false);
			if (unlockfl) unlocked = true;
			else unlocked = !BrowserUtils.isPinNumeric();

			AppUtils.applyTheme(this, false);
			decorView = getWindow().getDecorView();
			// Fullscreen mode 2 re-hides the navigation bar whenever it reappears and sets
			// systemUiChanged so onPause restores the system UI.
			if (MainActivity.fullscreenMode > 0) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if (MainActivity.fullscreenMode == 2) {
					// Maintain full screen mode
					decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
								decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
							}
							systemUiChanged = true;
						}
					});
				}
			}
			setContentView(LayoutIds.textactivity);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Serif is the default font only for languages other than Korean and English.
			String lang = AppUtils.getAppLocale().getLanguage();
			if (lang.equals(Locale.KOREAN.getLanguage()) || lang.equals(Locale.ENGLISH.getLanguage())) {
				ReaderView.serifEnabled = false;
			} else ReaderView.serifEnabled = true;

			openedNext = intent.getBooleanExtra("next", false);
			fromArchive = intent.getBooleanExtra("archive", false);
			// History is recorded here only for documents opened from neither the main screen nor
			// the launcher.
			if (!fromMain && !fromLauncher) MainActivity.saveHistory(pref, this);
			int color = pref.getInt("tcolor", 0xffdddddd);
			String back = pref.getString("bgcolor", "#ff323232");
			// dp defaults become pixels; at density 2.0 the line gap is 24 and paddingDef is 20,
			// so displayFlags packs 20 | 20 << 16 = 0x00140014.
			ReaderView.lineGap = (int) (12 * density);
			ReaderView.defaultPadding = (int) (8 * density);
			ReaderView.baseDpi = (int) (40 * density);
			ReaderView.columnCount = (int) (2 * density);
			ReaderView.dragThreshold = (int) density;
			int paddingDef = (int) (10 * density);
			ReaderView.displayFlags = paddingDef | (paddingDef << 16);
			int textsize = (int) getResources().getDimension(DimenResources.maru_textview_fontsize);
			// With dirCount of 5 or more the default size grows by 2 dp; a stored size of 0 falls
			// back to that default.
			if (MainActivity.dirCount >= 5) textsize = (int) (textsize + density * 2);
			int storedSize = pref.getInt("tsize", textsize);
			if (storedSize != 0) textsize = storedSize;
			float w = pref.getFloat("twidth", 1);
			// Text width scale outside 0.5..1.5 is reset to 1.
			if (w < 0.5f || w > 1.5f) w = 1;
			// Line spacing is stored as percent above 1.0; negatives become 0, and 60 gives a
			// spacing of (60 + 100) / 100 = 1.6.
			int a = Math.max(0, pref.getInt("space", 60));
			String font;
			// For serif locales a stored "hui" maps to "serif"; for the others the default is
			// "hui". A stored embed font name is replaced in the preferences by the locale
			// default, while this opening still uses the stored name.
			if (ReaderView.serifEnabled) {
				String stored = pref.getString("font", "serif");
				if ("hui".equals(stored)) font = "serif";
				else {
					if (stored.startsWith("embed")) TextViewView.saveFontPref(this, "serif");
					font = stored;
				}
			} else {
				String stored = pref.getString("font", "hui");
				font = "hui";
				if (!"serif".equals(stored)) {
					if (stored.startsWith("embed")) TextViewView.saveFontPref(this, "hui");
					font = stored;
				}
			}
			a += 100;
			float spacing = a / 100.0f;
			boolean use_shadow = pref.getBoolean("shadow", true);
			boolean is_bold = pref.getBoolean("bold", false);
			boolean is_italic = pref.getBoolean("italic", false);
			boolean use_underline = pref.getBoolean("underline", false);

			// The padding preference packs left padding in the low 16 bits and the grid padding in
			// the high 16; a zero grid value becomes two thirds of the left, e.g. 30 gives 20.
			int padding = pref.getInt("padding", ReaderView.displayFlags);
			int padding2 = padding & 0xffff;
			int grid_padding = (padding >> 16) & 0xffff;
			if (grid_padding == 0) grid_padding = padding2 * 2 / 3;
			arrowStyle = pref.getInt("tarrow", -1);
			playBottom = pref.getInt("playbottom", -1);

			// Image background options not available with page animations
			if (hasPagingOption()) {
				if ((MainActivity.fontIndex & 0x10) != 0
						|| (MainActivity.fontIndex & 0x20) != 0
						|| (MainActivity.fontIndex & 0x40) != 0) {
					MainActivity.fontIndex &= ~0x10;
					MainActivity.fontIndex &= ~0x30;
					MainActivity.fontIndex &= ~0x70;
					Toast.makeText(this, StringIds.imagebg_desc3, Toast.LENGTH_SHORT).show();
				}
			}

			textView = (TextViewView) findViewById(ViewIds.textview);
			// Both page buttons ignore taps while speech is playing in a session; otherwise they
			// restore button alpha and turn one page.
			prevButton = (ImageButton) (pageButtons = findViewById(ViewIds.buttons)).findViewById(ViewIds.prevb);
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lastInteraction = SystemClock.uptimeMillis();
					if (textView.speaking && (ttsMode || ttsPaused)) return;
					if (v == prevButton) {
						refreshButtonAlpha(true);
						textView.advance(false);
					}
				}
			});
			nextButton = (ImageButton) pageButtons.findViewById(ViewIds.nextb);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lastInteraction = SystemClock.uptimeMillis();
					if (textView.speaking && (ttsMode || ttsPaused)) return;
					if (v == nextButton) {
						refreshButtonAlpha(true);
						textView.advance(true);
					}
				}
			});
			// With a nonzero highlightMode the first tap asks for notification permission and
			// later taps check Bluetooth permission; with zero only Bluetooth is checked, and a
			// failed check stops the tap.
			playButton = (ImageButton) (ttsButtons = findViewById(ViewIds.buttons2)).findViewById(ViewIds.play);
			playButton.setOnClickListener(new View.OnClickListener() {
				private void start() {
					refreshButtonAlpha(true);
					requestAudioFocus();
					pauseOrResumeTts(4);
				}

				@Override
				public void onClick(View v) {
					int timer = textView.highlightMode;
					if (timer != 0) {
						if (!notificationAllowed) notificationAllowed = TtsSettingsController.checkNotification(TextViewActivity.this, timer);
						else if (!TtsSettingsController.checkBluetoothPermission(TextViewActivity.this)) return;
					} else if (!TtsSettingsController.checkBluetoothPermission(TextViewActivity.this)) return;

					// speechInfo is colon-separated and its fourth field is an integer flag set;
					// outside a session shouldShowAd may show a hint dialog that calls start()
					// afterwards, otherwise playback is toggled at once with cause 4.
					String[] settings = MainActivity.speechInfo.split(":");
					int permissionsRequired = 0;
					if (settings.length > 3) permissionsRequired = AppUtils.parseIntOr(settings[3], 0);

					if (!ttsMode && TtsSettingsController.shouldShowAd(permissionsRequired, TextViewActivity.this)) {
						TtsSettingsController.showKeyHintDialog(permissionsRequired, TextViewActivity.this, () -> start());
					} else {
						refreshButtonAlpha(true);
						requestAudioFocus();
						pauseOrResumeTts(4);
					}
				}
			});
			// When paused the tap ends the session fully; otherwise reading starts from the view.
			ttsButton = (ImageButton) ttsButtons.findViewById(ViewIds.tts);
			ttsButton.setBackgroundResource(DrawableIds.tts_setupx);
			ttsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshButtonAlpha(true);
					if (ttsPaused) {
						ttsMode = true;
						ttsPaused = false;
						textView.stopTts();
					} else textView.startReading(true);
				}
			});
			menuButton = (ImageButton) findViewById(ViewIds.menub);
			menuButton2 = (ImageButton) findViewById(ViewIds.menub2);
			keyboardDummy = findViewById(ViewIds.dummy4keyboard);
			lastSearchView = findViewById(ViewIds.lastsearch);

			OpenResult h;
			// The launcher hands its OpenResult through a static that is cleared once read, so an
			// activity recreated later finds null and finishes.
			if (fromLauncher) {
				h = TextViewLauncher.viewState;
				TextViewLauncher.viewState = null;
				if (h == null) {
					textView = null;
					finish();
					return;
				}
				showCloudGuide(this, h.extras);
			} else {
				// A redirected result means the activity is already finishing, so nothing more is
				// set up.
				h = resolveIntent(this, intent, fromArchive);
				if (h != null && h.redirected) return;
				// Option 1024 finishes with a result that asks the caller to use the image viewer,
				// passing errorMessage as the file extra.
				if (h != null && h.option == 1024) {
					Intent result = new Intent();
					result.putExtra("file", h.errorMessage);
					result.putExtra("force-imageviewer", true);
					result.putExtra("msg", getString(StringIds.launchas).replace("{0}", getString(StringIds.imageviewer)));
					setResult(RESULT_OK, result);
					textView = null;
					finish();
					return;
				}
				// With nothing opened, the error is reported; if no report dialog appears, a toast
				// is shown and the activity finishes after one second.
				if (h == null || h.document == null) {
					textView = null;
					if (!AppUtils.reportErrorSimple(this, h != null ? "opt:" + h.option + "\nerror:" + h.errorMessage : null)) {
						Toast.makeText(this, StringIds.nofile, Toast.LENGTH_SHORT).show();
						new Handler().postDelayed(() -> finishActivity(), 1000L);
					}
					return;
				}
			}
			historyFound = h.historyFound;
			BookSource doc = h.document;
			isBook = doc instanceof BookPageSource;
			int mode = isBook ? ((BookPageSource) doc).getLayoutFlags() : 0;
			bookMode = mode;
			reopenMode = mode;
			// Chapter mode and the book guide depend only on viewerFlags bit 0x8000 and stateFlags
			// bit 0x100000 at open time.
			bookChapterMode = isBook && (MainActivity.viewerFlags & 0x8000) != 0;
			showEpubGuide = isBook && (MainActivity.stateFlags & 0x100000) == 0 && (MainActivity.viewerFlags & 0x8000) == 0;
			MainActivity.lastUri = h.document.getUri().toString();
			if (!fromMain) MainActivity.startTime = System.currentTimeMillis(); // Save application start time
			// autonext 2 starts read-aloud and 6 a slide show; for either a next-file open or
			// read-aloud the start position is reset to the top unless the activity was restored
			// or nextAlgorithm bits 8-23 are set.
			TextViewView.counter = intent.getIntExtra("autonext", 0);
			if (!restored && (MainActivity.nextAlgorithm & 0xffff00) == 0
					&& (openedNext || TextViewView.counter == 2)) {
				h.line = 0;
				h.subIndex = 0;
				h.subAnchor = null;
			}
			int repeat = TextViewView.counter;
			if (repeat == 2) { 	// Read TTS
				ttsMode = true;
				ttsPaused = false;
				ttsBackground = false;
			} else if (repeat == 6) slideShow = true;	// Slide show
			ReaderView.getSanserifFont();
			ReaderView.getBasicFont();

			ReaderView.loadFonts(this, "pen".equals(font));
			ReaderView.imageCache.clear();
			if (font.startsWith("custom")) {
				textView.customFontPath = ReaderView.loadCustomFont(this, font);
			}
			// A book's font id "2" disables embed-font offers, "-" keeps the chosen font and any
			// other id selects that embedded font by name.
			if (isBook) {
				String fontId = h.fontId;
				if (fontId != null) {
					if (fontId.equals("2")) embedFontMode = 2;
					else if (!h.fontId.equals("-")) font = "embed" + h.fontId;
				}
			}
			textView.setDocument(h.document, h.line, color, back, textsize, w, spacing, font, padding2, grid_padding, is_bold, is_italic, use_shadow, use_underline, getWindow());
			textView.setStartPosition(h.subIndex, h.subAnchor);
			// A negative start line makes the guide sequence show the rewind prompt.
			askRewind = h.line < 0;
			// The tick thread posts clockRunnable every 200 ms and exits on its next wake after
			// stopped becomes true.
			new Thread() {
				@Override
				public void run() {
					while (true) {
						runOnUiThread(clockRunnable);
						try {
							sleep(200);
						} catch (InterruptedException e) {}
						if (stopped) break;
					}
				}
			}.start();
			ViewGroup group = adBox = (ViewGroup) findViewById(ViewIds.adbox);
			// The ad box is shown only for premium level 0 or below.
			if (MainActivity.premiumLevel <= 0) group.setVisibility(View.VISIBLE);

			needsReload = false;
			// Above API 33 the receivers are registered with an explicit exported flag; the speech
			// receiver is registered once per action, and onDestroy's single unregisterReceiver
			// removes all of its filters.
			if (Build.VERSION.SDK_INT > 33) {
				registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), RECEIVER_NOT_EXPORTED);
				registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Stop.TTS"), RECEIVER_EXPORTED);
				registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Pause.TTS"), RECEIVER_EXPORTED);
				registerReceiver(ttsReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED), RECEIVER_EXPORTED);
			} else {
				registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Stop.TTS"));
				registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Pause.TTS"));
				registerReceiver(ttsReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
			}
		} catch (Throwable e) {
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
		}
	}

	/**
	 * Only for sources whose position code is 16; it looks up the containing archive's history
	 * record, replaces field 3 with a position built from the scaled rate and field 4 with the
	 * entry name. A record with four fields is padded to seven with "", "-", "-" and "0" defaults;
	 * the record must have at least four fields.
	 */
	static String buildHistoryEntry(Context context, BookSource doc, float rate) {
		if (doc.getPosition() == 16) {
			String tempDir = ArchiveDocument.getArchivePath(context, doc.getUri().getPath());
			if (tempDir != null) {
				String history = MainActivity.findHistoryEntry(tempDir, null);
				if (history != null) {
					String[] s = history.split("\t");
					s[3] = ArchiveDocument.buildPosition(doc.getUri(), (int) doc.scale(rate));
					if (s.length < 5) {
						String[] s2 = new String[] { "", "", "", "", "-", "-", "0" };
						System.arraycopy(s, 0, s2, 0, 4);
						s = s2;
					}
					s[4] = doc.getName();
					return BrowserUtils.join(s, '\t');
				}
			}
		}
		return null;
	}

	/**
	 * True when bit 0x100 of recentFileFlags is clear and any of the twelve askFlags bits tested
	 * here is set; these are the same twelve bits migrateSettingsBits folds into the low four.
	 */
	static boolean hasPagingOption() {
		return (MainActivity.recentFileFlags & 0x100) == 0
				&& ((MainActivity.askFlags & 0x10) != 0
				|| (MainActivity.askFlags & 0x20) != 0
				|| (MainActivity.askFlags & 0x40) != 0
				|| (MainActivity.askFlags & 0x2000) != 0
				|| (MainActivity.askFlags & 0x400) != 0
				|| (MainActivity.askFlags & 0x800) != 0
				|| (MainActivity.askFlags & 0x1000) != 0
				|| (MainActivity.askFlags & 0x8000) != 0
				|| (MainActivity.askFlags & 0x80) != 0
				|| (MainActivity.askFlags & 0x100) != 0
				|| (MainActivity.askFlags & 0x200) != 0
				|| (MainActivity.askFlags & 0x4000) != 0);
	}

	/**
	 * With init a yes/no dialog is shown first; otherwise the font list opens directly.
	 */
	private void showEmbedFontDialog(boolean init) {
		if (init) {
			new TextViewDialog(this, this, getString(StringIds.embedfont2), getString(StringIds.embedfont_desc2), getString(StringIds.ook), getString(StringIds.noo)).showDialog();
		} else showEmbedFontChooser();
	}

	/**
	 * Runs off the UI thread through runWithProgress, polling every 100 ms for loadState 3 and
	 * giving up early when the activity finishes or reopens; only a loaded view restores synced
	 * history, after which historyState becomes -1.
	 */
	private void waitForLoad() {
		int loops = bookMode >= 4 ? 300 : 50;
		for (int i = 0; !(textView != null && textView.loadState == 3) && i < loops; i++) {
			AppUtils.sleepQuietly(100L);
			if (isFinishing() || isDestroyed() || reopening) return;
		}
		if (isFinishing() || isDestroyed()) return;
		if (textView != null && textView.loadState == 3) {
			restoreSyncedHistory(this, textView.textSource.getUri().getPath());
			historyState = -1;
		}
	}

	/**
	 * Used when the view has already loaded, so no polling is needed.
	 */
	private void checkSyncedHistory() {
		restoreSyncedHistory(this, textView.textSource.getUri().getPath());
		historyState = -1;
	}

	private void checkEmbedFont() {
		offerEmbedFont();
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * Any dialog tracked in ActivityTracker.progressDialog is dismissed first and the new one is
	 * stored there, so only one sync dialog is open at a time; info holds device, app and a
	 * millisecond time in fields 0 to 2.
	 */
	private static void showBackupDialog(Activity activity, String[] info, final String filepath, final String v3, final int fileline, final int subline) {
		Dialog k = ActivityTracker.progressDialog;
		if (k != null && k.isShowing()) AppUtils.dismissQuietly(ActivityTracker.progressDialog);

		String prop = "\n\n- " + activity.getString(StringIds.backudevice) + ": " + info[0]
				+ "\n- " + activity.getString(StringIds.backuapp) + ": " + info[1]
				+ "\n- " + activity.getString(StringIds.backupdate) + ": " + new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date(Long.parseLong(info[2])));
		MessageDialog dlg = new GoToFileDialog(activity, activity.getString(StringIds.autosync),
				AppUtils.toStyledText(activity.getString(StringIds.autosync_desc2) + prop),
				activity.getString(StringIds.ook), activity, filepath, v3, fileline, subline);
		dlg.showDialog();
		ActivityTracker.progressDialog = dlg.getDialog();
	}

	private static void showBackupInfoDialog(Activity activity, String[] info, final String history, final String path, final String filetitle) {
		String prop = activity.getString(StringIds.autosync_desc2) + "\n\n- " + activity.getString(StringIds.backudevice) + ": " + info[0]
				+ "\n- " + activity.getString(StringIds.backuapp) + ": " + info[1]
				+ "\n- " + activity.getString(StringIds.backupdate) + ": " + new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date(Long.parseLong(info[2])));
		// pos is the message length before the path line and is passed with the accent colour to
		// styleDescriptionRange.
		int pos = prop.length();
		prop += "\n  - " + activity.getString(StringIds.showpath) + ": " + FileSearchFragment.toDisplayPath(activity, history.split("\t")[0]);
		Dialog k = ActivityTracker.progressDialog;
		if (k != null && k.isShowing()) AppUtils.dismissQuietly(ActivityTracker.progressDialog);
		MessageDialog dlg = new ForceTextDialog(activity, activity.getString(StringIds.autosync), AppUtils.styleDescriptionRange(prop, pos, AppUtils.getAccentColor()), history, activity, path, filetitle);
		dlg.showDialog();
		ActivityTracker.progressDialog = dlg.getDialog();
	}

	private static void showSyncError(Activity activity, String path) {
		Dialog k = ActivityTracker.progressDialog;
		if (k != null && k.isShowing()) AppUtils.dismissQuietly(ActivityTracker.progressDialog);

		// Remote paths are shown through their cloud description, local ones as a display path.
		String restored = ArchiveLoader.isRemotePath(activity, path) ? ActivityTracker.describeRemotePath(ArchiveLoader.getCloudPath(activity, path)) : FileSearchFragment.toDisplayPath(activity, path);
		MessageDialog dlg = new AutoSyncTipDialog(activity, activity.getString(StringIds.autosync),
				AppUtils.toStyledText(activity.getString(StringIds.autosync_desc3) + "\n\n" + restored),
				activity.getString(StringIds.ook), activity.getString(StringIds.settings), activity);
		dlg.showDialog();
		ActivityTracker.progressDialog = dlg.getDialog();
	}

	/**
	 * Installed as the view's onLoaded callback so speech starts once loading ends.
	 */
	private void reloadSpeech() {
		textView.setSpeechEngine(ReaderView.ttsEngine);
		textView.startSpeaking(textView.speechStart, null);
	}

	/**
	 * Locks on the view, as the focus handler does, and starts only if the show is not already
	 * active.
	 */
	private void startSlideIfReady() {
		synchronized (textView) {
			if (!slideActive) startSlideShow();
		}
	}

	private static void runBackupRestore(final Activity activity, final String[] backup, final String filepath, String cursor, final String v3) {
		int p = cursor.indexOf(':');
		final int fileline, subline;
		if (p < 0) {
			fileline = Integer.parseInt(cursor);
			subline = 0;
		} else {
			fileline = Integer.parseInt(cursor.substring(0, p));
			subline = Integer.parseInt(cursor.substring(p + 1));
		}
		activity.runOnUiThread(() -> showBackupDialog(activity, backup, filepath, v3, fileline, subline));
	}

	/**
	 * Opens the document described by the intent and fills an OpenResult with it, its start line,
	 * sub-position, anchors, charset and font id; a result without a document carries option,
	 * errorMessage or redirected for the caller.
	 */
	static OpenResult resolveIntent(final Activity activity, Intent intent, boolean force) {
		Bundle b = intent.getExtras();
		String mime = intent.getType();
		OpenResult h = new OpenResult();
		File file = null;
		String start = null;
		if (b != null) {
			file = (File) b.get("file");
			start = b.getString("start");
		}
		int line = 0;
		BookSource doc;
		String path;
		if (file == null) {
			Uri uri = intent.getData();
			// With no data URI the stream extra is used; without that the shared text is a link to
			// open in the browser, which finishes this activity, or the text to show.
			if (uri == null && b != null) {
				uri = (Uri) b.get(Intent.EXTRA_STREAM);
				if (uri == null) { // Shared text
					String qry = String.valueOf(b.get(Intent.EXTRA_TEXT));
					if (qry.startsWith("http")) {
						BrowserUtils.openUrl(activity, qry);
						h.redirected = true;
						if (activity instanceof TextViewActivity) {
							((TextViewActivity) activity).textView = null;
						} else if (activity instanceof TextRecycleViewActivity) {
							((TextRecycleViewActivity) activity).closedAfterRead = true;
						}
						activity.finish();
					} else {
						h.document = new FileTextSource(qry, activity);
					}
					return h;
				}
			}
			doc = null;
			try {
				// The document already open in MainActivity.bookSource is reused when its URI
				// matches.
				if (MainActivity.bookSource != null && uri.equals(MainActivity.bookSource.getUri())) {
					doc = MainActivity.bookSource;
				} else {
					int[] reason = new int[1];
					doc = openFromUri(h, activity, uri, mime, force, reason);
					if (doc == null) {
						h.option = reason[0];
						// Codes 1024 and 4096 return at once; 2048 goes on with a null document
						// and ends at the null check below.
						if (h.option == 1024 || h.option == 4096) {
							return h;
						}
					}
				}
				if (doc != null) {
					Uri docUri = doc.getUri();
					// The history key is the filesystem path for file URIs and the full URI string
					// for others.
					if ("file".equals(docUri.getScheme())) {
						path = docUri.getPath();
					} else {
						path = docUri.toString();
					}
				} else {
					if (h.redirected) return h;

					path = uri.toString();
				}
			} catch (Exception e) {
				h.errorMessage = AppUtils.stackTraceToString(e);
				path = null;
			}
		} else {
			path = file.getAbsolutePath();
			boolean isUsb = UsbStorage.isUsbPath(file.getAbsolutePath());
			// A missing file that is not on USB storage goes back to the caller.
			if (!file.exists() && !isUsb) {
				returnFileToCaller(activity, path);
				h.redirected = true;
				return h;
			}
			if (MainActivity.bookSource != null && Uri.fromFile(file).equals(MainActivity.bookSource.getUri())) {
				doc = MainActivity.bookSource;
			} else {
				// A USB file with no storage root asks for access and still goes on to open.
				if (isUsb && UsbStorage.getRoot() == null) {
					UsbStorage.requestAccess(activity);
				}
				// The "edit" extra always opens plain text, whatever the extension.
				if (intent.getBooleanExtra("edit", false)) {
					doc = isUsb ? new TextDocument(UsbStorage.findDocument(file, true)) : new TextDocument(file);
				} else {
					String ext = AppUtils.getExtension(file.getName());
					if ("epub".equals(ext) || AppUtils.isEpubMime(mime)) {
						// Books and archives need a background thread, so on the UI thread each is
						// handed back to the caller; an opening exception leaves only
						// errorMessage.
						if (Looper.getMainLooper() == Looper.myLooper()) {
							returnFileToCaller(activity, path);
							h.redirected = true;
							return h;
						}
						try {
							doc = new BookPageSource(file, activity, (MainActivity.askFlags & 0x200000) != 0);
						} catch (Exception e) {
							h.errorMessage = AppUtils.stackTraceToString(e);
							doc = null;
						}
					} else if (AppUtils.isKindleExtension(ext) || AppUtils.isKindleMime(mime)) {
						if (Looper.getMainLooper() == Looper.myLooper()) {
							returnFileToCaller(activity, path);
							h.redirected = true;
							return h;
						}
						try {
							doc = BookPageSource.openBook(file, activity, (MainActivity.askFlags & 0x200000) != 0);
						} catch (Exception e) {
							h.errorMessage = AppUtils.stackTraceToString(e);
							doc = null;
						}
					} else if (force || AppUtils.isArchiveMime(mime)) {
						if (Looper.getMainLooper() == Looper.myLooper()) {
							returnFileToCaller(activity, path);
							h.redirected = true;
							return h;
						}
						try {
							doc = new ArchiveDocument(file, activity);
						} catch (Exception e) {
							h.errorMessage = AppUtils.stackTraceToString(e);
							doc = null;
						}
					} else {
						File cache = null;
						// Bit 0x40 of textOptionFlags adds a cache file for .txt files, keyed by
						// path and length.
						if ((MainActivity.textOptionFlags & 0x40) != 0 && "txt".equals(AppUtils.getExtension(file.getName()))) {
							cache = TextDocument.cacheFileFor(activity, file.getAbsolutePath(), file.length());
						}
						doc = isUsb ? new TextDocument(UsbStorage.findDocument(file, true), cache) : new TextDocument(file, cache);
					}
				}
			}
		}
		if (doc == null) return h;

		int subIndex = -1;
		String anchor;
		int parsedLine;
		String subAnchor;
		if (start != null) { // Parse start position
			int separator = start.indexOf(ReaderView.RECORD_SEPARATOR);
			if (separator > 0) {
				anchor = start.substring(0, separator);
				start = start.substring(separator + 1);
			} else anchor = null;
			start = start.substring(start.indexOf(',') + 1);
			int comma = start.indexOf(',');
			if (comma > 0) {
				parsedLine = Integer.parseInt(start.substring(0, comma));
				int from = comma + 1;
				int lastp = start.indexOf(' ', from);
				if (lastp > 0) {
					subAnchor = start.substring(lastp + 1);
					subIndex = Integer.parseInt(start.substring(from, lastp));
				} else subAnchor = null;
			} else {
				parsedLine = Integer.parseInt(start);
				subAnchor = null;
			}
		} else {
			subAnchor = null;
			anchor = null;
			parsedLine = 0;
		}
		// History comes from the "history" extra, otherwise from the lastFiles line whose first
		// field equals the path; a "v3:" entry for the path returns at once with option 1024 and
		// the entry as errorMessage.
		String[] rec = null;
		if (b != null) {
			String lasth = b.getString("history");
			if (lasth != null) rec = lasth.split("\t");
		}
		if (rec == null && MainActivity.lastFiles != null) {
			StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
			String v3 = "v3:" + path;
			while (st.hasMoreTokens()) {
				String entry = st.nextToken();
				String[] fields = entry.split("\t");
				if (path.equals(fields[0])) {
					rec = fields;
					break;
				}
				if (v3.equals(fields[0])) {
					h.option = 1024;
					h.errorMessage = entry;
					return h;
				}
			}
		}
		String charset;
		if (rec != null) {
			// Stored positions apply only when no explicit start was given: field 1 is "line" or
			// "line:sub" and field 4 the anchor.
			if (start == null) {
				int p = rec[1].indexOf(':');
				if (p < 0) {
					parsedLine = Integer.parseInt(rec[1]);
				} else {
					parsedLine = Integer.parseInt(rec[1].substring(0, p));
					subIndex = Integer.parseInt(rec[1].substring(p + 1));
				}
				if (rec.length > 4) anchor = rec[4];
			}
			// Field 2 is the charset unless empty or "-", field 5 the font id and field 6 an
			// option integer.
			charset = rec.length > 2 && rec[2].length() > 0 && !rec[2].equals("-") ? rec[2] : null;
			if (rec.length > 5) {
				h.fontId = rec[5];
				if (rec.length > 6) {
					h.option = AppUtils.parseIntOr(rec[6], 0);
				}
			}
			h.historyFound = true;
		} else charset = null;
		BookPageSource epub = doc instanceof BookPageSource ? (BookPageSource) doc : null;
		if (epub != null) {
			// Option bit 8 takes precedence over bit 2 as the book layout.
			if ((h.option & 8) != 0) {
				epub.setLayoutFlags(8);
			} else if ((h.option & 2) != 0) {
				epub.setLayoutFlags(2);
			}
		}
		// Books keep the anchor pending and use the parsed line; for other documents a missing
		// anchor resets subIndex to 0 and leaves the line at 0, and archives (position 4) without
		// that entry show a toast.
		if (anchor != null) {
			if (epub != null) {
				epub.setPendingAnchor(anchor);
				line = parsedLine;
			} else if (!doc.exists(anchor)) {
				if (doc.getPosition() == 4 && !((ArchiveDocument) doc).getEntryNames().contains(anchor)) {
					final String name = anchor;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, activity.getString(StringIds.fragmentfail).replace("{0}", name), Toast.LENGTH_SHORT).show();
						}
					});
				}
				subIndex = 0;
			} else line = parsedLine;
		} else line = parsedLine;
		// A null charset selects automatic detection.
		doc.select(charset);
		h.document = doc;
		h.line = line;
		h.subIndex = subIndex;
		h.anchor = anchor;
		h.subAnchor = subAnchor;
		return h;
	}

	/**
	 * Returns false only when filepath is not inside an archive; every other path returns true
	 * after showing an error or the restore dialog on the UI thread.
	 */
	static boolean tryRestoreFromArchive(Activity activity, String[] backfile, String filepath) {
		String tmp = ArchiveDocument.getArchivePath(activity, filepath);
		if (tmp == null) return false;
		// One package-name segment in the archive path is replaced with the other before the
		// lookup.
		final String archive = tmp.replace("noad.dorvitra", "my.dorvitra");
		StorageFile f = ArchiveLoader.getStorageFile(activity, archive, false);
		if (f == null) {
			showSyncErrorUi(activity, archive);
			return true;
		} else if (f.type() > StorageUris.FLAG_U32) {
			if (ArchiveLoader.findCached(f.getAbsolutePath()) == null) {
				showSyncErrorUi(activity, archive);
				return true;
			}
		} else if (!new File(archive).exists()) {
			showSyncErrorUi(activity, archive);
			return true;
		}
		String filename = filepath.substring(filepath.lastIndexOf('/') + 1);
		// A record starting with "<c>" is relative to the cache directory.
		String v3 = backfile[3].startsWith("<c>") ? activity.getCacheDir().getAbsolutePath() + backfile[3].substring(3) : backfile[3];
		activity.runOnUiThread(() -> showBackupInfoDialog(activity, backfile, v3, archive, filename));
		return true;
	}

	static void showSyncErrorUi(final Activity activity, final String path) {
		activity.runOnUiThread(() -> showSyncError(activity, path));
	}

	/**
	 * Finishes with a RESULT_OK intent carrying the path and force-textviewer; for this activity
	 * it keeps savedLine in restoreLine, sets historyState 1 and clears textView, so onPause and
	 * onDestroy skip the view.
	 */
	static void returnFileToCaller(Activity activity, String path) {
		Intent intent = new Intent();
		intent.putExtra("file", path);
		intent.putExtra("force-textviewer", true);
		activity.setResult(Activity.RESULT_OK, intent);
		if (activity instanceof TextViewActivity) {
			TextViewActivity viewer = (TextViewActivity) activity;
			restoreLine = viewer.savedLine;
			viewer.historyState = 1;
			viewer.textView = null;
		} else if (activity instanceof TextRecycleViewActivity) {
			((TextRecycleViewActivity) activity).historyState = 1;
			((TextRecycleViewActivity) activity).closedAfterRead = true;
		} else if (activity instanceof StyleRecycleViewActivity) {
			((StyleRecycleViewActivity) activity).exitCode = 1;
		}
		activity.finish();
	}

	/**
	 * Folds each of twelve askFlags bits into one of the low four: 0x10, 0x400 and 0x80 become 2;
	 * 0x2000, 0x8000 and 0x4000 become 1; 0x20, 0x800 and 0x100 become 4; 0x40, 0x1000 and 0x200
	 * become 8. E.g. 0x30 becomes 0x22, then 0x06.
	 */
	static void migrateSettingsBits() {
		if ((MainActivity.askFlags & 0x10) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x10) | 2;
		if ((MainActivity.askFlags & 0x2000) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x2000) | 1;
		if ((MainActivity.askFlags & 0x20) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x20) | 4;
		if ((MainActivity.askFlags & 0x40) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x40) | 8;
		if ((MainActivity.askFlags & 0x400) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x400) | 2;
		if ((MainActivity.askFlags & 0x8000) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x8000) | 1;
		if ((MainActivity.askFlags & 0x800) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x800) | 4;
		if ((MainActivity.askFlags & 0x1000) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x1000) | 8;
		if ((MainActivity.askFlags & 0x80) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x80) | 2;
		if ((MainActivity.askFlags & 0x4000) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x4000) | 1;
		if ((MainActivity.askFlags & 0x100) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x100) | 4;
		if ((MainActivity.askFlags & 0x200) != 0) MainActivity.askFlags = (MainActivity.askFlags & ~0x200) | 8;
	}

	/**
	 * Lists the embedded font names in the map's key order; the choice is applied and becomes
	 * lastEmbedFont only when the show-again option is off.
	 */
	final void showEmbedFontChooser() {
		final String[] embeds = new String[ReaderView.embedFonts.size()];
		Iterator iterator = ReaderView.embedFonts.keySet().iterator();
		int index = 0;
		while (iterator.hasNext()) {
			embeds[index] = (String) iterator.next();
			index++;
		}
		new ListDialog(this, getString(StringIds.embedfont2), embeds, -1) {
			@Override
			public void onChosen() {
				if (!shouldShowAgain()) ReaderView.lastEmbedFont = embeds[selectedPosition];
				textView.setNamedFont(embeds[selectedPosition]);
			}
		}.show();
	}

	/**
	 * Writes the same defaults that initView falls back to; the padding comes from
	 * ReaderView.displayFlags as last set by initView.
	 */
	static void resetPreferences(Context c) {
		SharedPreferences.Editor edit = c.getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
		edit.putInt("tcolor", 0xffdddddd);
		edit.putString("bgcolor", "#ff323232");
		int sz = (int) c.getResources().getDimension(DimenResources.maru_textview_fontsize);
		edit.putInt("tsize", MainActivity.dirCount >= 5 ? (int) (sz + density * 2) : sz);
		edit.putInt("space", 60);
		edit.putString("font", ReaderView.serifEnabled ? "serif" : "hui");
		edit.putBoolean("bold", false);
		edit.putBoolean("shadow", true);
		edit.putBoolean("italic", false);
		edit.putFloat("twidth", 1f);
		edit.putInt("padding", ReaderView.displayFlags);
		edit.putInt("tarrow", -1);
		edit.putInt("playbottom", -1);
		edit.putInt("tcolor", 0xffdddddd);
		edit.putBoolean("underline", false);
		edit.apply();
	}

	/**
	 * Bits 8-15 of menuButton equal to 1 or 3 (0x100 or 0x300) open the file screen as the menu,
	 * any other value the menu activity; request code 11 returns the chosen action to
	 * onActivityResult.
	 */
	private void startOptionsMenu(boolean bottom) {
		Intent intent;
		int flags;
		if ((MainActivity.menuButton & 0xff00) != 256 && (MainActivity.menuButton & 0xff00) != 768) {
			intent = new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout", bottom ? LayoutIds.textmenu_bottom : LayoutIds.textmenu);
			flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		} else {
			intent = new Intent(this, FSTextActivity.class);
			intent.putExtra("menu", Boolean.TRUE);
			intent.putExtra("file", textView.textSource.getUri());
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		intent.setFlags(flags);
		intent.putExtra("class", "TextViewActivity");
		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent, 11);
	}

	/**
	 * Called from onResume. Background read-aloud keeps the screen on by allowScreenOff; otherwise
	 * the wake lock is on and any stored speech error is shown once. While reopening only the help
	 * buttons stay visible.
	 */
	private void restoreViewState() {
		if (ttsMode && ttsBackground) applyWakeLock(!textView.allowScreenOff, true);
		else applyWakeLock(true, false);

		if (MainActivity.fullscreenMode == 2) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			systemUiChanged = true;
		}
		if (reopening) {
			findViewById(ViewIds.helpbtns).setVisibility(View.VISIBLE);
			if (textView != null) textView.setVisibility(View.GONE);
			pageButtons.setVisibility(View.GONE);
			ttsButtons.setVisibility(View.GONE);
			return;
		}
		if (textView != null) {
			textView.active = true;
			textView.scrollPosition = 0;
			// Background TTS keeps the screen on according to screenOffAllowed, and lastSpeakTime is
			// reset.
			if (ttsMode && ttsBackground) { // TTS resumed
				applyWakeLock(!textView.allowScreenOff, true);
				textView.lastSpeakTime = 0;
				textView.invalidate();
			} else {
				applyWakeLock(true, false);
				final String error = textView.lastError;
				if (error != null) {
					textView.lastError = null;
					// Either button sets bit 0x4000000 of optionFlags unless the do-not-show box
					// says otherwise; the positive one sends the error report.
					new MessageDialog(this, getString(StringIds.tts) + " " + getString(StringIds.err), getString(StringIds.ttserror), getString(StringIds.senderror), false, true, true, getString(StringIds.info), false) {
						@Override
						public void onNegative() {
							if (!isDoNotShowAgain()) {
								MainActivity.optionFlags |= 0x4000000;
								MainActivity.saveSettings(TextViewActivity.this);
							}
							if (dismissed) BrowserUtils.openUrl(TextViewActivity.this, "https://blog.example/reader/221807478599");
						}

						@Override
						public void onPositive() {
							if (!isDoNotShowAgain()) {
								MainActivity.optionFlags |= 0x4000000;
								MainActivity.saveSettings(TextViewActivity.this);
							}
							AppUtils.reportErrorSimple(TextViewActivity.this, error);
						}
					}.showDialog();
				}
			}
			// The speech notice appears when more than three audio chunks exist and bit 0x40000000
			// of fontIndex is clear.
			if (textView.audioChunks > 3 && (MainActivity.fontIndex & 0x40000000) == 0) AudioPlayerController.showTtsNotice(this);
			// The last-search bar shows only with bit 31 of recentFileFlags, the same page text
			// and both a stored query and results.
			if ((MainActivity.recentFileFlags & 0x80000000) != 0
					&& textView.textSource.getUri().toString().equals(SearchActivity.lastPageText)
					&& SearchActivity.lastQuery != null
					&& SearchActivity2.lastResults != null) {
				lastSearchView.setVisibility(View.VISIBLE);
			} else lastSearchView.setVisibility(View.GONE);
		}
		// Bit 0x10000000 of fontIndex sets FLAG_SECURE, which keeps the window out of screenshots
		// and recordings.
		if ((MainActivity.fontIndex & 0x10000000) != 0) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		updateControls();
	}

	/**
	 * The alpha is set on each button's background drawable, which is then set back on the button.
	 */
	void applyButtonAlpha() {
		Drawable background = prevButton.getBackground();
		if (background != null) {
			background.setAlpha(buttonAlpha);
			prevButton.setBackgroundDrawable(background);
		}
		background = nextButton.getBackground();
		if (background != null) {
			background.setAlpha(buttonAlpha);
			nextButton.setBackgroundDrawable(background);
		}
	}

	/**
	 * Books keep their own encoding and only show it. Other sources list the known charsets with
	 * an automatic entry at 0; with index 1 the current charset is preselected, otherwise the
	 * automatic entry shows the detected one. A change reloads from the top in the background, but
	 * only when the old charset was not null; returns the dialog or null.
	 */
	static ListDialog showCharsetDialog(final Activity activity, final BookSource doc) {
		if (doc instanceof BookPageSource) {	// Encoding is fixed by the book
			new MessageDialog(activity, activity.getString(StringIds.charset2), AppUtils.toStyledText(activity.getString(StringIds.charsetwarn) + "\n\n- " + doc.getCharset()), false, false).showDialog();
			return null;
		}
		final ArrayList list = new ArrayList();
		list.addAll(TextViewView.charsets);
		int pos;
		if (doc.getIndex() == 1) {
			list.add(0, activity.getString(StringIds.auto2));
			pos = list.indexOf(doc.getCharset());
			if (pos < 0) pos = 0;
		} else {
			list.add(0, doc.getCharset() == null ? activity.getString(StringIds.auto2) : activity.getString(StringIds.auto2) + "(" + doc.getCharset() + ")");
			pos = 0;
		}
		ListDialog dlg = new ListDialog(activity, activity.getString(StringIds.charset2), (String[]) list.toArray(new String[list.size()]), pos) {
			@Override
			public void onChosen() {
				String oldCharset = doc.getCharset();
				if (selectedPosition == 0) doc.select(null);
				else doc.select((String) list.get(selectedPosition));
				if (oldCharset != null && !oldCharset.equals(doc.getCharset())) {
					AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
						@Override
						public void onShow(final DialogInterface dialog) {
							AppUtils.runWithProgress(new Runnable() {
								@Override
								public void run() {
									if (activity instanceof TextViewActivity) {
										((TextViewActivity) activity).textView.load(0, null, null);
									} else if (activity instanceof TextRecycleViewActivity) {
										((TextRecycleViewActivity) activity).reloadText(0, null, null, false);
									}
									AppUtils.dismissQuietly(dialog);
								}
							}, activity);
						}
					});
				}
			}
		};
		dlg.show();
		return dlg;
	}

	/**
	 * Setting historyState to 0 stops the clock tick from calling again; only with bit 0x40000 of
	 * fontIndex is remote sync reconnected and the synced position checked, at once if loaded or
	 * after waitForLoad.
	 */
	private void scheduleStartup() {
		historyState = 0;
		if ((MainActivity.fontIndex & 0x40000) != 0) {
			ActivityTracker.reconnectRemote();
			if (textView != null && textView.loadState == 3) AppUtils.runWithProgress(() -> checkSyncedHistory(), this);
			else AppUtils.runWithProgress(() -> waitForLoad(), this);
		}
	}

	static void restoreSyncedHistory(Activity activity, String path) {
		String m = ActivityTracker.remoteValue;
		ActivityTracker.remoteValue = null;
		if (m != null) {
			String[] backfile = m.split("\n");
			String[] mark;
			String ver;
			if (!backfile[3].startsWith("v2:") && !backfile[3].startsWith("v3:")) { // Version 1 record
				mark = backfile[3].split("\t");
				ver = "";
			} else {
				mark = backfile[3].substring(3).split("\t");
				ver = backfile[3].substring(0, 3);
			}
			if (ver.length() == 0
					&& ActivityTracker.isSameFile(activity, path, mark[0], backfile.length > 4 ? backfile[4] : null)) {
				String lasth = activity.getIntent().getStringExtra("history");
				if (lasth == null) lasth = MainActivity.findHistoryEntry(path, null);
				else activity.getIntent().removeExtra("history");
				if (lasth == null || !ActivityTracker.encodeRecordWithSize(activity, lasth, null).equals(backfile[3])) { // Differs from the last run
					String filepath = mark.length > 4 ? mark[4] : null;
					runBackupRestore(activity, backfile, filepath, mark[1], backfile[3]);
				}
			} else if (!tryRestoreFromArchive(activity, backfile, mark[0])) {
				ActivityTracker.showFilePreview(activity, mark, backfile, ver);
			}
		}
	}

	/**
	 * Shown only once per the viewerFlags bit 0x4000000; extras[0] is a provider package checked
	 * against three fixed ids and extras[1] fills the name placeholder, and either button sets the
	 * bit when the guide is not to be shown again.
	 */
	static void showCloudGuide(final Activity l, String[] backfile) {
		if ((MainActivity.viewerFlags & 0x4000000) != 0) return;
		if (backfile == null) return;
		if ("com.dropbox.android".equals(backfile[0]) || "com.google.android.apps.docs".equals(backfile[0]) || "com.microsoft.skydrive".equals(backfile[0])) {
			new PermissionGuide(l, StringIds.guide,
					l.getString(StringIds.cloudguide).replace("{0}", backfile[1]).replace("{9}", l.getString(StringIds.app_name)),
					DrawableIds.cloud_guide, StringIds.ook, -1, true) {
				@Override
				public void onConfirmed() {
					if (!shouldShowGuide()) {
						MainActivity.viewerFlags |= 0x4000000;
						MainActivity.saveSettings(l);
					}
				}

				@Override
				public void onCancelled() {
					if (!shouldShowGuide()) {
						MainActivity.viewerFlags |= 0x4000000;
						MainActivity.saveSettings(l);
					}
				}
			}.updateLayout();
		}
	}

	/**
	 * The low byte of arrowType picks one of four shapes for both page buttons; any other value
	 * uses the default arrow.
	 */
	void applyLeafBackground() {
		if (textView == null) return;
		int resid;
		switch (MainActivity.arrowType & 0xff) {
			case 1:
				resid = DrawableIds.leafx;
				break;
			case 2:
				resid = DrawableIds.cloverx;
				break;
			case 3:
				resid = DrawableIds.circlex;
				break;
			case 4:
				resid = DrawableIds.squarex;
				break;
			default:
				resid = DrawableIds.prevx;
				break;
		}
		prevButton.setBackgroundResource(resid);
		nextButton.setBackgroundResource(resid);
	}

	/**
	 * Bit 0x1000000 of viewerFlags disables the offer; bit 0x2000000 or more than one embedded
	 * font skips the question and selects directly. Declining sets mode 2 when dismissed and 0
	 * otherwise; accepting sets 1 and opens the selection.
	 */
	void offerEmbedFont() { // 0 is not selected(default font), 1 is selected, 2 is do not offer again
		guideShown = true;
		if ((MainActivity.viewerFlags & 0x1000000) != 0) {
			embedFontMode = 2;
		} else {
			if ((MainActivity.viewerFlags & 0x2000000) != 0 || ReaderView.embedFonts.size() > 1) {
				embedFontMode = 1;
				selectEmbedFont(true);
				return;
			}
			new MessageDialog(this, getString(StringIds.embedfont2), getString(StringIds.embedfont_desc), getString(StringIds.ook), false, true, true, getString(StringIds.noo), false) {
				@Override
				public void onNegative() {
					if (!isDoNotShowAgain()) {
						MainActivity.viewerFlags |= 0x1000000;
						MainActivity.saveSettings(TextViewActivity.this);
					}
					embedFontMode = dismissed ? 2 : 0;
				}

				@Override
				public void onPositive() {
					if (!isDoNotShowAgain()) {
						MainActivity.viewerFlags |= 0x2000000;
						MainActivity.saveSettings(TextViewActivity.this);
					}
					embedFontMode = 1;
					selectEmbedFont(false);
				}
			}.showDialog();
		}
	}

	/**
	 * The screen stays on unless keepScreenOn is 0 and either no task is running or the wake lock
	 * is off; e.g. (true, false) with keepScreenOn 0 clears the flag while (true, true) keeps it.
	 * Window brightness follows the wake lock flag.
	 */
	void applyWakeLock(boolean enableWakeLock, boolean hasOnAirTask) {
		if (MainActivity.keepScreenOn == 0 && (!hasOnAirTask || !enableWakeLock)) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (enableWakeLock) AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
		else AppUtils.resetBrightness(getWindow());
	}

	void openFontSetup() {
		Intent intent = new Intent(this, FontSetupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", decorView.getWidth());
		startActivity(intent);
	}

	/**
	 * Reloads the book's embedded fonts and returns true only when selectEmbedFont applied the
	 * single font. With a guide wanted, the last chosen font is reused if present, otherwise the
	 * font is selected or the offer is posted; mode 3 reapplies or reselects; mode 2 or no fonts
	 * fall back to the default typeface.
	 */
	boolean loadEmbeddedFonts(boolean needGuide, boolean noGuide) {
		ReaderView.embedFonts.clear();
		if (isBook) {
			ReaderView.embedFonts.putAll(((BookPageSource) textView.textSource).loadFonts());
			if (ReaderView.embedFonts.size() > 0) {
				if (needGuide && embedFontMode != 2) {
					if (ReaderView.lastEmbedFont != null && ReaderView.embedFonts.containsKey(ReaderView.lastEmbedFont)) { // Last selected
						textView.textPaint.setTypeface((Typeface) ReaderView.embedFonts.get(ReaderView.lastEmbedFont));
						return false;
					}
					if (!noGuide) {
						if ((MainActivity.viewerFlags & 0x2000000) != 0) {
							embedFontMode = 1;
							return selectEmbedFont(true);
						}
						runOnUiThread(() -> checkEmbedFont());
						return false;
					}
				} else if (embedFontMode == 3) {
					embedFontMode = 1;
					if (ReaderView.lastEmbedFont == null || !ReaderView.embedFonts.containsKey(ReaderView.lastEmbedFont)) {
						return selectEmbedFont(true);
					}
					textView.textPaint.setTypeface((Typeface) ReaderView.embedFonts.get(ReaderView.lastEmbedFont));
					return false;
				} else if (embedFontMode != 2) {
					if (embedFontMode < 2) {
						embedFontMode = 0;
						guideShown = false;
					}
					return false;
				}
				textView.textPaint.setTypeface(textView.getDefaultFont());
			} else {
				textView.textPaint.setTypeface(textView.getDefaultFont());
				if ((MainActivity.viewerFlags & 0x1000000) != 0) embedFontMode = 2;
				else embedFontMode = 0;
			}
		}
		return false;
	}

	/**
	 * Bit 2 of stateFlags is set and saved even in landscape, so the help is offered only on the
	 * first open.
	 */
	void showHelpOnce() {
		if ((MainActivity.stateFlags & 2) == 0) {
			MainActivity.stateFlags = MainActivity.stateFlags | 2;
			MainActivity.saveSettings(this);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Intent intent = new Intent(this, HelpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("help", 1);
				startActivity(intent);
			}
		}
	}

	/**
	 * Archives (position 4) and books are closed; other sources are left as they are.
	 */
	public void releaseDocument() {
		if (textView.textSource == null) return;
		if (textView.textSource.getPosition() == 4) ((ArchiveDocument) textView.textSource).close();
		else if (textView.textSource instanceof BookPageSource) ((BookPageSource) textView.textSource).close();
	}

	/** Waits off the UI thread until the window has focus, then starts the slide show
	 * @param m delay before waiting, in milliseconds */
	void waitForSlideStart(int m) {
		try {
			Thread.sleep(m);
		} catch (Exception e) {
		}
		// Polls up to 30 times at 100 ms, about three seconds after the initial delay, for window
		// focus; the start is posted to the UI thread while holding the view's lock.
		int ci = 0;
		while (ci < 30 && !slideActive && !stopped && slideShow) {
			if (!windowFocused) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				ci++;
				continue;
			}
			synchronized (textView) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startSlideShow();
					}
				});
			}
			break;
		}
	}

	/**
	 * Returns a weighted character count for the visible lines, not a word count: each character
	 * above '/' counts 1, every four other characters or blank lines count 1, and lines starting
	 * with the mark character add nothing. E.g. "ab cd" gives 4 + 1/4 = 4.
	 */
	int countWords() {
		int last_ndx = textView.getLastLine();
		int w1 = 0, w2 = 0;
		for (int l1 = textView.charStart; l1 <= last_ndx; l1++) {
			String s1 = textView.pageLayout.getLineText(l1);
			if (s1 != null) {
				if (AppUtils.trimmedLength(s1) != 0) {
					int i = 0;
					for (char c : s1.toCharArray()) {
						if (i == 0 && c == BookPageSource.MARK_CHAR) break;
						if (c > '/') w1++;
						else w2++;
						i++;
					}
				} else w2++;
			}
		}
		return w1 + w2 / 4;
	}

	/**
	 * Needs bit 0x100 of viewMode and at least two pages. Accepting jumps to the anchor in field 2
	 * of the first entry, or to page 0 when there are none; the bit is cleared when the
	 * do-not-show box says so.
	 */
	void showRewindPrompt() {
		if ((MainActivity.viewMode & 0x100) != 0
				&& (textView == null || textView.pageCount >= 2)) {
			guideShown = true;
			new MessageDialog(this, getString(StringIds.guide), getString(StringIds.rewindclosed), getString(StringIds.rewindall), false, true, true, null, false) {
				@Override
				public void onNegative() {
					if (dismissed && !isDoNotShowAgain()) {
						MainActivity.viewMode &= ~0x100;
						MainActivity.saveSettings(TextViewActivity.this);
					}
				}

				@Override
				public void onPositive() {
					if (!isDoNotShowAgain()) {
						MainActivity.viewMode &= ~0x100;
						MainActivity.saveSettings(TextViewActivity.this);
					}
					List history = textView.textSource.getEntries();
					if (history != null && history.size() > 0) {
						textView.moveToAnchor(((String) history.get(0)).split("\t")[2]);
					} else textView.setView(0);
				}
			}.showDialog();
		}
	}

	void openFileInfo() {
		if (textView == null || textView.textSource == null) return;
		Intent intent = new Intent(this, FSTextActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", textView.textSource.getUri());
		intent.putExtra("width", decorView.getWidth());
		startActivity(intent);
	}

	/**
	 * The toast and historyState -1 happen only when the show was active; -1 lets the clock tick
	 * schedule startup again.
	 */
	void stopSlideShow() {
		if (slideTimer != null) slideTimer.setVisibility(View.GONE);
		if (slideActive) {
			if ((MainActivity.slideMode & 0xff) > 0) Toast.makeText(this, StringIds.slide_stop, Toast.LENGTH_SHORT).show();
			historyState = -1;
		}
		slideActive = false;
		slideRunning = false;
	}

	/**
	 * Hidden while reopening, when speechInfo has fewer than four fields or when bit 0x100 of
	 * field 3 is clear; e.g. "a:b:c:256" shows the buttons.
	 */
	boolean isTtsButtonHidden() {
		String[] settings = MainActivity.speechInfo.split(":");
		return reopening || settings.length < 4 || (Integer.parseInt(settings[3]) & 0x100) == 0;
	}

	void onTtsStarted(boolean hideControls) {
		playButton.setBackgroundResource(DrawableIds.tts_pausex);
		ttsButton.setVisibility(View.GONE);
		if (hideControls) {
			ttsButtons.setVisibility(View.GONE);
			pageButtons.setVisibility(View.GONE);
			menuButton.setVisibility(View.GONE);
			menuButton2.setVisibility(View.GONE);
		}
		AppUtils.hideSystemBars(this);
	}

	/**
	 * Any previous controller is stopped and released first. Bit 0x20000 of viewerFlags lets a
	 * controller resume with cause 16 and pause with cause 32; otherwise either the controller
	 * only holds focus, or the old listener is abandoned and a new one pauses with cause 32 on any
	 * focus loss unless bit 0x4000 of textOptionFlags is set.
	 */
	void requestAudioFocus() {
		if (audioController != null) {
			audioController.stopPlayer();
			audioController.release();
			audioController = null;
		}
		if ((MainActivity.viewerFlags & 0x20000) != 0) {
			audioController = new AudioPlayerController();
			audioController.watchFocus(this, new Runnable() {
				@Override
				public void run() {
					pauseOrResumeTts(16);
				}
			}, new Runnable() {
				@Override
				public void run() {
					pauseTts(32);
				}
			});
		} else if (AudioPlayerController.isPlaybackDisabled()) {
			audioController = new AudioPlayerController();
			audioController.holdFocus(this);
		} else {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audioFocusListener != null) audioManager.abandonAudioFocus(audioFocusListener);
			audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					if ((focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
							&& (MainActivity.textOptionFlags & 0x4000) == 0) {
						pauseTts(32);
					}
				}
			};
			audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	/**
	 * With resetButtons the icons show play, and stop when paused; page buttons return when any of
	 * askFlags bits 4, 0x20, 0x100 or 0x800 is set, and orientation is reapplied with
	 * IllegalArgumentException ignored.
	 */
	void onTtsStopped(boolean resetButtons) {
		if (resetButtons) {
			playButton.setBackgroundResource(DrawableIds.tts_playx);
			if (ttsPaused) ttsButton.setBackgroundResource(DrawableIds.tts_stopx);
			else ttsButton.setBackgroundResource(DrawableIds.tts_setupx);
		}
		if (!isTtsButtonHidden()) {
			ttsButtons.setVisibility(View.VISIBLE);
			ttsButton.setVisibility(View.VISIBLE);
			textView.setHintVisible(false);
		}
		if ((MainActivity.askFlags & 4) != 0 || (MainActivity.askFlags & 0x20) != 0
				|| (MainActivity.askFlags & 0x100) != 0 || (MainActivity.askFlags & 0x800) != 0)
			pageButtons.setVisibility(View.VISIBLE);
		if (resetButtons) {
			textView.refreshView();
			refreshButtonAlpha(true);
		}
		try {
			applyOrientation();
		} catch (IllegalArgumentException e) {
		}
	}

	/** Switches to alarms-only mode while reading aloud */
	boolean checkSilentMode() {
		// Returns false only when notification policy access is missing and the permission dialog
		// was shown; the previous filter is recorded once and the switch happens only if it was
		// not already alarms-only.
		if (savedInterruptionFilter == null) {
			String[] settings = MainActivity.speechInfo.split(":");
			if (settings.length > 3 && (Integer.parseInt(settings[3]) & 0x200) != 0) {
				NotificationManager nsm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (!MainActivity.policyAccessGranted && !(MainActivity.policyAccessGranted = nsm.isNotificationPolicyAccessGranted())) {
					new MessageDialog(this, getString(StringIds.silentmode),
							getString(StringIds.silentmodeperm_desc).replace("{0}", getString(StringIds.app_name))) {
						@Override
						public void onPositive() {
							startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
						}
					}.showDialog();
					return false;
				}
				savedInterruptionFilter = Integer.valueOf(nsm.getCurrentInterruptionFilter());
				if (savedInterruptionFilter.intValue() != NotificationManager.INTERRUPTION_FILTER_ALARMS) {
					Toast.makeText(this, StringIds.toslient, Toast.LENGTH_SHORT).show();
					nsm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
				}
			}
		}
		return true;
	}

	/** Saves the reading position
	 * @return true if the position was saved */
	boolean saveHistory() {
		// A position is saved only when the view has a read position or the source has a single
		// line, and getLastInfo returns a record. For archive entries both the entry record and
		// the archive record are remembered.
		if (textView != null && textView.textSource != null
				&& (textView.hasReadPosition() || textView.textSource.getLineCount() == 1)) {
			String name = textView.getLastInfo();
			if (name != null) {
				String lasthi = buildHistoryEntry(this, textView.textSource, textView.getCurrentRate());
				if (lasthi != null) {
					ImageViewActivity.rememberRecentFile(name, this, historyState != -2);
					ImageViewActivity.rememberRecentFile(lasthi, this, false);
				} else {
					ImageViewActivity.rememberRecentFile(name, this, true);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Page buttons show when any of askFlags bits 4, 0x20, 0x100 or 0x800 is set; bits 0x20,
	 * 0x2000, 0x10 or 0x40 set up the page effect; speech buttons show unless hidden or speech is
	 * playing.
	 */
	void updateControls() {
		if (pageButtons == null || textView == null) return;
		if ((MainActivity.askFlags & 4) == 0 && (MainActivity.askFlags & 0x20) == 0
				&& (MainActivity.askFlags & 0x100) == 0 && (MainActivity.askFlags & 0x800) == 0) {
			controlsVisible = false;
			pageButtons.setVisibility(View.GONE);
		} else {
			controlsVisible = true;
			pageButtons.setVisibility(View.VISIBLE);
		}
		if ((MainActivity.askFlags & 0x20) != 0 || (MainActivity.askFlags & 0x2000) != 0
				|| (MainActivity.askFlags & 0x10) != 0 || (MainActivity.askFlags & 0x40) != 0)
			textView.setupPageEffect();
		textView.updatePageButtons();
		if (isTtsButtonHidden()) {
			ttsButtons.setVisibility(View.GONE);
			return;
		}
		if (!ttsMode || !textView.speaking) {
			if (!ttsMode) ttsButton.setVisibility(View.VISIBLE);
			ttsButtons.setVisibility(View.VISIBLE);
			controlsVisible = true;
		}
	}

	/**
	 * Speed is bits 8-15 of slideMode times 20, and a nonzero low byte turns on the toasts; the
	 * show starts by going to slideStartPage.
	 */
	void startSlideShow() {
		if (slideTimer == null) slideTimer = (ProgressBar) findViewById(ViewIds.timer);
		slideTimer.setVisibility(View.VISIBLE);
		slideSpeed = (MainActivity.slideMode >> 8 & 0xff) * 20;
		if ((MainActivity.slideMode & 0xff) > 0) Toast.makeText(this, StringIds.slide_start, Toast.LENGTH_SHORT).show();
		textView.gotoPage(slideStartPage, false, true, false);
	}

	/** Store current preferences */
	boolean savePreferences() {
		if (textView != null) {
			SharedPreferences.Editor edit = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
			edit.putInt("tcolor", textView.getColor());
			edit.putString("bgcolor", textView.colorSpec);
			edit.putInt("tsize", (int) textView.getTextSize());
			edit.putInt("space", (int) (textView.getLineSpace() * 100) - 100);
			String font = textView.getTypeFace();
			if (font != null && !font.startsWith("embed")) {
				edit.putString("font", font.equals("custom") ? "custom" + textView.customFontPath : font);
			}
			edit.putBoolean("bold", textView.isBold());
			edit.putBoolean("shadow", textView.isShadowed());
			edit.putBoolean("italic", textView.isItalic());
			edit.putInt("paging2", MainActivity.askFlags);
			edit.putFloat("twidth", textView.textPaint.getTextScaleX());
			edit.putInt("padding", textView.getPaddingLeft() | (textView.getPaddingTop() << 16));
			edit.putInt("tarrow", arrowStyle);
			edit.putInt("iarrow", arrowStyle);
			edit.putInt("playbottom", playBottom);
			edit.putString("lastfiles", MainActivity.lastFiles);
			edit.putBoolean("underline", textView.isUnderlined());
			MainActivity.writeSettings(edit);
			edit.apply();
			return true;
		}
		return false;
	}

	void toggleTtsView() {
		if (isTtsShown()) ReaderView.showMoveHint(this, textView, playButton, ttsButton);
		else ReaderView.hideMoveHint(this);
	}

	boolean isPageButtonsShown() {
		return pageButtons != null && pageButtons.isShown();
	}

	boolean hasEmbedFont() {
		return ReaderView.embedFonts.containsValue(textView.textPaint.getTypeface());
	}

	/** Hides the picture that the page showed enlarged. */
	void launchImageViewer() {
		closeImage(null);
	}

	/** Auto paging goes on after a reload, from the top line when restore is set. */
	void updateAutoScroll(boolean restore) {
		if (restore) textView.scrollPosition = 0;
		textView.autoScrollMode = 1;
	}

	/** The seek panel has moved the page: the panel goes away. */
	void finishSeek() {
		if (textView.panelShown) textView.hidePanel();
	}

	void closeMenus() {
		closeOptionsMenu();
	}

	/** Dims the page buttons, or brings them back. */
	void hideControls(boolean hide) {
		refreshButtonAlpha(!hide);
	}

	boolean isTtsShown() {
		return ttsButtons != null && ttsButtons.isShown();
	}

	/**
	 * Moves the view's first line and character offset to the given position before asking for the
	 * next speech text, so the call changes the view's position.
	 */
	@Override
	public String getString2(int line, int offset) {
		textView.firstVisibleIndex = line;
		textView.charOffset = offset;
		return textView.getNextSpeech();
	}

	/**
	 * The five values are first line, character offset, cursor line, column gap and last line, in
	 * the order getData returns them.
	 */
	@Override
	public void setData(int[] data) {
		textView.firstVisibleIndex = data[0];
		textView.charOffset = data[1];
		textView.cursorLine = data[2];
		textView.columnGap = data[3];
		textView.lastLineIndex = data[4];
	}

	@Override
	public int[] getData() {
		return new int[] { textView.firstVisibleIndex, textView.charOffset, textView.cursorLine, textView.columnGap, textView.lastLineIndex };
	}

	@Override
	public void setPair(int first, int second) {
	}

	/**
	 * Pausing stores the remaining ms in slideDeadline and resuming adds the current time back;
	 * e.g. a deadline of 16000 paused at 11000 keeps 5000 and resumed at 20000 becomes 25000.
	 * Resume also recomputes the page from charStart / linesPerPage.
	 */
	void toggleSlide() {
		if (!slidePaused) {
			slideRunning = false;
			slidePaused = true;
			if ((MainActivity.slideMode & 0xff) > 0) Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT).show();
			slideDeadline -= System.currentTimeMillis();
		} else {
			slideDeadline += System.currentTimeMillis();
			slideStartPage = textView.charStart / textView.linesPerPage;
			slideRunning = true;
			slidePaused = false;
		}
	}

	/**
	 * Key for the current book: URI and title joined by a tab.
	 */
	@Override
	public String getBookKey() {
		return textView.textSource.getUri() + "\t" + textView.textSource.getTitle();
	}

	/**
	 * Inside a session this pauses with the given cause, except type 1 while speaking, which only
	 * shows a toast. Outside it, speech resumes only when the stored cause equals type or both fit
	 * in the low 24 bits; e.g. cause 32 resumes on type 4, while cause 0x1000000 needs type
	 * 0x1000000. Auto scrolling is stopped before speaking.
	 */
	void pauseOrResumeTts(int type) {
		if (ttsMode) {
			if (textView.speaking && type == 1) Toast.makeText(this, StringIds.needstop, Toast.LENGTH_SHORT).show();
			else {
				ttsPaused = true;
				TtsSettingsController.pauseCause = type;
				TextViewView.counter = 0;
				if (textView.active) {
					textView.stopTts();
					applyWakeLock(true, false);
				} else textView.stopTts();
				if (TtsService.instance != null) TtsService.instance.showPlaybackNotification(false, TextViewActivity.class);
			}
		} else {
			int cause = TtsSettingsController.pauseCause;
			if (cause == type || (cause & ~0xffffff) == 0 && (type & ~0xffffff) == 0) {
				if (textView.isScrolling()) {
					textView.scrollPosition = 0;
					textView.scrollSpeed = 0;
				}
				if (audioController != null) audioController.restart();
				textView.startSpeech();
				TtsSettingsController.pauseCause = 0;
			}
		}
	}

	/**
	 * Pauses only the first time; a later cause 0x1000000 replaces a stored focus-loss cause 32.
	 */
	void pauseTts(int cause) {
		if (ttsMode && !ttsPaused) {
			ttsPaused = true;
			TtsSettingsController.pauseCause = cause;
			TextViewView.counter = 0;
			if (textView.active) {
				textView.stopTts();
				applyWakeLock(true, false);
				saveHistory();
				if (MainActivity.backupAccount != null) savePreferences();
			} else textView.stopTts();
		} else if (ttsPaused && TtsSettingsController.pauseCause == 32 && cause == 0x1000000) {
			TtsSettingsController.pauseCause = cause;
		}
	}

	/**
	 * For the multiple form, accepting sets bit 0x2000 of fontIndex unless the do-not-show box is
	 * checked, which clears it; the bit also presets that box. Then the document is reopened with
	 * mode 8, or 2 for the single-chapter form.
	 */
	public void showEpubOpenDialog(final boolean multiple) {
		MessageDialog dialog = new MessageDialog(this,
				getString(multiple ? StringIds.epuballopen : StringIds.epubchapteropen),
				multiple ? AppUtils.toStyledText(getString(StringIds.epuballopen2)) : getString(StringIds.epuballopen3),
				getString(StringIds.ook), false, true, multiple, getString(StringIds.info), false) {
			@Override
			public void onNegative() {
				if (dismissed) BrowserUtils.openUrl(TextViewActivity.this, "https://blog.example/reader/223102565836");
			}

			@Override
			public void onPositive() {
				if (multiple) {
					MainActivity.fontIndex = isDoNotShowAgain() ? (MainActivity.fontIndex & ~0x2000) : (MainActivity.fontIndex | 0x2000);
					MainActivity.saveSettings(TextViewActivity.this);
				}
				reopenMode = multiple ? 8 : 2;
				reopenMe(null);
			}
		};
		dialog.setMessage(getString(StringIds.seperateline), (MainActivity.fontIndex & 0x2000) != 0);
		dialog.showDialog();
	}

	/**
	 * Suppressed by bit 0x4000 of fontIndex; accepting reopens in mode 2.
	 */
	public void showReopenDialog() {
		if ((MainActivity.fontIndex & 0x4000) != 0) return;
		new MessageDialog(this, getString(StringIds.reopen), getString(StringIds.epuballopen4), getString(StringIds.epubchapteropen), false, true, true, getString(StringIds.info), false) {
			@Override
			public void onNegative() {
				if (!isDoNotShowAgain()) {
					MainActivity.fontIndex |= 0x4000;
					MainActivity.saveSettings(TextViewActivity.this);
				}
				if (dismissed) BrowserUtils.openUrl(TextViewActivity.this, "https://blog.example/reader/223102565836");
			}

			@Override
			public void onPositive() {
				reopenMode = 2;
				if (!isDoNotShowAgain()) {
					MainActivity.fontIndex |= 0x4000;
					MainActivity.saveSettings(TextViewActivity.this);
				}
				reopenMe(null);
			}
		}.showDialog();
	}

	/**
	 * Time is max(2, countWords() * 60 / slideSpeed) seconds, fixed at 2 for single-line sources;
	 * the bar has ten steps per second, e.g. 300 counted characters at 200 give 90 s and 900
	 * steps.
	 */
	void startSlideProgress() {
		if (slideTimer == null) return;
		slideTimer.setVisibility(View.VISIBLE);
		slideRunning = true;
		slidePaused = false;
		int sec = 2;
		if (textView.textSource.getLineCount() != 1) sec = Math.max(2, countWords() * 60 / slideSpeed); // Images use a fixed time
		slideDeadline = System.currentTimeMillis() + sec * 1000L;
		int steps = sec * 10;
		slideTimer.setMax(steps);
		slideTimer.setProgress(steps);
	}

	/**
	 * Marks the show active on its first running tick; when time is up it turns one page, with
	 * animation unless bit 24 of slideMode is set, or stops at the last page and hands over to
	 * end-of-text handling.
	 */
	void updateSlideProgress() {
		if (slideTimer == null) return;
		if (!slideRunning) return;
		slideActive = true;
		int ms = (int) (slideDeadline - System.currentTimeMillis());
		if (ms <= 0) {
			slideRunning = false;
			int page = textView.pageIndex2;
			if (page + 1 < textView.pageCount) {
				// Unless slideOptions bit 24 (page animation off) is set, the page turns with
				// animation; at the last page the show stops.
				if ((MainActivity.slideMode & 0x1000000) == 0) textView.advance(true);
				else textView.setView(page + 1);
			} else {
				stopSlideShow();
				textView.handleEndOfText(true);
			}
		} else {
			slideTimer.setProgress(ms / 100);
		}
	}

	/**
	 * Dims only when asked and no overlay is open; showing restarts the 1200 ms dimming delay.
	 * Nothing changes while the page buttons are hidden.
	 */
	public void refreshButtonAlpha(boolean active) {
		if (!isPageButtonsShown()) return;
		if (!active && !textView.overlayShown) {
			controlsVisible = false;
			buttonAlpha = 64;
		} else {
			controlsShownAt = System.currentTimeMillis();
			controlsVisible = true;
			buttonAlpha = 255;
		}
		applyButtonAlpha();
	}

	/**
	 * Stored orientation 4 maps to 10, the platform's full-sensor value; other values are passed
	 * on unchanged.
	 */
	void applyOrientation() {
		int ori = MainActivity.orientation;
		setRequestedOrientation(ori == 4 ? 10 : ori);
	}

	/**
	 * Logs a SELECT_CONTENT analytics event with format, extension, source and size range; "TV-LA"
	 * marks a launcher open and "TV-MA" the rest, and any failure is ignored.
	 */
	void logSelectContent(BookSource doc) {
		try {
			Bundle params = new Bundle();
			String ext = AppUtils.getExtension(doc.getName());
			params.putString("item_category", BrowserUtils.getFormatCode(ext));
			params.putString("item_category2", ext);
			params.putString("item_category3", AppUtils.describeUriSource(doc.getUri(), this));
			params.putString("item_variant", AppUtils.formatSizeRange(doc.size2()));
			params.putString("content_type", fromLauncher ? "TV-LA" : "TV-MA");
			FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
		} catch (Exception e) {
		}
	}

	/**
	 * Both cancel and a preset store the show-again box in bit 0x10 of viewMode, then go on to the
	 * next guide in the same order as the focus handler.
	 */
	void showBrightnessDialog() {
		new BrightnessDialogBase(this) {
			@Override
			public void onCancelled() {
				MainActivity.viewMode = isShowAgainChecked() ? (MainActivity.viewMode | 0x10) : (MainActivity.viewMode & ~0x10);
				MainActivity.saveSettings(TextViewActivity.this);
				if (!historyFound && !openedNext && (MainActivity.viewMode & 2) > 0) showOrientationDialog();
				else if (askRewind) {
					askRewind = false;
					showRewindPrompt();
				} else if (!historyFound && !openedNext && (MainActivity.viewMode & 8) > 0) showCharsetChooser(false);
				else if (!MainActivity.noticeShown) MainActivity.noticeShown = AppUtils.showRatingIfNeeded(TextViewActivity.this);
			}

			@Override
			public void selectPreset(int ndx) {
				super.selectPreset(ndx);
				MainActivity.viewMode = isShowAgainChecked() ? (MainActivity.viewMode | 0x10) : (MainActivity.viewMode & ~0x10);
				MainActivity.saveSettings(TextViewActivity.this);
				if (!historyFound && !openedNext && (MainActivity.viewMode & 2) > 0) showOrientationDialog();
				else if (askRewind) {
					askRewind = false;
					showRewindPrompt();
				} else if (!historyFound && !openedNext && (MainActivity.viewMode & 8) > 0) showCharsetChooser(false);
				else if (!MainActivity.noticeShown) MainActivity.noticeShown = AppUtils.showRatingIfNeeded(TextViewActivity.this);
			}
		}.showDialog();
	}

	/** @return true if the only embedded font was applied */
	boolean selectEmbedFont(boolean needGuide) {
		// A single embedded font is applied at once; otherwise the dialog is posted to the UI
		// thread, since this may run in the background.
		if (ReaderView.embedFonts.size() == 1) {
			textView.setNamedFont((String) ReaderView.embedFonts.keySet().iterator().next());
			return true;
		}
		runOnUiThread(() -> showEmbedFontDialog(needGuide));
		return false;
	}

	void showCharsetChooser(boolean forceDoc) {
		if (textView.textSource == null) return;
		// Sources with position 16 skip the chooser unless forceDoc is set.
		if (!forceDoc && textView.textSource.getPosition() == 16) return;
		showCharsetDialog(this, textView.getTextInterface());
	}

	void adjustLastSearchPosition() {
		// When the speech line falls within the last-search bar's band near the bottom, the bar's
		// bottom margin grows to its own height plus 115 dp; otherwise it stays 110 dp.
		int searchh = getResources().getDimensionPixelSize(DimenResources.maru_search_height) + AppUtils.dpToPx(this, 10.0f);	// Last search view height
		int bottom = textView.getHeight() - AppUtils.dpToPx(this, 110.0f) - searchh;
		int vPos = textView.getLineY(textView.speechLine);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lastSearchView.getLayoutParams();
		params.bottomMargin = vPos >= bottom && vPos - textView.lineHeight <= bottom + searchh ? searchh + AppUtils.dpToPx(this, 115.0f) : AppUtils.dpToPx(this, 110.0f);
		lastSearchView.setLayoutParams(params);
	}

	void openColorSetup() {
		// Colour setup is refused in multi-window mode.
		if (isInMultiWindowMode()) {
			new MessageDialog(this, getString(StringIds.warning), getString(StringIds.nosupportpopup), false, false).showDialog();
			return;
		}
		Intent intent = new Intent(this, ColorSetupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", decorView.getWidth());
		startActivity(intent);
	}

	public void closeImage(View v) {
		// The bitmap is cleared so the view no longer holds it, then the box is hidden.
		if (imageView != null) {
			imageView.setImageBitmap(null);
			imageBox.setVisibility(View.GONE);
		}
	}

	public void closeLastSearch(View v) {
		SearchActivity.lastQuery = null;
		SearchActivity2.lastResults = null;
		SearchActivity2.resultsCache = null;
		lastSearchView.setVisibility(View.GONE);
	}

	/**
	 * Request 11 carries a menu action: 9 help, 5 orientation, 10 more actions, 13 search, 11 read
	 * aloud and 12 slide settings each return, 15 falls through to finish and others return.
	 * Request 100 unlocks, 15 resets a non-automatic charset and reloads, 42 and 43 enable writing
	 * for editing, and 44 finishes with the file after delete or release; only 11 with 15 and 16
	 * with a file reach finish(). Any Throwable is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			if (requestCode == 11) {
				if (intent == null) return;
				int msg = intent.getIntExtra("action", 0);
				if (msg == 9) {
					openHelp(this);
					return;
				} else if (msg == 5) {
					V14MenuActivity.showOrientationDialog(this, new Runnable() {
						@Override
						public void run() {
							applyOrientation();
						}
					});
					return;
				} else if (msg == 10) {
					showMore(null);
					return;
				} else if (msg == 13) {
					if (textView.textSource.getLineCount() != 1) textView.showSearchDialog(true);
					else new MessageDialog(this, getString(StringIds.searchtxt), getString(StringIds.notsupportimage2), false, false).showDialog();
					return;
				} else if (msg == 11) {
					if (textView.textSource.getLineCount() != 1) textView.startReading(true);
					else new MessageDialog(this, getString(StringIds.tts), getString(StringIds.notsupportimage), false, false).showDialog();
					return;
				} else if (msg == 12) {
					new SlideSettingsPopup(this, textView.pageIndex2, StringIds.slideshow_desc2).resizeDialog();
					return;
				} else if (msg != 15) return;
			} else if (requestCode == 100) {
				unlocked = true;
				scheduleStartup();
				return;
			} else if (requestCode == 15) {
				if (resultCode == RESULT_OK) {
					needsReload = true;
					if (textView.textSource.getIndex() != 1) textView.textSource.select(null);
				}
				return;
			} else if (requestCode == 16) {
				// Without a "file" extra the result means reload, optionally followed by replace
				// text; with one, it is passed to the caller before finishing.
				if (intent == null || resultCode != RESULT_OK) return;
				String file = intent.getStringExtra("file");
				if (file == null) { // Reload
					needsReload = true;
					final String source = intent.getStringExtra("replace");
					if (source != null) {
						pendingAction = new Runnable() {
							@Override
							public void run() {
								textView.openReplaceText(source, true);
							}
						};
					}
					return;
				}
				Intent data = new Intent();
				data.putExtra("file", file);
				data.putExtra("force-textviewer", true);
				setResult(RESULT_OK, data);
			} else if (requestCode == 42) {
				if (intent != null && resultCode == RESULT_OK) {
					Uri uri = intent.getData();
					// Above API 29 the picked URI is accepted without the volume match check.
					if (uri != null && (Build.VERSION.SDK_INT > 29 || StorageHelper2.verifyVolumeMatch(this, uri, textView.textSource.getUri().getPath()))) {
						StorageHelper2.setUriWritable(this, uri, true);
						textView.startEdit(false, 6);
					}
				}
				return;
			} else if (requestCode == 43) {
				if (intent != null && resultCode == RESULT_OK) {
					Uri uri = intent.getData();
					if (uri != null && (Build.VERSION.SDK_INT > 29 || StorageHelper2.verifyVolumeMatch(this, uri, textView.textSource.getUri().getPath()))) {
						StorageHelper2.setUriWritable(this, uri, true);
						textView.startEdit(false, 8);
					}
				}
				return;
			} else if (requestCode == 44) {
				if (textView != null) {
					final Uri uri = textView.textSource.getUri();
					if (intent == null) {
						CharSets.deletefile(Collections.singletonList(new File(uri.getPath())), this, true, new Runnable() {
							@Override
							public void run() {
								textView.finishWithFile(uri, true, false);
							}
						});
						return;
					}
					StorageHelper2.releaseVolume(intent.getData(), this, uri, new Runnable() {
						@Override
						public void run() {
							textView.finishWithFile(uri, true, false);
						}
					});
				}
				return;
			} else return;
			finish();
		} catch (Throwable e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		// The view is laid out again and the position saved; once focused, the ad is rebuilt after
		// layout, and with dirCount below 10 the old banners are destroyed first.
		super.onConfigurationChanged(newconfig);
		AppUtils.applyLocale(this);
		if (textView != null) {
			textView.relayout();
			saveHistory();
		}
		if (windowFocused) {
			AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
				@Override
				public void run() {
					if (MainActivity.dirCount < 10) AdBannerController.destroyInstances();
					startAd();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A saved state means a recreation: the "history" extra is dropped so stored history is
		// used, and the saved line is kept only for the same screen size. Without one, a line left
		// in restoreLine by returnFileToCaller is taken once.
		super.onCreate(savedInstanceState);
		restored = false;
		displayKey = AppUtils.getScreenSizeString(this);
		instance = this;
		MainActivity.setCurrentActivity(this);
		if (savedInstanceState != null) {
			restored = savedInstanceState.getLong("destroy-temp", 0) > 0;
			getIntent().removeExtra("history");
			if (displayKey.equals(savedInstanceState.getString("_display_"))) savedLine = savedInstanceState.getInt("_currentLine_", 0);
			AdBannerController.initOnce(this, true);
		} else {
			if (restoreLine > 0) {
				savedLine = restoreLine;
				restoreLine = 0;
			}
		}
		initView();
	}

	/**
	 * Returning true lets the platform call onPrepareOptionsMenu on the menu key.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Receivers are unregistered with exceptions ignored, since initView may have returned before
	 * registering. stopped ends the tick thread, the embed font is forgotten unless reopening, and
	 * the document is closed only when finishing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(ttsReceiver);
		} catch (Exception e) {
		}
		if (audioController != null) {
			audioController.stopPlayer();
			audioController.release();
			audioController = null;
		} else if (audioFocusListener != null) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
			audioFocusListener = null;
		}
		try {
			TextPaginator.recycle(textView.pageLayout);
			savePreferences();
		} catch (Exception e) {
		}

		stopped = true;
		if (!reopening) ReaderView.lastEmbedFont = null;
		if (textView != null) {
			textView.releaseTimers();
			if (isFinishing()) releaseDocument();
		}
		System.gc();
	}

	/**
	 * Mouse wheel down (negative axis) turns forward and up turns back in paged mode; with a
	 * scroll layout it scrolls by two steps.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (textView != null && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL) {
			if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
				if ((MainActivity.textLayoutFlags & 0xff) <= 0) textView.advance(true);
				else textView.scrollByStep(-textView.scrollStep * 2);
			} else {
				if ((MainActivity.textLayoutFlags & 0xff) <= 0) textView.advance(false);
				else textView.scrollByStep(textView.scrollStep * 2);
			}
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		lastInteraction = SystemClock.uptimeMillis();
		// Volume keys turn pages only when any of askFlags bits 0x40, 0x200, 0x1000 or 8 is set;
		// during background read-aloud they go to the system. Bit 0x2000 of actionFlags drops
		// presses within 400 ms of the last.
		if ((MainActivity.askFlags & 0x40) != 0 || (MainActivity.askFlags & 0x200) != 0
				|| (MainActivity.askFlags & 0x1000) != 0 || (MainActivity.askFlags & 8) != 0) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (ttsBackground) return super.onKeyDown(keyCode, event);
				if ((MainActivity.actionFlags & 0x2000) != 0) {
					if (lastVolumeKey >= 0 && SystemClock.uptimeMillis() - lastVolumeKey > 400) {
						lastVolumeKey = -1;
						// Volume down goes forward unless bit 0x1000000 is set and 0x40000000 is
						// clear; volume up goes forward when either bit is set, so by default down
						// is next page and up is previous.
						if ((MainActivity.actionFlags & 0x40000000) != 0 || (MainActivity.actionFlags & 0x1000000) == 0) textView.advance(true);
						else textView.advance(false);
						lastVolumeKey = SystemClock.uptimeMillis();
					}
				} else if ((MainActivity.actionFlags & 0x40000000) != 0 || (MainActivity.actionFlags & 0x1000000) == 0) textView.advance(true);
				else textView.advance(false);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (ttsBackground) return super.onKeyDown(keyCode, event);
				if ((MainActivity.actionFlags & 0x2000) != 0) {
					if (lastVolumeKey >= 0 && SystemClock.uptimeMillis() - lastVolumeKey > 400) {
						lastVolumeKey = -1;
						if ((MainActivity.actionFlags & 0x40000000) != 0 || (MainActivity.actionFlags & 0x1000000) != 0) textView.advance(true);
						else textView.advance(false);
						lastVolumeKey = SystemClock.uptimeMillis();
					}
				} else if ((MainActivity.actionFlags & 0x40000000) != 0 || (MainActivity.actionFlags & 0x1000000) != 0) textView.advance(true);
				else textView.advance(false);
				return true;
			}
		}
		// Outside a speech session back stops a slide show, then closes an enlarged image, and
		// only then finishes with a "closed" result; inside one it ends speech and restores the
		// wake lock.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!ttsMode && !ttsPaused) {
				if (slideShow) {
					slideShow = false;
					TextViewView.counter = 0;
					stopSlideShow();
					return true;
				}
				if (imageBox != null && imageBox.getVisibility() == View.VISIBLE) {
					closeImage(null);
					return true;
				}
				Intent result = new Intent();
				result.putExtra("closed", true);
				setResult(RESULT_OK, result);
				finish();
				return true;
			}
			TextViewView.counter = 0;
			ttsMode = true;
			ttsPaused = false;
			textView.stopTts();
			applyWakeLock(true, false);
			return true;
		}
		// The headset button toggles speech with cause 2, or pauses or resumes a slide show.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			if (ttsMode || ttsPaused) { // Pause or resume from the headset
				pauseOrResumeTts(2);
				return true;
			}
			if (slideShow) {
				toggleSlide();
				return true;
			}
		} else {
			// The shared key handler goes first; keyboard mode pages with arrows and page keys,
			// Tab is always consumed and opens options only with Ctrl, and Ctrl+N or Ctrl+P toggle
			// speech or the slide show or else turn a page, ignored while the archive loader is
			// busy.
			if (AppUtils.handleKeyEvent(this, event, StringIds.keyboarddesc_viewer)) return true;
			if (MainActivity.keyboardMode > 0) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
					textView.advance(false);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
					textView.advance(true);
					return true;
				}
			}
			if (keyCode == KeyEvent.KEYCODE_TAB) {
				if (event.isCtrlPressed()) showOpt(null);
				return true;
			}
			if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
				if (ArchiveLoader.isBusy(this)) return true;
				if (ttsMode || ttsPaused) pauseOrResumeTts(8);
				else if (slideShow) toggleSlide();
				else textView.advance(true);
				return true;
			}
			if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P) {
				if (ArchiveLoader.isBusy(this)) return true;
				if (ttsMode || ttsPaused) pauseOrResumeTts(8);
				else if (slideShow) toggleSlide();
				else textView.advance(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (textView != null) {
			// With a timer set, speech goes on in the background and a toast names the duration,
			// with -1 meaning until the end; otherwise the view pauses, speech stops and overlays
			// close.
			if (ttsBackground && textView.highlightMode != 0) { // Keep reading with the screen off
				textView.active = false;
				textView.lastSpeakTime = SystemClock.uptimeMillis();
				int timer = textView.highlightMode;
				if (timer == -1) Toast.makeText(this, StringIds.keeptts_descend, Toast.LENGTH_SHORT).show();
				else if (timer == 7200000) Toast.makeText(this, StringIds.keeptts_desc2h, Toast.LENGTH_SHORT).show();
				else if (timer == 3600000) Toast.makeText(this, StringIds.keeptts_desc1h, Toast.LENGTH_SHORT).show();
				else if (timer == 1800000) Toast.makeText(this, StringIds.keeptts_desc30m, Toast.LENGTH_SHORT).show();
				textView.invalidate();
			} else {
				if (isBook) { // Release text cache
					((BookPageSource) textView.textSource).clearTableSearch();
					if (isFinishing()) ReaderView.embedFonts.clear();
				}
				textView.pauseView();
				if (ttsPaused && textView.highlightMode == 0) {
					ttsMode = true;
					ttsPaused = false;
				}
				textView.stopTts();
				if (textView.overlayShown) textView.hideOverlay();
				if (textView.panelShown) textView.hidePanel();
			}
			if (systemUiChanged) textView.restoreSystemUi();
			if (slideShow) {
				slideShow = false;
				stopSlideShow();
			}
			// historyState -2 just saves, values below 2 become 0 when saved and 1 when not, and 2
			// (locked) is left as is; search results are dropped when finishing.
			try {
				if (historyState == -2) saveHistory();
				else if (historyState < 2) historyState = saveHistory() ? 0 : 1;
				savePreferences();
				if (isFinishing()) {
					SearchActivity2.lastResults = null;
					SearchActivity2.resultsCache = null;
				}
			} catch (Exception e) {
			}
		}
		lastInteraction = 0;
		// The keep-screen-on flag is cleared on every pause; restoreViewState sets it again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		lastInteraction = SystemClock.uptimeMillis();
		Intent intent;
		int flags;
		if ((MainActivity.menuButton & 0xff00) != 256 && (MainActivity.menuButton & 0xff00) != 768) {
			intent = new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout", LayoutIds.textmenu_bottom);
			flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		} else {
			intent = new Intent(this, FSTextActivity.class);
			intent.putExtra("menu", Boolean.TRUE);
			intent.putExtra("file", textView.textSource.getUri());
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		intent.setFlags(flags);
		intent.putExtra("class", "TextViewActivity");
		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent, 11);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 confirms the permission and shows the notice; code 50 records whether
		// notifications are allowed, always true below API 33, and runs the stored callback once.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, StringIds.perm_ok, Toast.LENGTH_SHORT).show();
				AudioPlayerController.showKeepAliveNotice(this);
			}
		} else if (requestCode == 50) {
			notificationAllowed = Build.VERSION.SDK_INT < 33 || ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();
			Runnable runnable = TtsSettingsController.permissionCallback;
			if (runnable != null) {
				runnable.run();
				TtsSettingsController.permissionCallback = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		// A locked viewer sets historyState 2 and opens the lock screen, whose result code 100
		// unlocks it.
		if (!fromMain && !unlocked) {
			historyState = 2;
			if (!isFinishing()) AppUtils.startLockScreen(this);
			return;
		}
		inMultiWindow = isInMultiWindowMode();
		lastInteraction = SystemClock.uptimeMillis();
		try {
			applyOrientation();
			showHelpOnce();
			restoreViewState();
		} catch (NullPointerException e) {
			initView();
			restoreViewState();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The stamp marks a recreation for onCreate; the line is saved only outside multi-window
		// and past the first line, and historyState -1 lets startup run again.
		outState.putLong("destroy-temp", System.currentTimeMillis());
		if (textView != null && !ttsBackground) {
			if (!inMultiWindow && textView.charStart > 0) {
				outState.putInt("_currentLine_", textView.charStart);
				outState.putString("_display_", displayKey);
			}
			historyState = -1;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Startup sync is skipped while reopening, locked, reading aloud, in a slide show, or when
		// bit 0x1000 of the intent's "opt" extra is set.
		if (isFinishing() || reopening) return;
		if (!fromMain && !unlocked) return;
		ActivityTracker.syncOnStart(false, this, null);
		if (ttsMode || ttsBackground || slideActive || (getIntent().getIntExtra("opt", 0) & 0x1000) != 0) return;
		AdBannerController.ensureInit(this);
		scheduleStartup();
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityClosed(this, historyState != -2);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		windowFocused = hasFocus;
		// Losing focus only stops ad refreshing.
		if (!hasFocus) {
			if (adBanner != null) adBanner.stopRefresh();
			return;
		}
		if (!fromMain && !unlocked) return;
		if (MainActivity.keyboardMode > 0 && keyboardDummy != null) keyboardDummy.requestFocus();
		// The edit and replace extras are removed once used, so editing (modes 6 and 8) starts
		// only on the first focus of a fresh activity.
		if (!restored) {
			if (getIntent().getBooleanExtra("edit", false)) {
				getIntent().removeExtra("edit");
				if (textView != null) textView.startEdit(true, 6);
				return;
			} else if (getIntent().getBooleanExtra("replace", false)) {
				getIntent().removeExtra("replace");
				if (textView != null) textView.startEdit(true, 8);
				return;
			}
		}
		if (restoreWakeLock) {
			restoreWakeLock = false;
			applyWakeLock(true, false);
		}
		ImageViewView.layoutButtons(MainActivity.arrowType >> 16 & 0xff, prevButton, nextButton, pageButtons, this);
		startAd();
		// A pending reload refreshes, reloads in the background, runs pendingAction and ends this
		// focus handling.
		if (needsReload) {
			needsReload = false;
			if (textView == null) return;
			textView.refreshView();
			AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					AppUtils.runWithProgress(new Runnable() {
						@Override
						public void run() {
							textView.reload();
							if (pendingAction != null) {
								pendingAction.run();
								pendingAction = null;
							}
							AppUtils.dismissQuietly(dialog);
						}
					}, TextViewActivity.this);
				}
			});
			return;
		}

		if (textView == null || textView.textSource == null) return;
		// Reopening counts as a guide already shown.
		guideShown |= reopening;
		if (!guideShown) {
			// For archives not from the launcher, an odd kinds value above 1 offers opening all
			// entries with a label by value (7 text and EPUB, 5 EPUB, else text), once per
			// viewerFlags bit 0x10000000 and without history; kinds 1 offers the image viewer.
			if (textView.textSource.getPosition() == 4 && !fromLauncher) {
				int kinds = ((ArchiveDocument) textView.textSource).getContentKinds();
				if (kinds > 1 && (kinds % 2) == 1
						&& (MainActivity.viewerFlags & 0x10000000) == 0
						&& !historyFound) {
					guideShown = true;
					String filter = kinds == 7 ? getString(StringIds.text) + "+EPUB" : kinds == 5 ? "EPUB" : getString(StringIds.text);
					new MessageDialog(this, getString(StringIds.guide), getString(StringIds.launchasimage2), getString(StringIds.all), filter) {
						@Override
						public void onPositive() {
							MainActivity.viewerFlags |= 0x10000000;
							MainActivity.saveSettings(TextViewActivity.this);
							Intent result = new Intent();
							String file;
							if (textView.textSource.getPosition() == 16) {
								file = ArchiveDocument.getArchivePath(TextViewActivity.this, textView.textSource.getUri().getPath());
							} else {
								file = textView.textSource.getUri().getPath();
							}
							result.putExtra("file", file);
							result.putExtra("force-textviewer", true);
							result.putExtra("delete-history", true);
							result.putExtra("archive", true);
							setResult(RESULT_OK, result);
							finish();
						}
					}.showDialog();
				} else if (kinds == 1) { // Images only
					guideShown = true;
					new MessageDialog(this, getString(StringIds.guide), getString(StringIds.launchasimage), getString(StringIds.imageviewer), getString(StringIds.closefile)) {
						@Override
						public void onNegative() {
							if (dismissed) finish();
						}

						@Override
						public void onPositive() {
							Intent data = new Intent();
							data.putExtra("file", textView.textSource.getUri().getPath());
							data.putExtra("force-imageviewer", true);
							data.putExtra("delete-history", true);
							setResult(RESULT_OK, data);
							finish();
						}
					}.showDialog();
				}
			}
			// At most one guide is chosen, in order: embed font for a two-line source, brightness,
			// orientation, rewind, charset, page-arrow guide, charset failure, page animation
			// guide, book guide, then the rating notice.
			guides: {
				if (guideShown) break guides;
				if (bookMode < 4 && embedFontMode == 0 && ReaderView.embedFonts.size() > 0
						&& textView.textSource.getLineCount() == 2 && !hasEmbedFont()) {
					guideShown = true;
					offerEmbedFont();
				} else if ((MainActivity.viewMode & 1) > 0
						&& ((MainActivity.viewMode & 0x10) == 0
						|| (MainActivity.viewMode & 0x10) > 0 && BrightnessDialogBase.isAutoBrightness())) {
					guideShown = true;
					showBrightnessDialog();
				} else if (!historyFound && !openedNext && (MainActivity.viewMode & 2) > 0) {
					guideShown = true;
					showOrientationDialog();
				} else if (askRewind) {
					askRewind = false;
					showRewindPrompt();
				} else if (!historyFound && !openedNext && (MainActivity.viewMode & 8) > 0) {
					guideShown = true;
					showCharsetChooser(false);
				} else {
					// The arrow guide appears once, when stateFlags bit 0x4000 is clear and page
					// buttons are enabled by any of askFlags bits 4, 0x20, 0x800 or 0x100.
					if ((MainActivity.stateFlags & 0x4000) == 0
							&& ((MainActivity.askFlags & 4) != 0 || (MainActivity.askFlags & 0x20) != 0
							|| (MainActivity.askFlags & 0x800) != 0 || (MainActivity.askFlags & 0x100) != 0)) {
						guideShown = true;
						MainActivity.stateFlags |= 0x4000;
						MainActivity.saveSettings(this);
						new MessageDialog(this, getString(StringIds.selectact2), AppUtils.toStyledText(getString(StringIds.guide_arrow)), getString(StringIds.showsetting), getString(StringIds.info)) {
							@Override
							public void onNegative() {
								if (dismissed) BrowserUtils.openUrl(TextViewActivity.this, "https://blog.example/reader/221053971554");
							}

							@Override
							public void onPositive() {
								ImageViewView.showArrowMenu(TextViewActivity.this, textView, prevButton, nextButton, pageButtons);
							}
						}.showDialog();
						break guides;
					}
					if (textView.textSource.getLineCount() == 2 && (MainActivity.viewMode & 8) == 0
							&& (MainActivity.textFlags & 1) == 0
							&& textView.textSource.getIndex() == -1) {
						guideShown = true;
						MainActivity.textFlags |= 1;
						MainActivity.saveSettings(this);
						new MessageDialog(this, getString(StringIds.charset), getString(StringIds.charsetfail).replace("{0}", AppUtils.getCharsetForLocale()), getString(StringIds.showsetting)) {
							@Override
							public void onPositive() {
								showCharsetChooser(false);
							}
						}.showDialog();
					} else if (!showEpubGuide) {
						// The animation guide needs API above 28, more than ten runs, paging
						// animation bits and a clear textFlags bit 2, which it then sets.
						if (Build.VERSION.SDK_INT > 28 && MainActivity.runCount > 10 && (MainActivity.recentFileFlags & 0x100) == 0 && (MainActivity.textFlags & 2) == 0
								&& ((MainActivity.askFlags & 0x10) != 0 || (MainActivity.askFlags & 0x20) != 0
								|| (MainActivity.askFlags & 0x40) != 0 || (MainActivity.askFlags & 0x2000) != 0)) {
							guideShown = true;
							MainActivity.textFlags |= 2;
							MainActivity.saveSettings(this);
							new MessageDialog(this, getString(StringIds.ani), getString(StringIds.curl2guide), getString(StringIds.showsetting)) {
								@Override
								public void onPositive() {
									Intent i = new Intent(TextViewActivity.this, PrefActivity.class);
									i.putExtra("popup", "dorvitra_ani");
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
									startActivity(i);
								}
							}.showDialog();
							break guides;
						}
						if (!MainActivity.noticeShown && !slideShow && !ttsMode) guideShown = MainActivity.noticeShown = AppUtils.showRatingIfNeeded(this);
					} else {
						guideShown = true;
						showEpubGuide = false;
						MainActivity.stateFlags |= 0x100000;
						MainActivity.saveSettings(this);
						new MessageDialog(this, getString(StringIds.guide), AppUtils.toStyledText(getString(StringIds.epubguide2)), getString(StringIds.showsetting)) {
							@Override
							public void onPositive() {
								Intent i = new Intent(TextViewActivity.this, PrefActivity.class);
								i.putExtra("popup", "dorvitra_textopt");
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(i);
							}
						}.showDialog();
					}
				}
			}
			// A guide cancels any queued read-aloud or slide show.
			if (ttsMode && guideShown) {
				ttsMode = false;
				TextViewView.counter = 0;
				ReaderView.stopTtsEngine();
			}
			if (slideShow && guideShown) {
				slideShow = false;
				TextViewView.counter = 0;
				stopSlideShow();
			}
		}
		guideShown = true;
		// Read-aloud starts only with an engine: at once when loaded, from onLoaded while loading,
		// and with no engine the session is dropped.
		if (ttsMode) {
			if (!ttsBackground) {
				SpeechEngine engine = ReaderView.ttsEngine;
				if (engine != null) {
					if (textView.loaded) {
						textView.setSpeechEngine(engine);
						textView.startSpeaking(textView.speechStart, null);
						return;
					}
					if (textView.loadState == 1) { // Loading
						textView.onLoaded = () -> reloadSpeech();
					}
					return;
				}
				ttsMode = false;
				TextViewView.counter = 0;
				ReaderView.stopTtsEngine();
			}
			return;
		}
		// A slide show starts now when loaded, or from onLoaded while loading.
		if (slideShow) {
			if (textView.loaded) {
				synchronized (textView) {
					if (!slideActive) startSlideShow();
				}
				return;
			}
			if (textView.loadState == 1) { // Loading
				textView.onLoaded = () -> startSlideIfReady();
			}
		}
	}

	public void reopenMe(View v) {
		// Finishes with the document path as the result; historyState 1 and reopening keep the
		// embed font and suppress startup work while closing.
		Intent intent = new Intent();
		intent.putExtra("file", textView.textSource.getUri().getPath());
		setResult(Activity.RESULT_OK, intent);
		historyState = 1;
		reopening = true;
		finish();
	}

	public void showLastSearch(View v) {
		Intent intent = new Intent(this, SearchActivity2.class);
		intent.putExtra("showfrg", SearchActivity2.showFrg);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("text", SearchActivity.lastQuery);
		intent.putExtra("lastresult", true);
		startActivity(intent);
	}

	public void showMore(View v) {
		if (textView == null) return;
		if ((MainActivity.menuButton >> 8 & 0xff) != 2 && (MainActivity.menuButton >> 8 & 0xff) != 3) textView.showActionMenu(false);
		else textView.showActionMenu(false);
	}

	public void showOpt(View v) {
		lastInteraction = SystemClock.uptimeMillis();
		if (textView.speaking && (ttsMode || ttsPaused)) return;
		startOptionsMenu(false);
	}

	public void showOpt2(View v) {
		lastInteraction = SystemClock.uptimeMillis();
		startOptionsMenu(true);
	}

	public void startAd() {
		// The previous banner stops refreshing first; premium level 0 or below gets a banner,
		// others have banners cleaned up.
		if (adBanner != null) adBanner.stopRefresh();
		if (MainActivity.premiumLevel <= 0) {
			(adBanner = AdBannerController.getInstance(this, adBox, true)).flushPending();
		} else AdBannerController.cleanup(this);
	}

	/** Holds the opened document and its start position */
	public static class OpenResult {
		/**
		 * Set when the content could not be read as a file; needsSpecialReader adds that it is a
		 * book or archive.
		 */
		boolean unreadable;
		boolean historyFound;
		boolean redirected;			// Handed back to the caller or finished
		boolean needsSpecialReader;
		BookSource document;
		/**
		 * A negative value makes the guide sequence show the rewind prompt.
		 */
		int line;
		int subIndex;
		/**
		 * Holds a reason code from openFromUri, 1024 for a "v3:" history match, or field 6 of the
		 * history record, whose bits 8 and 2 pick a book layout.
		 */
		int option;
		String subAnchor;
		String anchor;
		String fontId;
		String errorMessage;
		String[] extras;
	}
}
