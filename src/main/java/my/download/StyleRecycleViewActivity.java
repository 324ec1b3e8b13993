/*
 * Shows a book's styled text laid out into fixed-height pages that scroll vertically in a
 * RecyclerView, with a header, link history, end-of-book prompts and settings hooks. onCreate
 * reads settings and views on the UI thread and installs a one-page placeholder adapter. It then
 * resolves the document on a background thread in restoreIfNeeded, and wires the touch, scroll and
 * tick listeners. loadContent or loadPage fills the shared TextFlowLayout under a lock, computes
 * pageCount and a pixel scroll target, and then swaps in a PageAdapter on the UI thread. Each
 * adapter position binds the block found at position × pageHeight. Most settings live in
 * MainActivity statics; onPause and onDestroy write history entries and preferences back.
 */
package my.download;

import my.dorvitra.BrowserUtils;
import my.dorvitra.TextFlowLayout;
import android.app.Activity;
import android.app.NotificationManager;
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import app.textflow.AuthHelper;
import app.textflow.TextFlow;
import buffers.IntList;

public class StyleRecycleViewActivity extends Activity {

    /**
     * Minimum gap in milliseconds between two volume-key page turns in onKeyDown; a key press that
     * arrives within 400 ms of the previous turn is consumed without scrolling.
     */
    private final static int SCROLL_DELAY = 400;

    /**
     * Set to the newest instance in onCreate, so other screens can reach the live reader through
     * this static.
     */
    static StyleRecycleViewActivity currentInstance;
    /**
     * Static request flag; when focus returns without a pending reflow, onWindowFocusChanged
     * clears it and calls updateButtons once.
     */
    static boolean refreshHeaderPending;
    /**
     * Display density set in applyPreferences; it converts the fixed dp amounts for ReaderView
     * metrics, padding limits and the swipe tolerance into pixels.
     */
    static float density;

    boolean reopened;
    boolean underline;
    boolean returnedToCaller;
    boolean archive;
    boolean emptyText;
    boolean fromHistory;
    boolean needsReflow;
    boolean pendingEpubGuide;
    boolean systemUiVisible;
    /**
     * One-shot request for showRewindPrompt; the prompt chains in checkPendingDialogs and the
     * dialog callbacks clear it before showing the prompt, so it appears at most once.
     */
    boolean pendingRewind;
    boolean useBgImage;
    int chapterCount;
    boolean inMultiWindow;
    boolean hasDocument;
    int pageCount;
    boolean destroyTempFlag;
    /**
     * 0 after each ACTION_DOWN; set to 1 when an edge swipe fires showMenuNext or
     * openPreviousFile, so the same gesture cannot fire twice.
     */
    int swipeState;
    boolean removeRecentOnFail;
    /**
     * Pixel height of the final page from computePageCount; PageAdapter.bindPage sizes the last
     * item with it, while every other item gets pageHeight.
     */
    int lastPageHeight;
    /**
     * Uptime in milliseconds of the last touch, key or menu event. tickRunnable hands it to
     * ImageViewActivity.isTimedOut, and onPause resets it to 0.
     */
    long lastTouchTime;
    int titleHeight;
    int playBottom;
    /**
     * Scroll offset from getRowIndex at ACTION_DOWN; on ACTION_UP it shows whether a swipe
     * actually moved the content.
     */
    int touchStartPos;
    int startPage;
    /**
     * Exit bookkeeping code. finishWithNext sets -2, openCurrentFile, openWhenLoaded and
     * onSaveInstanceState set -1, exitAndRemember and saveLastFiles set 0, reopenMe or a failed
     * save sets 1, and the lock path in onResume sets 2. tickRunnable reacts to negative values,
     * and onPause and onStop branch on -2.
     */
    int exitCode;
    int launchCount;
    boolean promptShown;
    /**
     * Holds the value returned by TextFlowLayout.layout in layoutPages. computePageCount adds the
     * last block's height to it to get the total height, and scrollForward uses it as the scroll
     * limit.
     */
    int charCount;
    /**
     * False until loadContent has shown the first page; until then onScrolled does nothing and
     * checkPendingDialogs returns at once.
     */
    boolean readyForPrompts;
    /**
     * Index in linkHistory of the entry currently shown; 0 means the jump origin, and going back
     * to 0 hides the link bar.
     */
    int historyIndex;
    boolean hasWindowFocus;
    int adBannerHeight;
    ViewGroup adContainer;
    String customFontPath;
    AdBannerController adController;
    /**
     * Screen-size string captured in onCreate; a saved scroll offset is restored only if it was
     * saved under the same string.
     */
    String displayKey;
    boolean destroyed;
    Runnable pendingRunnable;
    /**
     * Link jumps, each stored as "chapter\nscrollOffset\nname". openLink and LinkShowListener
     * append to it, and goHistory reads it back.
     */
    List<String> linkHistory;
    private SimpleDateFormat timeFormat;
    String lastClockText;
    Bitmap batteryBitmap;
    MyRecylerView3 recycleView;
    String suppressImageText;
    long lastKeyTime;
    LinearLayoutManager layoutManager;
    View headerView;
    int sidePadding;
    View bgView;
    int touchSlop;
    int viewPadding;
    View dummyKeyboardView;
    PageAdapter pageAdapter;
    View lastSearchView;
    List<String> chapterIds;
    /**
     * Source line number that findTextPosition and findLineOffset look for among the laid-out
     * blocks; onConfigurationChanged refreshes it from the current section.
     */
    int currentLine;
    View helpButtonsView;
    /**
     * Index of the page that onScrolled and loadContent treat as current; formatPageNumber and
     * getProgressPercent are based on it.
     */
    int currentPage;
    View helpButton;
    ImageButton menuButton;
    int contentState;
    View linkBarView;
    ImageButton menuButton2;
    /**
     * 1 while a layout is running and 3 once one has finished. openWhenLoaded polls for 3, and
     * buildStatusString reports a position only at 3.
     */
    int viewState;
    ImageButton prevLinkButton;
    ReaderView2 reader;
    /**
     * Pixel top of the block a link anchor resolved to; openLink resets it to 0 after recording
     * the jump.
     */
    int linkTargetLine;
    ImageButton lastLinkButton;
    int textColor;
    /**
     * Block at the top of the visible area, kept up to date by scrolling and loading; saveState
     * needs it non-null, and its id goes into the history entry.
     */
    SpanLayout currentSection;
    TextView timeView;
    int spanColor;
    int viewWidth;
    TextView fileNameView;
    int linkColor;
    int pageHeight;
    TextView pageNumberView;
    int pressedLinkColor;
    /**
     * Character position within currentLine taken from the open result. loadContent treats a
     * negative value as "last page" and zeroes it when not opened from history or after use.
     */
    int pendingScrollOffset;
    TextView linkNameView;
    int textSize;
    int idleSeconds;
    ImageView batteryView;
    int bgColor;
    /**
     * True once layoutPages has succeeded for the current settings; loadContent skips the layout
     * while it is set.
     */
    boolean readyToDraw;
    View decorView;
    /**
     * Pixel scroll offset restored from saved instance state; loadContent scrolls there once and
     * then clears it.
     */
    int savedLine;
    /**
     * Guards against loading content twice; onConfigurationChanged clears it so the next load can
     * run again.
     */
    boolean isContentLoaded;
    boolean unlocked;
    int scrollPos;
    /**
     * Asks onScrolled to call refreshPage after a programmatic jump; any touch clears it first.
     */
    boolean pendingRedraw;
    boolean closing;
    float fontWidthScale;
    /**
     * One-shot action run on the UI thread at the next scroll callback, but only when no redraw is
     * pending.
     */
    Runnable pendingTouchAction;
    boolean longPressed;
    String bgColorString;
    String pendingSearchText;
    boolean fromLauncher;
    String fontName;
    Typeface currentTypeface;
    boolean pendingTheme;
    /**
     * True while an end-of-book dialog is open; showMenuNext returns at once while it is set, and
     * each dialog outcome clears it.
     */
    boolean navigating;
    boolean notificationsOk;
    boolean shadowEnabled;
    int reservedState;
    boolean fromMain;
    boolean viewerReady;
    boolean resumePending;
    boolean nextRequested;
    boolean boldEnabled;
    Bitmap pageBitmap;
    boolean deleteOnExit;
    boolean italicEnabled;
    ArrayList<TextFlow> sectionList = new ArrayList<>();
    /**
     * Created during construction, which runs on the main thread, so posted runnables run on the
     * UI thread.
     */
    Handler handler = new Handler();
    /**
     * Master search and selection highlight. Each page view holds its own copy, filled by bindPage
     * and applyHighlights, so a change here shows only after one of those runs.
     */
    MyView3.HighlightRange highlightRange = new MyView3.HighlightRange();
    /**
     * Together with touchDownOffset, -1 means no touch-down is being tracked; scrolling and
     * configuration changes reset both.
     */
    int touchDownIndex = -1;
    int touchDownOffset = -1;

    /**
     * Receives ACTION_BATTERY_CHANGED, registered in restoreIfNeeded and unregistered in
     * onDestroy. It only stores level, scale and status in MainActivity statics and raises
     * batteryChanged; updateHeader redraws the icon on its next tick.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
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
     * Line spacing multiplier; the "space" preference stores it as a percentage above 100, so 60
     * maps to 1.6.
     */
    protected float lineSpacingDefault = 1.6f;
    /**
     * HSV of bgColor. defaultTextColor and textColorComplement read it, so every path that changes
     * bgColor refreshes this buffer before the header colors are recomputed.
     */
    float[] hsvBuffer = new float[3];
    final int idleState;
    final int activeState;
    int scrollState;
    /**
     * Finger position at ACTION_DOWN, compared on ACTION_UP to tell a mostly vertical swipe from a
     * horizontal one.
     */
    PointF touchPoint;
    /**
     * Runs on the UI thread about every 100 ms through the loop started in setupListeners. Setting
     * destroyed after a timeout ends that loop.
     */
    final Runnable tickRunnable;
    private Date clockDate;
    private final Runnable finishRunnable;
    /**
     * Pooled layout obtained in the constructor and returned to the pool in onDestroy when
     * finishing. Layout passes lock on it while they rebuild its blocks.
     */
    TextFlowLayout document;

