package my.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import speech.SpeechEngine;

/**
 * Base view for the reader. It keeps the top line (charStart) within 0..columnIndex, scrolls by
 * whole lines and reads the text aloud one sentence at a time.
 */
public abstract class ReaderView extends View {
    static int baseDpi = 160;
    static int defaultPadding = 8;
    static int lineGap = 20;
    static int columnCount = 3;
    static int scrollStep = 1;
    static int displayFlags = 1310740;
    static Typeface serifTypeface;
    static Typeface boldTypeface;
    static SpeechEngine ttsEngine;
    private static SoundPool soundPool;
    private static int soundId;
    static final String RECORD_SEPARATOR = String.valueOf('\u001e');
    static float baseTextSize = 24.0F;
    static int redrawDelayMs = 70;
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
    static long animationDuration = 800L;
    static int retryLimit = 3;
    int scrollLock;
    Runnable autoScrollTask;
    ImageView imageView;
    float scrollOffset;
    int lastLineIndex2;
    TextDocument textSource;
    boolean ttsAdvancing;
    private float anchorOffset;
    int pageIndex;
    int ttsServiceMode;
    private String bookmarkPrefix;
    String currentSentence;
    boolean ttsPrepared;
    boolean layoutPending;
    boolean busy;
    boolean overlayVisible;
    boolean fullRedraw;
    private Bitmap backgroundBitmap;
    protected boolean needsRedraw;
    float touchStartX;
    protected boolean dirty2;
    float touchStartY;
    boolean touchMoved;
    int lineOffset;
    Bitmap pageBitmap;
    boolean isSpeakingNext;
    float pinchScale;
    int animationFrame;
    boolean hasImage;
    long lastDrawTime;
    int lineHeight;
    int columnWidth;
    int linesPerPage;
    private boolean touchHandled;
    private boolean finishing;
    int errorState;
    TextViewActivity activity;
    int pageCount;
    int columnIndex;
    Bitmap bitmapCache;
    private int viewHeight;
    private boolean layoutDone;
    private int viewWidth;
    private int marginTop;
    int charCountBefore;
    private String clockText;
    int pageIndex2;
    int columnRemaining;
    int charStart;
    TextSelection selection;
    int firstVisibleIndex;
    int charOffset;
    int cursorLine;
    int columnRemaining2;
    private final Paint overlayPaint = new Paint();
    private final Paint bgPaint = new Paint();
    protected float lineSpacingMultiplier = 1.6F;
    float[] hsvBuffer = new float[3];
    int highlightStart = -1;
    int highlightEnd = -1;
    int markStart = -1;
    int markEnd = -1;
    FloatPoint dragPoint = new FloatPoint();
    FloatPoint cornerA = new FloatPoint();
    FloatPoint centerRegion = new FloatPoint();
    int touchState;
    final Handler handler;
    private final Runnable finishRunnable;
    Runnable autoAdvanceTask;
    private final StringBuilder lineBuilder;
    int lineCounter;
    int lineIndex;
    String[] pageTexts;
    private final Rect textBounds;
    int firstLineIndex;
    int lastLineIndex;
    PlaybackQueue pageLayout;

