package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import speech.SpeechEngine;

import app.textflow.TextFlow;

public abstract class ReaderView extends View {
    protected float lineSpacingMultiplier = 1.6F;
    float currentScale;
    boolean dirty;
    protected boolean dirty2;
    boolean animating;
    boolean boldEnabled;
    private float anchorOffset;

    final TextEllipsizer textFormatter;
    final ArrayList bookmarkList;
    boolean busy;
    BitmapPool backMap;
    private int marginTop;
    private String clockText;
    boolean drawingLocked;
    private Bitmap backgroundBitmap;
    final Paint textPaint = new Paint();
    final Paint boldPaint = new Paint();
    int highlightStart = -1;
    int highlightEnd = -1;
    int focusIndex = -1;
    int highlightIndex = -1;
    int pageCount;
    int charStart;
    int charCountBefore;
    TextPaginator pageLayout;
    boolean hasImage;
    protected boolean reflowNeeded;
    Bitmap pageBitmap;
    int columnWidth;
    int firstVisibleIndex;

    long lastSpeakTime;
    boolean bottomEdgeSwipe;
    boolean isEpubFull;
    int pageIndex;
    private Path highlightPath;
    protected boolean autoScroll2;
    static int defaultPadding = 8;
    int itemsPerPage;
    int linesPerPage;
    static int lineGap = 20;
    int columnGap;
    int charOffset;
    float contentWidth;
    float contentHeight;
    int pageIndex2;
    int overflowFlags;
    static int baseDpi = 160;
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
    static Typeface serifTypeface;
    static SpeechEngine ttsEngine;
    static AudioManager audioManager;
    static boolean serifEnabled;
    static float baseTextSize = 24.0F;
    TextViewActivity activity;
    boolean isDragging;
    int cursorLine;
    BookSource textSource;
    TouchHelper cornerA = new TouchHelper();
    String chapterName2;
    int errorState;
    int columnRemaining;
    private final Rect textRect;
    private final Rect clipRect2;
    private final Rect clipRect;
    int autoMode;
    private PointF currentPoint;
    static int lineHeading = 2;
    ImageView arrowImage;
    private boolean leftEdge;
    int columnIndex;
    Runnable autoScrollTask;
    Runnable autoAdvanceTask;
    int overflowFlags2;
    int displayFlags2;
    int touchState;
    boolean dialogMode;
    float[] scrollOffsets = new float[3];
    static int retryLimit = 3;
    static Typeface boldTypeface2;
    static int redrawDelayMs = 70;
    static Typeface boldTypeface;
    static Typeface basicTypeface = Typeface.create(Typeface.DEFAULT, 0);
    static long animationDuration = 800L;
    /**
     * Separates the book title from the rest of a stored bookmark entry, so it is removed from
     * line text before saving.
     */
    static final String RECORD_SEPARATOR = String.valueOf('\u001e');
    /**
     * One static buffer shared by normalizeText and appendCurrencyName; calls must not overlap,
     * and each normalizeText call starts by clearing it.
     */
    static StringBuilder textBuffer = new StringBuilder();
    int highlightMode;
    static Resources appResources;