    public StyleRecycleViewActivity() {
        idleState = 0;
        activeState = 1;
        scrollState = 0;
        touchPoint = new PointF();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                updateHeader();
                // After an inactivity timeout the activity finishes. Otherwise, while focused, a
                // negative exitCode triggers exitAndRemember, which resets exitCode to 0 so the
                // call happens once per negative assignment.
                if (ImageViewActivity.isTimedOut(lastTouchTime)) {
                    Toast.makeText(StyleRecycleViewActivity.this, R.string.timerfinish, Toast.LENGTH_SHORT).show();
                    StyleRecycleViewActivity.this.finish();
                    destroyed = true;
                } else if (hasWindowFocus && exitCode < 0 && !reopened && !isFinishing() && !isDestroyed()) {
                    exitAndRemember();
                }
            }
        };
        clockDate = new Date();
        finishRunnable = () -> saveLastFiles();
        document = TextFlowLayout.obtain();
    }

    /**
     * Returns the pixel top of the block tagged with the table's id, read from viewWidth, which
     * this class uses as a block's vertical offset; returns 0 when nothing is laid out or no block
     * matches.
     */
    private int getSectionOffset(TextFlow table) {
        if (document.getBlockCount() == 0)
            return 0;
        SpanLayout block = document.findBlockByTag(table.getId());
        if (block != null)
            return block.viewWidth;
        return 0;
    }

    /**
     * Records the current file as recent and sets exitCode to -1, the same marker openWhenLoaded
     * leaves.
     */
    private void openCurrentFile() {
        ImageViewActivity.rememberRecentFile(reader.getUri().getPath(), this, true);
        exitCode = -1;
    }

    /**
     * Splits the total content height into pages. For example, with pageHeight 1000 and a total of
     * 2500, that gives 2 full pages with remainder 500, so 3 pages and a last page 500 high. Empty
     * text always gives one page.
     */
    private void computePageCount() {
        if (emptyText) {
            pageCount = 1;
            return;
        }
        // The total is charCount plus the last block's height.
        int totalHeight = charCount + document.getLastBlock().viewHeight;
        pageCount = totalHeight / pageHeight;
        lastPageHeight = totalHeight % pageHeight;
        if (lastPageHeight > 0) {
            pageCount++;
        }
        // A single page fills the whole view even when its content is shorter; for example, a
        // total of 800 gives 1 page with lastPageHeight raised to 1000.
        if (pageCount == 1)
            lastPageHeight = pageHeight;
    }

    /**
     * Runs loadPage from the block's top; updateCurrentSection calls it off the UI thread.
     */
    private void initStartSection(SpanLayout section) {
        loadPage(0, null, null, section, false);
    }

    private void handleLaunchResult(TextViewActivity.OpenResult openResult) {
        TextViewActivity.showCloudGuide(this, openResult.extras);
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Sets exitCode to 0 before saveState so the main history entry is remembered with its flag
     * set, then stores MainActivity.lastFiles in preferences.
     */
    private void saveLastFiles() {
        exitCode = 0;
        saveState();
        SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit();
        editor.putString("lastfiles", MainActivity.lastFiles);
        editor.apply();
    }

    /**
     * Must run on the UI thread before anything else uses the views. Settings are loaded before
     * the theme and window flags are applied, and applyPreferences runs only after the views it
     * colors have been found.
     */
    private void initFromIntent() {
        SharedPreferences pref = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        MainActivity.initActivity(this);
        MainActivity.loadSettings(pref);
        Intent intent = getIntent();
        fromMain = intent.getBooleanExtra("fromMain", false);
        fromLauncher = intent.getBooleanExtra("fromlauncher", false);
        // Either the caller passes "unlocked" or the activity counts as unlocked whenever
        // BrowserUtils.isPinNumeric is false; onResume sends a locked reader to the lock screen.
        if (intent.getBooleanExtra("unlocked", false))
            unlocked = true;
        else
            unlocked = !BrowserUtils.isPinNumeric();
        AppUtils.applyTheme(this, false);
        decorView = getWindow().getDecorView();

        // fullscreenMode 1 only hides the status bar. Mode 2 also installs a listener that hides
        // the navigation bar again whenever the system shows it.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // The navigation-hidden bit clears when the bar reappears, so immersive
                        // hide-navigation is re-applied; systemUiVisible is set on every
                        // visibility change.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                        systemUiVisible = true;
                    }
                });
            }
        }

        setContentView(R.layout.textrecycle3);
        bgView = findViewById(R.id.bg);
        recycleView = (MyRecylerView3) bgView.findViewById(R.id.recycleview);
        helpButtonsView = findViewById(R.id.helpbtns);
        helpButton = helpButtonsView.findViewById(R.id.helpbtn);

        layoutManager = new LinearLayoutManagerWithSmoothScroller(this, LinearLayoutManager.VERTICAL, false);
        recycleView.setLayoutManager(layoutManager);
        headerView = bgView.findViewById(R.id.ihead);

        timeView = (TextView) headerView.findViewById(R.id.itime);
        fileNameView = (TextView) headerView.findViewById(R.id.ifile);
        BrowserUtils.setEllipsizeMode(fileNameView, true);
        pageNumberView = (TextView) headerView.findViewById(R.id.ipage);
        batteryView = (ImageView) headerView.findViewById(R.id.ibattery);
        menuButton = (ImageButton) findViewById(R.id.menub);
        menuButton2 = (ImageButton) findViewById(R.id.menub2);

        adContainer = (ViewGroup) bgView.findViewById(R.id.adbox);
        // The ad area is shown and sized only for non-premium levels; startAd later reuses
        // adBannerHeight.
        if (MainActivity.premiumLevel <= 0) {
            adContainer.setVisibility(View.VISIBLE);
            adBannerHeight = AdBannerController.sizeToFullWidth(adContainer, this);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        nextRequested = intent.getBooleanExtra("next", false);

        // A title height is reserved only when the low byte of statusBarFlags is set and bits
        // 16-23 are clear; updateViewport later resets it to 0.
        if ((MainActivity.statusBarFlags & 0xff) != 0 && (MainActivity.statusBarFlags & 0xff0000) <= 0) {
            titleHeight = getResources().getDimensionPixelSize(R.dimen.maru_row_text_size3);
        } else {
            titleHeight = 0;
        }

        // History is saved here only for openings that came neither from the main screen nor from
        // the launcher.
        if (!fromMain && !fromLauncher) {
            MainActivity.saveHistory(pref, this);
        }

        dummyKeyboardView = findViewById(R.id.dummy4keyboard);
        lastSearchView = findViewById(R.id.lastsearch);
        linkBarView = findViewById(R.id.backgrp);
        prevLinkButton = (ImageButton) linkBarView.findViewById(R.id.prevlink);
        lastLinkButton = (ImageButton) linkBarView.findViewById(R.id.lastlink);
        linkNameView = (TextView) linkBarView.findViewById(R.id.linkname);
        setupHeaderVisibility();

        applyPreferences(pref);

        // Applied after applyPreferences, which derives viewPadding from the "padding" preference.
        recycleView.setPadding(0, viewPadding, 0, viewPadding);
    }

    /**
     * Clears pendingRedraw first, so onScrolled does not repeat the refresh, then pushes
     * highlightRange to the visible pages.
     */
    private void refreshPage() {
        pendingRedraw = false;
        updateHighlights(highlightRange);
    }

    /**
     * Lifts the second menu button 50 dp above the bottom edge.
     */
    private void showNextButton() {
        menuButton2.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) menuButton2.getLayoutParams();
        rp.bottomMargin = AppUtils.dpToPx(this, 50);
        menuButton2.setLayoutParams(rp);
    }

    /**
     * Orientation chooser. The loop finds the entry whose value equals the current orientation and
     * ends at option2.length when none does. Whichever way the dialog ends, it continues the
     * startup chain: the rewind prompt first, otherwise the charset dialog when viewMode bit 8
     * asks for it.
     */
    private void showOrientationDialog() {
        String[] option = getResources().getStringArray(R.array.orient);
        String[] option2 = getResources().getStringArray(R.array.orientValues);
        int initIndex;
        for (initIndex = 0; initIndex < option2.length && !option2[initIndex].equals(String.valueOf(MainActivity.orientation)); initIndex++) {
        }
        int pagePos = initIndex;
        ListDialog dlg = new ListDialog(this, getString(R.string.orientation), option, initIndex) {
            @Override
            public void onCancelled() {
                StyleRecycleViewActivity activity = StyleRecycleViewActivity.this;
                if (activity.pendingRewind) {
                    activity.pendingRewind = false;
                    activity.showRewindPrompt();
                } else if (!activity.fromHistory && !activity.nextRequested && (MainActivity.viewMode & 8) > 0)
                    activity.openTextMenu(false);
            }

            @Override
            public void onChosen() {
                // Only a changed choice is applied. Value 4 maps to the full sensor, and any other
                // value is passed directly as the requested orientation.
                if (pagePos != selectedPosition) {
                    int forcedDirection = Integer.parseInt(option2[selectedPosition]);
                    MainActivity.orientation = forcedDirection;
                    if (forcedDirection != 4)
                        StyleRecycleViewActivity.this.setRequestedOrientation(forcedDirection);
                    else
                        StyleRecycleViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                StyleRecycleViewActivity activity = StyleRecycleViewActivity.this;
                if (activity.pendingRewind) {
                    activity.pendingRewind = false;
                    activity.showRewindPrompt();
                } else if (!activity.fromHistory && !activity.nextRequested && (MainActivity.viewMode & 8) > 0)
                    activity.openTextMenu(false);
            }
        };
        dlg.setFooter("https://help.example/orientation");
        dlg.show();
    }

    /**
     * Opens one of two menu screens with request code 11, which onActivityResult handles. When
     * bits 8-15 of MainActivity.menuButton equal 256 or 768, the full-screen text screen opens
     * with the document uri; otherwise V14MenuActivity opens with the bottom or top menu layout.
     */
    private void showMenu(boolean menuVisible) {
        int buttonFlags = MainActivity.menuButton;
        Intent intent;
        int flags;
        if ((buttonFlags & 0xff00) != 256 && (buttonFlags & 0xff00) != 768) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", menuVisible ? R.layout.textmenu_bottom : R.layout.textmenu);
            intent.putExtra("hide", Boolean.TRUE);
            flags = 1140916224;
        } else {
            intent = new Intent(this, FSTextActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            intent.putExtra("hide", Boolean.TRUE);
            BookSource doc = reader;
            if (doc != null)
                intent.putExtra("file", doc.getUri());
            flags = 67174400;
        }
        intent.setFlags(flags);
        intent.putExtra("class", "StyleRecycleViewActivity");
        intent.putExtra("width", decorView.getWidth());
        startActivityForResult(intent, 11);
    }

    /**
     * Moves through linkHistory. Forward stops at the last entry and back stops at 0, and reaching
     * 0 hides the link bar. Each entry holds a chapter, a pixel offset and a link name separated
     * by newlines.
     */
    private void goHistory(boolean forward) {
        if (forward) {
            if (historyIndex >= linkHistory.size() - 1)
                return;
            historyIndex++;
        } else {
            if (historyIndex == 0)
                return;
            historyIndex--;
            if (historyIndex == 0)
                linkBarView.setVisibility(View.GONE);
        }
        // Offsets are captured before any chapter switch, because the reload below resets the
        // scroll position.
        final String lastTitle = reader.getTitle();
        final int pos = getRowIndex();
        final String[] entry = linkHistory.get(historyIndex).split("\n");
        // A different chapter needs a reload. The charset is carried over only when getIndex() is
        // 1, and a failing select returns without reloading.
        if (lastTitle != null && !lastTitle.equals(entry[0])) {
            String charset = reader.getIndex() == 1 ? reader.getCharset() : null;
            reader.exists(entry[0]);
            try {
                reader.select(charset);
            } catch (Exception e) {
                return;
            }

            highlightRange.reset();
            AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                private void showLinkState(String[] values) {
                    // The reload leaves the list at the top, so the saved offset is applied as an
                    // absolute scrollBy; a non-positive or unparsable offset stays at the top.
                    int extr = AppUtils.parseIntOr(values[1], 0);
                    if (extr > 0)
                        recycleView.scrollBy(0, extr);
                    linkNameView.setText(values[2]);
                }

                @Override
                public void onShow(DialogInterface dialog) {
                    updateButtons();
                    AppUtils.runAsyncTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                reader.init();
                            } catch (Exception e) {
                                AppUtils.dismissQuietly(dialog);
                                runOnUiThread(() -> showLoadError());
                                return;
                            }
                            pendingRedraw = true;
                            currentLine = 0;
                            loadPage(0, null, null, null, false);
                            AppUtils.dismissQuietly(dialog);
                        }
                    }, () -> showLinkState(entry), StyleRecycleViewActivity.this);
                }
            });
        } else {
            // Same chapter: only the difference is scrolled. For example, a saved offset of 3000
            // while at 1200 scrolls by 1800.
            int extr = AppUtils.parseIntOr(entry[1], 0);
            if (extr != pos)
                recycleView.scrollBy(0, extr - pos);
            linkNameView.setText(entry[2]);
        }
    }

    private void hideNavButtons() {
        menuButton.setVisibility(View.GONE);
        menuButton2.setVisibility(View.GONE);
    }

    /**
     * Strips the "hsv#" or "#" prefix and parses the hex digits as a long, so an eight-digit ARGB
     * value with the top bit set does not overflow. The cast keeps the low 32 bits, so "#ff000000"
     * gives -16777216.
     */
    static int parseColor(String value) {
        return (int) Long.parseLong(value.substring(value.startsWith("hsv#") ? 4 : 1), 16);
    }

    /**
     * Runs on the background thread started in onCreate. It registers the battery receiver,
     * obtains the open result and, on success, prepares the document fields. When the page is
     * already measured it loads the content here; on failure it shows an error and closes.
     */
    private void restoreIfNeeded() {
        // Newer platforms than API 33 register the receiver as not exported.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        Intent data = getIntent();
        boolean fromArchive = archive = data.getBooleanExtra("archive", false);
        TextViewActivity.OpenResult openResult;
        // The launcher hands over its result through a static field that is read once and cleared;
        // when nothing is there, the activity finishes.
        if (fromLauncher) {
            openResult = TextViewLauncher.viewState;
            TextViewLauncher.viewState = null;
            if (openResult == null) {
                finish();
                return;
            }
            TextViewActivity.OpenResult launchResult = openResult;
            runOnUiThread(() -> handleLaunchResult(launchResult));
        } else {
            contentState = 6;
            openResult = TextViewActivity.resolveIntent(this, data, fromArchive);
        }

        // A redirected open has already been handled elsewhere, so nothing more happens here.
        if (openResult != null && openResult.redirected) {
            return;
        }
        // Option 1024 sends the file back to the caller with a request to open it in the image
        // viewer.
        if (openResult != null && openResult.option == 1024) {
            Intent redirectIntent = new Intent();
            redirectIntent.putExtra("file", openResult.errorMessage);
            redirectIntent.putExtra("force-imageviewer", true);
            redirectIntent.putExtra("msg", getString(R.string.launchas).replace("{0}", getString(R.string.imageviewer)));
            setResult(RESULT_OK, redirectIntent);
            finish();
            return;
        }
        if (openResult != null && openResult.document != null) {
            TextViewView.counter = data.getIntExtra("autonext", 0);
            if (!destroyTempFlag && (MainActivity.nextAlgorithm & 0xffff00) == 0 && (nextRequested || TextViewView.counter == 2)) {
                openResult.line = 0;
                openResult.subIndex = 0;
                openResult.subAnchor = null;
            }
            // The position fields set here are consumed later by loadContent: line becomes
            // currentLine, and subIndex and subAnchor become the scroll offset and search text.
            fromHistory = openResult.historyFound;
            reader = (ReaderView2) openResult.document;
            MainActivity.currentUri = reader.getUri();
            pendingScrollOffset = openResult.subIndex;
            pendingSearchText = openResult.subAnchor;
            currentLine = openResult.line;
            reader.reload();
            // Both fields take getLayoutFlags(). A chapterCount of 4 or more switches many paths
            // to whole-book behavior, such as reloading without changing chapters and omitting the
            // title from the header.
            startPage = chapterCount = reader.getLayoutFlags();
            hasDocument = true;
            // the page height is already measured
            if (!isContentLoaded && pageHeight > 0 && pageAdapter != null) {
                isContentLoaded = true;
                // loadContent is a synchronized method, so this lock matches the one
                // ensureContentLoaded takes.
                synchronized (this) {
                    loadContent(true);
                }
            }
            return;
        }
        // When the error reporter does not take over, a toast is shown and the activity closes one
        // second later.
        if (!AppUtils.reportErrorSimple(this, openResult != null ? "opt:" + openResult.option + "\nerror:" + openResult.errorMessage : null)) {
            runOnUiThread(() -> Toast.makeText(this, R.string.nofile, Toast.LENGTH_SHORT).show());
            handler.postDelayed(() -> closeActivity(), 1000L);
        }
    }

    /**
     * With apply false, an existing bitmap that has not been recycled is kept. Otherwise the
     * resource is decoded and scaled to viewWidth × pageHeight.
     */
    private void setImageBackground(int bgResId, boolean apply) {
        if (!apply) {
            Bitmap current = pageBitmap;
            if (current != null && !current.isRecycled())
                return;
        }
        Bitmap btm = BitmapFactory.decodeResource(getResources(), bgResId);
        pageBitmap = btm;
        pageBitmap = BrowserUtils.scaleBitmap(btm, btm.getWidth(), pageBitmap.getHeight(), viewWidth, pageHeight);
    }

    /**
     * Adds one TextSearch per non-blank table row inside the pixel range pos..end, which is
     * relative to the table. The key carries the table tag and id, plus the cell's position in the
     * second string.
     */
    private void collectSearchResults(TextFlow image, int pos, int end, String title, ArrayList result) {
        List<AuthHelper> results = image.rowsInRange(pos, end);
        String tableInfo = getString(R.string.table_info);
        // Rows whose trimmed length is 0 are skipped.
        for (AuthHelper cell : results) {
            if (AppUtils.trimmedLength(cell.text) > 0) {
                result.add(new SearchActivity2.TextSearch(cell.text + BookPageSource.TABLE_TAG + image.getId(),
                        cell.text + BookPageSource.TABLE_TAG + image.getId() + "," + image.positionOf(cell.id),
                        0, 0, 0, tableInfo + "(#" + image.getId() + ")", title));
            }
        }
    }

    /**
     * Reads the display preferences into fields and ReaderView statics and colors the views. It
     * needs the views from initFromIntent, and loadContent later uses fontName to pick the
     * typeface.
     */
    private void applyPreferences(SharedPreferences pref) {
        suppressImageText = getString(R.string.surpressimage);
        String lang = AppUtils.getAppLocale().getLanguage();
        // Serif is the default style for every locale except Korean and English, which default to
        // "hui".
        if (!lang.equals(Locale.KOREAN.getLanguage()) && !lang.equals(Locale.ENGLISH.getLanguage())) {
            ReaderView.serifEnabled = true;
        } else {
            ReaderView.serifEnabled = false;
        }
        // Density must be read before the derived pixel sizes below.
        density = getResources().getDisplayMetrics().density;
        spanColor = textColor = pref.getInt("tcolor", -2236963);
        linkColor = pref.getInt("tcolorlink", -16750900);
        pressedLinkColor = pref.getInt("tcolorclick", -3407668);

        bgColorString = pref.getString("bgcolor", "#ff323232");
        bgColor = parseColor(bgColorString);
        Color.colorToHSV(bgColor, hsvBuffer);

        headerView.setBackgroundColor(bgColor);
        bgView.setBackgroundColor(bgColor);
        // Pixel sizes are derived from density. With density 2, for example, lineGap is 24,
        // defaultPadding 16, baseDpi 80, columnCount 4 and dragThreshold 2.
        ReaderView.lineGap = (int) (12 * density);
        ReaderView.defaultPadding = (int) (8 * density);
        ReaderView.baseDpi = (int) (40 * density);
        ReaderView.columnCount = (int) (2 * density);
        ReaderView.dragThreshold = (int) density;
        int defaultPadding = (int) (10 * density);
        // Packs the same default padding into both halves of an int, side padding in the low 16
        // bits and vertical padding in the high 16. With density 2 that is 20 | 20 << 16.
        ReaderView.displayFlags = defaultPadding | defaultPadding << 16;
        ReaderView.baseTextSize = 8 * density;
        touchSlop = (int) (5 * density);
        int defTextSize = (int) getResources().getDimension(R.dimen.maru_textview_fontsize);

        // A stored size of 0 counts as unset and falls back to the dimension resource.
        textSize = pref.getInt("tsize", defTextSize);
        if (textSize == 0) {
            textSize = defTextSize;
        }

        // A width scale outside 0.5 to 1.5 is reset to 1.0.
        fontWidthScale = pref.getFloat("twidth", 1.0f);
        if (fontWidthScale < 0.5f || fontWidthScale > 1.5f)
            fontWidthScale = 1.0f;
        playBottom = pref.getInt("playbottom", -1);
        // When the stored font names the other mode's default, it is swapped ("hui" becomes
        // "serif" or the reverse). An "embed…" font resets the saved preference but keeps fontName
        // for this session.
        if (ReaderView.serifEnabled) {
            fontName = pref.getString("font", "serif");
            if ("hui".equals(fontName))
                fontName = "serif";
            else if (fontName.startsWith("embed"))
                TextViewView.saveFontPref(this, "serif");
        } else {
            fontName = pref.getString("font", "hui");
            if ("serif".equals(fontName))
                fontName = "hui";
            else if (fontName.startsWith("embed"))
                TextViewView.saveFontPref(this, "hui");
        }
        // Percent above 100 becomes a multiplier: 60 gives 1.6, and 0 gives 1.0.
        lineSpacingDefault = (pref.getInt("space", 60) + 100) / 100f;

        shadowEnabled = pref.getBoolean("shadow", true);
        boldEnabled = pref.getBoolean("bold", false);
        italicEnabled = pref.getBoolean("italic", false);
        underline = pref.getBoolean("underline", false);

        // Unpacks side padding from the low 16 bits and vertical padding from the high 16. A
        // vertical padding of 0 becomes two thirds of the side padding, so 30 gives 20.
        int prevPadding = pref.getInt("padding", ReaderView.displayFlags);
        sidePadding = prevPadding & 0xffff;
        viewPadding = (prevPadding >> 16) & 0xffff;
        if (viewPadding == 0)
            viewPadding = sidePadding * 2 / 3;

        customFontPath = "";
        ReaderView.getSanserifFont();
        ReaderView.getBasicFont();
        ReaderView.loadFonts(this, "pen".equals(fontName));
        // "custom" is followed by a font file path. An empty path or the text "null" uses
        // resolveFont; a path that fails to load shows a toast, clears the path and falls back the
        // same way.
        if (fontName.startsWith("custom")) {
            customFontPath = fontName.substring(6);
            if (customFontPath == null || customFontPath.length() <= 0 || customFontPath.equals("null")) {
                customFontPath = "";
                ReaderView.boldTypeface3 = TextViewView.resolveFont(this);
            } else {
                try {
                    ReaderView.boldTypeface3 = Typeface.createFromFile(customFontPath);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.nocustom2), Toast.LENGTH_LONG).show();
                    customFontPath = "";
                    ReaderView.boldTypeface3 = TextViewView.resolveFont(this);
                }
            }
        }

        // Bit 24 of statusBarFlags makes the header use the body text color; otherwise the color
        // is picked from the background brightness by defaultTextColor.
        int textColorOfHeader;
        if ((MainActivity.statusBarFlags & 0x1000000) != 0)
            textColorOfHeader = textColor;
        else
            textColorOfHeader = defaultTextColor();
        timeView.setTextColor(textColorOfHeader);
        fileNameView.setTextColor(textColorOfHeader);
        pageNumberView.setTextColor(textColorOfHeader);

        recycleView.setBackgroundColor(bgColor);
        ReaderView2 doc = reader;
        if (doc != null)
            doc.setTextColor(textColor);
    }

    /**
     * Resets exitCode to 0 at once, so tickRunnable stops calling this. When fontIndex bit 0x40000
     * is set, it reconnects and then remembers the file in the background, waiting first for the
     * layout unless viewState is already 3.
     */
    private void exitAndRemember() {
        exitCode = 0;
        if ((MainActivity.fontIndex & 0x40000) != 0) {
            ActivityTracker.reconnectRemote();
            Runnable r;
            if (viewState != 3)
                r = () -> openWhenLoaded();
            else
                r = () -> openCurrentFile();
            AppUtils.runInBackground(r, this);
        }
    }

    /**
     * Runs on the UI thread after restoreIfNeeded finishes. It makes the list visible, attaches
     * the touch and scroll listeners, and starts the tick loop.
     */
    private void setupListeners() {
        // The session start time is reset only when the reader was not opened from the main
        // screen.
        if (!fromMain)
            MainActivity.startTime = System.currentTimeMillis();
        recycleView.setVisibility(View.VISIBLE);
        findViewById(R.id.helpbtns).setVisibility(View.GONE);
        recycleView.addOnItemTouchListener(new TouchListener(this));
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting a drag removes focus from any focused view.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    View view = getCurrentFocus();
                    if (view != null)
                        view.clearFocus();
                }
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!readyForPrompts)
                    return;
                // Before content is shown, scroll callbacks are ignored; afterwards each one
                // recomputes the current page and the block at the current offset.
                currentPage = getFirstVisiblePosition();
                SpanLayout line = document.getBlockAt(getRowIndex());
                if (line != null)
                    currentSection = line;
                touchDownOffset = -1;
                touchDownIndex = -1;
                // Only one follow-up runs per scroll callback: a pending highlight refresh wins
                // over a pending touch action.
                if (pendingRedraw)
                    refreshPage();
                else {
                    Runnable action = pendingTouchAction;
                    if (action != null) {
                        pendingTouchAction = null;
                        runOnUiThread(action);
                    }
                }
                pageNumberView.setText(formatPageNumber(currentPage, false) + " ");
            }
        });

        // Posts tickRunnable to the UI thread and sleeps 100 ms, repeating until destroyed is set;
        // an interrupted sleep simply starts the next round.
        new Thread() {
            @Override
            public void run() {
                do {
                    runOnUiThread(tickRunnable);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                } while (!destroyed);
            }
        }.start();
    }

    /**
     * Returns the pixel y of a text position, or 0 when nothing is laid out. With silent set, it
     * searches currentLine case-insensitively for text from pos. Otherwise text is a bookmark
     * marker that may name a table, and a miss is reported to the user on the UI thread.
     */
    private int findTextPosition(int pos, String text, boolean silent) {
        int y = 0;
        if (document.getBlockCount() == 0)
            return 0;
        highlightRange.reset();
        String find;
        // Silent searches compare lowercase text on both sides.
        if (silent) {
            find = text.toLowerCase();
        } else {
            // A range marker leaves find null, so only the table part is searched. Otherwise
            // parseTextLocation fills charPos, which starts as {-1, -1, -1}, and returns the text
            // to look for.
            int[] charPos = ReaderView.parseRangeMarker(text);
            if (charPos == null) {
                charPos = new int[]{-1, -1, -1};
                find = MyView3.parseTextLocation(text, charPos);
            } else {
                find = null;
            }
            // A first value above 0 is a table number, which is looked up through reader.getImage.
            if (charPos[0] > 0) {
                TextFlow table = reader.getImage(charPos[0]);
                // Missing table: the dialog lists the tables numbered from
                // reader.getScrollOffset() up to the first missing number and jumps to the one the
                // user picks.
                if (table == null) {
                    String tableName = getString(R.string.table_info) + "(#" + charPos[0] + ")";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new MessageDialog(StyleRecycleViewActivity.this, StyleRecycleViewActivity.this.getString(R.string.bookmark),
                                    AppUtils.toStyledText(StyleRecycleViewActivity.this.getString(R.string.bmnotfound) + "\n\n- " + tableName),
                                    StyleRecycleViewActivity.this.getString(R.string.ook)) {
                                @Override
                                public void onPositive() {
                                    ArrayList<String> tableNames = new ArrayList<>();
                                    ArrayList<Integer> tableNumbers = new ArrayList<>();
                                    for (int number = reader.getScrollOffset(); reader.getImage(number) != null; number++) {
                                        tableNames.add(StyleRecycleViewActivity.this.getString(R.string.table_info) + "(#" + number + ")");
                                        tableNumbers.add(Integer.valueOf(number));
                                    }
                                    String[] texts = tableNames.toArray(new String[tableNames.size()]);
                                    new ListDialog(StyleRecycleViewActivity.this,
                                            StyleRecycleViewActivity.this.getString(R.string.table_info2), texts, -1) {
                                        @Override
                                        public void onChosen() {
                                            TextFlow chosen = reader.getImage(tableNumbers.get(selectedPosition));
                                            int offset = getSectionOffset(chosen);
                                            // Page index of the chosen table. An offset of 2500
                                            // with pageHeight 1000 is page 2 with remainder 500,
                                            // so position 3 is requested.
                                            int page = offset / pageHeight;
                                            int target = offset % pageHeight > 0 ? page + 1 : page;
                                            layoutManager.scrollToPositionWithOffset(target, 0);
                                        }
                                    }.show();
                                }
                            }.showDialog();
                        }
                    });
                    return 0;
                }
                // Receives the y of the hit inside the table; it stays 0 when find is null.
                int[] yList = new int[1];
                if (find != null) {
                    // A table not yet measured is set up at the text width (view width minus both
                    // side paddings) before searching.
                    if (table.layoutWidth == 0)
                        table.setup(viewWidth - sidePadding * 2, currentTypeface, textSize);
                    // A third value gives a start and end range for the search; otherwise every
                    // match is searched.
                    if (charPos.length > 2) {
                        table.search(find, charPos[1], charPos[2], textColorComplement(), false, yList);
                    } else {
                        table.searchAll(find, textColorComplement(), false, yList);
                    }
                }
                // The result is the table block's top plus the hit's y inside the table.
                SpanLayout block = document.findBlockByTagIndex(table.getId());
                if (block != null) {
                    return block.viewWidth + yList[0];
                }
                return 0;
            }
        }
        int idx = -1;
        if (find != null) {
            // Marks the highlight on currentLine from pos to pos plus the length of find; each
            // page view reads these values when it is bound.
            highlightRange.startOffset = highlightRange.endOffset = currentLine;
            highlightRange.cursor = pos;
            highlightRange.limit = find.length() + pos;
            // A source line can be split over rows in several blocks, so the rows belonging to
            // currentLine are joined in order and searched after each addition.
            List<SpanLayout> lines = document.findBlocksContaining(currentLine);
            StringBuilder lineBuilder = new StringBuilder();
            y = 0;
            OUTER:
            for (SpanLayout line : lines) {
                for (int i = 0; i < line.texts.size(); i++) {
                    if (line.lines.get(i) != currentLine)
                        continue;
                    lineBuilder.append(line.texts.get(i));
                    if (silent) {
                        // Searching starts at the cursor when it is positive; the row that first
                        // makes the joined text contain the match gives y.
                        idx = highlightRange.cursor <= 0 ? lineBuilder.toString().toLowerCase().indexOf(find) : lineBuilder.toString().toLowerCase().indexOf(find, highlightRange.cursor);
                    } else {
                        idx = highlightRange.cursor <= 0 ? lineBuilder.toString().indexOf(find) : lineBuilder.toString().indexOf(find, highlightRange.cursor);
                    }
                    if (idx >= 0) {
                        // y is the block top plus that row's offset inside the block.
                        y = line.viewWidth + line.tops.get(i);
                        break OUTER;
                    }
                }
            }
        }

        // A bookmark that is not found clears the highlight and offers a bookmark search instead.
        if (!silent && idx < 0) {
            highlightRange.endOffset = -1;
            highlightRange.startOffset = -1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MessageDialog(StyleRecycleViewActivity.this, StyleRecycleViewActivity.this.getString(R.string.bookmark),
                            AppUtils.toStyledText(StyleRecycleViewActivity.this.getString(R.string.bmnotfound) + "\n\n- " + text),
                            StyleRecycleViewActivity.this.getString(R.string.ook)) {
                        @Override
                        public void onPositive() {
                            Intent intent = new Intent(StyleRecycleViewActivity.this, SearchActivity2.class);
                            intent.putExtra("find-bookmark", true);
                            intent.putExtra("text", text);
                            intent.putExtra("file", AppUtils.uriToPath(reader.getUri()));
                            intent.putExtra("class", "StyleRecycleViewActivity");
                            // The old bookmark is passed as ",line,pos text" so the search screen
                            // can replace it.
                            intent.putExtra("oldbm", "," + currentLine + "," + pos + " " + text);
                            StyleRecycleViewActivity.this.startActivity(intent);
                        }
                    }.showDialog();
                }
            });
        }
        return y;
    }

    /**
     * Returns the pixel top of the row holding character pos of currentLine, or 0 when currentLine
     * is 0 or less or nothing is laid out. Row lengths are summed until they pass pos. For rows of
     * 40, 40 and 40 characters and pos 90, the sums 40, 80 and 120 stop at the third row.
     */
    private int findLineOffset(int pos) {
        if (document.getBlockCount() == 0)
            return 0;
        if (currentLine > 0) {
            int y = 0;
            int charPos = 0;
            for (SpanLayout line : document.findBlocksContaining(currentLine)) {
                // A block whose id is the line itself starts at its own top.
                if (line.id == currentLine)
                    y = line.viewWidth;
                for (int i = 0; i < line.lines.size(); i++) {
                    int lineNumber = line.lines.get(i);
                    if (lineNumber == currentLine) {
                        if (y == 0)
                            y = line.viewWidth;
                        charPos += line.texts.get(i).length();
                        // The row where the running count first passes pos is the answer.
                        if (charPos > pos)
                            return y;
                        // Moves y to the next row, using viewHeight as the per-row height.
                        y = line.viewWidth + line.viewHeight * i;
                    } else if (lineNumber > currentLine) {
                        return y;
                    }
                }
            }
            return y;
        }
        return 0;
    }

    /**
     * Runs in the background. It polls every 100 ms until a layout finishes, giving up after 300
     * tries when chapterCount is 4 or more and after 50 otherwise. It stops early when the
     * activity finishes.
     */
    private void openWhenLoaded() {
        int maxTries = chapterCount >= 4 ? 300 : 50;
        for (int i = 0; viewState != 3 && i < maxTries; i++) {
            AppUtils.sleepQuietly(100L);
            if (isFinishing() || isDestroyed())
                return;
        }
        // The file is remembered only if a layout actually finished and the activity was not
        // reopened.
        if (!isFinishing() && !isDestroyed() && viewState == 3 && !reopened) {
            ImageViewActivity.rememberRecentFile(reader.getUri().getPath(), this, true);
            exitCode = -1;
        }
    }

    /**
     * Stores the width and recomputes pageHeight as the height minus top and bottom padding. When
     * that changes, it rebuilds the embedded background for the new size and returns true.
     */
    boolean updateViewport(int availWidth, int availHeight) {
        int opt = MainActivity.statusBarFlags & 0xff;
        titleHeight = 0;
        int availHeight2 = availHeight - viewPadding - viewPadding;
        viewWidth = availWidth;
        if (availHeight2 != pageHeight) {
            pageHeight = availHeight2;
            useBgImage = applyEmbeddedBackground(true);
            return true;
        }
        return false;
    }

    /**
     * Positions the last-search bar from the current marker. When the marker falls inside the
     * bottomGap band just above the computed limit, the bar is raised above it; otherwise it sits
     * 110 dp from the bottom.
     */
    void updateBottomBar() {
        int bottomGap = getResources().getDimensionPixelSize(R.dimen.maru_search_height) + AppUtils.dpToPx(this, 10);
        int screenHeight = recycleView.getHeight() + headerView.getHeight() - AppUtils.dpToPx(this, 110) - bottomGap;
        int markerPos = titleHeight + scrollPos * 2 / 5;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lastSearchView.getLayoutParams();
        if (markerPos >= screenHeight && markerPos <= screenHeight + bottomGap)
            layoutParams.bottomMargin = bottomGap + AppUtils.dpToPx(this, 115);
        else
            layoutParams.bottomMargin = AppUtils.dpToPx(this, 110);
        lastSearchView.setLayoutParams(layoutParams);
    }

    /**
     * Header text and the battery icon follow the same rule: bit 24 uses the body color, otherwise
     * a contrast color is taken from the background.
     */
    void updateTextColors() {
        int textColorOfHeader;
        if ((MainActivity.statusBarFlags & 0x1000000) != 0)
            textColorOfHeader = textColor;
        else
            textColorOfHeader = defaultTextColor();
        timeView.setTextColor(textColorOfHeader);
        fileNameView.setTextColor(textColorOfHeader);
        pageNumberView.setTextColor(textColorOfHeader);
        updateBatteryIcon(textColorOfHeader);
    }

    /**
     * A null bitmap hides the battery view; otherwise the new bitmap is shown.
     */
    void updateBatteryIcon(int color) {
        if ((batteryBitmap = buildBatteryBitmap(color)) == null) {
            batteryView.setVisibility(View.GONE);
        } else {
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setImageBitmap(batteryBitmap);
        }
    }

    /**
     * Moves the reader to the neighbouring part with the given charset and reloads it behind a
     * waiting dialog. Before onResume has made the viewer ready, the activity finishes instead.
     * Exceptions are dropped.
     */
    void openNextFile(boolean next, String charset) {
        try {
            highlightRange.reset();
            reader.select(charset);
            if (viewerReady) {
                AppUtils.showWaitingDialog(this, new NextPartShowListener(this, next));
            } else
                finish();
        } catch (Exception e) {
        }
    }

    /**
     * The keep-screen-on flag is cleared only when the keepScreenOn setting is 0 and either
     * changeKeyOnly is false or isOn is false; in every other case it is added. Saved brightness
     * is applied when on and reset when off.
     */
    void setKeepScreenOn(boolean isOn, boolean changeKeyOnly) {
        if (MainActivity.keepScreenOn == 0 && (!changeKeyOnly || !isOn))
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (isOn) {
            AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
        } else {
            AppUtils.resetBrightness(getWindow());
        }
    }

    /**
     * Request code 16; onActivityResult either sets up a reflow with a follow-up search or returns
     * the replaced file to the caller.
     */
    void openReplaceText(String text, boolean search) {
        Intent intent = new Intent(this, ReplaceTextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (text != null) {
            intent.putExtra("text", text);
            if (search)
                intent.putExtra("do-search", true);
        }
        intent.putExtra("class", "StyleRecycleViewActivity");
        startActivityForResult(intent, 16);
    }

    /**
     * Applies a new text color and background from a hex string, parsed as in parseColor.
     * hsvBuffer is refreshed before updateTextColors because the header contrast color is derived
     * from it. Visible pages are then re-highlighted.
     */
    void applyBackground(int color, String hexColor, boolean useImage) {
        bgColorString = hexColor;
        textColor = color;
        useBgImage = useImage;
        bgColor = (int) Long.parseLong(hexColor.startsWith("hsv#") ? hexColor.substring(4) : hexColor.substring(1), 16);
        Color.colorToHSV(bgColor, hsvBuffer);

        bgView.setBackgroundColor(bgColor);
        headerView.setBackgroundColor(bgColor);
        updateTextColors();
        recycleView.setBackgroundColor(bgColor);
        // With an image background, the bitmap replaces the color backgrounds just set.
        if (useBgImage)
            setBackgroundBitmap();
        int childCount = recycleView.getChildCount();
        if (childCount > 0) {
            int start = recycleView.getChildAdapterPosition(recycleView.getChildAt(0));
            int end = recycleView.getChildAdapterPosition(recycleView.getChildAt(childCount - 1));
            applyHighlights(highlightRange, start, end);
        }
    }

    /**
     * The low byte of MainActivity.menuButton picks the buttons: 3 shows only the lower second
     * button, 1 only the top button, 2 and 4 hide both, and other values leave them unchanged.
     */
    void updateButtons() {
        int btnFlag = MainActivity.menuButton & 0xff;
        switch (btnFlag) {
            case 3:
                menuButton.setVisibility(View.GONE);
                showNextButton();
                break;
            case 1:
                menuButton2.setVisibility(View.GONE);
                showBackButton();
                break;
            case 2:
            case 4:
                hideNavButtons();
                break;
        }
    }

    /**
     * Sets the text color, passes it to the reader, then recolors the header and the visible
     * pages.
     */
    void setRgbColor(int red, int green, int blue) {
        textColor = Color.rgb(red, green, blue);
        ReaderView2 doc = reader;
        if (doc != null)
            doc.setTextColor(textColor);
        updateTextColors();
        updateHighlights(highlightRange);
    }

    /**
     * Switching to "hui" resets and re-initialises the reader with that typeface, ignoring init
     * errors, and re-lays out from the current block. The preference is saved even when "hui" is
     * already active.
     */
    void useHuiFont() {
        customFontPath = "";
        if (currentTypeface != ReaderView.boldTypeface2) {
            ReaderView.currentFilePath = null;
            reader.reset();
            reader.setDefaultTypeface(ReaderView.boldTypeface2);
            try {
                reader.init();
            } catch (Exception e) {
            }
            applyTypeface(ReaderView.boldTypeface2, textSize, lineSpacingDefault, true);
        }
        TextViewView.saveFontPref(this, "hui");
    }

    /**
     * With isRgb the three values are RGB; otherwise they are hue in degrees and saturation and
     * value in percent, so 50 becomes 0.5. The string form gets the "hsv#" prefix that parseColor
     * and applyBackground strip.
     */
    void setHsvColor(int op, int val1, int val2, int val3, boolean isRgb) {
        if (isRgb) {
            bgColor = Color.rgb(val1, val2, val3);
            Color.colorToHSV(bgColor, hsvBuffer);
        } else {
            hsvBuffer[0] = val1;
            hsvBuffer[1] = val2 / 100f;
            hsvBuffer[2] = val3 / 100f;
            bgColor = Color.HSVToColor(hsvBuffer);
        }
        bgColorString = "hsv#" + Integer.toHexString(bgColor);
        headerView.setBackgroundColor(bgColor);
        updateTextColors();
        recycleView.setBackgroundColor(bgColor);
        int childCount = recycleView.getChildCount();
        if (childCount > 0) {
            int start = recycleView.getChildAdapterPosition(recycleView.getChildAt(0));
            int end = recycleView.getChildAdapterPosition(recycleView.getChildAt(childCount - 1));
            applyHighlights(highlightRange, start, end);
        }
    }

    /**
     * Pages forward so that the next screen starts at the row crossing the current bottom edge.
     * For example, at offset 1000 with pageHeight 800 the bottom is 1800; if rows start at 1760
     * and 1830, the scroll is 760. Placeholder rows are compared with their scrollY added.
     */
    void scrollForward() {
        if (recycleView.canScrollVertically(1)) {
            int rowIndex = getRowIndex();
            // bottom is the pixel offset of the current screen's lower edge.
            int bottom = pageHeight + rowIndex;
            SpanLayout line = document.getBlockAt(rowIndex);
            int offset = 0;
            for (; line != null; line = document.getNextBlock(line)) {
                for (int row = 0; row < line.tops.size(); row++) {
                    if (line.isPlaceholder(row)) {
                        if (line.viewWidth + line.tops.get(row) + line.scrollY < bottom) {
                            continue;
                        }
                    } else if (line.viewWidth + line.tops.get(row) != bottom) {
                        // Rows ending on or above the bottom are passed over.
                        if (line.viewWidth + line.tops.get(row) <= bottom) {
                            continue;
                        }
                        // the row crosses the page bottom: stop at the row above it
                        if (row > 0) {
                            offset = line.viewWidth + line.tops.get(row - 1);
                            break;
                        }
                        // When the crossing row is the first one in its block, the last row of the
                        // previous block is used. Without a previous block, the scroll stops
                        // exactly at bottom.
                        line = document.getPreviousBlock(line);
                        if (line != null) {
                            IntList rowTops = line.tops;
                            offset = line.viewWidth + rowTops.get(rowTops.size() - 1);
                            break;
                        }
                    }
                    // An exact match, or a placeholder reaching the bottom, stops at bottom
                    // itself.
                    offset = bottom;
                    break;
                }
                if (offset != 0)
                    break;
            }
            if (offset > 0) {
                recycleView.smoothScrollBy(0, offset - rowIndex);
                return;
            }
            // When no row boundary was found, the scroll moves one page or whatever is left before
            // charCount, whichever is smaller.
            recycleView.smoothScrollBy(0, Math.min(charCount - rowIndex, pageHeight));
            return;
        }
        // At the end of the document, paging forward moves on to the next part or file.
        showMenuNext();
    }

    /**
     * Like setRgbColor, but the three values can be HSV with saturation and value in percent.
     */
    void setColorValues(int value1, int value2, int value3, boolean isRgb) {
        textColor = isRgb ? Color.rgb(value1, value2, value3) : Color.HSVToColor(new float[]{value1, value2 / 100f, value3 / 100f});
        ReaderView2 doc = reader;
        if (doc != null)
            doc.setTextColor(textColor);
        updateTextColors();
        updateHighlights(highlightRange);
    }

    /**
     * Clamps side padding between 2 × density pixels and 200, then re-lays out from the current
     * block. With density 3, the minimum is 6.
     */
    void adjustPadding(int inc) {
        int toSet = sidePadding + inc;
        sidePadding = Math.max((int) (density * 2), Math.min(toSet, 200));
        updateCurrentSection(document.getBlockAt(getRowIndex()));
    }

    /**
     * Returns without work when face, spacing and size are all unchanged. The size is truncated to
     * int, and a re-layout runs only when apply is true.
     */
    void applyTypeface(Typeface face, float fontSize, float linegap, boolean apply) {
        if (face == currentTypeface && lineSpacingDefault == linegap && textSize == fontSize)
            return;
        textSize = (int) fontSize;
        currentTypeface = face;
        lineSpacingDefault = linegap;
        if (apply) {
            updateCurrentSection(document.getBlockAt(getRowIndex()));
        }
    }

    void adjustVerticalPadding(int inc) {
        setPaddingAndReload(viewPadding + inc);
    }

    void clearPageBitmap() {
        pageBitmap = null;
    }

    /**
     * Closes and releases the reader; errors are dropped because this runs during teardown.
     */
    void closeFile() {
        try {
            BookSource doc = reader;
            if (doc != null) {
                doc.close();
                reader.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Steps back within the book first. At position 16 it looks for the previous file instead and
     * hands it to the caller.
     */
    void openPreviousFile() {
        BookSource doc = reader;
        if (doc == null)
            return;
        // The charset is kept only for index 1 documents.
        String charset = doc.getIndex() == 1 ? reader.getCharset() : null;
        if (reader.previous()) {
            openNextFile(false, charset);
        } else if (reader.getPosition() == 16) {
            String nextFile = ArchiveDocument.findNextFile(this, reader.getUri(), false, null);
            if (nextFile != null)
                finishWithNext(reader.getUri(), nextFile);
        }
    }

    /**
     * Sets a result pointing at uri and finishes. With removeHistory true it sets deleteOnExit and
     * calls BrowserUtils.deleteFileUri on the uri; otherwise it marks returnedToCaller. Auto-next
     * state is passed along only while focused and when the counter is 2 or 6.
     */
    void finishWithUri(Uri uri, boolean removeHistory, boolean forceNext) {
        if (removeHistory)
            deleteOnExit = true;
        else
            returnedToCaller = true;

        Intent data = new Intent();
        data.putExtra("file", uri.getPath());
        data.putExtra("viewer", "text");
        if (hasWindowFocus) {
            int autoflipState = TextViewView.counter;
            if (autoflipState == 2 || autoflipState == 6) {
                data.putExtra("autonext", autoflipState);
                data.putExtra("force-next", forceNext);
            }
        }
        data.putExtra("closed", true);
        setResult(RESULT_OK, data);
        finish();
        // finish only schedules the close, so the deletion still runs here.
        if (removeHistory) {
            BrowserUtils.deleteFileUri(uri, this);
        }
    }

    /**
     * Moves back exactly one pageHeight, without the row alignment scrollForward uses.
     */
    void scrollBackward() {
        if (!recycleView.canScrollVertically(-1))
            return;
        recycleView.smoothScrollBy(0, -pageHeight);
    }

    /**
     * next holds a path, optionally followed by a newline and a history string. exitCode -2 tells
     * onPause to save without changing the code, and tells onStop to pass false.
     */
    void finishWithNext(Uri uri, String next) {
        String[] parts = next.split("\n");
        Intent intent = new Intent();
        intent.putExtra("file", uri.getPath());
        intent.putExtra("next-file", parts[0]);
        if (parts.length > 1)
            intent.putExtra("history", parts[1]);
        intent.putExtra("force-textviewer", true);
        intent.putExtra("opt", 4096);
        if (hasWindowFocus) {
            int autoflipState = TextViewView.counter;
            if (autoflipState == 2 || autoflipState == 6)
                intent.putExtra("autonext", autoflipState);
        }
        setResult(RESULT_OK, intent);
        exitCode = -2;
        finish();
    }

    /**
     * Copies range into every visible page view, or resets them when range is null.
     */
    void updateHighlights(MyView3.HighlightRange range) {
        int childCount = recycleView.getChildCount();
        if (childCount > 0) {
            int start = recycleView.getChildAdapterPosition(recycleView.getChildAt(0));
            int end = recycleView.getChildAdapterPosition(recycleView.getChildAt(childCount - 1));
            applyHighlights(range, start, end);
        }
    }

    /**
     * Runs at the end of the document. It moves to the next part of the book, then to the next
     * file for positions 4 or 16, and otherwise follows MainActivity.endAction. The navigating
     * flag blocks re-entry while a dialog is open.
     */
    void showMenuNext() {
        if (navigating)
            return;
        BookSource doc = reader;
        if (doc == null)
            return;
        int checkIndex = 1;
        String charset = doc.getIndex() == 1 ? reader.getCharset() : null;
        // A successful next() reloads in place through openNextFile.
        if (reader.next()) {
            openNextFile(true, charset);
            return;
        }
        if (reader.getPosition() == 4 || reader.getPosition() == 16) {
            String[] holder = new String[1];
            String nextFile = ArchiveDocument.findNextFile(this, reader.getUri(), true, holder);
            if (nextFile != null) {
                // When the next file is not on disk yet, the archive is opened in the background
                // behind a waiting dialog, and the caller is then told to open that file.
                if (!new File(nextFile).exists()) {
                    AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                        private void extractNext(String[] paths, String next, DialogInterface dialog) {
                            try {
                                new ArchiveDocument(new File(paths[0]), StyleRecycleViewActivity.this);
                                finishWithNext(reader.getUri(), next);
                            } catch (IOException e) {
                                runOnUiThread(() -> Toast.makeText(StyleRecycleViewActivity.this, R.string.nofile, Toast.LENGTH_SHORT).show());
                            }
                            AppUtils.dismissQuietly(dialog);
                        }

                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            AppUtils.runInBackground(() -> extractNext(holder, nextFile, dialogInterface), null);
                        }
                    });
                    return;
                }
                finishWithNext(reader.getUri(), nextFile);
                return;
            }
        }
        // Set before any end-of-book dialog; every dialog outcome clears it again.
        navigating = true;

        final Uri current = reader.getUri();
        // A negative endAction closes without a settings dialog. A launcher-opened local file gets
        // a close-or-find-next choice, -2 rewinds and finishes without deletion, and any other
        // negative value finishes with removeHistory true.
        if (MainActivity.endAction < 0) {
            if (fromLauncher && "file".equalsIgnoreCase(current.getScheme())) {
                new MessageDialog(this, getString(R.string.fileclose), AppUtils.toStyledText(getString(R.string.islast).replace("{0}", "")),
                        getString(R.string.closefile2), getString(R.string.findnext)) {
                    @Override
                    public void onNegative() {
                        if (dismissed) {
                            Intent intent = new Intent(StyleRecycleViewActivity.this, MainActivity.class);
                            intent.putExtra("launcher-file", current.getPath());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            StyleRecycleViewActivity.this.startActivity(intent);
                        }
                        navigating = false;
                    }

                    @Override
                    public void onPositive() {
                        finishWithUri(current, true, false);
                        navigating = false;
                    }
                }.showDialog();
            } else if (MainActivity.endAction == -2) {
                currentPage = 0;
                currentSection = document.getBlockAt(0);
                finishWithUri(current, false, false);
            } else {
                finishWithUri(current, true, false);
            }
            return;
        }
        // configured is true when any of askFlags bits 0x40, 0x200, 0x1000 or 8 is set, and is
        // passed to both dialogs.
        boolean launcher = fromLauncher;
        int paging = MainActivity.askFlags;
        boolean configured;
        if ((paging & 0x40) == 0 && (paging & 0x200) == 0 && (paging & 0x1000) == 0 && (paging & 8) == 0)
            configured = false;
        else
            configured = true;
        // A positive endAction on a local file not opened from the launcher shows LastFileDialog.
        if (MainActivity.endAction > 0 && !launcher && "file".equalsIgnoreCase(current.getScheme())) {
            String uriPath = current.getPath();
            File prevFile = new File(uriPath);
            boolean showBlacklist;
            // The checkbox is hidden only when position is not 4 and chapterCount is 4 or more.
            // The extra "chapter start" text appears only when endAction is above 1 and the box is
            // shown.
            if (reader.getPosition() != 4 && chapterCount >= 4)
                showBlacklist = false;
            else
                showBlacklist = true;
            CharSequence bookTitle = MainActivity.endAction > 1 && showBlacklist
                    ? AppUtils.toStyledText(getString(R.string.islast).replace("{0}", getString(R.string.chapterstart_desc))) : null;
            FileDeleteDialog prevDialog = new LastFileDialog(this, this, prevFile, bookTitle, configured, current, showBlacklist);
            // The box index is 2 when the box shows and viewFlags bit 0x20 is clear, 1 when it
            // shows and the bit is set, and 0 when hidden.
            if (showBlacklist) {
                if ((MainActivity.viewFlags & 0x20) == 0)
                    checkIndex = 2;
            } else
                checkIndex = 0;
            if (showBlacklist)
                prevDialog.setCheckBoxes(null, false, checkIndex);
            prevDialog.showDialog();
        } else {
            int posLabel;
            int negLabel;
            // With a keyboard mode active, the alternate button labels are used.
            if (MainActivity.keyboardMode > 0) {
                posLabel = R.string.closefile2;
                negLabel = R.string.setup2;
            } else {
                posLabel = R.string.closefile;
                negLabel = R.string.setup;
            }
            new MessageDialog(this, getString(R.string.fileclose), AppUtils.toStyledText(getString(R.string.islast).replace("{0}", "")),
                    getString(posLabel), false, true, false, getString(negLabel), configured) {
                @Override
                public void onNegative() {
                    if (dismissed) {
                        FileDeleteDialog.showDeleteOptions(StyleRecycleViewActivity.this, false);
                    }
                    navigating = false;
                }

                @Override
                public void onPositive() {
                    finishWithUri(current, true, false);
                    navigating = false;
                }
            }.showDialog();
        }
    }

    /**
     * Every TextFlow in sectionList is recycled first. Then each adapter position from start to
     * end gets a copy of range, or a reset when range is null; positions with no bound holder are
     * skipped.
     */
    void applyHighlights(MyView3.HighlightRange range, int start, int end) {
        for (TextFlow image : sectionList) {
            image.recycle();
        }
        // Bounds are inclusive; applyBackground, setHsvColor and updateHighlights pass the first
        // and last attached children.
        for (int i = start; i <= end; i++) {
            PageAdapter.PageViewHolder viewHolder = (PageAdapter.PageViewHolder) recycleView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                MyView3.HighlightRange pageRange = viewHolder.pageView.range;
                if (range == null) {
                    pageRange.reset();
                } else
                    range.copyTo(pageRange);
                viewHolder.pageView.invalidate();
            }
        }
    }

    /**
     * Returns the pixel offset of the list's top edge within the whole content, or 0 while fewer
     * than two pages are attached.
     */
    int getRowIndex() {
        int childCount = recycleView.getChildCount();
        if (childCount < 2) {
            return 0;
        }
        // Before the last page, RecyclerView's own scroll offset is used.
        if (currentPage < pageCount - 1)
            return recycleView.computeVerticalScrollOffset();
        // On the last page, whose height can differ, the offset is derived from the visible top of
        // the last attached child and currentPage × pageHeight.
        View last = recycleView.getChildAt(childCount - 1);
        Rect rect = new Rect(0, 0, 1, pageHeight);
        recycleView.getChildVisibleRect(last, rect, null);
        return currentPage * pageHeight - rect.top;
    }

    void reapplyBackground() {
        applyBackground(textColor, bgColorString, useBgImage);
    }

    /**
     * An empty name uses resolveFont, and a file that fails to load shows a toast and falls back
     * the same way. Only a typeface that differs triggers a re-layout, but the preference is saved
     * as "custom" plus the path every time.
     */
    void applyCustomFont(String name) {
        customFontPath = name;
        try {
            ReaderView.boldTypeface3 = (name.length() > 0 ? Typeface.createFromFile(customFontPath) : TextViewView.resolveFont(this));
        } catch (Exception e) {
            Toast.makeText(this, R.string.fontloadfail, Toast.LENGTH_SHORT).show();
            ReaderView.boldTypeface3 = TextViewView.resolveFont(this);
        }
        if (currentTypeface != ReaderView.boldTypeface3) {
            ReaderView.currentFilePath = null;
            applyTypeface(ReaderView.boldTypeface3, textSize, lineSpacingDefault, true);
        }
        TextViewView.saveFontPref(this, "custom" + customFontPath);
    }

    void changeFontScale(int step) {
        // Steps the size by dragThreshold per step and clamps it between defaultPadding and
        // baseDpi. With density 2, size 30 and step +1 give 32, within 16 to 80.
        float fontSize = Math.max(ReaderView.defaultPadding, Math.min(textSize + ReaderView.dragThreshold * step, ReaderView.baseDpi));
        reader.reset();
        reader.setDefaultTypeface(currentTypeface);
        try {
            reader.init();
        } catch (Exception e) {
        }
        applyTypeface(currentTypeface, fontSize, lineSpacingDefault, true);
    }

    /**
     * Shows at most one startup prompt per activity, in priority order: brightness, orientation,
     * rewind, the EPUB guide, then the next-page hint. Each sets promptShown, except the rewind
     * path, whose prompt sets it itself when shown.
     */
    void checkPendingDialogs() {
        if (!readyForPrompts)
            return;
        if (!promptShown) {
            int guideFlags = MainActivity.viewMode;
            // viewMode bit 1 asks for the brightness dialog. When bit 0x10 is also set, it shows
            // only if BrightnessDialogBase.shouldShowAd allows.
            if ((guideFlags & 1) > 0 && ((guideFlags & 0x10) == 0 || (guideFlags & 0x10) > 0 && BrightnessDialogBase.shouldShowAd())) {
                promptShown = true;
                showBrightnessDialog();
            } else if (!fromHistory && !nextRequested && (MainActivity.viewMode & 2) > 0) {
                promptShown = true;
                showOrientationDialog();
            } else if (pendingRewind) {
                pendingRewind = false;
                showRewindPrompt();
            } else if (pendingEpubGuide) {
                promptShown = true;
                pendingEpubGuide = false;
                MainActivity.stateFlags |= 0x100000;
                MainActivity.saveSettings(this);
                new MessageDialog(this, getString(R.string.guide), AppUtils.styleSubtitle(getString(R.string.epubguide2)), getString(R.string.showsetting)) {
                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(StyleRecycleViewActivity.this, PrefActivity.class);
                        intent.putExtra("popup", "dorvitra_textopt");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        StyleRecycleViewActivity.this.startActivity(intent);
                    }
                }.showDialog();
            } else if (idleSeconds > 20 && (MainActivity.stateFlags & 0x10000000) == 0 && reader.getLineCount() == 2) {
                // The hint needs more than 20 idle seconds, stateFlags bit 0x10000000 clear and a
                // line count of 2. With system bars visible, it waits 2 s and checks the idle time
                // again.
                promptShown = true;
                if (systemUiVisible) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (idleSeconds > 20)
                                showSettingsHint();
                        }
                    }, 2000L);
                } else
                    showSettingsHint();
            }
        }
    }

    void scrollToPosition(int position, int offset) {
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    void useSerifFont() {
        customFontPath = "";
        if (currentTypeface != ReaderView.serifTypeface) {
            reader.reset();
            reader.setDefaultTypeface(ReaderView.serifTypeface);
            try {
                reader.init();
            } catch (Exception e) {
            }
            applyTypeface(ReaderView.serifTypeface, textSize, lineSpacingDefault, true);
        }
        TextViewView.saveFontPref(this, "serif");
    }

    /**
     * Lays out the document under its lock, picks a scroll target, then, once the viewer is ready,
     * installs a fresh adapter on the UI thread and scrolls. raw true keeps the current layout and
     * only recomputes pages, which setPaddingAndReload relies on. Load failures finish the
     * activity before the viewer is ready.
     */
    void loadPage(int position, String highlightText, String hash, SpanLayout section, boolean raw) {
        int[] scroll = new int[2];
        try {
            // The document lock keeps layout passes from overlapping; viewState stays 1 until a
            // pass completes.
            synchronized (document) {
                viewState = 1;
                // Unless the line count is 2 or chapterCount is 4 or more, the blocks are cleared
                // and a single empty page is shown.
                if (reader.getLineCount() != 2 && chapterCount < 4) {
                    document.clearBlocks();
                    readyToDraw = true;
                    contentState = 0;
                    pageCount = 1;
                    currentPage = 0;
                } else {
                    // Failed layout shows the load error on the UI thread and returns without
                    // touching viewState.
                    if (!raw)
                        readyToDraw = layoutPages(document);
                    if (!readyToDraw) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadError();
                            }
                        });
                        return;
                    }
                    contentState = 0;
                    // The target is chosen by priority: link anchor, then section, then a negative
                    // position for the last page, then search text, then line offset. scroll[0] is
                    // a pixel offset and scroll[1] a page index.
                    emptyText = document.getBlockCount() == 0;
                    computePageCount();
                    if (hash != null) {
                        SpanLayout linkLine = document.findBlockById(hash);
                        if (linkLine != null) {
                            scroll[0] = linkTargetLine = linkLine.viewWidth;
                        } else
                            linkTargetLine = 0;
                    } else if (section != null) {
                        scroll[0] = section.viewWidth;
                    } else if (position < 0)
                        scroll[1] = pageCount - 1;
                    else if (highlightText != null) {
                        // A search hit is placed half a page down the screen by subtracting
                        // pageHeight / 2.
                        scroll[0] = findTextPosition(position, highlightText, false) - pageHeight / 2;
                    } else {
                        scroll[0] = findLineOffset(position);
                    }
                }
                // Marks the layout finished for openWhenLoaded and buildStatusString.
                viewState = 3;
            }
        } catch (IOException e) {
            readyToDraw = false;
            contentState = 1;
            // contentState 1 or 2 makes showLoadError pick the unreadable or too-big message.
            if (viewerReady) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadError();
                    }
                });
            } else {
                finish();
            }
            return;
        } catch (OutOfMemoryError e) {
            readyToDraw = false;
            contentState = 2;
            if (viewerReady) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadError();
                    }
                });
            } else {
                finish();
            }
            return;
        } catch (Throwable t) {
            // Other failures offer an error report before showing the load error.
            if (viewerReady) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showSendErrorDialog(StyleRecycleViewActivity.this, AppUtils.stackTraceToString(t), R.string.errormail_title);
                        showLoadError();
                    }
                });
            } else {
                finish();
            }
            return;
        }

        // A new adapter is created on every load, so RecyclerView rebinds all pages against the
        // new page sizes.
        if (viewerReady) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageAdapter = new PageAdapter();
                    recycleView.setAdapter(pageAdapter);
                    if (scroll[0] > 0) {
                        recycleView.scrollBy(0, scroll[0]);
                        int offset = scroll[0];
                        // Page number from the pixel offset: 2500 with pageHeight 1000 gives 2,
                        // and the remainder raises it to 3 when that is not past the
                        // second-to-last index.
                        int shownPage = offset / pageHeight;
                        if (shownPage + 1 < pageCount && offset % pageHeight > 0)
                            shownPage++;
                        pageNumberView.setText(formatPageNumber(shownPage, false) + " ");
                    } else {
                        scrollToPosition(scroll[1], 0);
                        currentPage = scroll[1];
                        pageNumberView.setText(formatPageNumber(currentPage, false) + " ");
                        currentSection = document.getBlockAt(currentPage * pageHeight);
                    }
                }
            });
        }
    }

    /**
     * Header and list become transparent so the bitmap set on the outer view shows through.
     */
    void setBackgroundBitmap() {
        Resources res = getResources();
        bgView.setBackground(new BitmapDrawable(res, pageBitmap));
        headerView.setBackgroundColor(0);
        recycleView.setBackgroundColor(0);
    }

    /**
     * loadPage blocks while laying out, so a call on the main thread is moved to the background;
     * any other thread runs it directly.
     */
    void updateCurrentSection(SpanLayout section) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppUtils.runInBackground(() -> initStartSection(section), this);
        } else {
            loadPage(0, null, null, section, false);
        }
    }

    /**
     * Runs on every tick; it returns until the views and the reader exist. The low byte of
     * statusBarFlags picks the header: 1 or 8 shows a clock, 2 or 16 shows elapsed time, 0 shows
     * nothing, and other values show an empty label.
     */
    void updateHeader() {
        if (timeView == null || fileNameView == null || batteryView == null || reader == null)
            return;
        int opt = MainActivity.statusBarFlags & 0xff;
        String output;
        if (opt != 1 && opt != 8) {
            if (opt != 2 && opt != 16) {
                // With option 0 the method returns before updating the file name and battery.
                if (opt == 0)
                    return;
                output = "";
            } else {
                String elapsed = ImageViewView.elapsedText(this);
                if (elapsed == null)
                    output = getString(R.string.below1m);
                else
                    output = elapsed + " " + getString(R.string.using);
            }
        } else {
            clockDate.setTime(System.currentTimeMillis());
            if (timeFormat == null) {
                timeFormat = AppUtils.getTimeFormat();
            }
            output = timeFormat.format(clockDate);
        }

        // The time label is set only when its text changed.
        if (!output.equals(lastClockText)) {
            lastClockText = output;
            timeView.setText(output);
        }
        // With fewer than 4 chapters the chapter title follows the name after "#".
        String fileName = chapterCount < 4 ? reader.getName() + "#" + reader.getTitle() : reader.getName();
        fileNameView.setText(fileName);
        // The icon is redrawn only after a battery broadcast with a non-zero scale. Color 0 makes
        // buildBatteryBitmap choose the header color.
        if (MainActivity.batteryChanged && MainActivity.batteryScale != 0) {
            updateBatteryIcon(0);
            MainActivity.batteryChanged = false;
        }
    }

    /**
     * Prefers the first fully visible item. Otherwise it returns the second of several partly
     * visible items, or the only one.
     */
    int getFirstVisiblePosition() {
        LinearLayoutManager manager = layoutManager;
        if (manager == null)
            return 0;
        int position = manager.findFirstCompletelyVisibleItemPosition();
        if (position >= 0)
            return position;
        int first = layoutManager.findFirstVisibleItemPosition();
        return layoutManager.findLastVisibleItemPosition() - first > 0 ? first + 1 : first;
    }

    /**
     * With the header option at 0 the header is hidden. At 4 the clock is hidden. From 1 to 3 the
     * file name is invisible but keeps its space. From 5 up both show.
     */
    void setupHeaderVisibility() {
        int opt = MainActivity.statusBarFlags & 0xff;
        if (opt == 0) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            if (opt == 4) {
                timeView.setVisibility(View.GONE);
            } else {
                timeView.setVisibility(View.VISIBLE);
                if (opt < 4) {
                    fileNameView.setVisibility(View.INVISIBLE);
                    return;
                }
            }
            fileNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pages are counted from 1: page index 4 of 10 gives 50, and no pages gives 0.
     */
    int getProgressPercent() {
        if (pageCount == 0)
            return 0;
        return (currentPage + 1) * 100 / pageCount;
    }

    /**
     * On large screens only, header side padding is 30 dp in landscape and 15 dp otherwise.
     */
    void setHorizontalPadding(int availWidth, int availHeight) {
        if (!AppUtils.isLargeScreen())
            return;
        if (availWidth > availHeight)
            headerView.setPadding(AppUtils.dpToPx(this, 30), headerView.getPaddingTop(), AppUtils.dpToPx(this, 30), headerView.getPaddingBottom());
        else
            headerView.setPadding(AppUtils.dpToPx(this, 15), headerView.getPaddingTop(), AppUtils.dpToPx(this, 15), headerView.getPaddingBottom());
    }

    SpanLayout getCurrentSection() {
        return document.getBlockAt(getRowIndex());
    }

    void scrollToLine(int position) {
        goToOffset(position, false, false);
    }

    /**
     * Gives "sectionId:offset" once laid out, with -1 in place of the id when the file is marked
     * for deletion, and "0:0" before that.
     */
    String buildStatusString() {
        if (document != null && viewState == 3) {
            return (deleteOnExit ? "-1:" : currentSection.id + ":") + pendingScrollOffset;
        }
        return "0:0";
    }

    /**
     * position is a page index. Moving to another page clears the selection and search highlight.
     * center shifts the item up by half a page; smooth uses the scroller that snaps the target to
     * the top.
     */
    void goToOffset(int position, boolean center, boolean smooth) {
        if (currentPage != position) {
            highlightRange.selectEnd = -1;
            highlightRange.selectStart = -1;
            highlightRange.highlightEnd = -1;
            highlightRange.highlightStart = -1;
        }
        int off;
        if (center)
            off = -pageHeight / 2;
        else {
            if (smooth) {
                layoutManager.smoothScrollToPosition(recycleView, null, position);
                return;
            }
            off = 0;
        }
        scrollToPosition(position, off);
    }

    /**
     * Vertical padding in dp, with "+" added when positive; 20 pixels at density 2 gives "+10".
     */
    String formatOffset() {
        int offset = (int) (viewPadding / density);
        if (offset > 0)
            return "+" + offset;
        return String.valueOf(offset);
    }

    /**
     * Either button sets stateFlags bit 0x10000000, which stops checkPendingDialogs offering the
     * hint, unless the do-not-show-again box is checked. The negative button also requires the
     * dialog to have been dismissed. The positive button opens the font setup at line settings.
     */
    void showSettingsHint() {
        new MessageDialog(this, getString(R.string.guide), getString(R.string.nextpageshown), getString(R.string.showsetting), false, true, true, null, false) {
            @Override
            public void onNegative() {
                if (dismissed && !isDoNotShowAgain()) {
                    MainActivity.stateFlags |= 0x10000000;
                    MainActivity.saveSettings(StyleRecycleViewActivity.this);
                }
            }

            @Override
            public void onPositive() {
                if (!isDoNotShowAgain()) {
                    MainActivity.stateFlags |= 0x10000000;
                    MainActivity.saveSettings(StyleRecycleViewActivity.this);
                }
                openFontSetup(true);
            }
        }.showDialog();
    }

    /**
     * Picks the header contrast color from hsvBuffer. A bright background (value above 0.6) whose
     * hue is outside 200-280 or whose saturation is below 0.4 gets the first color; all others get
     * the second.
     */
    int defaultTextColor() {
        float[] hsv = hsvBuffer;
        if (hsv[2] > 0.6f) {
            float hue = hsv[0];
            if (hue < 200.0f || hue > 280.0f || hsv[1] < 0.4f)
                return -13421773;
        }
        return -11385;
    }

    void showBrightnessDialog() {
        new BrightnessDialogBase(this) {
            @Override
            public void onCancelled() {
                // Both outcomes store the show-again choice in viewMode bit 0x10 and continue the
                // startup chain: orientation, rewind, then the charset dialog.
                MainActivity.viewMode = isShowAgainChecked() ? MainActivity.viewMode | 0x10 : MainActivity.viewMode & ~0x10;
                MainActivity.saveSettings(StyleRecycleViewActivity.this);
                StyleRecycleViewActivity activity = StyleRecycleViewActivity.this;
                if (!activity.fromHistory && !activity.nextRequested && (MainActivity.viewMode & 2) > 0) {
                    activity.showOrientationDialog();
                } else if (activity.pendingRewind) {
                    activity.pendingRewind = false;
                    activity.showRewindPrompt();
                } else if (!activity.fromHistory && !activity.nextRequested && (MainActivity.viewMode & 8) > 0) {
                    activity.openTextMenu(false);
                }
            }

            @Override
            public void selectPreset(int idx) {
                super.selectPreset(idx);
                MainActivity.viewMode = isShowAgainChecked() ? MainActivity.viewMode | 0x10 : MainActivity.viewMode & ~0x10;
                MainActivity.saveSettings(StyleRecycleViewActivity.this);
                StyleRecycleViewActivity activity = StyleRecycleViewActivity.this;
                if (!activity.fromHistory && !activity.nextRequested && (MainActivity.viewMode & 2) > 0) {
                    activity.showOrientationDialog();
                } else if (activity.pendingRewind) {
                    activity.pendingRewind = false;
                    activity.showRewindPrompt();
                } else if (!activity.fromHistory && !activity.nextRequested && (MainActivity.viewMode & 8) > 0) {
                    activity.openTextMenu(false);
                }
            }
        }.showDialog();
    }

    /**
     * Builds the tab-separated recent-file line: path, status, "-", percent, title, "-",
     * startPage. Non-file uris are stored as full strings. It returns null without a reader or
     * uri, or for a missing local file outside the mounted paths.
     */
    String buildHistoryEntry() {
        BookSource doc = reader;
        if (doc != null) {
            Uri file = doc.getUri();
            String statusString = buildStatusString();
            if (file != null) {
                String entry;
                if ("file".equals(file.getScheme())) {
                    entry = file.getPath();
                    // A missing file inside a mounted path drops its bookmarks and returns null
                    // only when removeRecentOnFail is set; otherwise the entry is still built.
                    if (!new File(entry).exists()) {
                        if (!StorageHelper2.isInsideMountedPath(new File(entry))) {
                            return null;
                        }
                        if (removeRecentOnFail) {
                            MainActivity.removeBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), entry, false);
                            return null;
                        }
                    }
                } else {
                    entry = file.toString();
                }
                String name = reader.getTitle();
                // With no pages, the progress field is 0; otherwise it is the percent formatted by
                // TextViewView.formatPercent.
                return entry + "\t" + statusString + "\t-\t"
                        + String.valueOf(pageCount == 0 ? (Object) Integer.valueOf(0) : (Object) TextViewView.formatPercent(reader, getProgressPercent()))
                        + "\t" + name + "\t-\t" + startPage;
            }
        }
        return null;
    }

    /**
     * Shows the charset dialog, except for position 16 documents unless open forces it.
     */
    void openTextMenu(boolean open) {
        BookSource doc = reader;
        if (doc != null && (open || doc.getPosition() != 16))
            TextViewActivity.showCharsetDialog(this, reader);
    }

    /**
     * Shows textSize in units of columnCount with one decimal place: columnCount 4 and textSize 30
     * give 7 remainder 2, which is "+7.5".
     */
    String formatFontScale() {
        int size = textSize / ReaderView.columnCount;
        int extra = textSize % ReaderView.columnCount;
        if (extra > 0)
            return "+" + size + "." + extra * 10 / ReaderView.columnCount;
        return "+" + size;
    }

    /**
     * The color screen is refused in multi-window mode with a warning.
     */
    void openColorSetup() {
        if (isInMultiWindowMode()) {
            new MessageDialog(this, getString(R.string.warning), getString(R.string.nosupportpopup), false, false).showDialog();
            return;
        }
        Intent intent = new Intent(this, ColorSetupActivity3.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("class", "StyleRecycleViewActivity");
        startActivity(intent);
    }

    /**
     * Line spacing as a percent above 1.0: 1.6 gives "60%".
     */
    String formatZoom() {
        return Math.round((lineSpacingDefault * 1000.0f - 1000.0f) / 10.0f) + "%";
    }

    void openFontSetup(boolean lineInfo) {
        Intent intent = new Intent(this, FontSetupActivity3.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("class", "StyleRecycleViewActivity");
        intent.putExtra("go-line", lineInfo);
        startActivity(intent);
    }

    /**
     * Color 0 means "pick the header color" by the same bit-24 rule as updateTextColors.
     */
    Bitmap buildBatteryBitmap(int color) {
        if (color == 0) {
            if ((MainActivity.statusBarFlags & 0x1000000) != 0)
                color = textColor;
            else
                color = defaultTextColor();
        }
        return ResourceBitmaps.buildBatteryIcon(this, color, bgColor);
    }

    String formatPadding() {
        int padding = (int) (sidePadding / density);
        if (padding > 0) {
            return "+" + padding;
        }
        return String.valueOf(padding);
    }

    /**
     * The top margin clears the header when it is shown, plus 5 dp.
     */
    void showBackButton() {
        menuButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
        rp.topMargin = (MainActivity.statusBarFlags & 0xff) != 0 ? (headerView.getHeight() + AppUtils.dpToPx(this, 5)) : AppUtils.dpToPx(this, 5);
        menuButton.setLayoutParams(rp);
    }

    /**
     * First load after the document is resolved. It picks the typeface, lays out unless
     * readyToDraw is already set, and chooses a pixel target. It then refreshes the adapter and
     * scroll on the UI thread and enables the startup prompts. Failures install an adapter anyway
     * so the list has one to show.
     */
    synchronized void loadContent(boolean applyFont) {
        if (reader == null)
            return;

        // The typeface is chosen from fontName: a loaded custom font, serif, mono or hui, with
        // sans-serif for anything else.
        if (applyFont) {
            Typeface typeface;
            if (fontName.startsWith("custom") && ReaderView.boldTypeface3 != null)
                typeface = ReaderView.boldTypeface3;
            else if ("serif".equals(fontName))
                typeface = ReaderView.serifTypeface;
            else if ("mono".equals(fontName))
                typeface = ReaderView.monoTypeface;
            else if ("hui".equals(fontName))
                typeface = ReaderView.boldTypeface2;
            else
                typeface = ReaderView.sansTypeface;
            currentTypeface = typeface;
        }

        // Only openings restored from history keep their saved character position.
        if (!fromHistory) {
            pendingScrollOffset = 0;
        }
        int[] scroll = new int[2];
        try {
            // With readyToDraw already set, the layout is skipped and both targets stay 0.
            if (!readyToDraw) {
                synchronized (document) {
                    viewState = 1;
                    // Unless the line count is 2 or chapterCount is 4 or more, nothing is laid out
                    // and one page is reported.
                    if (reader.getLineCount() != 2 && chapterCount < 4) {
                        readyToDraw = false;
                        pageCount = 1;
                    } else {
                        if (!(readyToDraw = layoutPages(document))) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateButtons();
                                    showLoadError();
                                }
                            });
                            return;
                        }
                        emptyText = document.getBlockCount() == 0;
                        computePageCount();

                        // A pending search text is placed half a page down the screen and then
                        // consumed; without one, a negative offset means the last page.
                        String searchText = pendingSearchText;
                        if (searchText == null) {
                            int offset = pendingScrollOffset;
                            if (offset < 0)
                                scroll[1] = pageCount - 1;
                            else
                                scroll[0] = findLineOffset(offset);
                        } else {
                            scroll[0] = findTextPosition(pendingScrollOffset, searchText, false) - pageHeight / 2;
                            pendingSearchText = null;
                        }
                        viewState = 3;
                    }
                    // The offset is consumed whether or not a layout ran.
                    pendingScrollOffset = 0;
                }
            }
        } catch (IOException e) {
            // contentState 1 or 2 drives the message chosen by showLoadError.
            readyToDraw = false;
            contentState = 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadError();
                    pageAdapter = new PageAdapter();
                    recycleView.setAdapter(pageAdapter);
                }
            });
            return;
        } catch (OutOfMemoryError e) {
            readyToDraw = false;
            contentState = 2;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadError();
                    pageAdapter = new PageAdapter();
                    recycleView.setAdapter(pageAdapter);
                }
            });
            return;
        } catch (Throwable t) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(t), R.string.errormail_title);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateButtons();
                    showLoadError();
                    pageAdapter = new PageAdapter();
                    recycleView.setAdapter(pageAdapter);
                }
            });
            return;
        }

        // Records an analytics event for the opened content before the UI update.
        logSelectContent();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (useBgImage)
                    setBackgroundBitmap();
                updateButtons();

                // An existing adapter only needs notifyDataSetChanged, because getItemCount reads
                // pageCount live.
                PageAdapter adapter = pageAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    pageAdapter = new PageAdapter();
                    recycleView.setAdapter(pageAdapter);
                }

                // A saved offset from instance state wins over the computed target. 2500 with
                // pageHeight 1000 shows page 3 in the header.
                if (savedLine > 0) {
                    int shownPage = savedLine / pageHeight;
                    if (savedLine % pageHeight > 0)
                        shownPage++;
                    currentPage = shownPage;
                    pageNumberView.setText(formatPageNumber(shownPage, false) + " ");
                    currentSection = document.getBlockAt(savedLine);
                    recycleView.scrollBy(0, savedLine);
                    savedLine = 0;
                } else if (scroll[0] > 0) {
                    int shownPage = scroll[0] / pageHeight;
                    if (scroll[0] % pageHeight > 0)
                        shownPage++;
                    currentPage = shownPage;
                    pageNumberView.setText(formatPageNumber(shownPage, false) + " ");
                    currentSection = document.getBlockAt(scroll[0]);
                    recycleView.scrollBy(0, scroll[0]);
                } else {
                    scrollToPosition(scroll[1], 0);
                    currentPage = scroll[1];
                    pageNumberView.setText(formatPageNumber(currentPage, false) + " ");
                    currentSection = document.getBlockAt(currentPage * pageHeight);
                }
                // From here scroll callbacks and startup prompts are active; prompts start at once
                // if the window already has focus.
                readyForPrompts = true;
                if (hasWindowFocus && !promptShown)
                    checkPendingDialogs();

                // The last-search bar shows only when recentFileFlags bit 31 is set and the last
                // search belongs to this uri and still has a query and results.
                if ((MainActivity.recentFileFlags & 0x80000000) != 0 && reader.getUri().toString().equals(SearchActivity.lastPageText)
                        && SearchActivity.lastQuery != null && SearchActivity2.lastResults != null) {
                    lastSearchView.setVisibility(View.VISIBLE);
                } else {
                    lastSearchView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Gives "page/total", or for header option 4 (and brief false) a percent with one decimal.
     * Page index 2 of 7 gives 3 × 1000 / 7 = 428, which becomes "42.8%". The last page gives
     * "100%" and no pages "0%".
     */
    String formatPageNumber(int pageNumber, boolean brief) {
        int pageType = MainActivity.statusBarFlags & 0xff;
        String pageNumberString;
        if (brief) {
            pageNumberString = (pageNumber + 1) + "/" + pageCount;
        } else if (pageType == 4) {
            if (pageCount == 0)
                return "0%";
            if (pageNumber + 1 == pageCount)
                return "100%";
            pageNumberString = ((pageNumber + 1) * 1000 / pageCount / 10f) + "%";
        } else {
            pageNumberString = (pageNumber + 1) + "/" + pageCount;
        }
        return pageNumberString;
    }

    /**
     * Clears the layout and sizes it to the view width minus both side paddings by pageHeight.
     * contentState stays 6 while laying out. Out of memory sets 2 and returns false; any other
     * failure shows a toast and finishes. Success means a non-negative result.
     */
    boolean layoutPages(TextFlowLayout layout) throws IOException {
        layout.clearBlocks();
        layout.setSize(viewWidth - sidePadding * 2, pageHeight);
        contentState = 6;
        int result;
        try {
            // The result is stored in charCount, which computePageCount and scrollForward read.
            result = charCount = layout.layout(textSize, currentTypeface, lineSpacingDefault, reader.getStyledText(), reader.getChapterIndex());
        } catch (OutOfMemoryError e) {
            contentState = 2;
            return false;
        } catch (Throwable t) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(StyleRecycleViewActivity.this, getString(R.string.cannotexpress), Toast.LENGTH_LONG).show();
                }
            });
            finish();
            return false;
        }
        contentState = 0;
        return result >= 0;
    }

    /**
     * Collects the text on the current screen as search items, one per visual row; texts with the
     * same y are joined. Tables in range add their rows through collectSearchResults. The walk
     * stops at the first row whose bottom reaches the screen's lower edge.
     */
    ArrayList buildSearchResults() {
        ArrayList result = new ArrayList<>();
        int pos = getRowIndex();
        int end = pos + pageHeight;
        String title = reader.getTitle();
        SpanLayout block = document.getBlockAt(pos);
        StringBuilder builder = new StringBuilder();
        int y = 0;
        int lineNumber = 0;
        int rowCount = 0;
        int lastY = -1;
        for (; block != null; block = document.getNextBlock(block)) {
            // A table block contributes rows inside the screen range, converted to offsets
            // relative to the table.
            DrawableSpan span = block.findImageSpan();
            if (span != null) {
                TextFlow image = span.getTextFlow();
                if (image != null) {
                    int sectionOffset = block.viewWidth;
                    collectSearchResults(image, pos - sectionOffset, end - sectionOffset, title, result);
                }
            }
            int startIndex = 0;
            for (int row = 0; row < block.tops.size(); row++) {
                y = block.viewWidth + block.tops.get(row);
                // Uses viewHeight as the row height. y = -1 marks that the walk reached the
                // bottom, which triggers the final flush below.
                if (block.viewHeight + y >= end) {
                    y = -1;
                    break;
                }
                if (y >= pos) {
                    CharSequence text = block.texts.get(row);
                    if (y != lastY) {
                        // a new visual row starts: flush the collected text
                        if (lastY >= 0 && builder.length() > 0) {
                            String content = builder.toString();
                            if (BrowserUtils.trimTrailing(content).length() > 0 && !BookPageSource.OBJ_MARK.equals(content)) {
                                result.add(new SearchActivity2.TextSearch(content, content, 0, lineNumber,
                                        MyView3.countCharsBefore(document, block, lineNumber, startIndex), String.valueOf(rowCount), title));
                            }
                            builder.setLength(0);
                        }
                        rowCount++;
                        startIndex = row;
                        lastY = y;
                    }
                    lineNumber = block.lines.get(row);
                    builder.append(text);
                }
            }
            // The last row's text is flushed at the screen bottom or after the final block; blank
            // rows and the object marker are skipped.
            if (y < 0 || document.getNextBlock(block) == null) {
                if (builder.length() > 0) {
                    String content = builder.toString();
                    if (BrowserUtils.trimTrailing(content).length() > 0 && !BookPageSource.OBJ_MARK.equals(content)) {
                        result.add(new SearchActivity2.TextSearch(content, content, 0, lineNumber,
                                MyView3.countCharsBefore(document, block, lineNumber, startIndex), String.valueOf(rowCount), title));
                        return result;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * contentState 4, 2 and 1 select specific messages, and anything else shows the no-text
     * message.
     */
    void showLoadError() {
        emptyText = true;
        int code = contentState;
        showErrorMessage(code == 4 ? R.string.invalidimage4 : code == 2 ? R.string.toobigfile : code == 1 ? R.string.invalidimage3 : R.string.notext2);
    }

    /**
     * Clamps vertical padding between 2 × density and 200 pixels and recomputes pageHeight from
     * the list height. It calls loadPage with raw true, which reuses the layout and only re-splits
     * pages, since the width is unchanged.
     */
    void setPaddingAndReload(int padding) {
        int max = Math.max((int) (density * 2), Math.min(padding, 200));
        viewPadding = max;
        recycleView.setPadding(0, max, 0, max);
        int height = recycleView.getHeight();
        pageHeight = height - viewPadding - viewPadding;
        loadPage(pendingScrollOffset, null, null, null, true);
    }

    /**
     * Compares by identity with the ReaderView typefaces. Any face other than hui, sans or serif
     * reports "custom", which savePreferences stores as "custom" plus customFontPath.
     */
    String currentTypefaceName() {
        Typeface typeface = currentTypeface;
        if (typeface == null)
            return fontName;
        if (typeface == ReaderView.boldTypeface2)
            return "hui";
        if (typeface == ReaderView.sansTypeface)
            return "sans-serif";
        if (typeface == ReaderView.serifTypeface)
            return "serif";
        return "custom";
    }

    /**
     * Highlight color for search hits. When the header color is the second constant, it is reused.
     * Otherwise the background hue is rotated 180° and saturation and value are shifted by 0.8
     * modulo 1, so a saturation of 0.5 becomes 0.3.
     */
    int textColorComplement() {
        if (defaultTextColor() == -11385)
            return -11385;
        float[] hsv = hsvBuffer;
        return Color.HSVToColor(new float[]{((int) hsv[0] + 180) % 360, ((int) (hsv[1] * 100.0f) + 80) % 100 / 100.0f,
                ((int) (hsv[2] * 100.0f) + 80) % 100 / 100.0f});
    }

    /**
     * Shown when the activity was reopened; the text is colored to contrast with the background.
     */
    void showReopenHint() {
        helpButtonsView.setVisibility(View.VISIBLE);
        TextView desc = (TextView) helpButtonsView.findViewById(R.id.desc);
        desc.setVisibility(View.VISIBLE);
        desc.setText(R.string.needreopen);
        desc.setTextColor(ImageViewView.contrastColor(bgColor));
        helpButton.setVisibility(View.VISIBLE);
    }

    /**
     * Jumps to a search result. Without text it scrolls by the line offset; with text it centers
     * the hit unless the list cannot scroll toward it. Highlights are refreshed in every case, and
     * the last-search bar is updated.
     */
    void scrollToSearchResult(int line, int pos, String text, boolean silent) {
        currentLine = line;
        pendingRedraw = true;
        if (text == null) {
            recycleView.scrollBy(0, findLineOffset(pos));
        } else {
            int diff = findTextPosition(pos, text, silent) - getRowIndex();
            // A positive difference needs downward room and a negative one upward room; a
            // difference of 0 just refreshes.
            if (diff > 0 ? !recycleView.canScrollVertically(1) : diff >= 0 || !recycleView.canScrollVertically(-1)) {
                pendingRedraw = false;
                refreshPage();
            } else {
                // Subtracting half a page lands the hit mid-screen.
                recycleView.scrollBy(0, diff - pageHeight / 2);
            }
        }
        refreshPage();
        if ((MainActivity.recentFileFlags & 0x80000000) != 0 && reader.getUri().toString().equals(SearchActivity.lastPageText)
                && SearchActivity.lastQuery != null && SearchActivity2.lastResults != null) {
            lastSearchView.setVisibility(View.VISIBLE);
            updateBottomBar();
        } else {
            lastSearchView.setVisibility(View.GONE);
        }
    }

    void showRewindPrompt() {
        if ((MainActivity.viewMode & 0x100) != 0 && pageCount >= 2) {
            promptShown = true;
            new MessageDialog(this, getString(R.string.guide), getString(R.string.rewindclosed), getString(R.string.rewindall), false, true, true, null, false) {
                @Override
                public void onNegative() {
                    if (dismissed && !isDoNotShowAgain()) {
                        MainActivity.viewMode &= ~0x100;
                        MainActivity.saveSettings(StyleRecycleViewActivity.this);
                    }
                }

                @Override
                public void onPositive() {
                    if (!isDoNotShowAgain()) {
                        MainActivity.viewMode &= ~0x100;
                        MainActivity.saveSettings(StyleRecycleViewActivity.this);
                    }
                    List chapters = reader.getEntries();
                    if (chapters != null && chapters.size() > 0) {
                        openLink(null, ((String) chapters.get(0)).split("\t")[2]);
                    } else {
                        scrollToLine(0);
                    }
                }
            }.showDialog();
        }
    }

    /**
     * With 4 or more chapters, the reader is only pointed at the chapter and no reload happens.
     * Otherwise a different chapter is selected and reloaded behind a waiting dialog, and
     * ChapterShowListener then scrolls to the result. The same chapter scrolls directly.
     */
    void openChapterPosition(String chapter, int line, int pos, String text, boolean silent, Runnable after) {
        if (chapterCount >= 4) {
            if (chapter != null)
                reader.exists(chapter);
        } else if (chapter != null && !chapter.equals(reader.getTitle())) {
            String charset = reader.getIndex() == 1 ? reader.getCharset() : null;
            reader.exists(chapter);
            try {
                reader.select(charset);
            } catch (Exception e) {
                return;
            }
            highlightRange.reset();
            AppUtils.showWaitingDialog(this, new ChapterShowListener(this, line, pos, text, after));
            return;
        }
        scrollToSearchResult(line, pos, text, silent);
    }

    void showErrorMessage(int msgId) {
        recycleView.setVisibility(View.GONE);
        View helpbtns = findViewById(R.id.helpbtns);
        helpbtns.setVisibility(View.VISIBLE);
        ((TextView) helpbtns.findViewById(R.id.desc)).setText(msgId);
        ((Button) helpbtns.findViewById(R.id.helpbtn)).setVisibility(View.GONE);
    }

    /**
     * http and https links need confirmation before opening. mailto opens a send intent. Anything
     * else is an internal "href#anchor" link resolved against the spine hrefs. A non-null name
     * records the jump in the link history.
     */
    void openLink(String name, String link) {
        String lowerLink = link.toLowerCase();
        if (!lowerLink.startsWith("http://") && !lowerLink.startsWith("https://")) {
            if (lowerLink.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                try {
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.linkerror, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The last "#" splits anchor from href; without one, no anchor is used.
            int hashIndex = link.lastIndexOf('#');
            String charset = null;
            String anchor;
            if (hashIndex >= 0) {
                anchor = link.substring(hashIndex + 1);
                link = link.substring(0, hashIndex);
            } else {
                linkTargetLine = 0;
                anchor = null;
            }
            // The spine list is fetched once and cached in chapterIds.
            if (chapterIds == null)
                chapterIds = reader.getSpineHrefs();
            int chapterIndex = chapterIds.indexOf(link);
            if (chapterIndex < 0) {
                Toast.makeText(this, R.string.linkerror, Toast.LENGTH_SHORT).show();
                return;
            }
            String chapter = String.valueOf(chapterIndex);
            String lastChapter = reader.getTitle();
            int pos = getRowIndex();
            // A named link starts a new history when at entry 0, or cuts off forward entries when
            // partway through, then shows the link bar.
            if (name != null) {
                List<String> history = linkHistory;
                if (history == null) {
                    linkHistory = new ArrayList<>();
                } else {
                    if (historyIndex == 0)
                        history.clear();
                    else if (historyIndex > 0)
                        linkHistory = history.subList(0, historyIndex + 1);
                }
                linkBarView.setVisibility(View.VISIBLE);
                // With dirCount at 10 or more, the bar width is capped to the smaller of the view
                // width and pageHeight.
                if (MainActivity.dirCount >= 10) {
                    ViewGroup.LayoutParams layoutParams = linkBarView.getLayoutParams();
                    layoutParams.width = Math.min(viewWidth, pageHeight);
                    linkBarView.setLayoutParams(layoutParams);
                }
                linkNameView.setText(name);
            }
            // A different chapter is selected and reloaded; LinkShowListener then scrolls to the
            // anchor and records the history.
            if (chapter != null && !chapter.equals(lastChapter)) {
                if (reader.getIndex() == 1)
                    charset = reader.getCharset();
                reader.exists(chapter);
                try {
                    reader.select(charset);
                } catch (Exception e) {
                    return;
                }
                highlightRange.reset();
                AppUtils.showWaitingDialog(this, new LinkShowListener(this, chapterIndex, anchor, name, lastChapter, pos, chapter));
            } else if (anchor != null) {
                // In the same chapter the list scrolls by the difference to the anchor's top. The
                // origin entry is added only when history is at 0, and the target entry is added
                // after it.
                SpanLayout target = document.findBlockById(anchor);
                if (target != null) {
                    int top = target.viewWidth;
                    linkTargetLine = top;
                    if (top != pos)
                        recycleView.scrollBy(0, top - pos);
                    if (name != null) {
                        if (historyIndex == 0)
                            linkHistory.add(lastChapter + "\n" + pos + "\n-");
                        linkHistory.add(lastChapter + "\n" + linkTargetLine + "\n" + name);
                        historyIndex++;
                    }
                    linkTargetLine = 0;
                }
            }
            return;
        }
        final String url = link;
        new MessageDialog(this, getString(R.string.linkopen), AppUtils.toStyledText(getString(R.string.linkopen_desc) + "\n\n" + link)) {
            @Override
            public void onPositive() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                try {
                    intent.setData(Uri.parse(url));
                    StyleRecycleViewActivity.this.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(StyleRecycleViewActivity.this, R.string.linkerror, Toast.LENGTH_SHORT).show();
                }
            }
        }.showDialog();
    }

    void openFullscreenText() {
        if (reader == null) {
            Toast.makeText(this, getString(R.string.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, FSTextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("file", reader.getUri());
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("class", "StyleRecycleViewActivity");
        startActivity(intent);
    }

    /**
     * Moves spacing by 10 percent points, clamped to 100-350: 1.6 becomes 1.7, while 3.5 stays at
     * 3.5.
     */
    void adjustLineSpacing(boolean plus) {
        float linegap = Math.max(100.0f, Math.min(Math.round(lineSpacingDefault * 100.0f) + (plus ? 10.0f : -10.0f), 350.0f)) / 100.0f;
        applyTypeface(currentTypeface, textSize, linegap, true);
    }

    /**
     * speechInfo is colon-separated. The result is true when reopened, when there are fewer than 4
     * fields, or when bit 0x100 of the fourth field is clear; onResume returns early on true.
     */
    boolean canLaunchFeature() {
        String[] parts = MainActivity.speechInfo.split(":");
        return reopened || parts.length < 4 || (Integer.parseInt(parts[3]) & 0x100) == 0;
    }

    void useSansSerifFont() {
        customFontPath = "";
        if (currentTypeface != ReaderView.sansTypeface) {
            ReaderView.currentFilePath = null;
            reader.reset();
            reader.setDefaultTypeface(ReaderView.sansTypeface);
            try {
                reader.init();
            } catch (Exception e) {
            }
            applyTypeface(ReaderView.sansTypeface, textSize, lineSpacingDefault, true);
        }
        TextViewView.saveFontPref(this, "sans-serif");
    }

    /**
     * Remembers the current place only after a section is known. When a chapter entry can be
     * built, it is saved too, and the main entry is flagged unless exitCode is -2.
     */
    boolean saveState() {
        boolean saved = false;
        if (reader == null)
            return false;
        if (currentSection != null) {
            String entry = buildHistoryEntry();
            if (entry != null) {
                String chapterEntry = TextViewActivity.buildHistoryEntry(this, reader, getProgressPercent());
                if (chapterEntry != null) {
                    ImageViewActivity.rememberRecentFile(entry, this, exitCode != -2);
                    ImageViewActivity.rememberRecentFile(chapterEntry, this, false);
                } else {
                    ImageViewActivity.rememberRecentFile(entry, this, true);
                }
                saved = true;
            }
        }
        return saved;
    }

    /**
     * Writes the current display settings back under the keys applyPreferences reads; always
     * returns true.
     */
    boolean savePreferences() {
        SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit();
        editor.putInt("tcolor", textColor);
        editor.putInt("tcolorlink", linkColor);
        editor.putInt("tcolorclick", pressedLinkColor);
        editor.putString("bgcolor", bgColorString);
        editor.putInt("tsize", textSize);
        // The inverse of the load formula: 1.6 is stored as 60.
        editor.putInt("space", (int) (lineSpacingDefault * 100.0f) - 100);

        String fval = currentTypefaceName();
        // Embedded font names are never written, so the stored font stays as it was.
        if (!fval.startsWith("embed")) {
            editor.putString("font", fval.equals("custom") ? "custom" + customFontPath : fval);
        }

        editor.putBoolean("bold", boldEnabled);
        editor.putBoolean("shadow", shadowEnabled);
        editor.putBoolean("italic", italicEnabled);
        editor.putInt("paging2", MainActivity.askFlags);
        // Packs side padding into the low 16 bits and vertical padding into the high 16, as
        // applyPreferences unpacks them.
        editor.putInt("padding", sidePadding | viewPadding << 16);
        editor.putInt("playbottom", playBottom);
        editor.putString("lastfiles", MainActivity.lastFiles);
        editor.putBoolean("underline", underline);

        MainActivity.writeSettings(editor);
        editor.apply();
        return true;
    }

    /**
     * fontIndex bits choose the background image: 0x10 and 0x20 use fixed resources, 0x40 tiles an
     * image, and no bit returns false so a color background is used.
     */
    boolean applyEmbeddedBackground(boolean apply) {
        int otherFlags = MainActivity.fontIndex;
        int bgResId;
        if ((otherFlags & 0x10) != 0) {
            bgResId = R.drawable.vintage1;
        } else {
            if ((otherFlags & 0x20) == 0) {
                if ((otherFlags & 0x40) != 0) {
                    // tile the image vertically over one page
                    Bitmap btm = BitmapFactory.decodeResource(getResources(), R.drawable.vintage3_1);
                    // The tile is scaled to the view width, with the height kept in proportion.
                    int scaledH = viewWidth * btm.getHeight() / btm.getWidth();
                    pageBitmap = Bitmap.createBitmap(viewWidth, pageHeight, Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(pageBitmap);
                    Rect src = new Rect(0, 0, btm.getWidth(), btm.getHeight());
                    Rect dest = new Rect(0, 0, viewWidth, scaledH);
                    // The count is the ceiling of pageHeight / scaledH: tiles 500 high on a 1200
                    // page give 2 remainder 200, so 3 tiles.
                    int vscale = pageHeight / scaledH;
                    if (pageHeight % scaledH > 0)
                        vscale++;
                    for (int i = 0; i < vscale; i++) {
                        dest.top = scaledH * i;
                        dest.bottom = scaledH * (i + 1);
                        c.drawBitmap(btm, src, dest, null);
                    }
                    return true;
                }
                return false;
            }
            bgResId = R.drawable.vintage2;
        }
        setImageBackground(bgResId, apply);
        return true;
    }

    /**
     * Loads content once when a document exists. If a layout was already done, readyToDraw is
     * reset so loadContent lays out again, and the font chosen earlier is kept.
     */
    void ensureContentLoaded() {
        if (hasDocument && !isContentLoaded) {
            boolean applyFont = true;
            isContentLoaded = true;
            synchronized (this) {
                if (readyToDraw) {
                    applyFont = false;
                    readyToDraw = false;
                }
                loadContent(applyFont);
            }
        }
    }

    /**
     * Installs a one-page placeholder adapter. contentState 6 makes bindPage size page 0 to full
     * height without content.
     */
    void ensureAdapter() {
        if (pageAdapter == null) {
            contentState = 6;
            viewState = 1;
            pageCount = 1;
            pageAdapter = new PageAdapter();
            recycleView.setAdapter(pageAdapter);
        }
    }

    /**
     * Sends the format, extension, uri source and size range as an analytics event; any failure is
     * ignored.
     */
    void logSelectContent() {
        try {
            Bundle bundle = new Bundle();
            String extension = AppUtils.getExtension(reader.getName());
            bundle.putString("item_category", BrowserUtils.getFormatCode(extension));
            bundle.putString("item_category2", extension);
            bundle.putString("item_category3", AppUtils.describeUriSource(reader.getUri(), this));
            bundle.putString("item_variant", AppUtils.formatSizeRange(reader.size2()));
            bundle.putString("content_type", fromLauncher ? "SV-LA" : "SV-MA");
            FirebaseAnalytics.getInstance(this).logEvent("select_content", bundle);
        } catch (Exception e) {
        }
    }

    boolean isReady() {
        return document.getBlockCount() > 0;
    }

    /**
     * Clears the shared search statics, so other screens also lose the last search.
     */
    public void closeLastSearch(View v) {
        SearchActivity.lastQuery = null;
        SearchActivity2.lastResults = null;
        SearchActivity2.resultsCache = null;
        lastSearchView.setVisibility(View.GONE);
    }

    public void closeLink(View v) {
        linkHistory.clear();
        historyIndex = 0;
        linkBarView.setVisibility(View.GONE);
    }

    public void goBack(View v) {
        goHistory(false);
    }

    public void goForward(View v) {
        goHistory(true);
    }

    public void goRslv(View v) {
        Intent intent = new Intent(this, PrefActivity.class);
        intent.putExtra("popup", "dorvitra_reslvl");
        intent.putExtra("class", "StyleRecycleViewActivity");
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Handles results by request code: 11 for the menu, 100 for unlock, 15 for settings, 16 for
     * replace. Some paths end in finish at the bottom. Any exception is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Request codes other than 11, 100, 15 and 16 return without action.
            if (requestCode != 11) {
                if (requestCode == 100) {
                    unlocked = true;
                    exitAndRemember();
                    return;
                }
                if (requestCode == 15) {
                    if (resultCode == RESULT_OK) {
                        needsReflow = true;
                        recycleView.setVisibility(View.VISIBLE);
                        findViewById(R.id.helpbtns).setVisibility(View.GONE);
                        // An accepted settings change schedules a reflow for the next focus.
                        // Documents whose index is not 1 are also re-selected with no charset.
                        if (reader.getIndex() != 1) {
                            reader.select(null);
                            return;
                        }
                    }
                    return;
                }
                if (requestCode != 16)
                    return;
                if (data == null || resultCode != RESULT_OK)
                    return;
                // Without a file, the replace screen asks for a reflow, and a follow-up search
                // runs after that reflow in onWindowFocusChanged.
                String file = data.getStringExtra("file");
                if (file == null) {
                    needsReflow = true;
                    String replaceText = data.getStringExtra("replace");
                    if (replaceText != null) {
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                openReplaceText(replaceText, true);
                            }
                        };
                    }
                    return;
                }
                // A returned file is handed to the caller to open in the text viewer, and the
                // activity finishes below.
                Intent intent = new Intent();
                intent.putExtra("file", file);
                intent.putExtra("force-textviewer", true);
                setResult(RESULT_OK, intent);
            } else {
                // Menu actions: 1 is full-screen text, 3 colors, 9 help, 5 orientation, 13 search
                // options. 15 and 99 finish the activity; any other action returns.
                if (data == null)
                    return;
                int action = data.getIntExtra("action", 0);
                if (action == 1) {
                    openFullscreenText();
                    return;
                }
                if (action == 3) {
                    openColorSetup();
                    return;
                }
                if (action == 9) {
                    TextViewActivity.openHelp(this);
                    return;
                }
                if (action != 99) {
                    if (action == 5) {
                        V14MenuActivity.showOrientationDialog(this, new Runnable() {
                            @Override
                            public void run() {
                                int orientation = MainActivity.orientation;
                                if (orientation == -1) {
                                    StyleRecycleViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                } else if (orientation != 4) {
                                    StyleRecycleViewActivity.this.setRequestedOrientation(orientation);
                                } else {
                                    StyleRecycleViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                }
                            }
                        });
                        return;
                    }
                    // Search options go to the page view of the first visible position.
                    if (action == 13) {
                        ((PageAdapter.PageViewHolder) recycleView.findViewHolderForAdapterPosition(getFirstVisiblePosition())).pageView.showSearchOptions();
                        return;
                    }
                    if (action != 15)
                        return;
                }
            }
            // Reached by request 16 with a file, and by menu actions 15 and 99.
            finish();
        } catch (Throwable t) {
        }
    }

    /**
     * Refreshes the locale and clears isContentLoaded so content can be loaded again. The current
     * section's id becomes currentLine with offset 0 for the next load. While focused, ads restart
     * after the next layout and touch tracking is reset.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
        isContentLoaded = false;
        SpanLayout section = currentSection;
        if (section != null) {
            currentLine = section.id;
            pendingScrollOffset = 0;
        }
        if (hasWindowFocus) {
            AppUtils.runOnLayout(decorView = getWindow().getDecorView(), new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.dirCount < 10)
                        AdBannerController.destroyInstances();
                    startAd();
                    touchDownIndex = -1;
                    touchDownOffset = -1;
                }
            });
        }
    }

    /**
     * The UI setup and placeholder adapter come first. The saved state and document are resolved
     * in the background, and setupListeners runs on the UI thread after that. Errors on either
     * side offer an error report.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayKey = AppUtils.getScreenSizeString(this);
        currentInstance = this;
        MainActivity.setCurrentActivity(this);
        initFromIntent();
        ensureAdapter();
        AppUtils.runAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    if (savedInstanceState != null) {
                        // A saved timestamp marks a recreated activity, which keeps
                        // restoreIfNeeded from resetting the position to the start.
                        destroyTempFlag = savedInstanceState.getLong("destroy-temp", 0L) > 0L;
                        getIntent().removeExtra("history");
                        // The saved offset is used only on the same screen size; it goes to
                        // loadContent through savedLine.
                        if (displayKey.equals(savedInstanceState.getString("_display_")))
                            savedLine = savedInstanceState.getInt("_currentLine_", 0);
                    }
                    restoreIfNeeded();
                } catch (Throwable e) {
                    runOnUiThread(() -> AppUtils.showSendErrorDialog(StyleRecycleViewActivity.this, AppUtils.stackTraceToString(e), R.string.errormail_title));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                try {
                    setupListeners();
                } catch (Throwable e) {
                    AppUtils.showSendErrorDialog(StyleRecycleViewActivity.this, AppUtils.stackTraceToString(e), R.string.errormail_title);
                }
            }
        }, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The layout is returned to the pool only when finishing. destroyed ends the tick loop. The
     * shared currentFilePath is cleared unless the activity is reopening.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
        }
        try {
            savePreferences();
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
        }
        if (isFinishing()) {
            closeFile();
            document.clearBlocks();
            TextFlowLayout.recycle(document);
        }
        // Marked files are deleted through BrowserUtils.deleteFileUri.
        if (deleteOnExit)
            BrowserUtils.deleteFileUri(reader.getUri(), this);
        destroyed = true;
        if (!reopened) {
            ReaderView.currentFilePath = null;
        }
        System.gc();
    }

    /**
     * Every key press counts as activity. Volume keys page only when paging1Mode bit 8 is set. The
     * back key finishes with a "closed" result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastTouchTime = SystemClock.uptimeMillis();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if ((MainActivity.paging1Mode & 8) == 0)
                return super.onKeyDown(keyCode, event);
            // Turns are debounced by SCROLL_DELAY; lastKeyTime is -1 while a turn runs.
            if (lastKeyTime >= 0 && SystemClock.uptimeMillis() - lastKeyTime > SCROLL_DELAY) {
                lastKeyTime = -1;
                int options = MainActivity.actionFlags;
                // actionFlags bit 0x40000000 makes both keys go forward. Otherwise bit 0x1000000
                // swaps which volume key goes forward.
                if ((options & 0x40000000) != 0 || (options & 0x1000000) == 0) {
                    scrollForward();
                } else {
                    scrollBackward();
                }
                lastKeyTime = SystemClock.uptimeMillis();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if ((MainActivity.paging1Mode & 8) == 0)
                return super.onKeyDown(keyCode, event);
            if (lastKeyTime >= 0 && SystemClock.uptimeMillis() - lastKeyTime > SCROLL_DELAY) {
                lastKeyTime = -1;
                int options = MainActivity.actionFlags;
                if ((options & 0x40000000) != 0 || (options & 0x1000000) != 0) {
                    scrollForward();
                } else {
                    scrollBackward();
                }
                lastKeyTime = SystemClock.uptimeMillis();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            data.putExtra("closed", true);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Volume key releases are consumed in every case.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Clears table searches and page highlights. exitCode -2 only saves. Codes below 2 save and
     * become 1 when nothing was saved, else 0. Code 2, the lock path, skips saving. Search results
     * are dropped when finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (TextFlow image : sectionList) {
            image.clearSearch();
        }
        updateHighlights(null);
        if (systemUiVisible)
            recycleView.resetMaxHeight();
        try {
            int code = exitCode;
            if (code == -2)
                saveState();
            else if (code < 2)
                exitCode = !saveState() ? 1 : 0;
            savePreferences();
            if (isFinishing()) {
                SearchActivity2.lastResults = null;
                SearchActivity2.resultsCache = null;
            }
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
        }
        lastTouchTime = 0L;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The hardware menu key opens the bottom menu the same way showMenu does; returning false
     * keeps the system menu from showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        lastTouchTime = SystemClock.uptimeMillis();
        int buttonFlags = MainActivity.menuButton;
        Intent intent;
        int flags;
        if ((buttonFlags & 0xff00) != 256 && (buttonFlags & 0xff00) != 768) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", R.layout.textmenu_bottom);
            intent.putExtra("hide", Boolean.TRUE);
            flags = 1140916224;
        } else {
            intent = new Intent(this, FSTextActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            intent.putExtra("hide", Boolean.TRUE);
            flags = 67174400;
        }
        intent.setFlags(flags);
        intent.putExtra("class", "StyleRecycleViewActivity");
        intent.putExtra("width", decorView.getWidth());
        startActivityForResult(intent, 11);
        return false;
    }

    /**
     * Request 1 shows a confirmation when the first permission was granted. Request 50 sets
     * notificationsOk to false when notifications are off on API 33 and later, true otherwise, and
     * runs the stored callback once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean accepted = true;
        if (requestCode != 1) {
            if (requestCode == 50) {
                notificationsOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled() ? false : accepted;
                Runnable callback = TtsSettingsController.permissionCallback;
                if (callback != null) {
                    callback.run();
                    TtsSettingsController.permissionCallback = null;
                }
            }
        } else if (grantResults.length > 0 && grantResults[0] == 0) {
            Toast.makeText(this, R.string.perm_ok, Toast.LENGTH_SHORT).show();
            AudioPlayerController.showKeepAliveNotice(this);
        }
    }

    /**
     * A locked reader not opened from the main screen goes to the lock screen with exitCode 2 and
     * skips the rest. Otherwise orientation, keep-screen-on, immersive mode and the secure flag
     * are re-applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityOpened(this);
        if (!fromMain && !unlocked) {
            exitCode = 2;
            if (!isFinishing())
                AppUtils.startLockScreen(this);
            return;
        }
        try {
            int orientation = MainActivity.orientation;
            if (orientation == 4)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            else
                setRequestedOrientation(orientation);
            setKeepScreenOn(true, false);
            lastTouchTime = SystemClock.uptimeMillis();
            inMultiWindow = isInMultiWindowMode();
            if (MainActivity.fullscreenMode == 2) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                systemUiVisible = true;
            }
            // fontIndex bit 0x10000000 adds FLAG_SECURE to the window.
            if ((MainActivity.fontIndex & 0x10000000) != 0)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

            // viewerReady, set only when not reopening, lets loadPage and openNextFile update the
            // UI instead of finishing.
            if (reopened) {
                showReopenHint();
                recycleView.setVisibility(View.GONE);
            } else {
                viewerReady = true;
                recycleView.setVisibility(View.VISIBLE);
                helpButtonsView.setVisibility(View.GONE);
                if (launchCount > 3 && (MainActivity.fontIndex & 0x40000000) == 0)
                    AudioPlayerController.showTtsNotice(this);
                // canLaunchFeature true ends resume here; otherwise resumePending is set unless
                // the activity is closing.
                if (canLaunchFeature())
                    return;
                if (!closing)
                    resumePending = true;
            }
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
        }
    }

    /**
     * Saves a timestamp and, outside multi-window mode, a positive pixel offset keyed by screen
     * size. exitCode -1 lets the tick call exitAndRemember on return.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("destroy-temp", System.currentTimeMillis());
        int pos = getRowIndex();
        if (pos > 0 && !inMultiWindow) {
            outState.putInt("_currentLine_", pos);
            outState.putString("_display_", displayKey);
        }
        exitCode = -1;
    }

    /**
     * When unlocked, it syncs with ActivityTracker and records the file.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isFinishing() && !reopened) {
            if (!fromMain && !unlocked)
                return;
            ActivityTracker.syncOnStart(false, this, null);
            exitAndRemember();
        }
    }

    /**
     * exitCode -2, set by finishWithNext, makes the close report false.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityClosed(this, exitCode != -2);
    }

    /**
     * On focus, a locked reader does nothing. Otherwise it restarts ads and buttons and either
     * runs a pending reflow or continues the startup prompts.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        hasWindowFocus = hasFocus;
        if (hasFocus) {
            if (!fromMain && !unlocked)
                return;
            if (MainActivity.keyboardMode > 0)
                dummyKeyboardView.requestFocus();
            startAd();
            updateButtons();
            if (pendingTheme) {
                pendingTheme = false;
                setKeepScreenOn(true, false);
            }
            TextView nameView = fileNameView;
            if (nameView != null) {
                BookSource doc = reader;
                if (doc != null)
                    nameView.setText(doc.getName());
            }
            // A pending reflow recomputes the header, padding and page size, then re-lays out in
            // the background behind a waiting dialog and runs pendingRunnable once.
            if (needsReflow) {
                needsReflow = false;
                setupHeaderVisibility();
                int width = recycleView.getWidth();
                int height = recycleView.getHeight();
                setHorizontalPadding(width, height);
                updateViewport(width, height);

                AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        updateButtons();
                        AppUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                updateCurrentSection(null);
                                Runnable runnable = pendingRunnable;
                                if (runnable != null) {
                                    runnable.run();
                                    pendingRunnable = null;
                                }
                                AppUtils.dismissQuietly(dialog);
                            }
                        }, StyleRecycleViewActivity.this);
                    }
                });
            } else {
                // A reopened activity counts as having shown its prompts.
                if (!(promptShown |= reopened) && reader != null)
                    checkPendingDialogs();
                if (refreshHeaderPending) {
                    refreshHeaderPending = false;
                    updateButtons();
                }
            }
        }
    }

    /**
     * Asks the caller to reopen the file in the text viewer; reopened keeps the shared
     * currentFilePath in onDestroy.
     */
    public void reopenMe(View v) {
        Intent data = new Intent();
        data.putExtra("file", reader.getUri().getPath());
        data.putExtra("viewer", "text");
        setResult(RESULT_OK, data);
        exitCode = 1;
        reopened = true;
        finish();
    }

    public void showLastSearch(View v) {
        Intent intent = new Intent(this, SearchActivity2.class);
        intent.putExtra("class", "StyleRecycleViewActivity");
        intent.putExtra("showfrg", SearchActivity2.showFrg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("text", SearchActivity.lastQuery);
        intent.putExtra("lastresult", true);
        startActivity(intent);
    }

    public void showOpt(View v) {
        lastTouchTime = SystemClock.uptimeMillis();
        if (closing)
            return;
        showMenu(false);
    }

    public void showOpt2(View v) {
        lastTouchTime = SystemClock.uptimeMillis();
        showMenu(true);
    }

    /**
     * The old controller stops refreshing before a new banner is built; premium users have their
     * ads cleaned up instead.
     */
    public void startAd() {
        AdBannerController controller = adController;
        if (controller != null) {
            controller.stopRefresh();
        }
        if (MainActivity.premiumLevel <= 0) {
            (adController = AdBannerController.createFluidBanner(adContainer, this, adBannerHeight)).flushPending();
        } else
            AdBannerController.cleanup(this);
    }

    /**
     * Layout manager whose smooth scrolls end with the target item at the top.
     */
    public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
        /**
         * One scroller is made in the constructor and reused, with a new target each call.
         */
        RecyclerView.SmoothScroller smoothScroller;

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        /**
         * An IndexOutOfBoundsException during layout is swallowed, leaving that pass unfinished
         * instead of crashing.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
            }
        }

        public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            smoothScroller = new SmoothScroller(context);
        }

        private class SmoothScroller extends LinearSmoothScroller {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
            }

            public SmoothScroller(Context context) {
                super(context);
            }
        }
    }

    /**
     * Has no data of its own; it reads pageCount, pageHeight and the shared document every time it
     * binds.
     */
    public class PageAdapter extends RecyclerView.Adapter {
        LayoutInflater inflater;

        private void initInflater() {
            inflater = StyleRecycleViewActivity.this.getLayoutInflater();
        }

        /**
         * Read live, so notifyDataSetChanged is enough after pageCount changes.
         */
        @Override
        public int getItemCount() {
            return pageCount;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPage((PageViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleHolder((PageViewHolder) holder);
        }

        /**
         * Binds nothing for empty text.
         */
        public void bindPage(PageViewHolder holder, int position) {
            if (emptyText) {
                return;
            }
            // The placeholder page gets the full page height only.
            if (position == 0 && contentState == 6) {
                setPageHeight(holder.pageView, pageHeight);
                return;
            }
            // A page starts at position × pageHeight pixels, so page 3 with pageHeight 1000 binds
            // the block at 3000.
            int offset = position > 0 ? pageHeight * position : 0;
            SpanLayout line = document.getBlockAt(offset);
            // Only the final position uses lastPageHeight.
            if (position == pageCount - 1)
                setPageHeight(holder.pageView, lastPageHeight);
            else
                setPageHeight(holder.pageView, pageHeight);
            holder.pageView.setPage(position, line, highlightRange);
            highlightRange.copyTo(holder.pageView.range);
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageViewHolder((MyView3) inflater.inflate(R.layout.textrecycleview3, parent, false));
        }

        /**
         * A pending press is cancelled so it cannot fire on a recycled view.
         */
        public void recycleHolder(PageViewHolder holder) {
            super.onViewRecycled(holder);
            holder.pageView.cancelPress();
        }

        /**
         * Sets both the layout height and the view's own drawing size, which uses viewWidth.
         */
        void setPageHeight(MyView3 view, int height) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = height;
            view.setLayoutParams(lp);
            view.setSize(viewWidth, height);
        }

        public PageAdapter() {
            initInflater();
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {
            MyView3 pageView;

            public PageViewHolder(MyView3 v) {
                super(v);
                pageView = v;
            }
        }
    }

    /**
     * Watches touches before the pages do. It handles edge swipes that move to the next or
     * previous file, and taps that open the menu or are consumed, depending on settings.
     */
    class TouchListener implements RecyclerView.OnItemTouchListener {
        GestureDetector gestureDetector;

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
            // Any touch counts as activity and cancels a pending highlight refresh.
            lastTouchTime = SystemClock.uptimeMillis();
            pendingRedraw = false;
            // After a long press, all further events are consumed.
            if (longPressed) {
                return true;
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                swipeState = 0;
                touchStartPos = getRowIndex();
                touchPoint.set(motionEvent.getX(), motionEvent.getY());
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Only mostly vertical gestures count as edge swipes.
                if (Math.abs(motionEvent.getX() - touchPoint.x) < Math.abs(motionEvent.getY() - touchPoint.y)) {
                    int pos = getRowIndex();
                    // A swipe up of more than touchSlop at the bottom, with the content moved by
                    // at most density pixels, goes to the next part.
                    if (touchPoint.y - motionEvent.getY() > touchSlop && !recycleView.canScrollVertically(1)) {
                        // swipe up at the end of the document
                        if (swipeState == 0 && Math.abs(touchStartPos - pos) <= density) {
                            swipeState = 1;
                            showMenuNext();
                            return true;
                        }
                    } else if (motionEvent.getY() - touchPoint.y > touchSlop && !recycleView.canScrollVertically(-1)) {
                        // swipe down at the start of the document
                        if (swipeState == 0 && Math.abs(touchStartPos - pos) <= density) {
                            swipeState = 1;
                            openPreviousFile();
                            return true;
                        }
                    }
                }
            }

            // True only for a completed single tap.
            if (gestureDetector.onTouchEvent(motionEvent)) {
                int w = rv.getWidth();
                int h = rv.getHeight();
                int ex = (int) motionEvent.getX();
                int ey = (int) motionEvent.getY();
                if ((MainActivity.menuButton & 0xff) == 4) {
                    // With menu mode 4, a tap in the middle 30-70% of both axes opens the menu.
                    if (ey >= h * 3 / 10 && ey <= h * 7 / 10 && ex >= w * 3 / 10 && ex <= w * 7 / 10) {
                        showMenu(false);
                        return true;
                    }
                    int paging = MainActivity.askFlags;
                    // When askFlags has none of bits 1, 0x2000, 0x4000 or 0x8000 set, the tap is
                    // consumed; otherwise it goes on to the page view.
                    if ((paging & 1) == 0 && (paging & 0x2000) == 0 && (paging & 0x4000) == 0 && (paging & 0x8000) == 0)
                        return true;
                } else {
                    int paging = MainActivity.askFlags;
                    if ((paging & 1) == 0 && (paging & 0x2000) == 0 && (paging & 0x4000) == 0 && (paging & 0x8000) == 0)
                        return true;
                }
            }
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * The detector reports only single tap-ups.
         */
        public TouchListener(Context context) {
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }
    }

    /**
     * Loads the chapter the reader was moved to while the waiting dialog shows, then runs done on
     * the UI thread.
     */
    static abstract class ChapterLoadListener implements DialogInterface.OnShowListener {
        final StyleRecycleViewActivity activity;

        ChapterLoadListener(StyleRecycleViewActivity activity) {
            this.activity = activity;
        }

        abstract void done();

        /**
         * Re-initialises the reader and lays the new part out from the top on a background thread.
         * An init failure shows the load error instead.
         */
        @Override
        public void onShow(final DialogInterface dialog) {
            activity.updateButtons();
            AppUtils.runAsyncTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.reader.init();
                    } catch (Exception e) {
                        AppUtils.dismissQuietly(dialog);
                        activity.runOnUiThread(() -> activity.showLoadError());
                        return;
                    }
                    // Set so the first scroll afterwards refreshes highlights; done() then runs
                    // once the task completes.
                    activity.pendingRedraw = true;
                    activity.currentLine = 0;
                    activity.loadPage(0, null, null, null, false);
                    AppUtils.dismissQuietly(dialog);
                }
            }, this::done, activity);
        }
    }

    /**
     * The next or previous part of the book; going back shows the part from its last page.
     */
    static class NextPartShowListener extends ChapterLoadListener {
        final boolean next;

        NextPartShowListener(StyleRecycleViewActivity activity, boolean next) {
            super(activity);
            this.next = next;
        }

        /**
         * Going back shows the part from its last page.
         */
        @Override
        void done() {
            if (!next && activity.pageCount > 0)
                activity.recycleView.scrollToPosition(activity.pageCount - 1);
        }
    }

    /**
     * A chapter opened at a search hit or a saved place.
     */
    static class ChapterShowListener extends ChapterLoadListener {
        final int line, pos;
        final String text;
        final Runnable after;

        ChapterShowListener(StyleRecycleViewActivity activity, int line, int pos, String text, Runnable after) {
            super(activity);
            this.line = line;
            this.pos = pos;
            this.text = text;
            this.after = after;
        }

        /**
         * Runs the optional follow-up after the scroll.
         */
        @Override
        void done() {
            activity.scrollToSearchResult(line, pos, text, false);
            if (after != null)
                after.run();
        }
    }

    /**
     * The chapter a link points to: scrolls to the link's anchor and records the jump in the link
     * history, as a link inside the chapter does.
     */
    static class LinkShowListener extends ChapterLoadListener {
        final int chapterIndex, pos;
        final String anchor, name, lastChapter, chapter;

        LinkShowListener(StyleRecycleViewActivity activity, int chapterIndex, String anchor, String name, String lastChapter, int pos, String chapter) {
            super(activity);
            this.chapterIndex = chapterIndex;
            this.anchor = anchor;
            this.name = name;
            this.lastChapter = lastChapter;
            this.pos = pos;
            this.chapter = chapter;
        }

        /**
         * Scrolls to the anchor's top, which is absolute because the load started at the top, and
         * records the jump when the link has a name.
         */
        @Override
        void done() {
            int top = 0;
            if (anchor != null) {
                SpanLayout target = activity.document.findBlockById(anchor);
                if (target != null) {
                    top = target.viewWidth;
                    activity.recycleView.scrollBy(0, top);
                }
            }
            // The origin entry is recorded only when history is at 0; the new entry uses the
            // target chapter and offset.
            if (name != null) {
                if (activity.historyIndex == 0)
                    activity.linkHistory.add(lastChapter + "\n" + pos + "\n-");
                activity.linkHistory.add(chapter + "\n" + top + "\n" + name);
                activity.historyIndex++;
            }
        }
    }

    /**
     * The end-of-book prompt of the styled reader. As in the recycler reader, the box choices set
     * viewFlags bits 0x20 and 0x10 (clearFlag lets an unchecked box clear 0x20); closing, deleting
     * and trashing leave the reader with the book's uri.
     */
    static class LastFileDialog extends FileDeleteDialog {
        final StyleRecycleViewActivity activity;
        final Uri uri;
        final boolean clearFlag;

        LastFileDialog(StyleRecycleViewActivity activity, Activity reading, File file, CharSequence text,
                       boolean blockVolumeKeys, Uri uri, boolean clearFlag) {
            super(reading, file, text, blockVolumeKeys);
            this.activity = activity;
            this.uri = uri;
            this.clearFlag = clearFlag;
        }

        /**
         * A checked box sets the bit. An unchecked box clears it only when clear is true;
         * otherwise nothing is saved.
         */
        private void setFlag(int bit, boolean checked, boolean clear) {
            if (checked)
                MainActivity.viewFlags |= bit;
            else if (clear)
                MainActivity.viewFlags &= ~bit;
            else
                return;
            MainActivity.saveSettings(activity);
        }

        // A book of several files not showing its first one goes back to that file.
        private boolean atFirstFile() {
            // True for books with at most one file, or when the current title is the first file.
            ReaderView2 reader = activity.reader;
            return reader.getFiles().size() <= 1 || reader.getTitle().equals(reader.getFiles().get(0));
        }

        /**
         * An unchecked box moves the reader to the first file before closing with the book's uri.
         */
        @Override
        public void applyBoxChoice(boolean checked) {
            setFlag(0x20, checked, clearFlag);
            if (!checked && !atFirstFile())
                activity.reader.exists((String) activity.reader.getFiles().get(0));
            activity.finishWithUri(uri, false, false);
        }

        @Override
        public void applyBothChoice(boolean firstChecked, boolean secondChecked) {
            setFlag(0x20, secondChecked, clearFlag);
            setFlag(0x10, firstChecked, false);
            activity.navigating = false;
            if (!secondChecked && !atFirstFile())
                activity.openChapterPosition((String) activity.reader.getFiles().get(0), 0, 0, null, true, null);
            else
                activity.scrollToLine(0);
        }

        /**
         * Closing ends navigation; a positive close then offers the delete options.
         */
        @Override
        public void onClosed(boolean positivePressed) {
            activity.navigating = false;
            if (positivePressed)
                showDeleteOptions(activity, false);
        }

        @Override
        public void onDeleteFinished(boolean finished) {
            activity.finishWithUri(uri, true, false);
        }

        /**
         * Behind a waiting dialog, the recycle choice is stored in viewFlags bit 0x200000 and the
         * file is trashed or deleted before the reader closes.
         */
        @Override
        public void onTrashed(final File f, final boolean movedToRecycle) {
            AppUtils.showWaitingRunnable(activity, new Runnable() {
                @Override
                public void run() {
                    setFlag(0x200000, movedToRecycle, true);
                    if (movedToRecycle)
                        RecyclerBinActivity.trashInBackground(activity, f, null);
                    else if (AppUtils.deleteMarkedFiles(f, activity))
                        MainActivity.filesDirty = true;
                    activity.finishWithUri(uri, true, false);
                }
            });
        }
    }
}