    void stopTts() {
        ttsAdvancing = false;
        TextViewActivity activity = this.activity;
        if (activity.ttsActive) {
            if (ReaderView.ttsEngine != null) {
                // Pending what=3 messages are removed before stopping, so a delayed one, as queued
                // by onScroll, cannot act after the stop.
                handler.removeMessages(3);
                ReaderView.ttsEngine.stop();
            }
            if ((MainActivity.extraFlags & 0x40000) != 0) {
                finishRunnable.run();
                KeepAwake.setActive(false);
                this.activity.ttsSessionState = -1;
            }
            activity.ttsActive = false;
            activity.ttsSpeaking = false;
            isSpeakingNext = false;
            // The resume position is saved before the full-stop branch below resets it to -1. A
            // pause keeps it.
            activity.resumeLine = firstVisibleIndex;
            activity.resumeChar = charOffset;
            currentSentence = null;
            if (activity.ttsPaused) {
                Toast.makeText(activity, StringRes.ttspaused, 0).show();
                MediaSessionHelper session = this.activity.mediaSession;
                if (session != null) {
                    session.onPaused();
                }
            } else {
                // Unlike a pause, a full stop clears positions, shuts the service down, drops
                // engine caches and gives up the media session or audio focus.
                cursorLine = -1;
                firstVisibleIndex = -1;
                columnRemaining2 = -1;
                charOffset = -1;
                if (ttsServiceMode != 0 && TtsService.instance != null) {
                    TtsService.shutdown();
                }
                Toast.makeText(this.activity, StringRes.ttsstop, 0).show();
                SpeechEngine engine = ReaderView.ttsEngine;
                if (engine instanceof CachingTtsEngine) {
                    ((CachingTtsEngine) engine).clearCache();
                } else if (engine instanceof CloudTtsEngine) {
                    ((CloudTtsEngine) engine).cancelRequests();
                }
                MediaSessionHelper session = activity.mediaSession;
                if (session != null) {
                    session.onStopped();
                    // The session is released and then nulled so a later stop does not release it
                    // again.
                    this.activity.mediaSession.release();
                    this.activity.mediaSession = null;
                } else if (activity.audioFocusListener != null) {
                    ((AudioManager) activity.getSystemService("audio")).abandonAudioFocus(this.activity.audioFocusListener);
                    this.activity.audioFocusListener = null;
                }
                ttsPrepared = false;
            }
            invalidate();
            // A saved interruption filter is restored once, unless its value is 4, and cleared
            // either way.
            Integer savedFilter = TextViewActivity.savedInterruptionFilter;
            if (savedFilter != null) {
                if (savedFilter.intValue() != 4) {
                    ((NotificationManager) this.activity.getSystemService("notification"))
                            .setInterruptionFilter(TextViewActivity.savedInterruptionFilter.intValue());
                }
                TextViewActivity.savedInterruptionFilter = null;
            }
            this.activity.applyLeafBackground(true);
        } else {
            activity.applyLeafBackground(false);
        }
        // Runs whether or not TTS was active.
        if (!keepsScreenOn()) {
            releaseWakeLock();
        }
    }

    /**
     * Counterpart of stopTts for callers off the UI thread. Toasts and view refreshes go through
     * runOnUiThread. finishRunnable runs whenever TTS was active, and the service is shut down
     * whatever ttsServiceMode is.
     */
    void stopTtsFromBackground() {
        ttsAdvancing = false;
        if (this.activity.ttsActive) {
            if (ttsEngine != null) {
                handler.removeMessages(3);
                ttsEngine.stop();
            }
            finishRunnable.run();
            if ((MainActivity.extraFlags & 0x40000) != 0) {
                KeepAwake.setActive(false);
                this.activity.ttsSessionState = -1;
            }
            TextViewActivity activity = this.activity;
            activity.ttsActive = false;
            activity.ttsSpeaking = false;
            isSpeakingNext = false;
            activity.resumeLine = firstVisibleIndex;
            activity.resumeChar = charOffset;
            currentSentence = null;
            if (activity.ttsPaused) {
                activity.runOnUiThread(() -> showTtsPaused());
                MediaSessionHelper session = this.activity.mediaSession;
                if (session != null) {
                    session.onPaused();
                }
            } else {
                cursorLine = -1;
                firstVisibleIndex = -1;
                columnRemaining2 = -1;
                charOffset = -1;
                if (TtsService.instance != null) {
                    TtsService.shutdown();
                }
                MediaSessionHelper session = this.activity.mediaSession;
                if (session != null) {
                    session.onStopped();
                    this.activity.mediaSession.release();
                    this.activity.mediaSession = null;
                } else if (this.activity.audioFocusListener != null) {
                    ((AudioManager) this.activity.getSystemService("audio")).abandonAudioFocus(this.activity.audioFocusListener);
                    this.activity.audioFocusListener = null;
                }
                ttsPrepared = false;
                this.activity.runOnUiThread(() -> showTtsStopped());
            }
            Integer savedFilter = TextViewActivity.savedInterruptionFilter;
            if (savedFilter != null) {
                if (savedFilter.intValue() != 4) {
                    ((NotificationManager) this.activity.getSystemService("notification"))
                            .setInterruptionFilter(TextViewActivity.savedInterruptionFilter.intValue());
                }
                TextViewActivity.savedInterruptionFilter = null;
            }
            // UI refreshes are posted only while the view is attached to a window.
            if (isAttachedToWindow()) {
                this.activity.runOnUiThread(() -> refreshAfterStop());
            }
            if (!keepsScreenOn()) {
                releaseWakeLock();
            }
        } else if (isAttachedToWindow()) {
            this.activity.runOnUiThread(() -> refreshControls());
        }
    }