    static void showBookmarkDialog(Activity window, BookSource book, int actionLabelRes, String line, int pageIdx, int charPos, boolean isEpub, Runnable callback) {
        // Tabs separate stored bookmarks and the record separator ends the title prefix, so
        // neither may appear in the saved line text.
        String lineText = line.replace('\t', ' ').replace('\u001e', ' ');
        String chapterInfo = null;
        if (line.startsWith(BookPageSource.TABLE_TAG)) {
            int[] coords = parseRangeMarker(line);
            chapterInfo = window.getString(StringIds.table_info) + "(#" + coords[0] + ")";
        }
        if (actionLabelRes == 0) actionLabelRes = StringIds.addbookmark;
        String desc = window.getString(actionLabelRes) + "\n\n- " + window.getString(StringIds.lineno) + " " + pageIdx + "," + charPos + "\n- " + window.getString(StringIds.content) + " " + (chapterInfo != null ? chapterInfo : lineText);
        // Measured before the EPUB note is appended and passed with the warning colour to the
        // styling call.
        int descLen = desc.length();
        if (isEpub) desc = desc + "\n\n" + window.getString(StringIds.notsearch3);
        final String bmKey = "bm-txt-" + AppUtils.uriToPath(book.getUri());
        final SharedPreferences bmPrefs = window.getSharedPreferences("guelga-pref", 0);
        String existing = bmPrefs.getString(bmKey, null);
        final String bookName = book.getTitle();

        NameInputDialog3 dialog = new NameInputDialog3(window, window.getString(StringIds.bookmark), AppUtils.styleDescriptionPart(desc, descLen, window.getResources().getColor(ColorResources.warn_text)), null, null, chapterInfo != null ? window.getString(StringIds.newname) : null, chapterInfo, false) {
            @Override
            public void onNameResult(String value) {
                // Stored form is "name,page,char text", e.g. "intro,3,120 Once upon". An empty
                // name still keeps the leading comma so the fields line up.
                String entry = (value != null && value.length() != 0) ? (value + "," + pageIdx + "," + charPos + " " + lineText) : ("," + pageIdx + "," + charPos + " " + lineText);
                if (bookName != null) entry = bookName + RECORD_SEPARATOR + entry;
                // Merges the new entry into the tab-separated list; with no saved list the entry
                // becomes the whole list.
                String updated = existing != null ? AppUtils.updateRecentList(existing.split("\t"), entry, true) : entry;
                SharedPreferences.Editor prefEditor = bmPrefs.edit();
                prefEditor.putString(bmKey, updated);
                prefEditor.apply();
                if (callback != null) callback.run();
                else Toast.makeText(window, StringIds.bookmarkadded, 0).show();
            }
        };
        dialog.setValidator(new NameInputDialog3.NameValidator() {
            @Override
            public boolean validate(TextView target, String input) {
                // Names are checked only against an existing list; with none, any input passes.
                if (existing != null && input != null) {
                    int errMsg;
                    // A space ends the position field and a comma ends the name, so neither may
                    // appear in a name.
                    if (input.indexOf(32) >= 0) {
                        errMsg = StringIds.invalidname5;
                    } else if (input.indexOf(44) >= 0) {
                        errMsg = StringIds.invalidname6;
                    } else {
                        String[] bmLines = existing.split("\t");
                        for (String bmLine : bmLines) {
                            // bookmark name is the part before the first comma, after an optional title prefix
                            String comma = bmLine.substring(0, bmLine.indexOf(','));
                            int sepIdx = comma.indexOf(RECORD_SEPARATOR);
                            // A separator at index 0 is left in place; only a non-empty title
                            // prefix is stripped.
                            if (sepIdx > 0) comma = comma.substring(sepIdx + 1);
                            if (input.equals(comma)) {
                                errMsg = StringIds.invalidname2;
                                target.setText(errMsg);
                                return false;
                            }
                        }
                        return true;
                    }
                    target.setText(errMsg);
                    return false;
                }
                return true;
            }
        });
        dialog.resizeDialog();
    }

    private void restartReading() {
        speakCurrent();
    }

    private boolean startFling(int velocityY) {
        // Flings at or below the displayFlags2 speed are left unhandled, and the caller gets
        // false.
        if (Math.abs(velocityY) <= this.displayFlags2) return false;
        this.autoMode = velocityY;
        this.bookmarkList.clear();
        // When auto scrolling does not start, the touch state goes back to 0, but the fling still
        // counts as handled.
        if (!this.autoScroll(true)) this.touchState = 0;
        return true;
    }

