package my.download;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.textflow.TextFlow;

abstract public class ReaderView extends View {

    static int LINE_NORMAL = 0;
    static int LINE_SPACED = 1;
    static int LINE_HEADING = 2;
    static int LINE_INDENTED = 3;
    static int pageKey;
    final float density;
    final Paint textPaint = new Paint();
    final Paint boldPaint = new Paint();
    private final Paint bitmapPaint = new Paint();
    final TextEllipsizer textFormatter;
    static int displayFlags = 1310740;
    static float baseTextSize = 24.0f;
    protected float lineSpacingMultiplier = 1.6f;
    TextPaginator pageLayout;
    static Typeface serifTypeface;
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
    static Typeface basicTypeface = Typeface.create(Typeface.DEFAULT, 0);
    static Typeface monoTypeface;
    static AudioManager audioManager;
    static boolean soundReady;
    private static SoundPool soundPool;
    private static int soundId;
    static StringBuilder sharedBuilder = new StringBuilder();
    static Map sharedCache = Collections.synchronizedMap(new HashMap<>());
    private final Rect clipRect = new Rect();
    float[] hsvBuffer = new float[3];
    BitmapPool currentBitmap;
    BitmapPool backBitmap;
    int highlightStart = -1;
    int highlightEnd = -1;
    int focusIndex = -1;
    int highlightIndex = -1;
    Bitmap bitmapCache;
    private int backgroundColor;
    private int viewHeight;
    private int viewWidth;
    ReaderView.TouchHelper cornerB = new TouchHelper();
    int columnGap;
    protected boolean autoScroll;
    protected boolean autoScroll2;
    static long animationDuration = 800L;
    int marginLeft;
    boolean layoutPending;
    float scrollOffset;
    int lastLineIndex;
    TextSource textSource;
    private float anchorOffset;
    int pageIndex;
    TextFlow currentElement;
    int highlightMode;
    private String lastTitle;
    int marginRight;
    boolean positionLocked;
    boolean dialogMode;
    boolean busy;
    boolean bottomEdgeSwipe;
    boolean pagedMode;
    boolean animating;
    int scrollPos;
    boolean verticalMode;
    int autoMode;
    int lineHeight;
    boolean headerShown;
    int linesPerPage;
    int textWidth;
    private boolean sizeChanged;
    int pageCount;
    int lineCount;
    int statusHeight;
    private SimpleDateFormat dateFormat;
    private int contentHeight;
    int charCountBefore;
    private String clockText;
    int pageIndex2;
    int footerY;
    int charStart;
    int firstVisibleIndex;
    int charOffset;
    int cursorLine;
    int touchState;
    ArrayList pageList;
    final Handler handler;
    private Bundle savedState;
    private final Runnable finishRunnable;
    Runnable autoAdvanceTask;
    private final StringBuilder lineBuilder;
    Matrix pageMatrix;
    int lineCounter;
    float currentScale;
    float charSpacing;
    float[] matrixValues;
    final ArrayList bookmarkList;
    int bookmarkIndex;
    int displayFlags2;
    int[] lineOffsets;
    String[] pageTexts;
    private final Rect clipRect2;
    private final Rect textRect;
    int highlightFrom;
    int columnRemaining;
    int dragThreshold2;
    private Date clockDate;
    PointF touchPoint;
    private PointF currentPoint;
    long animStartTime;
    long animEndTime;
    private Path highlightPath;
    private UpdateHandler updateHandler;

    private static class UpdateHandler extends Handler {
        private long lastTime;
        ReaderView outer;

        @Override
        public void handleMessage(Message message) {
            this.outer.redrawPage();
        }

        /**
         * Calls closer together than redrawDelayMs collapse into one message; removeMessages(0)
         * drops any pending one, so only the latest call leads to a redraw.
         */
        void postThrottled() {
            long now = SystemClock.uptimeMillis();
            long elapsed = now - this.lastTime;
            long delay = ReaderView.redrawDelayMs;
            this.lastTime = now;
            this.removeMessages(0);
            if (elapsed < delay) {
                // lastTime was set to now just above, so this delay always equals the full
                // redrawDelayMs.
                this.sendMessageDelayed(this.obtainMessage(0), ReaderView.redrawDelayMs - (now - this.lastTime));
            } else {
                this.sendMessage(this.obtainMessage(0));
            }

        }

        UpdateHandler(ReaderView view) {
            this.outer = view;
        }
    }