    int findAdjacentIndex(boolean direction) {
        if (direction) {
            int currentIndex = this.charStart;
            int lastIndex = this.columnIndex;
            if (currentIndex >= lastIndex) {
                return -1;
            }
            return Math.min(lastIndex, currentIndex + this.linesPerPage);
        }
        int currentIndex2 = this.charStart;
        if (currentIndex2 == 0) {
            return -1;
        }
        return Math.max(0, currentIndex2 - this.linesPerPage);
    }

    /**
     * Collects one sentence, starting at startCharInLine of startLine and reading no further than
     * line maxLines. charOffset grows for each skipped leading character. cursorLine and
     * columnRemaining2 receive the line and column where reading stopped. lastLineIndex2 is 2 when
     * it stopped inside the range and 1 when the lines ran out. Returns null when a line is
     * missing or when startLine is greater than maxLines, and "" when the first line read is
     * blank.
     */
    String extractSentence(int startLine, int startCharInLine, int maxLines) {
        this.lineBuilder.setLength(0);
        String line = null;
        String lastSentence = null;
        char prevChar = '\0';
        for (int lineIdx = startLine; lineIdx <= maxLines; lineIdx++) {
            line = this.pageLayout.getLineText(lineIdx);
            if (line == null) {
                return null;
            }
            // Bookmark lines and marked lines are not read aloud
            if (line.startsWith(this.bookmarkPrefix) || (line.length() > 0 && line.charAt(0) == ColoredBook.MARK_CHAR)) {
                continue;
            }
            // Lines are joined with one space. Only the first line read can produce the "" result.
            if (this.lineBuilder.length() > 0) {
                this.lineBuilder.append(' ');
            } else if (AppUtils.trimmedLength(line) == 0) {
                return "";
            }
            int lineLength = line.length();
            int charIdx = lineIdx == startLine ? startCharInLine : 0;
            while (true) {
                if (charIdx < lineLength) {
                    char ch = line.charAt(charIdx);
                    // Leading blanks and quote marks are skipped
                    if (lineBuilder.length() == 0 && (ch == ' ' || BreakChars.skipCharsSecondary.contains(ch) || BreakChars.quotePairs.containsKey(ch))) {
                        charOffset++;
                        charIdx++;
                        continue;
                    }
                    lineBuilder.append(ch);
                    if (ch == '.') {
                        // A dot between two digits is a decimal point
                        if (prevChar > '/' && prevChar < ':') {
                            int next = charIdx + 1;
                            if (next < lineLength) {
                                char nextChar = line.charAt(next);
                                if (nextChar > '/' && nextChar < ':') {
                                    lineBuilder.append(nextChar);
                                    prevChar = nextChar;
                                    charIdx = next + 1;
                                    continue;
                                }
                            }
                        }
                        if (BrowserUtils.expandAbbreviation(lineBuilder)) {
                            prevChar = '.';
                            charIdx++;
                            continue;
                        }
                        // A dot after a single capital letter, as in initials
                        if (prevChar > '@' && prevChar < '[') {
                            if (lineBuilder.length() == 2) {
                                prevChar = '.';
                                charIdx++;
                                continue;
                            }
                            if (lineBuilder.length() > 2) {
                                char before = lineBuilder.charAt(lineBuilder.length() - 3);
                                if (before == ' ' || before == '.') {
                                    prevChar = '.';
                                    charIdx++;
                                    continue;
                                }
                            }
                        }
                    }
                    if (BreakChars.halfWidthEndMarks.contains(ch)) {
                        // Runs like "?!" or "!!" end the sentence only at their last mark.
                        if (ch == '?' || ch == '!') {
                            int next = charIdx + 1;
                            if (next < lineLength) {
                                char nextChar = line.charAt(next);
                                if (nextChar == '?' || nextChar == '!') {
                                    charIdx++;
                                    continue;
                                }
                            }
                        }
                        cursorLine = lineIdx;
                        charIdx++;
                    } else {
                        // Past 1000 characters, any space or skip character ends the sentence, so
                        // text without end marks is still cut into pieces.
                        if (lineBuilder.length() <= 1000 || ch != ' ' && !BreakChars.skipCharsSecondary.contains(ch)) {
                            prevChar = ch;
                            charIdx++;
                            continue;
                        }
                        cursorLine = lineIdx;
                        charIdx++;
                    }
                } else {
                    // At the end of a line, reading goes on to the next line if this line added
                    // text. A line that adds only whitespace (the trimmed text is unchanged) ends
                    // the sentence there.
                    if (lastSentence == null || !lineBuilder.toString().trim().equals(lastSentence.trim())) {
                        lastSentence = lineBuilder.toString();
                        // If everything read so far was skipped, the start position moves to the
                        // beginning of this line.
                        if (lastSentence.length() == 0 && lineIdx > startLine) {
                            firstVisibleIndex = lineIdx;
                            charOffset = 0;
                        }
                        break;
                    }
                    cursorLine = lineIdx;
                }
                columnRemaining2 = charIdx;
                this.lastLineIndex2 = 2;
                return lineBuilder.toString();
            }
        }
        // Stays null only when the loop never ran.
        if (line == null) {
            return null;
        }
        cursorLine = maxLines;
        columnRemaining2 = line.length();
        this.lastLineIndex2 = 1;
        return lineBuilder.toString();
    }

