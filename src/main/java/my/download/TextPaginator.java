/*
 * Splits text into display rows that fit one line width, recording for each row its text, a source
 * index and whether it was cut without a natural break. layoutBook walks the book's spine chapter
 * by chapter and feeds lines through layoutSource into layoutText. layoutText asks one of three
 * width counters how many chars fit, then picks a wrap point or emits image and table slice rows.
 * The three row lists grow in step and are read back by position through the getters. setup must
 * run before any layout, and setBounds before image or table rows are sized; instances are reused
 * through obtain and recycle.
 */
package my.download;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.SparseArray;

import app.textflow.TextFlow;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;

import buffers.BooleanList;
import buffers.IntList;
import buffers.StringList;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class TextPaginator {
    /**
     * These three lists always stay the same length: entry n of each describes row n, giving its
     * source index, its text, and whether it was forcibly cut or is a placeholder.
     */
    private final IntList indexList = new IntList(10000);
    private final StringList textBuffer = new StringList(10000);
    private final BooleanList flagBuffer = new BooleanList(10000);
    /**
     * Maps a char to its measured width in hundredths of a pixel; the counters fill it lazily and
     * clearCaches empties it.
     */
    private final SparseArray widthCache = new SparseArray();
    /**
     * Scratch state shared by layoutText and the width counters. textLength bounds every counter
     * and measureWidth overwrites it, so measuring must not interleave with a layout.
     */
    char currentChar;
    int cursor;
    int accWidth;
    char pendingChar;
    Integer cachedWidth;
    int viewWidth;
    int viewHeight;
    int minHeight;
    int pageHeight;
    int offset;
    int fitCount;
    int textLength;
    private BookSource source;
    private int maxWidth;
    private Paint paint;
    private boolean useWordWrap;
    private int hiraganaWidth;
    private int kanjiWidth;
    private int latinUpperWidth;
    private int latinLowerWidth;
    private int defaultWidth;
    BookPageSource book;
    private int layoutMode;
    /**
     * Maps a chapter's spine index to the row index of its first row; a chapter that failed to
     * load has no key.
     */
    TreeMap pageStarts = new TreeMap();
    int pageCount;
    boolean breakFound = false;
    /**
     * Reused for every image with inJustDecodeBounds set, so decoding fills only outWidth and
     * outHeight.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Emits rows for one line until the rest fits. An empty line gives one empty row, because
     * every counter then returns 0, which equals the remaining length.
     */
    private void layoutText(String textContent, int indexer) {
        this.offset = 0;
        this.textLength = textContent.length();
        this.fitCount = textLength;
        int fitted;
        while (true) {
            if (this.layoutMode == 1) {
                fitted = countFitMixed(this.paint, textContent, this.offset);
            } else if (this.layoutMode == 2) {
                fitted = countFitBreakText(this.paint, textContent, this.offset);
            } else {
                fitted = countFitChars(this.paint, textContent, this.offset);
            }
            this.fitCount = fitted;
            // The loop ends only here. Every other pass adds one row and moves offset forward by
            // at least one char.
            if (this.fitCount == this.textLength - this.offset) {
                // the rest fits; tagged lines are laid out as images or tables
                if ((this.fitCount <= 1) || (textContent.charAt(0) != BookPageSource.MARK_CHAR) || (textContent.charAt(1) == BookPageSource.MARK_CHAR) || (this.book == null)) {
                    this.indexList.add(indexer);
                    this.flagBuffer.add(false);
                    if (this.offset == 0) {
                        this.textBuffer.add(textContent);
                    } else {
                        this.textBuffer.add(textContent.substring(this.offset, this.textLength));
                    }
                    return;
                }
                // A table code in the second position selects layoutEmbedded; any other mark line
                // is taken as an image reference.
                if (textContent.charAt(1) == BookPageSource.TABLE_CODE_CHAR) {
                    layoutEmbedded(textContent, indexer);
                    return;
                }
                layoutImage(textContent, indexer);

                return;
            }
            this.breakFound = false;
            if (!this.useWordWrap) {
                // search backwards for a position where the line may be wrapped
                this.cursor = (this.offset + this.fitCount - 1);
                while (this.cursor >= this.offset) {
                    this.currentChar = textContent.charAt(this.cursor);
                    breakCheck:
                    {
                        if ((this.currentChar == ' ') || (this.currentChar == '\t')) {
                            break breakCheck;
                        }
                        // Punctuation is a break point unless a digit stands on either side of it,
                        // so "3.14" and "1,000" stay whole while "end." may wrap after the mark.
                        if ((this.currentChar == '.') || (this.currentChar == ',') || (this.currentChar == ':') || (this.currentChar == ';') || (this.currentChar == '?') || (this.currentChar == '!') || (this.currentChar == '\u3001') || (this.currentChar == '\u3002') || (this.currentChar == '\uff0c') || (this.currentChar == '\uff01') || (this.currentChar == '\uff1f') || (this.currentChar == '\uff1b') || (this.currentChar == '\uff1a')) {
                            boolean digitBefore = (this.cursor - 1 >= this.offset) && (Character.isDigit(textContent.charAt(this.cursor - 1)));
                            if (!digitBefore && ((this.cursor + 1 > this.textLength - 1) || (!Character.isDigit(textContent.charAt(this.cursor + 1))))) {
                                break breakCheck;
                            }
                        }
                        // A slash or hyphen allows a break unless a digit follows it, which keeps
                        // "1-2" and "1/2" together.
                        if ((this.currentChar == '/') || (this.currentChar == '-')) {
                            if ((this.cursor + 1 > this.textLength - 1) || (!Character.isDigit(textContent.charAt(this.cursor + 1)))) {
                                break breakCheck;
                            }
                        }
                        if (this.layoutMode != 2) {
                            // Outside breakText mode, a break is allowed after a char at or above
                            // U+2E80 when both it and the next char pass isCjkChar.
                            if ((this.currentChar >= '\u2E80') && (AppUtils.isCjkChar(this.currentChar, true)) && (this.cursor + 1 <= this.textLength - 1)
                                    && (AppUtils.isCjkChar(textContent.charAt(this.cursor + 1), false))) {
                                break breakCheck;
                            }
                        }
                        if ((this.currentChar == '\u00a0') || (this.currentChar == '\u2002') || (this.currentChar == '\u2003') || (this.currentChar == '\u2009')) {
                            break breakCheck;
                        }

                        this.cursor -= 1;
                        continue;
                    }
                    // The break char stays at the end of this row and the next row starts right
                    // after it. Example: if the fitted span is "the cat sat o", the row is "the
                    // cat sat " and offset moves to "o".
                    this.indexList.add(indexer);
                    this.flagBuffer.add(false);
                    this.textBuffer.add(textContent.substring(this.offset, this.cursor + 1));
                    this.offset = this.cursor + 1;
                    this.breakFound = true;
                    break;
                }
            }
            // Reached when useWordWrap is true or the fitted span holds no break point, so the row
            // is cut at fitCount and flagged. A fitCount of 0, meaning one char is wider than the
            // line, is raised to 1 so the loop still advances.
            if (!this.breakFound) {
                if (this.fitCount == 0) {
                    this.fitCount = 1;
                }
                this.indexList.add(indexer);
                this.flagBuffer.add(true);
                this.textBuffer.add(textContent.substring(this.offset, this.offset + this.fitCount));
                this.offset += this.fitCount;
            }
        }
    }


    /**
     * Scans chapter keys down from the largest and returns the first whose start row is not past
     * offset, or 0 if there is none. lastKey throws on an empty map, so at least one chapter start
     * must be recorded. Example: with starts {0:0, 1:40, 3:90} and offset 60, key 3 has 90 > 60,
     * key 2 is missing and key 1 has 40, so the result is 1.
     */
    int pageForOffset(int offset) {
        for (int i = ((Integer)pageStarts.lastKey()).intValue(); i > -1; i--) {

            Integer value = (Integer) pageStarts.get(Integer.valueOf(i));

            if ((value != null) && (value.intValue() <= offset)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sizes an image from its bounds alone and emits one unflagged row per page slice. Each row
     * carries the mark text plus sample size, slice count and slice number. The view sizes from
     * setBounds must already be set.
     */
    private void layoutImage(String markupText, int indexer) {
        this.decodeOptions.inJustDecodeBounds = true;
        // The text after the mark char is parsed as the stream number, and an unparsable one
        // becomes 0. A negative number gives a single flagged row without opening any stream.
        int dimension = AppUtils.parseIntOr(markupText.substring(1), 0);
        if (dimension < 0) {
            this.textBuffer.add(markupText + " 1 1 0");
            this.indexList.add(indexer);
            this.flagBuffer.add(true);
            return;
        }
        BitmapFactory.decodeStream(this.book.openStream(dimension), null, this.decodeOptions);
        // Bounds that are missing or not positive give one flagged row with a "0 0 0" suffix.
        if ((decodeOptions.outWidth <= 0) || (decodeOptions.outHeight <= 0)) {
            this.textBuffer.add(markupText + " 0 0 0");
            this.indexList.add(indexer);
            this.flagBuffer.add(true);
            return;
        }
        // The sample size is the larger rounded ratio of image size to view size, and it applies
        // only when either side exceeds the view. Example: 2000x1500 in a 1000x800 view gives
        // max(2, 2) = 2, so the image counts as 1000x750.
        int sampleSize = decodeOptions.outWidth > viewWidth || decodeOptions.outHeight > viewHeight ? Math.max(Math.round(1.0F * this.decodeOptions.outWidth / viewWidth), Math.round(1.0F * this.decodeOptions.outHeight / viewHeight)) : 1;
        int width = decodeOptions.outWidth;
        int height = decodeOptions.outHeight;
        if (sampleSize > 1) {
            width /= sampleSize;
            height /= sampleSize;
        } else if ((width < viewWidth / 3) && (height < viewHeight / 3)) {
            width *= 3;
            height *= 3;
        } else if ((width < viewWidth / 2) && (height < viewHeight / 2)) {
            width *= 2;
            height *= 2;
        }
        int sliceCount = pageCountFor(width, height);
        for (int j = 0; j < sliceCount; j++) {
            this.indexList.add(indexer);
            this.flagBuffer.add(false);
            this.textBuffer.add(markupText + " " + sampleSize + " " + sliceCount + " " + j);
        }
    }


    /**
     * Lays out a table whose code follows the two mark chars, recording code to index in
     * chapterPages and emitting one row per page slice with suffix "1 count n". A table the book
     * does not return gives a flagged error row, and one with no content size gives a flagged
     * blank row.
     */
    private void layoutEmbedded(String markupText, int indexer) {
        int imageCode = Integer.parseInt(markupText.substring(2));
        TextFlow textFlow = this.book.getImage(imageCode);
        if (textFlow != null) {
            this.chapterPages.put(Integer.valueOf(imageCode), Integer.valueOf(indexer));
            textFlow.reset();
            // The width is passed in pixels: outside breakText mode maxWidth holds hundredths, so
            // it is divided by 100 here.
            textFlow.setupFromPaint(this.paint, this.layoutMode == 2 ? this.maxWidth : this.maxWidth / 100);
            int width = textFlow.getContentWidth();
            int height = textFlow.getContentHeight();

            if ((width <= 0) || (height <= 0)) {
                this.textBuffer.add("");
                this.indexList.add(indexer);
                this.flagBuffer.add(true);
                return;
            }
            int cnt = pageCountFor(width, height);

            for (int i = 0; i < cnt; i++) {
                this.indexList.add(indexer);
                this.flagBuffer.add(false);
                this.textBuffer.add(markupText + " 1 " + cnt + " " + i);
            }
            return;
        }
        this.textBuffer.add(this.book.getContext().getString(StringIds.table_err) + imageCode + ")");
        this.indexList.add(indexer);
        this.flagBuffer.add(true);
    }

    // widths are kept in hundredths of a pixel
    private int countFitMixed(Paint paint, String text, int offset) {
        // Counts how many chars from offset fit in maxWidth. Latin-1, general punctuation and
        // several CJK punctuation marks are measured one at a time and cached; other chars are
        // charged the width of a sample glyph measured in setup. The counter stops at textLength,
        // which the caller must have set.
        this.accWidth = 0;
        this.cursor = offset;
        while (this.cursor < this.textLength) {
            this.measureChar = text.charAt(this.cursor);

            if (((this.measureChar >= 0) && (this.measureChar < 256)) || (this.currentChar == '\u2002') || (this.currentChar == '\u2003') || (this.currentChar == '\u2009') || ((this.measureChar > '\u2000') && (this.measureChar < '\u206f')) || (this.measureChar == '\u3001') || (this.measureChar == '\u3002') || (this.measureChar == '\uff0c') || (this.measureChar == '\uff01') || (this.measureChar == '\uff1f')) {
                this.cachedWidth = ((Integer)this.widthCache.get(this.measureChar));
                if (this.cachedWidth == null) {
                    this.charBuf[0] = this.measureChar;
                    this.cachedWidth = Integer.valueOf((int)(paint.measureText(this.charBuf, 0, 1) * 100.0F));
                    this.widthCache.put(this.measureChar, this.cachedWidth);
                }
                this.accWidth += this.cachedWidth.intValue();
            } else if (isJapanese(this.measureChar)) {
                this.accWidth += this.hiraganaWidth;
            } else if (isCjk(this.measureChar)) {
                this.accWidth += this.kanjiWidth;
            } else if (isLatin(this.measureChar)) {
                if (Character.isLowerCase(this.measureChar)) {
                    this.accWidth += this.latinLowerWidth;
                } else {
                    this.accWidth += this.latinUpperWidth;
                }
            } else {
                this.accWidth += this.defaultWidth;
            }
            // A char that crosses maxWidth is left out, one that lands exactly on it is kept, and
            // accWidth still includes the crossing char on return. Example: with maxWidth 1000 and
            // widths of 300, the sum goes 300, 600, 900, 1200, so 3 chars fit.
            if (this.accWidth > this.maxWidth) {
                return this.cursor - offset;
            }
            if (this.accWidth == this.maxWidth) {
                return this.cursor - offset + 1;
            }
            this.cursor += 1;
        }
        return this.textLength - offset;
    }

    /**
     * Counts the same way as countFitMixed but measures and caches every char, with no estimated
     * widths.
     */
    private int countFitChars(Paint paint, String text, int offset) {
        this.accWidth = 0;
        this.cursor = offset;
        while (this.cursor < this.textLength) {
            this.pendingChar = text.charAt(this.cursor);
            this.cachedWidth = ((Integer)this.widthCache.get(this.pendingChar));
            if (this.cachedWidth == null) {
                this.charBuf[0] = this.pendingChar;
                this.cachedWidth = Integer.valueOf((int)(paint.measureText(this.charBuf, 0, 1) * 100.0F));
                this.widthCache.put(this.pendingChar, this.cachedWidth);
            }
            this.accWidth += this.cachedWidth.intValue();
            if (this.accWidth > this.maxWidth) {
                return this.cursor - offset;
            }
            if (this.accWidth == this.maxWidth) {
                return this.cursor - offset + 1;
            }
            this.cursor += 1;
        }
        return this.textLength - offset;
    }


    private int countFitBreakText(Paint paint, String text, int offset) {
        // In this mode maxWidth and accWidth are plain pixels. breakText measures forward from
        // offset up to textLength and writes the measured width into widthOut.
        int count = paint.breakText(text, offset, this.textLength, true, this.maxWidth, this.widthOut);
        this.accWidth = ((int)this.widthOut[0]);
        return count;
    }

    /**
     * True within the listed ideograph ranges; countFitMixed charges such chars the kanjiWidth
     * sample.
     */
    static boolean isCjk(char character) {
        return ((character >= '\u4e00') && (character <= '\u62ff')) || ((character >= '\u6300') && (character <= '\u77ff')) || ((character >= '\u7800') && (character <= '\u8cff')) || ((character >= '\u8d00') && (character <= '\u9fcc')) || ((character >= '\u3400') && (character <= '\u4db5')) ||
                ((character >= 131072) && (character <= 136703)) || ((character >= 136704) && (character <= 143615)) || ((character >= 143616) && (character <= 148991)) || ((character >= 148992) && (character <= 155903)) || ((character >= 155904) && (character <= 161279)) || ((character >= 161280) && (character <= 168191)) || ((character >= 168192) && (character <= 173791)) || ((character >= 173824) && (character <= 177972)) || ((character >= 177984) && (character <= 178205));
    }

    /**
     * Covers CJK symbols and punctuation, hiragana and katakana; countFitMixed charges these the
     * hiraganaWidth sample.
     */
    static boolean isJapanese(char character) {
        return ((character >= '\u3000') && (character <= '\u303f')) || ((character >= '\u3040') && (character <= '\u309f')) || ((character >= '\u30a0') && (character <= '\u30ff'));
    }

    /**
     * Covers Latin-1 Supplement and Latin Extended-A and -B. In countFitMixed, chars below 256 are
     * measured before this test, so only the extended ranges reach the upper and lower case split.
     */
    static boolean isLatin(char character) {
        return ((character >= '\u00a0') && (character <= '\u00ff')) || ((character >= '\u0100') && (character <= '\u017f')) || ((character >= '\u0180') && (character <= '\u024f'));
    }

    /**
     * Holds soft references to recycled paginators, so the garbage collector can reclaim idle
     * instances; all access is synchronized on the list.
     */
    private static final ArrayList pool = new ArrayList();

    /**
     * Removes entries until one still holds a live paginator and returns it, otherwise builds a
     * new one. A reused instance keeps its rows and caches until clearCaches runs.
     */
    static TextPaginator obtain() {
        ArrayList arrayList = pool;
        synchronized (arrayList) {
            for (Iterator it = pool.iterator(); it.hasNext(); ) {
                SoftReference wr = (SoftReference) it.next();
                TextPaginator paginator = (TextPaginator) wr.get();
                it.remove();
                if (paginator != null) {
                    return paginator;
                }
            }
            return new TextPaginator();
        }
    }

    static void recycle(TextPaginator paginator) {
        ArrayList arrayList = pool;
        synchronized (arrayList) {
            pool.add(new SoftReference<TextPaginator>(paginator));
        }
    }

    /**
     * Casts the source given to setup to BookPageSource, so setup must run first. The view sizes
     * drive image sampling and pageCountFor.
     */
    void setBounds(int viewWidth, int viewHeight, int minHeight, int pageHeight) {
        this.book = ((BookPageSource) this.source);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.minHeight = minHeight;
        this.pageHeight = pageHeight;
    }

    int getIndexCount() {
        return this.indexList.size();
    }

    /**
     * Returns how many pages of pageHeight a block needs once scaled to fit viewWidth; a block no
     * taller than minHeight takes one page. Example: 1200x3000 with viewWidth 600 becomes 1500
     * tall, and with pageHeight 700 that is 2 full pages plus 100 left over, so 3.
     */
    int pageCountFor(int width, int height) {
        if (width > this.viewWidth) {
            height = this.viewWidth * height / width;
        }
        if (height <= this.minHeight) {
            return 1;
        }
        int pageCount = height / this.pageHeight;
        return height - this.pageHeight * pageCount > 0 ? pageCount + 1 : pageCount;
    }

    /**
     * Returns the shortest prefix length, counting from 1, whose measured pixel width reaches
     * availableSpace minus fixedSpace, or the full length if none does. It measures whole prefixes
     * and uses no cache.
     */
    int findFitIndex(String text, float availableSpace, float fixedSpace) {
        int length = text.length();
        float maxSpace = availableSpace - fixedSpace;
        for (int i = 1; i < length; i++) {
            if (this.paint.measureText(text, 0, i) >= maxSpace)
                return i;
        }
        return length;
    }

    /**
     * Empties rows, cached widths and chapter starts between layouts; chapterPages is kept here
     * and cleared by setup.
     */
    void clearCaches() {
        this.indexList.reset(10000);
        this.textBuffer.reset(10000);
        this.flagBuffer.reset(10000);
        this.widthCache.clear();
        this.pageStarts.clear();
    }

    /**
     * True for rows cut with no break point and for placeholder or error rows.
     */
    boolean hasBreakFlag(int position) {
        return this.flagBuffer.get(position);
    }

    /**
     * The current chapter's first row is its recorded start, or 0 when none is recorded or isValid
     * is false.
     */
    int startOfChapter(boolean isValid) {
        if (isValid) {
            Object result = this.pageStarts.get(Integer.valueOf(this.book.getChapterIndex()));
            return result != null ? (Integer)result : 0;
        }
        return 0;
    }

    /**
     * The end is where the next chapter starts, or the total row count when that chapter has no
     * entry, as for the last chapter.
     */
    int endOfChapter(boolean isValid) {
        if (isValid) {
            Object result = this.pageStarts.get(Integer.valueOf(this.book.getChapterIndex() + 1));
            return result != null ? (Integer)result : this.getIndexCount();
        }
        return this.getIndexCount();
    }

    String getLineText(int position) {
        return this.textBuffer.get(position);
    }

    int getLineIndex(int position) {
        return this.indexList.get(position);
    }

    /**
     * Maps a table code to the source index of the line that referenced it; getPageOfChapter
     * returns -1 for a code never laid out.
     */
    private HashMap chapterPages = new HashMap();
    /**
     * Output slot for the width measured by breakText.
     */
    float[] widthOut = new float[1];
    char measureChar;
    /**
     * One-char buffer for measuring a single char through measureText.
     */
    char[] charBuf = new char[1];
    public int getPageOfChapter(int position) {
        Object result = this.chapterPages.get(Integer.valueOf(position));
        return result != null ? (Integer)result : -1;
    }

    public HashMap getChapterPageMap() {
        return this.chapterPages;
    }

    /**
     * Records paint and mode, measures sample glyphs for the estimated widths, and scales maxWidth
     * to hundredths unless breakText mode is used. Example: a maxWidth of 300 becomes 30000 in
     * modes 0 and 1.
     */
    void setup(BookSource source, Paint paint, int layoutMode, int defaultWidth, int maxWidth, boolean useWordWrap) {
        this.source = source;
        this.paint = paint;
        this.layoutMode = layoutMode;
        this.defaultWidth = defaultWidth;
        this.hiraganaWidth = ((int)(paint.measureText("\u3042") * 100.0F));
        this.kanjiWidth = ((int)(paint.measureText("\u6b63") * 100.0F));
        this.latinUpperWidth = ((int)(paint.measureText("\u0100") * 100.0F));
        this.latinLowerWidth = ((int)(paint.measureText("\u0101") * 100.0F));
        this.maxWidth = (layoutMode == 2 ? maxWidth : maxWidth * 100);
        this.useWordWrap = useWordWrap;
        this.chapterPages.clear();
        // Only when getPosition reports 16 is the source taken as the book here and its blocks
        // cleared; otherwise book keeps its previous value.
        if (source.getPosition() == 16) {
            this.book = ((BookPageSource) source);
            this.book.clearBlocks();
        }
    }

    /**
     * Reads lines until readLine returns null and lays each one out tagged with the source's
     * current progress. The source is closed even if a line fails.
     */
    void layoutSource() throws IOException {
        this.source.init();
        try {
            int offset = 0;
            while (true) {
                String line = this.source.readLine();
                if (line == null) {
                    break;
                }
                int progress = this.source.getProgress();
                if (book != null) {
                    // Each block is the line plus one char for its line end, so offset accumulates
                    // the char position of the next line.
                    this.book.addBlock(offset, line.length() + 1, progress);
                    offset += line.length() + 1;
                }
                layoutText(line, progress);
            }
        } finally {
            this.source.close();
        }
    }

    /**
     * Lays out every spine chapter in order, records each chapter's first row in pageStarts, and
     * runs onProgress once per chapter. The book's current chapter changes while loading and is
     * restored at the end.
     */
    void layoutBook(Runnable onProgress) throws IOException {
        if (this.book == null)
            this.book = ((BookPageSource) this.source);
        int savedChapter = this.book.getChapterIndex();
        Spine spine = this.book.book.getSpine();
        this.pageCount = spine.size();
        ReaderView.embedFonts.clear();
        for (int i = 0; i < this.pageCount; i++) {
            this.book.setChapterIndex(i);
            String suppressedText;
            if ((this.book.loadItem(spine.getResource(i), 0))) {
                int lineCount = this.book.getLineCount();
                // A line count of 1 gives a tag row and one substitute line; 2 gives a tag row
                // followed by every line from layoutSource. Any other count adds no rows and no
                // chapter start.
                if (lineCount == 1) {
                    this.pageStarts.put(i, this.indexList.size());
                    this.layoutText(BookPageSource.IMAGE_TAG + i, 0);

                    // Bit 0x8000 of viewerFlags selects an object mark in place of the suppressed
                    // text.
                    if ((MainActivity.viewerFlags & 0x8000) == 0) {
                        suppressedText = this.book.getSuppressText();
                    } else {
                        suppressedText = BookPageSource.OBJ_MARK + i;
                    }

                    this.layoutText(suppressedText, 0);
                } else if (lineCount == 2) {
                    this.pageStarts.put(i, this.indexList.size());
                    this.layoutText(BookPageSource.IMAGE_TAG + i, 0);
                    this.layoutSource();
                    HashMap fonts = this.book.getFontPaths();
                    // Any embedded font in the chapter marks embedFonts with a "hasembed" key.
                    if (fonts.size() > 0) {
                        ReaderView.embedFonts.put("hasembed", null);

                    }
                }
            } else if (i == 0) {
                // When chapter 0 cannot be loaded, the cover image stands in with the same tag and
                // substitute rows.
                Resource cover = this.book.book.getCoverImage();

                if (cover != null) {
                    this.book.loadItem(cover, 0);
                    this.pageStarts.put(0, this.indexList.size());
                    layoutText(BookPageSource.IMAGE_TAG + "0", 0);
                    if ((MainActivity.viewerFlags & 0x8000) == 0) {
                        suppressedText = this.book.getSuppressText();

                    } else {
                        suppressedText = BookPageSource.OBJ_MARK + "0";
                    }
                    this.layoutText(suppressedText, 0);
                }
            }
            if (onProgress != null) {
                onProgress.run();
            }
        }

        this.book.setChapterIndex(savedChapter);
    }

    /**
     * Returns the pixel width of text by running the mode's counter from 0. Text wider than
     * maxWidth is measured only up to the first char that crosses it, and textLength and cursor
     * are overwritten.
     */
    int measureWidth(String text) {
        this.textLength = text.length();
        if (this.layoutMode == 1) {
            countFitMixed(this.paint, text, 0);
            return this.accWidth / 100;
        }
        if (this.layoutMode == 2) {
            countFitBreakText(this.paint, text, 0);
            return this.accWidth;
        }
        countFitChars(this.paint, text, 0);
        return this.accWidth / 100;
    }
}