    void startSpeech() {
        int tries = 0;
        // With no lines laid out there is nothing to read, so only a toast is shown.
        if (this.pageLayout.getIndexCount() == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(StringIds.notext), 0).show();
            return;
        }
        this.prepareSpeech();
        if (!this.activity.prepareTts()) {
            return;
        }
        if (this.activity.waitForLayout) {
            // wait up to 5 seconds for the page to be laid out
            for (; tries < 50 && !this.hasActivePage(); tries++) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            }
        }
        AppUtils.showProgress(this.activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ReaderView.this.loadVoices(ReaderView.this.activity, new TtsManager.ListCallback() {
                    @Override
                    public void onResult(ArrayList list) {
                        // An empty voice list closes the progress dialog and reports that TTS is
                        // unavailable; nothing else runs.
                        synchronized (list) {
                            if (list.size() == 0) {
                                AppUtils.dismissDialog(dialog);
                                TtsUtils.showTtsUnavailable(ReaderView.this.activity);
                                return;
                            }
                        }
                        ReaderView view = ReaderView.this;
                        TextViewActivity owner = view.activity;
                        int line;
                        // A paused session resumes at speechLine only if the position is not
                        // locked and speechLine is positive. A value of 0 falls through unchanged.
                        if (owner.ttsPaused && !view.positionLocked && (line = owner.speechLine) > 0) {
                            // When speech stopped ahead of the page start, the view jumps only if
                            // speechLine is at or past the last line shown. Otherwise the current
                            // page already shows it.
                            if (line > view.charStart) {
                                if (line >= Math.min(view.pageLayout.getIndexCount(), view.charStart + view.linesPerPage) - 1) {
                                    // The page number follows from the line; with 20 lines per
                                    // page, speechLine 45 gives charStart 45 and pageIndex2 2.
                                    view.pageIndex2 = (view.charStart = view.activity.speechLine) / view.linesPerPage;
                                    view.anchorOffset = view.scrollOffset;
                                }
                            } else {
                                view.pageIndex2 = (view.charStart = view.activity.speechLine) / view.linesPerPage;
                                view.anchorOffset = view.scrollOffset;
                            }
                        } else if (owner.speechLine < 0) {
                            owner.speechLine = view.getVisibleFirst();
                            view.activity.speechOffset = 0;
                        }
                        TextViewActivity current = view.activity;
                        current.ttsActive = true;
                        current.ttsPaused = false;
                        // ttsMode and the active and paused flags are set before startReading so
                        // that it sees the new state.
                        TextViewView.ttsMode = 2;
                        view.startReading(false, dialog);
                        TtsService service = TtsService.instance;
                        if (service != null) {
                            service.notifyStarted(true, ReaderView.this.activity.getClass());
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissDialog(dialog);
                    }
                });
            }
        });
    }

    /**
     * Moves only when the page differs from the current one, and does not keep the cursor.
     */
    void setView(int page) {
        gotoPage(page, false, false, false);
    }

    /**
     * Paints the background over the whole view and then the lines from charStart. getBackground()
     * must not be null here.
     */
    private void setView(Canvas canvas) {
        this.clipRect.left = 0;
        this.clipRect.right = this.viewWidth;
        this.clipRect.top = 0;
        this.clipRect.bottom = this.viewHeight;
        Drawable background = this.getBackground();
        background.setBounds(this.clipRect);
        background.draw(canvas);
        this.drawLines(canvas, this.charStart, true, this.getPaddingLeft(), true);
    }

    private Path clipPath;

    private static class InvalidateHandler extends Handler {
        private long lastTime;
        ReaderView outer;

        @Override
        public void handleMessage(Message message) {
            this.outer.invalidate();
        }

        /**
         * Same throttling as UpdateHandler.postThrottled, except the message invalidates the view
         * instead of redrawing the page.
         */
        void scheduleInvalidate() {
            long now = SystemClock.uptimeMillis();
            long elapsed = now - this.lastTime;
            long delay = ReaderView.redrawDelayMs;
            this.lastTime = now;
            this.removeMessages(0);
            if (elapsed < delay) {
                this.sendMessageDelayed(this.obtainMessage(0), ReaderView.redrawDelayMs - (now - this.lastTime));
            } else {
                this.sendMessage(this.obtainMessage(0));
            }

        }

        InvalidateHandler(ReaderView view) {
            this.outer = view;
        }
    }

    private InvalidateHandler invalidateHandler;
    TextViewActivity activity;
    Window window;
    private BitmapFactory.Options decodeOptions;
    private boolean boldEnabled;
    private boolean isSelecting;
    private Path rightPath;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = 20.0f;
        this.touchState = 0;
        this.pageList = new ArrayList();
        this.handler = new Handler() {
           public void handleMessage(Message message) {
                TextViewActivity owner = ReaderView.this.activity;
                if (owner.finishing) {
                    return;
                }

                switch(message.what) {
                    case 2:
                        // A long press counts only while the touch is still in state 1. Setting
                        // state 6 marks it handled for the events that follow.
                        if (ReaderView.this.touchState != 1) {
                            return;
                        }

                        ReaderView.this.touchState = 6;
                        if (MainActivity.longPressAction == 1) {
                            AppUtils.vibrate(owner);
                            ReaderView.this.addBookmarkAtTouch();
                            return;
                        } else if (owner.ttsActive || owner.ttsPaused) {
                            if (MainActivity.longPressAction == 32) {
                                AppUtils.vibrate(owner);
                                ReaderView.this.addBookmarkAtTouch();
                            }

                            return;
                        }

                        // Action 4, or a busy view, falls through to the arrow menu or the
                        // long-press menu below.
                        if (MainActivity.longPressAction != 4 && !ReaderView.this.busy) {
                            if (ReaderView.this.bottomEdgeSwipe) {
                                AppUtils.vibrate(owner);
                                if (ReaderView.this.activity.isTtsShown()) {
                                    ReaderView.this.bottomEdgeSwipe = false;
                                    ReaderView.this.resetTtsButtons();
                                }

                                return;
                            }

                            if (MainActivity.longPressAction == 16) {
                                AppUtils.vibrate(owner);
                                ReaderView.this.showSearchDialog(false);
                                return;
                            }

                            if (MainActivity.longPressAction == 32) {
                                AppUtils.vibrate(owner);
                                // Display modes 2 and 3 get the color menu instead of the main
                                // menu.
                                if (((MainActivity.displayFlags >> 8) & 0xFF) == 2 || ((MainActivity.displayFlags >> 8) & 0xFF) == 3) {
                                    ReaderView.this.showColorMenu(true);
                                    return;
                                }

                                ReaderView.this.showMainMenu(true);
                                return;
                            }

                            if (MainActivity.longPressAction == 64) {
                                AppUtils.vibrate(owner);
                                ReaderView.this.showEncodingDialog(false);
                                return;
                            }

                            if (MainActivity.longPressAction == 128) {
                                AppUtils.vibrate(owner);
                                // A stored choice of 0x80000 or 0x100000 skips the dialog and
                                // opens with mode 6 or 8.
                                if ((MainActivity.displayFlags2 & 0x80000) != 0) {
                                    ReaderView.this.handleOpenRequest(false, 6);
                                    return;
                                }

                                if ((MainActivity.displayFlags2 & 0x100000) != 0) {
                                    ReaderView.this.handleOpenRequest(false, 8);
                                    return;
                                }

                                (new MessageDialog(ReaderView.this.activity, ReaderView.this.activity.getString(StringIds.edittext2), ReaderView.this.activity.getString(StringIds.edittext3_desc), ReaderView.this.activity.getString(StringIds.edittext), false, true, true, ReaderView.this.activity.getString(StringIds.edittext4), false) {
                                    @Override
                                    public void onNegative() {
                                        // The negative action applies only when the dialog was
                                        // dismissed through it.
                                        if (this.dismissed) {
                                            if (!this.isDoNotShowAgain()) {
                                                MainActivity.displayFlags2 |= 0x100000;
                                                MainActivity.savePrefs(ReaderView.this.activity);
                                            }

                                            ReaderView.this.handleOpenRequest(false, 8);
                                        }
                                    }

                                    @Override
                                    public void onPositive() {
                                        if (!this.isDoNotShowAgain()) {
                                            MainActivity.displayFlags2 |= 0x80000;
                                            MainActivity.savePrefs(ReaderView.this.activity);
                                        }

                                        ReaderView.this.handleOpenRequest(false, 6);
                                    }
                                }).showDialog();
                            } else {
                                if (MainActivity.longPressAction == 5) {
                                    AppUtils.vibrate(owner);
                                    if (ReaderView.this.activity.slideMode) {
                                        ReaderView.this.activity.slideMode = false;
                                        ReaderView.this.activity.stopSlideShow();
                                    }

                                    int line = Math.max(0, Math.min(ReaderView.this.linesPerPage - 1, (int)Math.ceil((double)((ReaderView.this.touchPoint.y - ReaderView.this.scrollOffset) / (float)ReaderView.this.lineHeight))));
                                    if (line < 0) {
                                        line = 0;
                                    }

                                    (new SlideSettingsPopup(ReaderView.this.activity, (line + ReaderView.this.charStart) / ReaderView.this.linesPerPage, StringIds.slideshow_desc2)).resizeDialog();
                                } else if (MainActivity.longPressAction == 256) {
                                    AppUtils.vibrate(owner);
                                    if (ReaderView.this.activity.ttsActive) {
                                        ReaderView.this.activity.pauseTts(1);
                                    } else if (ReaderView.this.activity.slideMode && !ReaderView.this.activity.slidePaused) {
                                        ReaderView.this.activity.toggleSlide();
                                    }

                                    ReaderView.this.showFastSkip();
                                    ReaderView.this.goNextPage(false);
                                }
                            }

                            return;
                        }

                        AppUtils.vibrate(owner);
                        if (ReaderView.this.activity.isOptionsShown()) {
                            if (!ReaderView.this.busy) {
                                ImageViewView.showArrowMenu(ReaderView.this.activity, ReaderView.this, ReaderView.this.activity.nextButton, ReaderView.this.activity.prevButton, ReaderView.this.activity.buttonsView);
                                return;
                            }

                            ReaderView.this.handleBusyLongPress();
                            return;
                        }

                        ReaderView.this.showLongPressMenu();
                        return;
                    case 3:
                        // Speech sync runs only while no touch is in progress.
                        if (ReaderView.this.touchState != 0) {
                            return;
                        }

                        ReaderView.this.syncToSpeech();
                }

            }
        };
        this.savedState = new Bundle();
        this.finishRunnable = () -> ReaderView.this.clearLastFile();
        // Moves the pending cursorLine and columnGap into firstVisibleIndex and charOffset, then
        // clears the pending values to -1.
        this.autoAdvanceTask = new Runnable() {
            public void run() {
                ReaderView.this.firstVisibleIndex = ReaderView.this.cursorLine;
                ReaderView.this.charOffset = ReaderView.this.columnGap;
                ReaderView.this.columnGap = -1;
                ReaderView.this.cursorLine = -1;
                // A lastLineIndex of 1 means the page is finished. It becomes 2 and the next page
                // is shown, or end of text is handled when no page is left.
                if (ReaderView.this.lastLineIndex == 1) {
                    ReaderView.this.lastLineIndex = 2;
                    int nextPage = ReaderView.this.clampCharsPerLine(ReaderView.this.pageIndex2 + 1);
                    if (nextPage < ReaderView.this.pageCount) {
                        ReaderView.this.gotoPage(nextPage, true, false, false);
                    } else {
                        ReaderView.this.handleEndOfText(true);
                    }
                } else {
                    ReaderView.this.speakCurrent();
                }

            }
        };
        this.lineBuilder = new StringBuilder();
        this.pageMatrix = new Matrix();
        this.lineCounter = 0;
        this.currentScale = 1.0f;
        this.charSpacing = 2.0f;
        this.matrixValues = new float[9];
        this.bookmarkList = new ArrayList(5);
        this.bookmarkIndex = 50;
        this.displayFlags2 = 50 * 5;
        this.decodeOptions = new BitmapFactory.Options();
        this.lineOffsets = new int[100];
        this.pageTexts = new String[500];
        this.clipRect2 = new Rect();
        this.textRect = new Rect();
        this.highlightFrom = 60;
        this.columnRemaining = 5;
        this.dragThreshold2 = 10;
        this.clockDate = new Date();
        this.touchPoint = new PointF();
        this.currentPoint = new PointF();
        this.animStartTime = 0L;
        this.animEndTime = 0L;
        this.pageLayout = TextPaginator.obtain();
        this.textFormatter = TextEllipsizer.forLocale(AppUtils.getAppLocale());
        this.clipPath = new Path();
        this.rightPath = new Path();
        this.invalidateHandler = new InvalidateHandler(this);
        this.updateHandler = new UpdateHandler(this);
        this.highlightPath = new Path();
        this.loadDimens();
    }

    /**
     * Typefaces are created lazily and again if cleared. Serif and mono stay null until first
     * requested.
     */
    static Typeface getBasicFont() {
        if (basicTypeface == null) {
            basicTypeface = Typeface.create(Typeface.DEFAULT, 0);
        }

        return basicTypeface;
    }

    /**
     * Returns "HH:MM" from one hour upward, for example 3,720,000 ms gives "01:02". Hours above 99
     * show all digits. Below one minute it returns null; otherwise it returns whole minutes plus
     * the minute unit string, for example 150,000 ms gives "2" and the unit.
     */
    private String getElapsed() {
        long elapsed = System.currentTimeMillis() - MainActivity.startTime;
        String text="";
        if (elapsed >= 3600000L) {
            long hours = elapsed / 3600000L;
            elapsed %= 3600000L;
            long minutes = elapsed / 60000L;
            text = text+(hours > 9L ? String.valueOf(hours) : "0" + hours);
            text = text+":";
            text = text+(minutes > 9L ? String.valueOf(minutes) : "0" + minutes);
        } else {
            if (elapsed < 60000L) {
                return null;
            }

            text = text+(elapsed / 60000L);

            text = text+this.activity.getString(StringIds.minute);
        }

        return text;
    }

    /**
     * The page bitmap is sized from clipRect only when first created, so clipRect must already
     * hold the view size. A later size change does not recreate it here.
     */
    private BitmapPool getForeMap() {
        if (this.currentBitmap == null) {
            this.currentBitmap = new BitmapPool(this.clipRect.width(), this.clipRect.height(), this.charStart);
        } else if (this.currentBitmap.quality != this.charStart) {
            this.currentBitmap.quality = this.charStart;
            this.currentBitmap.inUse = false;
        }

        return this.currentBitmap;
    }

    /**
     * Returns the longest form of the progress text: "99.9%" in status mode 4, otherwise
     * pageCount/pageCount.
     */
    private String getMaxSuffix() {
        return (MainActivity.statusFlags & 0xFF) == 4 ? "99.9%" : this.pageCount + "/" + this.pageCount;
    }

    static Typeface getMonoFont() {
        if (monoTypeface == null) {
            monoTypeface = Typeface.create(Typeface.MONOSPACE, 0);
        }

        return monoTypeface;
    }

    static Typeface getSanserifFont() {
        if (sansTypeface == null) {
            sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
        }

        return sansTypeface;
    }

    static Typeface getSerifFont() {
        if (serifTypeface == null) {
            serifTypeface = Typeface.create(Typeface.SERIF, 0);
        }

        return serifTypeface;
    }

    /**
     * Returns 0 when the status line is off; otherwise footerY plus the bold text size.
     */
    private float getStatusBarPos() {
        if ((MainActivity.statusFlags & 0xFF) == 0) {
            return 0.0f;
        }

        return (float)footerY + this.boldPaint.getTextSize();
    }

    int getBGColor() {
        return backgroundColor;
    }

    /**
     * Modes 1 and 8 show the current time, and modes 2 and 16 the time spent. Any other mode gives
     * null.
     */
    String getClock() {
        int mode = MainActivity.statusFlags & 0xFF;
        String clock = null;
        if (mode == 0) {
            return null;
        } else {
            StringBuilder builder;
            if (mode != 1 && mode != 8) {
                if (mode != 2 && mode != 16) {
                    return null;
                } else {
                    String elapsed = this.getElapsed();
                    // Under one minute the fixed "below one minute" string is shown instead of a
                    // number.
                    if (elapsed == null) {
                        return this.activity.getString(StringIds.below1m);
                    } else {
                        builder = new StringBuilder();
                        builder.append(elapsed);

                        builder.append(" ");

                        builder.append(this.activity.getString(StringIds.using));
                        clock = builder.toString();
                        return clock;
                    }
                }
            } else {
                this.clockDate.setTime(System.currentTimeMillis());
                if (this.dateFormat == null) {
                    this.dateFormat = AppUtils.createTimeFormat();
                }

                clock = this.dateFormat.format(this.clockDate);
                return clock;
            }
        }
    }

    int getColor() {
        return this.textPaint.getColor();
    }

    int getCurrentPage() {
        return this.pageIndex2;
    }

    /**
     * Format is "pageIndex:charCountBefore", or "-1:" plus the count when autoScroll2 is set.
     * "0:0" is returned when there is no layout or charStart is past the last line.
     */
    String getFileLine() {
        if (this.pageLayout != null && this.charStart < this.pageLayout.getIndexCount()) {
            String prefix;
            if (this.autoScroll2) {
                prefix = "-1:";
            } else {
                prefix = this.pageIndex + ":";
            }
            return prefix + this.charCountBefore;
        } else {
            return "0:0";
        }
    }

    /**
     * Reads hsvBuffer, which must already hold the background color as hue, saturation and value.
     * Dark values (≤ 0.6) and saturated hues from 200 to 280 get the first color.
     */
    int getHeaderColor() {
        float[] hsv = this.hsvBuffer;
        return hsv[2] <= 0.6F || hsv[0] >= 200.0F && hsv[0] <= 280.0F && hsv[1] >= 0.4F ? -11385 : -13421773;
    }

    /**
     * Both branches give the last line of the current page, capped at the last laid-out line. With
     * 20 lines per page, an unaligned charStart of 25 rounds up to end 40, giving 39; an aligned
     * charStart of 40 gives 59. linesPerPage must not be 0.
     */
    int getLastLine() {
        int last;
        int end;
        if (this.charStart % this.linesPerPage != 0) {
            last = this.pageLayout.getIndexCount() - 1;
            end = (this.charStart / this.linesPerPage + 1) * this.linesPerPage;
        } else {
            last = this.pageLayout.getIndexCount() - 1;
            end = this.charStart + this.linesPerPage;
        }

        return Math.min(last, end - 1);
    }

    float getLineSpace() {
        return this.lineSpacingMultiplier;
    }



    /**
     * Does nothing while animating or before the view has a width. Returns true only when the
     * status text changed or statusDirty is set, and only then marks the page bitmap for redraw.
     */
    boolean updateClock(String clock, boolean redraw) {
        if (!this.animating && this.viewWidth > 0) {
            int mode = MainActivity.statusFlags & 0xFF;
            if (mode != 0 && this.textSource != null) {
                if (clock == null) {
                    clock = this.getClock();
                }

                // buildTitle must return a non-null string, since equals is called on the result.
                clock = this.buildTitle(clock, mode);
                if (!clock.equals(this.clockText) || MainActivity.statusDirty) {
                    // statusDirty is cleared only when bitmapMode is not 0.
                    if (MainActivity.statusDirty && MainActivity.bitmapMode != 0) {
                        MainActivity.statusDirty = false;
                        this.setPageBitmap(0);
                    }

                    this.clockText = clock;
                    if (redraw) {
                        BitmapPool foreMap = this.currentBitmap;
                        if (foreMap != null) {
                            foreMap.inUse = false;
                        }

                        this.invalidate();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    boolean isBold() {
        return this.boldEnabled;
    }

    boolean isItalic() {
        return this.textPaint.getTextSkewX() != 0.0F;
    }

    /**
     * Counts as scrolling in touch state 2, or in state 5 while an auto mode is on.
     */
    boolean isScrolling() {
        return this.touchState == 2 || this.touchState == 5 && this.autoMode != 0;
    }

    /**
     * Returns the position of the next match line, or -1. Any earlier element highlight is cleared
     * first.
     */
    int findMatch(String text, boolean forward, int cursor) {
        int start;
        int end;
        if (this.currentElement != null) {
            this.currentElement.searchAll(null, 0, (MainActivity.optionFlags & 0x80000) != 0, null);
            this.currentElement = null;
        }

        // Without a current match, the search starts at cursor. A negative cursor means the page
        // start going forward, or the last shown line going back.
        if (this.focusIndex < 0) {
            if (cursor < 0) {
                if (forward) {
                    cursor = this.charStart;
                } else {
                    cursor = Math.min(this.pageLayout.getIndexCount(), this.charStart + this.linesPerPage);
                    --cursor;
                }
            }

            start = cursor;
        } else if (forward) {
            end = this.highlightIndex;
            // With a current match, the rest of its line is searched first, after highlightEnd or
            // before highlightStart. The search then moves to the next or previous line.
            if (this.searchAt(true, end, this.highlightEnd, text)) {
                this.invalidate();
                return this.getLinePosition(end);
            }

            start = end + 1;
        } else {
            if (this.searchAt(false, this.focusIndex, this.highlightStart, text)) {
                this.invalidate();
                return this.getLinePosition(this.focusIndex);
            }

            start = this.focusIndex - 1;
        }

        if (forward) {
            for(end = start; end < this.pageLayout.getIndexCount(); ++end) {
                if (this.searchAt(true, end, 0, text)) {
                    this.invalidate();
                    return this.getLinePosition(end);
                }
            }
        } else {
            for(end = start; end >= 0; --end) {
                // Offset -1 searches each earlier line from its end.
                if (this.searchAt(false, end, -1, text)) {
                    this.invalidate();
                    return this.getLinePosition(end);
                }
            }
        }

        return -1;
    }

    boolean hasActivePage() {
        int key = ReaderView.pageKey;
        return key > 0 && key == this.viewHeight;
    }

    /**
     * The fake-bold flag is always applied. Reload and invalidate happen only when the setting
     * changes.
     */
    void setBold(boolean bold, boolean reload) {
        if (bold) {
           this.textPaint.setFakeBoldText(true);
        } else {
            this.textPaint.setFakeBoldText(false);
        }

        if (this.boldEnabled != bold) {
            this.boldEnabled = bold;
            if (reload) {
                this.loadPosition(0,null, null);
            }

            this.invalidate();
        }

    }

    /**
     * Returns without invalidating when the italic state is unchanged. A skew of -0.25 gives the
     * slanted look.
     */
    void setItalic(boolean isItalic, boolean reload) {
        if (isItalic && !this.isItalic()) {
            this.textPaint.setTextSkewX(-0.25F);
            if (reload) {
                this.loadPosition(0,null, null);
            }
        } else {
            if (isItalic || !this.isItalic()) {
                return;
            }

            this.textPaint.setTextSkewX(0.0F);
            if (reload) {
                this.loadPosition(0,null, null);
            }
        }
        this.invalidate();
    }

    boolean isShadowed() {
        return this.isSelecting;
    }

    /**
     * A negative size uses the current text size. The radius is size * 3/4 / baseTextSize, for
     * example 24 * 0.75 / 24 = 0.75, and is used for both the blur and the offset.
     */
    void setShadow(boolean isShadow, float size) {
        float radius=size;
        if(isShadow) {
            if (size < 0.0F) {
                radius = this.textPaint.getTextSize();
            }

            radius = radius * 3.0f / 4.0f / baseTextSize;
            // Opaque black text gets a different shadow color so the shadow stays visible.
            if (this.textPaint.getColor() == -16777216) {
                this.textPaint.setShadowLayer(radius, radius, radius, -14671840);
            } else {
                this.textPaint.setShadowLayer(radius, radius, radius, -16777216);
            }
        }else{
            this.textPaint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        }

        // The shadow layer is always reapplied, but the view is invalidated only when the flag
        // changes.
        if (this.isSelecting != isShadow) {
            this.isSelecting = isShadow;
            this.invalidate();
        }

    }

    void gotoPage(int page, boolean keepCursor, boolean realign, boolean redrawOnly) {
        int current = this.pageIndex2;
        int lines = this.linesPerPage;
        // The view state also resets when realign is asked for and charStart is not on a page
        // boundary. The lines != 0 check guards the modulo.
        if (current != page || lines != 0 && realign && this.charStart % lines != 0) {
            this.pageIndex2 = page;
            // The start is clamped to the last line, so a page past the end still shows the final
            // line. With no lines it becomes -1.
            this.charStart = Math.min(page * lines, this.pageLayout.getIndexCount() - 1);
            this.pageIndex = this.pageLayout.getLineIndex(this.charStart);
            if (!keepCursor) {
                this.cursorLine = this.firstVisibleIndex = -1;
            }

            // A page change drops any search highlight.
            this.highlightEnd = this.highlightStart = this.highlightIndex = this.focusIndex = -1;
            this.anchorOffset = this.scrollOffset;
        }

        // updateClock invalidates the view itself when it reports a change, so invalidate is
        // called only when it did not.
        if (redrawOnly) {
            if (!this.updateClock((String)null, true)) {
                this.invalidate();
            }
        } else if (this.dialogMode) {
            if (!this.updateClock((String)null, true)) {
                this.invalidate();
            }

            if (this.activity.slideMode) {
                this.activity.startSlideProgress();
            }
        } else if (keepCursor && this.highlightMode != 0) {
            if (this.firstVisibleIndex >= this.charStart) {
                this.setSpeechPosition(this.firstVisibleIndex, this.charOffset);
            } else {
                this.setSpeechPosition(this.charStart, 0);
            }
        }

    }

}
