package my.download;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reader screen that shows text in a RecyclerView. A periodic tick drives the status line,
 * auto-scroll, the sleep timer and delayed opens. Volume and keyboard keys turn pages, and most
 * state is saved on pause and destroy.
 */
public class TextRecycleViewActivity extends Activity implements ValueStore {
    static TextRecycleViewActivity instance;
    boolean loaded;
    boolean optionsBusy;
    ImageButton playButton;
    boolean scrolling;
    boolean isBookmarked;
    BookSource document;
    int columnWidth;
    boolean fromMain;
    int startPage;
    int pageLength;
    boolean deleteOnClose;
    boolean finishingForReopen;
    int currentChapter;
    boolean adapterBusy;
    int currentChapter2;
    boolean isBusy;
    int bottomMarginEnabled;
    boolean isRestoring;
    int currentLine;
    boolean fullscreen;
    boolean needsRelayout;
    int loadState;
    boolean isSelecting;
    boolean boldEnabled;
    boolean layoutPending;
    boolean fromSearch;
    boolean ready;
    long startTime;
    long lastShowTime;
    boolean resumed;
    long lastTouchTime;
    boolean isEpub;
    boolean menuVisible;
    int pageTurnState;
    int leftPadding;
    // Keep-alive duration for TTS in milliseconds, -1 until the end
    int columnCount;
    int rightPadding;
    MyRecylerView recyclerView;
    int pageCount;
    LinearLayoutManager layoutManager;
    AudioManager.OnAudioFocusChangeListener focusListener;
    int textColor;
    View headerView;
    int closeResult;
    int layoutWidth;
    View bottomBar;
    int bottomBarHeight2;
    int layoutHeight;
    View footerView;
    String currentText;
    View bookmarkButtonView;
    boolean suspended;
    View bottomBar3;
    String fileName;
    boolean autoPlay2;
    boolean autoScrollEnabled;
    View overlayView;
    String baseName;
    Runnable pendingAction3;
    boolean isDirty;
    ImageButton menuButton;
    boolean destroyed;
    Bitmap coverBitmap;
    TextView titleView;
    TextView pageInfoView;
    String filePath;
    TextView timeView;
    private SimpleDateFormat dateFormat;
    ImageView coverView;
    View contentView2;
    boolean canResume;
    long lastReadTime;
    boolean hasBanner;
    boolean isOptionsOpen;
    String bookTitle;
    boolean autoPlay;
    AudioPlayerController audioController;
    boolean hideChrome;
    Integer maxValue;
    boolean isBusy2;
    boolean bold;
    Handler uiHandler = new Handler();
    MyView2.Selection selection = new MyView2.Selection();
    /**
     * -1 means no pending offset. Both are reset to -1 once the ad layout pass has run.
     */
    int pendingStartOffset = -1;
    int pendingEndOffset = -1;
    final int modeDefault;
    final int modeAlternate;
    int pendingMode;
    // Periodic tick: status update, slide step, sleep timer and delayed open
    final Runnable tickRunnable;
    private Date currentDate;
    ArrayList audioFocusListeners;
    Bundle savedState;
    private final Runnable refreshRunnable;
    private int cachedStart;
    private int cachedEnd;
    private final StringBuilder textBuffer;
    // Moves the pending selection into place and turns to the next page
    Runnable advanceRunnable;
    TextPaginator textModel;
    Paint textPaint;