    void loadCurrentImage() {
        PageSource.ImageItem imageItem = this.textSource.getFontStyle();
        Bitmap bitmap;
        if (imageItem != null && (bitmap = imageItem.bitmap) != null) {
            setBitmap(bitmap);
            this.hasImage = true;
            // columnWidth 3 is what enables countCharsBefore.
            this.columnWidth = 3;
            this.errorState = 0;
        } else {
            this.hasImage = false;
        }
        this.pageCount = 1;
        this.pageIndex2 = 0;
    }

    void openReplaceText(String text, boolean doSearch) {
        if (this.pageLayout.getIndexCount() == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(StringRes.notext), 0).show();
            return;
        }
        Intent intent = new Intent(this.activity, ReplaceTextActivity.class);
        intent.setFlags(1140916224);
        if (text != null) {
            intent.putExtra("text", text);
            if (doSearch) {
                intent.putExtra("do-search", true);
            }
        }
        // Request code 16 identifies the result from ReplaceTextActivity. "do-search" is sent only
        // together with text.
        this.activity.startActivityForResult(intent, 16);
    }

    /**
     * Works only when columnWidth is 3, which image loading sets. Walking back from charStart, it
     * sums the lengths of lines with the same getLineIndex value and stops at the first smaller
     * value; larger values are skipped. Two such lines of 40 and 30 chars give 70. Returns true
     * whenever it counted, even when the sum is 0.
     */
    boolean countCharsBefore() {
        PlaybackQueue playbackQueue = this.pageLayout;
        boolean counted = false;
        if (playbackQueue != null && this.columnWidth == 3) {
            this.charCountBefore = 0;
            this.pageIndex = playbackQueue.getLineIndex(this.charStart);
            int start = this.charStart;
            counted = true;
            for (int i = start - 1; i > -1; i--) {
                int index = this.pageLayout.getLineIndex(i);
                int current = this.pageIndex;
                if (index == current) {
                    String line = this.pageLayout.getLineText(i);
                    if (line != null) {
                        this.charCountBefore += line.length();
                    }
                } else if (index < current) {
                    return counted;
                }
            }
        }
        return counted;
    }

    void showSearchDialog(boolean random) {
        if (this.pageLayout.getIndexCount() == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(StringRes.notext), 0).show();
            return;
        }
        int action = MainActivity.searchType;
        // Search type 3 applies only to CacheNameUtil and ColoredBook sources. Other sources fall
        // back to 2 for this call, and the setting is not saved.
        if (action == 3 && !(this.textSource instanceof CacheNameUtil) && !(this.textSource instanceof ColoredBook)) {
            action = 2;
        }
        if (action > 0) {
            openSearch(action, random);
            return;
        }
        if (!(this.textSource instanceof CacheNameUtil)) {
            TextViewActivity textViewActivity = this.activity;
            // The three-option dialog, with the whole-book choice, is shown for CacheNameUtil
            // sources and for EPUBs with fewer than 4 pages. Other sources get two options.
            if (!textViewActivity.isEpubDoc || textViewActivity.totalPages >= 4) {
                ConfirmDialog dialog = new ConfirmDialog(textViewActivity, textViewActivity.getString(StringRes.selectact3), this.activity.getString(StringRes.searchtext_desc),
                        this.activity.getString(StringRes.searchtype1), false, true, true, this.activity.getString(StringRes.searchtype2),
                        false) {
                    @Override
                    public void onNegative() {
                        if (confirmed) {
                            // The choice becomes the saved default only when isDoNotShowAgain()
                            // returns false.
                            if (!isDoNotShowAgain()) {
                                MainActivity.searchType = 2;
                                MainActivity.savePrefs(ReaderView.this.activity);
                            }
                            ReaderView.this.openSearch(2, random);
                        }
                    }

                    @Override
                    public void onPositive() {
                        if (!isDoNotShowAgain()) {
                            MainActivity.searchType = 1;
                            MainActivity.savePrefs(ReaderView.this.activity);
                        }
                        ReaderView.this.openSearch(1, random);
                    }
                };
                dialog.prepare();
                dialog.showDialog();
                return;
            }
        }
        TextViewActivity textViewActivity2 = this.activity;
        BaseDialog dialog = new BaseDialog(textViewActivity2, textViewActivity2.getString(StringRes.selectact3), this.activity.getString(StringRes.searchtext_desc),
                this.activity.getString(StringRes.searchtype1), this.activity.getString(StringRes.searchtype2),
                this.activity.getString(StringRes.wholeepub), true, true) {
            @Override
            public void onSecondOption() {
                if (!isDoNotShowAgain()) {
                    MainActivity.searchType = 2;
                    MainActivity.savePrefs(ReaderView.this.activity);
                }
                ReaderView.this.openSearch(2, random);
            }

            @Override
            public void handleDismiss() {
                if (confirmed) {
                    if (!isDoNotShowAgain()) {
                        MainActivity.searchType = 3;
                        MainActivity.savePrefs(ReaderView.this.activity);
                    }
                    ReaderView.this.openSearch(3, random);
                }
            }

            @Override
            public void onFirstOption() {
                if (!isDoNotShowAgain()) {
                    MainActivity.searchType = 1;
                    MainActivity.savePrefs(ReaderView.this.activity);
                }
                ReaderView.this.openSearch(1, random);
            }
        };
        dialog.prepare();
        dialog.expandDetail();
    }

    /**
     * lineOffset is density*25 px, doubled above density 3 unless one of these flag bits is set. A
     * uiScale of 7 or more scales it by uiScale/4, and landscape by width/height. Density 2,
     * uiScale 8 and 1920x1080 give 50, then 100, then 177.
     */
    void updateTextSize() {
        int flags = MainActivity.optionFlags;
        if ((flags & 0x2000) != 0 || (flags & 0x10) != 0 || (flags & 0x20) != 0 || (flags & 0x40) != 0 || TextViewActivity.density <= 3.0F) {
            this.lineOffset = (int) (TextViewActivity.density * 25.0F);
        } else {
            this.lineOffset = (int) ((TextViewActivity.density * 2.0F) * 25.0F);
        }
        if (MainActivity.uiScale >= 7) {
            this.lineOffset = ((this.lineOffset * MainActivity.uiScale) / 4);
        }
        if (this.viewWidth > this.viewHeight) {
            this.lineOffset = (this.lineOffset * this.viewWidth) / this.viewHeight;
        }
        redrawDelayMs = 70;
    }

    /**
     * arrowStyle holds the bottom margin in ten-thousandths of viewHeight so it survives size
     * changes. A negative value means unset and defaults to half the height: a height of 1001
     * gives 500 px and stores 4995.
     */
    void updateBottomBarMargin(boolean force) {
        if (this.activity.isOptionsShown() || force) {
            int marginBottom;
            if (this.activity.arrowStyle < 0) {
                int currentHeight = this.viewHeight;
                marginBottom = currentHeight / 2;
                this.activity.arrowStyle = (currentHeight / 2) * 10000 / this.viewHeight;
            } else {
                marginBottom = (this.viewHeight * this.activity.arrowStyle) / 10000;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activity.buttonsView.getLayoutParams();
            params.bottomMargin = marginBottom;
            this.activity.buttonsView.setLayoutParams(params);
        }
    }

    /**
     * 12 dp, 16 with bit 0x200, 18 with bit 0x400 (which wins). Scaling is as in updateTextSize
     * but uses uiScale/6. For example, density 3 with 0x400 gives 54.
     */
    void updateFontSizeByMode() {
        float textSizeDp = 12.0F;
        if ((MainActivity.currentState & 0x400) != 0) {
            textSizeDp = 18.0F;
        } else if ((MainActivity.currentState & 0x200) != 0) {
            textSizeDp = 16.0F;
        }
        this.lineOffset = (int) (textSizeDp * TextViewActivity.density);
        if (MainActivity.uiScale >= 7) {
            this.lineOffset = ((this.lineOffset * MainActivity.uiScale) / 6);
        }
        if (this.viewWidth > this.viewHeight) {
            this.lineOffset = (this.lineOffset * this.viewWidth) / this.viewHeight;
        }
        redrawDelayMs = 24;
    }

    void handleTapAction() {
        // Only the low byte of tapAction selects the action.
        int action = MainActivity.tapAction & 0xff;
        if (action == 3) {
            TextViewActivity textViewActivity = this.activity;
            View menuButton = textViewActivity.menuButton;
            if (menuButton != null && textViewActivity.menuButton2 != null) {
                menuButton.setVisibility(8);
                adjustBottomMargin();
            }
            return;
        }
        if (action == 2 || action == 4) {
            hideControls();
        } else if (action == 1 && this.activity.menuButton != null && this.activity.menuButton2 != null) {
            this.activity.menuButton2.setVisibility(8);
            positionStatusBar();
        }
    }

    void onTtsFinished() {
        this.busy = false;
        this.activity.closeMenus();
        this.activity.hideControls(true);
    }

    void setPositionAndDraw(int pageIndex, int charOffset, String charRange, boolean charRate) {
        // A single-line source is only redrawn.
        if (this.textSource.getLineCount() == 1) {
            invalidate();
            return;
        }
        this.pageIndex = pageIndex;
        // The anchor is reset so scrolling after the jump starts from the current offset.
        this.anchorOffset = this.scrollOffset;
        if (charRange == null) {
            measureLines(charOffset);
        } else {
            seekToText(charOffset, charRange, charRate);
        }
        invalidate();
    }

    void setPageBitmap(int targetOffset) {
        this.bitmapCache = createBitmap(targetOffset);
    }

    void loadTextAt(String path, int page, int position, String searchText, boolean exact, Runnable callback) {
        // With 4 or more pages, the path is passed to exists() and the position is applied
        // directly, without the reload path.
        if (this.activity.totalPages >= 4) {
            if (path != null) {
                this.textSource.exists(path);
            }
        } else if (path != null && !path.equals(this.textSource.getTitle())) {
            // The charset is read before exists() switches the source, and only when getIndex() is
            // 1.
            String charsetName = this.textSource.getIndex() == 1 ? this.textSource.getCharset() : null;
            this.textSource.exists(path);
            if (this.textSource.getLineCount() == 1) {
                PageSource.ImageItem imageItem = this.textSource.getFontStyle();
                Bitmap bitmap;
                if (imageItem != null && (bitmap = imageItem.bitmap) != null) {
                    setBitmap(bitmap);
                    this.hasImage = true;
                    this.columnWidth = 3;
                    this.errorState = 0;
                } else {
                    this.hasImage = false;
                    // errorState 1 marks a single-line source without a bitmap.
                    this.errorState = 1;
                }
                this.pageCount = 1;
                this.pageIndex2 = 0;
                updateClock(null, true);
                invalidate();
                // The callback runs here directly. On the multi-line path it is handed to
                // ReopenTask instead.
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            // The old page bitmap is dropped before the source is reselected.
            this.pageBitmap = null;
            try {
                this.textSource.select(charsetName);
            } catch (Exception e) {
                return;
            }
            AppUtils.showWaitingDialog(this.activity, new ReopenTask(this, page, position, searchText, exact, callback));
            return;
        }
        setPositionAndDraw(page, position, searchText, exact);
    }

    synchronized void onScroll(float delta, boolean allowNext) {
        if (this.touchState != 2 && this.touchState != 5) {
            return;
        }
        lastDrawTime = SystemClock.uptimeMillis();
        int top = this.charStart;
        int boundedIndex = 0;
        // This is a pull down on the first line. The first event of a gesture (lineCounter 0)
        // tries the previous file and sets lineCounter to -1, so later events in the same gesture
        // end it instead of loading again.
        if (top == 0 && delta > 0.0F && this.scrollLock == 0) {
            if (this.lineCounter == 0) {
                this.lineCounter = -1;
                String charsetName = this.textSource.getIndex() == 1 ? this.textSource.getCharset() : null;
                if (this.textSource.previous()) {
                    loadBook(false, charsetName);
                } else if (this.textSource.getPosition() == 16) {
                    String cacheName = CacheNameUtil.getCacheName(this.activity, this.textSource.getUri(), false, null);
                    if (cacheName != null) {
                        finishWithNextFile(this.textSource.getUri(), cacheName);
                        return;
                    }
                }
            } else {
                this.finishing = true;
                this.touchState = 0;
                if (this.activity.ttsPaused && PermissionCallbacks.pageTurnMode == 1) {
                    this.handler.sendEmptyMessageDelayed(3, animationDuration);
                }
            }
            return;
        }
        int last = this.columnIndex;
        if (top == last && delta < 0.0F) {
            // The end of the text counts as reached only once scrollOffset is no longer behind the
            // anchor. handleEndOfText runs only on the first event of a gesture, and only if
            // allowNext.
            if (((int) this.anchorOffset) <= ((int) this.scrollOffset)) {
                this.finishing = true;
                this.touchState = 0;
                if (this.activity.ttsActive && !this.activity.ttsPaused) {
                    stopTts();
                }
                if (allowNext && this.lineCounter == 0) {
                    handleEndOfText(true);
                    return;
                }
            }
            this.touchState = 0;
            if (this.activity.ttsPaused && PermissionCallbacks.pageTurnMode == 1) {
                this.handler.sendEmptyMessageDelayed(3, animationDuration);
            }
            return;
        }
        float previousRemainder = this.pinchScale;
        int height = this.lineHeight;
        // Converts the drag into whole lines and carries the leftover pixels in pinchScale, which
        // is kept at or below zero. With lineHeight 40, a carry of -10 and delta 75: 65/40 gives 1
        // line and 65%40 gives 25, so the carry becomes -15 and 2 lines are scrolled. With a carry
        // of -15 and delta -30: -45/40 truncates to -1 and -45%40 is -5, so the top moves one line
        // forward and -5 is carried.
        int lineDelta = (int) ((delta + previousRemainder) / height);
        float remainder = (previousRemainder + delta) % height;
        this.pinchScale = remainder;
        if (remainder > 0.0F) {
            this.pinchScale = remainder - height;
            ++lineDelta;
        }
        int newIndex = Math.max(0, Math.min(last, top - lineDelta));
        float dragOffset = this.pinchScale;
        // At either end the anchor snaps to scrollOffset, so the carry is not applied past the
        // first or last line. In between, the carry shifts the anchor.
        if (delta + dragOffset >= 0.0F && newIndex == 0) {
            this.anchorOffset = this.scrollOffset;
        } else if (delta + dragOffset <= 0.0F && newIndex == this.columnIndex) {
            boundedIndex = this.columnIndex;
            this.anchorOffset = this.scrollOffset;
        } else {
            this.anchorOffset = this.scrollOffset + dragOffset;
            boundedIndex = newIndex;
        }
        int current = this.charStart;
        int perPage = this.linesPerPage;
        // A jump of more than a page in one step moves by a single line instead
        if (boundedIndex > current + perPage || (current > perPage && boundedIndex < current - perPage)) {
            if (delta < 0.0F && current + 1 < this.pageLayout.getIndexCount()) {
                ++this.charStart;
            } else if (this.charStart > 0) {
                --this.charStart;
            } else {
                this.charStart = boundedIndex;
            }
        } else {
            this.charStart = boundedIndex;
        }
        this.pageIndex = this.pageLayout.getLineIndex(this.charStart);
        this.pageIndex2 = this.charStart / this.linesPerPage;
        this.highlightEnd = -1;
        this.highlightStart = -1;
        this.markEnd = -1;
        this.markStart = -1;
        ++this.lineCounter;
        invalidate();
    }

    /**
     * Same rule with playBottom, for the TTS controls.
     */
    void updateBottomBarMarginRight(boolean force) {
        if (this.activity.isTtsShown() || force) {
            int marginBottom;
            if (this.activity.playBottom < 0) {
                int currentHeight = this.viewHeight;
                marginBottom = currentHeight / 2;
                this.activity.playBottom = (currentHeight / 2) * 10000 / this.viewHeight;
            } else {
                marginBottom = (this.viewHeight * this.activity.playBottom) / 10000;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activity.ttsControls.getLayoutParams();
            params.bottomMargin = marginBottom;
            this.activity.ttsControls.setLayoutParams(params);
        }
    }
}