    private void resumeTts() {
        if (!hasImage) {
            if (errorState > 0) invalidate();
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateBottomBarMargin(false);
                    ReaderView.this.handleTapAction();
                    updateBottomBarMarginRight(false);
                }
            });
        } else {
            // columnWidth is 2 while the layout is rebuilt and 3 once it succeeds; on failure it
            // stays 2 and errorState becomes 7.
            columnWidth = 2;
            boolean ok = updateLayout();
            if (!ok) {
                errorState = 7;
                invalidate();
            } else {
                int savedLine = activity.savedLine;
                if (savedLine > 0) {
                    charStart = savedLine;
                    activity.savedLine = 0;
                    pageIndex2 = savedLine / linesPerPage;
                    // All cursor, match and highlight markers go back to -1 so nothing from the
                    // old layout is drawn on the restored page.
                    charOffset = columnGap = cursorLine = -1;
                    firstVisibleIndex = highlightEnd = highlightStart = -1;
                    highlightIndex = focusIndex = -1;
                } else {
                    if (chapterName2 == null) {
                        int target = charCountBefore;
                        if (target >= 0) measureLines(target);
                        else paginate();
                    } else {
                        locateText(charCountBefore, chapterName2, false);
                        chapterName2 = null;
                    }
                }
                columnWidth = 3;
                // Error 6 is cleared only after a successful relayout; other error codes stay.
                if (errorState == 6) errorState = 0;
            }
        }
    }

    private void showTtsPausedToast() {
        Toast.makeText(activity, StringIds.ttspaused, 0).show();
    }

    private void scheduleRefresh() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateBottomBarMargin(false);
                ReaderView.this.handleTapAction();
                updateBottomBarMarginRight(false);
                TtsSettingsController ttsState = ReaderView.this.activity.ttsState;
                if (ttsState != null) ttsState.setCurrentPage(pageIndex2);
            }
        });

        // The task is cleared before posting so it runs once. It goes on the same handler after
        // the bar update, so it runs after that update.
        if (autoScrollTask != null) {
            Runnable saved = autoScrollTask;
            autoScrollTask = null;
            handler.post(saved);
        }
        invalidate();
    }

    private BitmapPool getPageLayout(int quality) {
        // The pool size is taken from clipRect2 only at first creation. A new quality keeps the
        // pool but marks it not in use.
        if (backMap == null) {
            backMap = new BitmapPool(clipRect2.width(), clipRect2.height(), quality);
        } else if (backMap.quality != quality) {
            backMap.quality = quality;
            backMap.inUse = false;
        }
        return backMap;
    }

    private void showTtsStoppedToast() {
        Toast.makeText(activity, StringIds.ttsstop, 0).show();
        SpeechEngine engine = ttsEngine;
        // Only the two caching and cloud engines report quota; other engines show just the stop
        // message.
        if (engine instanceof CloudTtsEngine) {
            ((CloudTtsEngine) engine).showUsedQuotaToast();
        } else if (engine instanceof CachingTtsEngine) {
            ((CachingTtsEngine) engine).showQuotaUsed();
        }
    }

    private static boolean appendCurrencyName(int posIfNJ, char symbol, char ctx) {
        int resId;
        // With no number before it, the symbol adds nothing and the caller's placeholder space
        // stands alone.
        if (posIfNJ < 0) return false;
        if (symbol == 8361 || symbol == 65510) resId = StringIds.won;
        else if (symbol == 165 || symbol == 65509) resId = StringIds.yen;
        else if (symbol == 36 || symbol == 65129 || symbol == 65284) resId = StringIds.dollar;
        else if (symbol == 37) resId = StringIds.percent;
        else if (symbol == 163 || symbol == 65505) resId = StringIds.pound;
        else if (symbol == 162 || symbol == 65504) resId = StringIds.cent;
        else if (symbol == 8364) resId = StringIds.euro;
        else if (symbol == 8378) resId = StringIds.lira;
        else if (symbol == 176) {
            // For a temperature, the unit word goes in front of the number and the degree word
            // after it, e.g. "25" plus C gives the C word, "25", then the degree word.
            if (ctx == 'C') {
                textBuffer.insert(posIfNJ, appResources.getString(StringIds.c2) + " ");
            } else if (ctx == 'F') {
                textBuffer.insert(posIfNJ, appResources.getString(StringIds.f2) + " ");
            }
            textBuffer.append(appResources.getString(StringIds.do2));
            return true;
        } else {
            // An unknown symbol is kept as written and reported as not named.
            textBuffer.append(symbol);
            return false;
        }
        textBuffer.append(appResources.getString(resId));
        return true;
    }

    static Typeface getMonoTypeface(Context ctx) {
        try {
            // The font is loaded once and cached. A failure leaves it null, so the next call tries
            // again.
            if (boldTypeface == null) {
                // Joins the top byte with bits 8 to 23, e.g. 0x01020300 gives 0x01 | 0x0203 =
                // 0x0203.
                int fontCode = (MainActivity.fontSettings >> 24 & 0xff) | (MainActivity.fontSettings >> 8 & 0xffff);
                String fontPath = FontSetupActivity.getFontFilePath(fontCode);
                boldTypeface = fontPath == null ? getMonoFont() : Typeface.createFromFile(FontSetupActivity.getFontFile(ctx, fontPath));
            }
        } catch (Throwable th) {
        }
        return boldTypeface;
    }

    private void pauseTtsFlag() {
        activity.showTtsPlaying(true);
    }

    private void paginate() {
        charStart = 0;
        // The totalPages >= 4 flag is passed the same way to the start and end lookups.
        int pageStart = pageLayout.startOfChapter(activity.totalPages >= 4);
        if (pageIndex > 0) {
            int chapterEnd = pageLayout.endOfChapter(activity.totalPages >= 4);
            int ref = pageStart;
            // ref follows the first line of the page holding idx. The loop stops at the first line
            // whose index is past pageIndex and keeps that page start.
            for (int idx = pageStart; idx < chapterEnd; idx++) {
                if (idx % linesPerPage == 0) ref = idx;
                if (pageLayout.getLineIndex(idx) <= pageIndex) continue;
                // A page start of 0 is not trusted, so findPageStart is asked instead, and only a
                // positive answer is used.
                if (ref != 0) break;
                int candidate = findPageStart(pageStart, idx);
                if (candidate > 0) ref = candidate;
                break;
            }
            pageStart = ref;
        }
        charStart = pageStart;
        // e.g. a page start of 60 with 20 lines per page gives page 3.
        pageIndex2 = pageStart / linesPerPage;
    }

    static Typeface getSerifTypeface(Context ctx) {
        try {
            // A failed asset load falls back to the basic typeface, which is then cached, so the
            // asset is tried only once.
            if (boldTypeface2 == null) {
                boldTypeface2 = Typeface.createFromAsset(ctx.getAssets(), "fonts/NanumMyeongjo.ttf");
            }
        } catch (Throwable th) {
            boldTypeface2 = basicTypeface;
        }
        return boldTypeface2;
    }

    private void resumeTtsFlag() {
        activity.showTtsPlaying(false);
    }

    static String normalizeText(int mode, String text) {
        textBuffer.setLength(0);
        // Digits are '0' to '9' (between '/' and ':'). A currency symbol before a number is held
        // in lastChar and named once the number ends, e.g. "$5" becomes "5" followed by the dollar
        // word.
        char[] chars = text.toCharArray();
        // currency symbol seen before the number it belongs to
        char lastChar = 0;
        // character handled just before the current one
        char lastSignificant = 0;
        // start of the current number in textBuffer, or -1
        int digitRunStart = -1;
        for (int idx = 0; idx < chars.length; idx++) {
            char c = chars[idx];
            if (c > '/' && c < ':') {
                if (digitRunStart < 0) digitRunStart = textBuffer.length();
                textBuffer.append(c);
            } else if (isCurrencySymbol(c)) {
                // With no number yet, the symbol becomes a space and waits for the digits that
                // follow.
                if (digitRunStart < 0) {
                    textBuffer.append(' ');
                    lastChar = c;
                    lastSignificant = ' ';
                    continue;
                }
                appendCurrencyName(digitRunStart, c, c);
                digitRunStart = -1;
            } else {
                // a comma between digits is a thousands separator and is dropped
                if (c == ',' && digitRunStart >= 0 && idx + 1 < chars.length) {
                    char next = chars[idx + 1];
                    if (next > '/' && next < ':') {
                        continue;
                    }
                }
                // The number has ended, so any held currency is named now. Without a number it is
                // dropped.
                if (isCurrencySymbol(lastChar)) {
                    appendCurrencyName(digitRunStart, lastChar, lastChar);
                    lastChar = 0;
                }
                // When speech flag 16384 is set, CJK characters become spaces.
                if ((MainActivity.speechFlags & 16384) != 0 && BrowserUtils.isCjkCodePoint(c)) {
                    textBuffer.append(' ');
                } else if (c == 8451) {
                    appendCurrencyName(digitRunStart, '°', 'C');
                    digitRunStart = -1;
                    lastSignificant = 'C';
                    continue;
                } else if (c == 8457) {
                    appendCurrencyName(digitRunStart, '°', 'F');
                    lastSignificant = 'F';
                    digitRunStart = -1;
                    continue;
                } else if (c == 186 || c == 176) {
                    int end = idx + 1;
                    if (end >= chars.length) {
                        appendCurrencyName(digitRunStart, '°', '°');
                        digitRunStart = -1;
                        lastSignificant = '°';
                    } else {
                        char next = chars[end];
                        if (next == 'C') {
                            appendCurrencyName(digitRunStart, '°', 'C');
                            digitRunStart = -1;
                            lastSignificant = 'C';
                            idx = end;
                        } else if (next == 'F') {
                            appendCurrencyName(digitRunStart, '°', 'F');
                            digitRunStart = -1;
                            idx = end;
                            lastSignificant = 'F';
                        } else {
                            appendCurrencyName(digitRunStart, '°', '°');
                            digitRunStart = -1;
                            lastSignificant = '°';
                        }
                    }
                    continue;
                } else if (mode != 1 && BrowserUtils.isDelimiter(c) && (mode != 2 || !BrowserUtils.isSoftDelimiter(c))) {
                    int end = idx + 1;
                    // A percent sign right after a digit stays as written.
                    if (c == '%' && lastSignificant > '/' && lastSignificant < ':') {
                        textBuffer.append(c);
                        digitRunStart = -1;
                        continue;
                    }
                    boolean decimalPoint = c == '.' && lastSignificant > '/' && lastSignificant < ':';
                    if (decimalPoint || ((c == '+' || c == '-') && end < chars.length)) {
                        // a decimal point or sign stays with the digit after it, otherwise it is dropped
                        if (end < chars.length && chars[end] > '/' && chars[end] < ':') {
                            // The number restarts at the point or sign, so a unit or currency name
                            // is placed from there, e.g. "-5" keeps "-5".
                            digitRunStart = textBuffer.length();
                            textBuffer.append(c);
                            textBuffer.append(chars[end]);
                            lastSignificant = chars[end];
                            idx = end;
                            continue;
                        }
                    } else if (c != '\'') {
                        textBuffer.append(' ');
                    }
                } else {
                    textBuffer.append(c);
                }
                digitRunStart = -1;
            }
            lastSignificant = c;
        }
        // Flushes a currency held before a number that runs to the end of the text.
        if (digitRunStart >= 0 && isCurrencySymbol(lastChar)) {
            appendCurrencyName(digitRunStart, lastChar, lastChar);
        }
        return textBuffer.toString().trim();
    }

    private void locateText(int pageOffset, String text, boolean isSearch) {
        charStart = 0;
        columnGap = -1;
        charOffset = -1;
        cursorLine = -1;
        firstVisibleIndex = -1;
        highlightEnd = -1;
        highlightStart = -1;
        highlightIndex = -1;
        focusIndex = -1;
        String searchPattern = null;
        int[] tableCoords = null;
        if (isSearch) {
            searchPattern = text.toLowerCase();
        } else {
            // Non-search text is either a range marker, which is searched for inside a table
            // image, or a location. A location with a positive table id jumps straight to that
            // table's page.
            tableCoords = parseRangeMarker(text);
            if (tableCoords == null) {
                int[] ids = {-1, -1, -1};
                searchPattern = MyView3.parseTextLocation(text, ids);
                if (ids[0] > 0) {
                    int page = pageLayout.getPageOfChapter(ids[0]);
                    if (page >= 0) {
                        pageIndex = page;
                        paginate();
                    } else {
                        String tableLabel = activity.getString(StringIds.table_info) + "(#" + ids[0] + ")";
                        // This may run off the UI thread, so the dialog is posted to it. Choosing
                        // an entry jumps to that table's page.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String desc = activity.getString(StringIds.bmnotfound) + "\n\n- " + tableLabel;
                                new MessageDialog(activity, activity.getString(StringIds.bookmark), AppUtils.toStyledText(desc), activity.getString(StringIds.ook)) {
                                    @Override
                                    public void onPositive() {
                                        HashMap pageMap = ReaderView.this.pageLayout.getChapterPageMap();
                                        String[] labels = new String[pageMap.size()];
                                        int[] indices = new int[pageMap.size()];
                                        int pos = 0;
                                        for (Integer key : (Set<Integer>) pageMap.keySet()) {
                                            labels[pos] = ReaderView.this.activity.getString(StringIds.table_info) + "(#" + key + ")";
                                            indices[pos] = key;
                                            pos++;
                                        }
                                        new ListDialog(ReaderView.this.activity, ReaderView.this.activity.getString(StringIds.table_info2), labels, -1) {
                                            @Override
                                            public void onChosen() {
                                                ReaderView.this.pageIndex = ReaderView.this.pageLayout.getPageOfChapter(indices[selectedPosition]);
                                                ReaderView.this.paginate();
                                                ReaderView.this.invalidate();
                                            }
                                        }.show();
                                    }
                                }.showDialog();
                            }
                        });
                    }
                    return;
                }
            }
        }
        int start = pageLayout.startOfChapter(this.activity.totalPages >= 4);
        int end = pageLayout.endOfChapter(this.activity.totalPages >= 4);
        StringBuilder accumulated = new StringBuilder();
        int matchPos = -1;
        int ref = start;
        searchLoop:
        for (int idx = start; idx < end; idx++) {
            if (idx % linesPerPage == 0) ref = idx;
            int lineChapter = pageLayout.getLineIndex(idx);
            if (lineChapter == pageIndex) {
                charStart = ref;
                String lineText = pageLayout.getLineText(idx).replace('\t', ' ');
                accumulated.append(lineText);
                // Lines are joined until pageOffset falls inside one. That line becomes the first
                // visible line and the buffer restarts from it. e.g. lines of 10 and 8 with offset
                // 13 give charOffset 8 - (18 - 13) = 3.
                if (firstVisibleIndex < 0 && pageOffset < accumulated.length()) {
                    firstVisibleIndex = idx;
                    charOffset = lineText.length() - (accumulated.length() - pageOffset);
                    accumulated = new StringBuilder(lineText);
                }
                if (firstVisibleIndex >= 0) {
                    cursorLine = idx;
                    if (searchPattern != null) {
                        if (isSearch) {
                            // Search is case-insensitive. Bookmark text must match exactly. Both
                            // begin at charOffset within the first visible line.
                            matchPos = charOffset > 0 ? accumulated.toString().toLowerCase().indexOf(searchPattern, charOffset) : accumulated.toString().toLowerCase().indexOf(searchPattern);
                        } else {
                            matchPos = charOffset > 0 ? accumulated.indexOf(searchPattern, charOffset) : accumulated.indexOf(searchPattern);
                        }
                        if (matchPos >= 0) {
                            // The end of the match in the current line, e.g. a line of 12, buffer
                            // of 30 and a match ending at 25 give 12 - 5 = 7.
                            columnGap = lineText.length() - (accumulated.length() - (matchPos + searchPattern.length()));
                            break searchLoop;
                        }
                        // Retries with trailing characters trimmed before moving to the next line.
                        String trimmed = BrowserUtils.trimTrailing(searchPattern);
                        if (isSearch) {
                            matchPos = charOffset > 0 ? accumulated.toString().toLowerCase().indexOf(trimmed, charOffset) : accumulated.toString().toLowerCase().indexOf(trimmed);
                        } else {
                            matchPos = charOffset > 0 ? accumulated.indexOf(trimmed, charOffset) : accumulated.indexOf(trimmed);
                        }
                        if (matchPos >= 0) {
                            columnGap = lineText.length() - (accumulated.length() - (matchPos + trimmed.length()));
                            break searchLoop;
                        }
                    }
                }
            } else if (lineChapter > pageIndex) {
                // Past the wanted index with no page start found yet, findPageStart is used when
                // positive, otherwise the last page start.
                if (pageIndex > 0 && charStart == 0) {
                    int candidate = findPageStart(start, idx);
                    if (candidate > 0) charStart = candidate;
                    else charStart = ref;
                }
                break;
            }
        }
        this.pageIndex2 = this.charStart / this.linesPerPage;
        if (!isSearch && matchPos < 0) {
            cursorLine = -1;
            firstVisibleIndex = -1;
            if (tableCoords != null) {
                BookPageSource bookSrc = (BookPageSource) textSource;
                TextFlow tableView = bookSrc.getImage(tableCoords[0]);
                if (tableView != null) {
                    if (searchPattern != null) {
                        // A marker with more than two numbers limits the search to that range;
                        // otherwise every match in the table is marked.
                        if (tableCoords.length > 2)
                            tableView.search(searchPattern, tableCoords[1], tableCoords[2], getYellowColor(), false, null);
                        else
                            tableView.searchAll(searchPattern, getYellowColor(), false, null);
                    }
                    return;
                }
            }
            final String pattern = searchPattern;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String desc = activity.getString(StringIds.bmnotfound) + "\n\n- " + pattern;
                    new MessageDialog(activity, activity.getString(StringIds.bookmark), AppUtils.toStyledText(desc), activity.getString(StringIds.ook)) {
                        @Override
                        public void onPositive() {
                            Intent searchIntent = new Intent(ReaderView.this.activity, SearchActivity2.class);
                            searchIntent.putExtra("find-bookmark", true);
                            searchIntent.putExtra("text", pattern);
                            searchIntent.putExtra("file", AppUtils.uriToPath(ReaderView.this.textSource.getUri()));
                            // Passes the missing bookmark in its stored ",page,offset text" form
                            // so the search screen can replace it.
                            searchIntent.putExtra("oldbm", "," + ReaderView.this.pageIndex + "," + pageOffset + " " + pattern);
                            ReaderView.this.activity.startActivity(searchIntent);
                        }
                    }.showDialog();
                }
            });
        }
    }

    private void loadBook(boolean enableTts, String path) {
        try {
            // The old page image is dropped before the new source is selected, so it is never
            // drawn for the new text.
            pageBitmap = null;
            textSource.select(path);
            if (dialogMode) {
                AppUtils.showWaitingDialog(activity, new DialogShowListener(this, enableTts));
            } else if (textSource.getLineCount() == 2 && activity.ttsKeepAlive && highlightMode != 0) {
                AppUtils.runInBackground(this::reloadDocument, activity);
            } else {
                if (activity.ttsKeepAlive) stopTtsOnUi();
                activity.finish();
            }
        } catch (Exception ex) {
        }
    }

}