    public TextRecycleViewActivity() {
        modeDefault = 0;
        modeAlternate = 1;
        pendingMode = 0;
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                updateStatus();
                if (autoScrollEnabled) {
                    autoScrollStep();
                }
                // When the timer has run out, the activity finishes and is marked destroyed. The
                // else below then keeps a delayed open from being scheduled on a finishing
                // activity.
                if (ImageViewActivity.isTimerExpired(lastTouchTime)) {
                    Toast.makeText(TextRecycleViewActivity.this, StringIds.timerfinish, Toast.LENGTH_SHORT).show();
                    finish();
                    destroyed = true;
                } else if (autoPlay2 && closeResult < 0 && !finishingForReopen && !isFinishing() && !isDestroyed()
                        && !hasBanner && !optionsBusy && !suspended) {
                    // closeResult must be below 0, which onSaveInstanceState sets (-1). It must
                    // also not be reopening, finishing or destroyed, and no banner, busy options
                    // or suspend may be active.
                    scheduleOpen();
                }
                // The bar is hidden on the first tick more than 1200 ms after lastShowTime.
                // Example: shown at t, tick at t+1000 keeps it, tick at t+1300 hides it.
                if (System.currentTimeMillis() - lastShowTime > 1200L && isOptionsOpen && hideChrome) {
                    bottomBar.setVisibility(View.GONE);
                }
            }
        };
        currentDate = new Date();
        audioFocusListeners = new ArrayList<>();
        savedState = new Bundle();
        refreshRunnable = () -> refreshStatus();
        cachedStart = -1;
        cachedEnd = -1;
        textBuffer = new StringBuilder();
        // nextStart/nextEnd are copied first and then reset to -1, so a pending selection is
        // applied once only. bottomMarginEnabled serves as the current page index: with pageCount
        // 10, page 8 goes to page 9, while page 9 calls onLastPage.
        advanceRunnable = new Runnable() {
            @Override
            public void run() {
                selection.start = selection.nextStart;
                selection.end = selection.nextEnd;
                selection.nextEnd = -1;
                selection.nextStart = -1;
                // State 1 moves to 2 before the page change, so a second run of this runnable
                // takes the finishPageTurn branch instead of turning again.
                if (pageTurnState == 1) {
                    pageTurnState = 2;
                    if (bottomMarginEnabled + 1 < pageCount) {
                        refreshVisibleLines(null);
                        goToPage(bottomMarginEnabled + 1);
                    } else {
                        onLastPage();
                    }
                } else {
                    finishPageTurn();
                }
            }
        };
        textModel = TextPaginator.obtain();
        textPaint = new Paint();
    }

    public void closeLastSearch(View view) {
        SearchActivity.lastQuery = null;
        SearchActivity2.resultsCache = null;
        SearchActivity2.lastResults = null;
        bookmarkButtonView.setVisibility(View.GONE);
    }

    public void goRslv(View view) {
        Intent intent = new Intent(this, PrefActivity.class);
        intent.putExtra("popup", "dorvitra_reslvl");
        intent.putExtra("class", "TextRecycleViewActivity");
        intent.putExtra("width", this.contentView2.getWidth());
        intent.setFlags(67174400);
        startActivity(intent);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any Throwable from a branch below is dropped, so a result that fails to apply has no
        // visible effect.
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 42:
                    if (data != null && resultCode == RESULT_OK) {
                        Uri treeUri = data.getData();
                        // Above API 29 the volume check is skipped. Otherwise the chosen tree must
                        // match the volume of the document's path before write access is stored.
                        // The editor opens at the page start: page 3 with pageLength 2000 gives
                        // offset 6000.
                        if (treeUri != null && (Build.VERSION.SDK_INT > 29 || StorageHelper2.verifyVolumeMatch(this, treeUri, document.getUri().getPath()))) {
                            StorageHelper2.setUriWritable(this, treeUri, true);
                            MyView2.openEditor(6, this, bottomMarginEnabled * pageLength, 0, null);
                        }
                    }
                    break;
                case 43:
                    if (data != null && resultCode == RESULT_OK) {
                        Uri treeUri2 = data.getData();
                        // Same flow as request 42, but the editor opens with mode 8 instead of 6.
                        if (treeUri2 != null && (Build.VERSION.SDK_INT > 29 || StorageHelper2.verifyVolumeMatch(this, treeUri2, document.getUri().getPath()))) {
                            StorageHelper2.setUriWritable(this, treeUri2, true);
                            MyView2.openEditor(8, this, bottomMarginEnabled * pageLength, 0, null);
                        }
                    }
                    break;
                case 11:
                    // Menu result; the action code selects the command, and no data means nothing
                    // to do.
                    if (data == null) {
                        return;
                    }
                    int action = data.getIntExtra("action", 0);
                    if (action == 9) {
                        TextViewActivity.openMenuItem(this);
                    } else if (action == 3) {
                        openMenuPage();
                    } else if (action == 99) {
                        finish();
                    } else if (action == 1) {
                        openTextEditor();
                    } else if (action == 10) {
                        showMore(null);
                    } else if (action == 15) {
                        finish();
                    } else if (action == 5) {
                        V14MenuActivity.showOrientationDialog(this, new Runnable() {
                            @Override
                            public void run() {
                                // -1 is passed through and 4 maps to 10 (full sensor, as in
                                // onResume). Any other mode is used as the orientation value
                                // directly.
                                if (MainActivity.orientationMode == -1) {
                                    setRequestedOrientation(-1);
                                } else if (MainActivity.orientationMode == 4) {
                                    setRequestedOrientation(10);
                                } else {
                                    setRequestedOrientation(MainActivity.orientationMode);
                                }
                            }
                        });
                    } else if (action == 11) {
                        // A one-line document gets a message dialog instead of TTS. Search is
                        // handled the same way below.
                        if (document.getLineCount() == 1) {
                            new MessageDialog(this, getString(StringIds.tts), getString(StringIds.notsupportimage), false, false).showDialog();
                        } else {
                            startTts(true, getVisibleRange());
                        }
                    } else if (action == 12) {
                        // Auto-scroll is stopped before the slide settings popup opens, so it does
                        // not keep turning pages under the dialog.
                        if (autoScrollEnabled) {
                            autoScrollEnabled = false;
                            hideSlideMessage();
                        }
                        new SlideSettingsPopup(this, getVisibleRange()[0], StringIds.slideshow_desc2).resizeDialog();
                    } else if (action == 13) {
                        if (document.getLineCount() == 1) {
                            new MessageDialog(this, getString(StringIds.searchtxt), getString(StringIds.notsupportimage2), false, false).showDialog();
                        } else {
                            ((TextPageAdapter.PageViewHolder) this.recyclerView.X(getCurrentPosition())).pageView.showSearchDialog(true);
                        }
                    }
                    break;
                case 15:
                    if (resultCode == RESULT_OK) {
                        this.isBusy = true;
                        this.recyclerView.setVisibility(View.VISIBLE);
                        this.findViewById(ViewIds.helpbtns).setVisibility(View.GONE);
                        if (document.getIndex() != 1) {
                            document.select(null);
                        }
                    }
                    break;
                case 100:
                    // canResume must be set before the open. Otherwise onResume takes the
                    // lock-screen path again, since fromMain is false.
                    canResume = true;
                    this.scheduleOpen();
                    break;
                case 16:
                    if (data != null && resultCode == RESULT_OK) {
                        String fileName = data.getStringExtra("file");
                        // No file means a replace request: the replacement is deferred in
                        // pendingAction3. A file is handed back to the caller with
                        // force-textviewer, and this screen finishes.
                        if (fileName == null) {
                            this.isBusy = true;
                            String text = data.getStringExtra("replace");
                            if (text != null) {
                                this.pendingAction3 = new Runnable() {
                                    @Override
                                    public void run() {
                                        openReplaceText(text, true);
                                    }
                                };
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("file", fileName);
                            intent.putExtra("force-textviewer", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    break;
            }
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
        menuVisible = false;
        if (textModel != null) {
            this.tryOpenImage();
            // Index count and line lookup are read under one lock on textModel. currentChapter2
            // changes only after loading (loadState 3) and for a line inside the index range.
            synchronized (textModel) {
                if (loadState == 3 && currentLine >= 0 && currentLine < textModel.getIndexCount()) {
                    currentChapter2 = textModel.getLineIndex(currentLine);
                }
            }

        }
        if (autoPlay2) {
            contentView2 = getWindow().getDecorView();
            AppUtils.runOnLayout(contentView2, new Runnable() {
                @Override
                public void run() {
                    // Old banner instances are destroyed only while adState is below 10. The
                    // pending offsets are cleared after the new ad starts.
                    if (MainActivity.adState < 10) {
                        AdBannerController.destroyInstances();
                    }
                    startAd();
                    pendingStartOffset = -1;
                    pendingEndOffset = -1;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen-size string is compared with the saved "_display_" value below. A scroll
        // offset saved at another screen size is therefore ignored.
        baseName = AppUtils.getScreenSizeString(this);
        instance = this;
        MainActivity.setupActivity(this);
        this.setupViews();
        AppUtils.runAsyncTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (savedInstanceState != null) {
                            // onSaveInstanceState stores the current time under this key, so any
                            // restored state sets fromSearch.
                            fromSearch = savedInstanceState.getLong("destroy-temp", 0) > 0;
                            getIntent().removeExtra("history");
                            if (baseName.equals(savedInstanceState.getString("_display_"))) {
                                currentChapter = savedInstanceState.getInt("_currentLine_", 0);
                            }
                        }
                        // Errors from this loading step are dropped. Errors from the second step
                        // below are shown in an error dialog.
                        loadIntentContent();
                    } catch (Throwable throwable) {
                    }
                }
            }
            , new Runnable() {
                @Override
                public void run() {
                    try {
                        setupRecyclerView();
                        if (savedInstanceState != null) {
                            AdBannerController.initOnce(TextRecycleViewActivity.this, true);
                        }
                    } catch (Throwable e) {
                        AppUtils.showSendErrorDialog(TextRecycleViewActivity.this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
                    }
                }
            }
            , this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Each receiver is unregistered in its own try, so one that was never registered does
            // not stop the other from being removed.
            unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(this.ttsReceiver);
        } catch (Exception e) {
        }
        if (audioController != null) {
            audioController.stopPlayer();
            audioController.release();
            audioController = null;
        } else if (focusListener != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            // Audio focus is abandoned here only when there is no controller. With a controller,
            // stopPlayer and release run instead.
            focusListener = null;
        }
        try {
            // Recycle and save share one try. If recycle throws, preferences are not saved, and
            // the error goes to the error dialog.
            TextPaginator.recycle(textModel);
            savePreferences();
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
        if (isFinishing()) {
            closeDocument();
        }
        if (deleteOnClose) {
            AppUtils2.deleteFileUri(document.getUri(), this);
        }
        destroyed = true;
        // The current path is kept while the activity is finishing only to reopen.
        if (!finishingForReopen) {
            ReaderView.currentFilePath = null;
        }
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press resets the sleep-timer reference time checked in the tick.
        lastTouchTime = SystemClock.uptimeMillis();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // With a banner shown, volume keys keep their system behavior.
            if (hasBanner) {
                return super.onKeyDown(keyCode, event);
            } else if (changeSpeed(-200)) {
                return true;
            } else if ((MainActivity.volumeKeyFlags & (0x8 | 0x40 | 0x200 | 0x1000)) != 0) {
                // Ignore repeats that come within 400 ms
                if (lastReadTime < 0 || SystemClock.uptimeMillis() - lastReadTime <= 400) {
                    // lastReadTime is -1 while a turn runs, so keys during it are ignored as well.
                    // Example: turn at 1000 ms, key at 1300 ms ignored, key at 1500 ms turns.
                    return true;
                } else {
                    lastReadTime = -1;
                    // Bit 0x1000000 swaps which way each volume key turns (see the opposite test
                    // for volume up). With 0x40000000 set, both keys scroll forward.
                    if ((MainActivity.pageTurnFlags & 0x40000000) != 0 || (MainActivity.pageTurnFlags & 0x1000000) == 0) {
                        scrollToNextPage();
                    } else {
                        goToAdjacentPage();
                    }
                    lastReadTime = SystemClock.uptimeMillis();
                }
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (hasBanner) {
                return super.onKeyDown(keyCode, event);
            } else if (changeSpeed(200)) {
                return true;
            } else if ((MainActivity.volumeKeyFlags & (0x8 | 0x40 | 0x200 | 0x1000)) != 0) {
                if (lastReadTime < 0 || SystemClock.uptimeMillis() - lastReadTime <= 400) {
                    return true;
                } else {
                    lastReadTime = -1;
                    if ((MainActivity.pageTurnFlags & 0x40000000) != 0 || (MainActivity.pageTurnFlags & 0x1000000) != 0) {
                        scrollToNextPage();
                    } else {
                        goToAdjacentPage();
                    }
                    lastReadTime = SystemClock.uptimeMillis();
                }
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !this.isOptionsOpen && !this.optionsBusy) {
            // While auto-scroll runs, Back only stops it; a second Back closes the reader.
            if (this.autoScrollEnabled) {
                this.autoScrollEnabled = false;
                TextViewView.counter = 0;
                hideSlideMessage();
                return true;
            } else if (adapterBusy) {
                Intent intent = new Intent();
                intent.putExtra("closed", true);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            } else {
                Intent intent = new Intent();
                intent.putExtra("closed", true);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            TextViewView.counter = 0;
            this.isOptionsOpen = true;
            this.optionsBusy = false;
            stopTtsPlayback();
            applyKeepScreenOn(true, false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (isOptionsOpen || this.optionsBusy) {
                this.onTtsKey(2);
                return true;
            } else if (autoScrollEnabled) {
                togglePause();
                return true;
            }
        } else if (AppUtils.handleKeyEvent(this, event, StringIds.keyboarddesc_viewer)) {
            return true;
        } else {
            if (MainActivity.keyboardPaging > 0) {
                // Key codes 92 and 93 are page up and page down.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == 92) {
                    goToAdjacentPage();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == 93) {
                    scrollToNextPage();
                    return true;
                }
            }
            // Tab is always consumed; only Ctrl+Tab opens the options.
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                if (event.isCtrlPressed()) {
                    this.showOpt(null);
                }
                return true;
            } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
                if (FileUtils3.handleCtrlKey(this))
                    return true;
                if (!isOptionsOpen && !this.optionsBusy) {
                    if (autoScrollEnabled) {
                        togglePause();
                        return true;
                    }
                    scrollToNextPage();
                    return true;
                }
                this.onTtsKey(8);
                return true;
            } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P) {
                if (FileUtils3.handleCtrlKey(this))
                    return true;
                if (!isOptionsOpen && !this.optionsBusy) {
                    if (autoScrollEnabled) {
                        togglePause();
                        return true;
                    }
                    goToAdjacentPage();
                    return true;
                }
                this.onTtsKey(8);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key-up is consumed whenever key-down was, so the system does not change the
        // volume either.
        if (!hasBanner && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.autoScrollEnabled) {
            this.autoScrollEnabled = false;
            hideSlideMessage();
        }
        // With a banner and a keep-alive duration set, TTS keeps running in the background. Only
        // -1, 30 min, 1 h and 2 h get a toast; other durations get none.
        if (hasBanner && columnCount != 0) {
            boldEnabled = false;
            startTime = SystemClock.uptimeMillis();
            if (columnCount == -1) {
                Toast.makeText(this, StringIds.keeptts_descend, Toast.LENGTH_SHORT).show();
            } else if (columnCount == AlarmManager.INTERVAL_HOUR * 2) {
                Toast.makeText(this, StringIds.keeptts_desc2h, Toast.LENGTH_SHORT)
                        .show();
            } else if (columnCount == AlarmManager.INTERVAL_HOUR) {
                Toast.makeText(this, StringIds.keeptts_desc1h, Toast.LENGTH_SHORT)
                        .show();
            } else if (columnCount == AlarmManager.INTERVAL_HALF_HOUR) {
                Toast.makeText(this, StringIds.keeptts_desc30m, Toast.LENGTH_SHORT)
                        .show();
            }
            this.recyclerView.setVisibility(View.GONE);
            this.showTtsInfo();
        } else {
            // Busy options with no keep-alive are switched back to open before TTS stops.
            if (this.optionsBusy && columnCount == 0) {
                this.isOptionsOpen = true;
                this.optionsBusy = false;
            }
            stopTtsPlayback();
            if (fullscreen) {
                resetPlayButtons();
            }
            // EPUB tables are released on every pause. The image cache is cleared only when
            // finishing.
            if (isEpub && document != null) {
                ((BookPageSource) document).releaseTables();
                if (isFinishing()) {
                    ReaderView.imageCache.clear();
                }
            }
            this.refreshVisibleLines(null);
        }
        if (isRestoring) {
            recyclerView.resetMaxHeight();
        }
        try {
            // -2 retries the open without recording the outcome. Below 2, the outcome is stored as
            // 0 (opened) or 1. 2 and above, set by the lock-screen path, stay as they are.
            if (closeResult == -2) {
                tryOpenImage();
            } else if (closeResult < 2) {
                closeResult = tryOpenImage() ? 0 : 1;
            }
            this.savePreferences();
            if (isFinishing()) {
                SearchActivity2.resultsCache = null;
                SearchActivity2.lastResults = null;
            }
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
        // Clearing the touch time and keep-screen-on leaves no timer or wake state active while
        // paused.
        lastTouchTime = 0;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        lastTouchTime = SystemClock.uptimeMillis();

        Intent intent;
        // Only menu styles 0x100 and 0x300 in bits 8-15 use the full-screen menu.
        if ((MainActivity.menuStyle & 0xff00) == 256 || (MainActivity.menuStyle & 0xff00) == 768) {
            intent = new Intent(this, FSTextActivity.class);
            intent.setFlags(67174400);
            intent.putExtra("menu", true);
        } else {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", LayoutIds.textmenu_bottom);
            intent.setFlags(1140916224);
        }
        intent.putExtra("class", "TextRecycleViewActivity");
        intent.putExtra("width", this.contentView2.getWidth());
        this.startActivityForResult(intent, 11);
        // false keeps the system menu from showing; the menu activity's choice comes back as
        // request 11.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, StringIds.perm_ok, Toast.LENGTH_SHORT).show();
                AudioPlayerController.showKeepAliveNotice(this);
            }
        } else if (requestCode == 50) {
            // Below API 33 notifications are treated as enabled. The pending action runs once and
            // is then cleared.
            if (Build.VERSION.SDK_INT >= 33) {
                this.isBookmarked = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
            } else {
                this.isBookmarked = true;
            }
            if (TtsSettingsController.pendingPermissionAction != null) {
                TtsSettingsController.pendingPermissionAction.run();
                TtsSettingsController.pendingPermissionAction = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BackupHelper.registerActivity(this);
        // Unless opened from main or cleared by request 100, the screen marks closeResult 2,
        // starts the lock screen and skips the rest of resume.
        if (!fromMain && !canResume) {
            closeResult = 2;
            if (!isFinishing()) {
                AppUtils.startLockScreen(this);
            }
            return;
        }
        try {
            if (MainActivity.orientationMode == 4) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                setRequestedOrientation(MainActivity.orientationMode);
            }
            if (isOptionsOpen && hasBanner) {
                applyKeepScreenOn(!this.isBusy2, true);

            } else {
                applyKeepScreenOn(true, false);
            }
            lastTouchTime = SystemClock.uptimeMillis();
            // Multi-window state is kept here; onSaveInstanceState skips saving the offset while
            // it is set.
            isSelecting = isInMultiWindowMode();
            if (MainActivity.fullscreenMode == 2) {
                // Immersive sticky with hidden navigation
                this.contentView2.setSystemUiVisibility(4098);
                isRestoring = true;
            }

            if ((MainActivity.optionFlags & 0x10000000) != 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            if (finishingForReopen) {
                showReopenNotice();
                this.recyclerView.setVisibility(View.GONE);
                this.bottomBar.setVisibility(View.GONE);
            } else {
                this.boldEnabled = true;
                this.recyclerView.setVisibility(View.VISIBLE);
                this.bottomBar3.setVisibility(View.GONE);

                if (hasBanner) {
                    startTime = 0;
                    this.refreshVisibleLines(null);
                } else if (fileName != null) {
                    final String errorInfo = fileName;
                    // The error is cleared before the dialog opens, so it is shown once per error.
                    fileName = null;
                    new MessageDialog(this, getString(StringIds.tts) + " " + getString(StringIds.err), getString(StringIds.ttserror), getString(StringIds.senderror), getString(StringIds.info)) {

                        @Override
                        public void onNegative() {
                            if (!isDoNotShowAgain()) {
                                MainActivity.optionFlags |= 0x4000000;
                                MainActivity.saveOptions(TextRecycleViewActivity.this);
                            }
                            if (dismissed) {
                                AppUtils2.openUrl(TextRecycleViewActivity.this, "https://help.example/tts-error");
                            }
                        }

                        @Override
                        public void onPositive() {
                            if (!isDoNotShowAgain()) {
                                MainActivity.optionFlags |= 0x4000000;
                                MainActivity.saveOptions(TextRecycleViewActivity.this);
                            }
                            AppUtils.sendErrorMail(TextRecycleViewActivity.this, errorInfo);
                        }
                    }.showDialog();
                }
                // The TTS notice shows only when bottomBarHeight2 is above 3 and option bit
                // 0x40000000 is clear.
                if (bottomBarHeight2 > 3) {
                    if ((MainActivity.optionFlags & 0x40000000) == 0) {
                        AudioPlayerController.showTtsNotice(this);
                    }
                }
                if (isPageNumberHidden()) {
                    this.bottomBar.setVisibility(View.GONE);
                } else if (!isOptionsOpen || !hideChrome) {
                    if (!isOptionsOpen) {
                        menuButton.setVisibility(View.VISIBLE);
                    }
                    this.bottomBar.setVisibility(View.VISIBLE);
                    this.isDirty = true;
                }
            }
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("destroy-temp", System.currentTimeMillis());
        if (!hasBanner) {
            int offset = this.recyclerView.computeVerticalScrollOffset();
            // Only a positive offset outside multi-window is saved, together with the screen-size
            // string that onCreate checks.
            if (offset > 0 && !this.isSelecting) {
                outState.putInt("_currentLine_", offset);
                outState.putString("_display_", this.baseName);
            }
            // -1 lets the tick schedule a delayed open again after the state is saved.
            this.closeResult = -1;
        }
    }
}
