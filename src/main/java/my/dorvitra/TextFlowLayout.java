/*
 * Wraps the text of a SpannableStringBuilder into a list of SpanLayout blocks, one for each range
 * between span transitions, measured with a TextPaint against the width given to setSize. layout
 * walks the ranges and applies each range's metric-affecting spans to the paint. It splits each
 * range into newline-delimited pieces with LineIterator and hands them to layoutText, which wraps
 * them with breakText and adds runs to the block. Each block's viewWidth holds the summed height
 * of the blocks before it in the same layout call, and findSpans and getBlockAt search blocks by
 * that offset. The wrapping cursors are instance fields rather than locals, so overlapping calls
 * on one instance would share them; instances are pooled through obtain and recycle.
 */
package my.dorvitra;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.ParagraphStyle;

import net.nightwhistler.htmlspanner.spans.AlignedParagraphStyle;
import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import net.nightwhistler.htmlspanner.spans.IdSpan;

import net.nightwhistler.htmlspanner.spans.AlignedParagraphStyle.Alignment;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.nightwhistler.htmlspanner.spans.FontFamilySpan;

import app.textflow.TextFlow;
import my.download.BookPageSource;
import my.download.CharSets;
import my.download.SpanLayout;

/**
 * This class is responsible for document layout
 */
public class TextFlowLayout {
    /**
     * Shared by every instance and guarded by synchronizing on the list itself in obtain and
     * recycle; the garbage collector may clear any entry before it is handed out again.
     */
    private static final ArrayList recycledPool = 
            new ArrayList();
    /**
     * Blocks in the order layout appended them; only clearBlocks empties the list.
     */
    private final ArrayList blocks = new ArrayList(10000);
    /**
     * Set by setSize and read only by layout, which compares a block's top offset with it to
     * decide whether an image may be enlarged.
     */
    private int height;
    /**
     * Set by the backward search in layoutText when a separator character was found to end the
     * row.
     */
    boolean lineBroken = false;
    /**
     * Maximum row width; breakLine subtracts the current x from it, and measureDrawable scales
     * images down to it.
     */
    private int availableWidth;
    /**
     * Reset and restyled for each span range in layout, so its metrics are those of the range
     * being wrapped.
     */
    private TextPaint paint = new TextPaint();
    /**
     * Cursors shared across the wrapping loop of layoutText; endIndex is the length of the text
     * being wrapped.
     */
    int startIndex;
    int endIndex;
    int scanIndex;
    char currentChar;
    int breakLength;
    /**
     * Reset at the start of each layout call.
     */
    private boolean fontFamilyUsed;

    /**
     * Walks the window lineStart to lineEnd of a text and returns the pieces between newline
     * characters, without the newlines.
     */
    public static class LineIterator {
        CharSequence text;
	    int length;
	    int lineStart;
	    int lineEnd;

	    /**
	     * Turns false once nextLine has consumed the last piece of the window.
	     */
	    public boolean hasRemaining() {
		    return lineStart < lineEnd;
	    }
        void setRange(int start, int end) {
		    lineStart = start;
		    lineEnd = end;
	    }
        /**
         * True when the piece last returned ended with a newline. For "ab\ncd" over 0..5, the
         * first piece "ab" leaves lineStart at 3 with '\n' before it, so this is true; after "cd"
         * it is false.
         */
        public boolean atLineStart() {
            return lineStart > 0 && text.charAt(lineStart - 1) == '\n';
        }
	    /**
	     * Returns null once the window is used up, so a window ending in a newline, such as
	     * "ab\n", yields "ab" and then null rather than an empty piece.
	     */
	    CharSequence nextLine() {
		    if (lineStart == lineEnd)
			    return null;
		    int start = lineStart;
            int end;
		    for (end = start; end < lineEnd; end++) {
                if (text.charAt(end) == '\n') {
                    lineStart = end + 1;
                    return text.subSequence(start, end);
                }
            }
            // No newline was left, so the rest of the window is the last piece.
            lineStart = lineEnd;
            return text.subSequence(start, lineEnd);
	    }
	    LineIterator(CharSequence text) {
		    this.text = text;
		    length = text.length();
	    }
    }
    
    /**
     * Wraps one piece of text into runs of block, starting at the pen position in points (x, y,
     * and z, which sums row heights). Each pass asks breakLine how many characters fit from
     * startIndex. A pass that cannot fit everything ends a row at a separator or at the hard
     * limit, advances y and z by block.viewHeight and moves x back to 0. The pass that fits the
     * rest adds the final run and writes the pen position back to points.
     */
    private void layoutText(int points[], CharSequence lineToLayout, int id, 
            SpanLayout block, boolean newLine,
            int gravity) {
        startIndex = 0;
        endIndex = breakLength = lineToLayout.length();

        // breakText stores the measured width of the characters that fit in element 0.
        float[] widths = new float[1];
        int x = points[0];
        int y = points[1];
        int z = points[2];
        while (true) {
            breakLength = breakLine(lineToLayout, startIndex, endIndex, widths, x);
            // At the left edge, a character wider than the whole row would fit zero characters
            // forever, so one character is taken anyway to keep the loop moving. When x is above
            // 0, a zero count instead goes through the hard-break path below, which ends the row
            // and retries the same text at x 0.
            if (breakLength == 0 && x == 0 && startIndex < endIndex) {
                breakLength = 1;
                widths[0] = paint.measureText(lineToLayout, startIndex, startIndex + 1);
            }
            // Only part of the remaining text fits, so the row must end early.
            if (breakLength != endIndex - startIndex) {
                lineBroken = false;
                // The search for a separator is skipped when the low four bits of gravity equal 3,
                // which leaves only the hard break.
                if((gravity & 0x0f) != 3) {
                    // Scans from the last fitting character back towards startIndex; the first
                    // separator found ends the row and is kept on it.
                    for (scanIndex = startIndex + breakLength - 1; 
                            scanIndex >= startIndex; scanIndex--) {
                        currentChar = lineToLayout.charAt(scanIndex);
                        // Separators are space, tab, ASCII and full-width punctuation unless a
                        // digit sits on either side, '/' and '-' unless a digit follows, and the
                        // special spaces. For example, the comma in "1,000" and the '-' in "x-5"
                        // do not end a row.
                        if ((currentChar == ' ')
                                || (currentChar == '\t')
                                || ((currentChar == '.' ||                                           
                                        currentChar == ',' || 
                                        currentChar == ':' || 
                                        currentChar == ';' || 
                                        currentChar == '?' || 
                                        currentChar == '!' ||
									// 전각문자
								    currentChar == '、' ||
								    currentChar == '。' ||
								    currentChar == '，' ||
								    currentChar == '！' ||
								    currentChar == '？' ||
								    currentChar == '；' ||
								    currentChar == '：') &&
										!((scanIndex - 1 >= startIndex && 
										Character.isDigit(lineToLayout.charAt(scanIndex - 1))) || 
										(scanIndex + 1 <= endIndex - 1 && 
										Character.isDigit(lineToLayout.charAt(scanIndex + 1))))) ||
										// '/' and '-' break unless followed by a digit
										((currentChar == '/' || currentChar == '-') && 
										!(scanIndex + 1 <= endIndex - 1 && 
										Character.isDigit(lineToLayout.charAt(scanIndex + 1)))) ||
										// non-breaking, en, em and thin spaces
										currentChar == 0xA0 ||
										(currentChar >= 0x2002 && currentChar <= 0x2003) ||
										currentChar == 0x2009) {
                        } else {
                            // Not a separator; keep scanning left.
                            continue;
                        }
                        // The run includes the separator, and its width is measured directly
                        // instead of taken from breakText.
                        CharSequence line = lineToLayout.subSequence(startIndex, scanIndex + 1);
                        block.addRun(x, y, (int) paint.measureText(
                                lineToLayout, startIndex, scanIndex + 1), 
                            		line, id, gravity);
                        y += block.viewHeight;
                        z += block.viewHeight;
                        // The rest of the text is wrapped from the left edge of the next row by
                        // the next pass.
                        startIndex = scanIndex + 1;
                        lineBroken = true;
                        x = 0;
                        break;
                    }
                }
                // No separator was found, or the search was skipped, so the row ends exactly at
                // breakLength characters.
                if (!lineBroken) {
                    char backchar = 0x20;
                    CharSequence line = "";
                    int flag = 0;
                    // Picks the flag added to gravity. If more text follows and the last fitting
                    // character is not a space, CharSets.fullWidthPunctuation or
                    // CharSets.skipCharsPrimary, the next character is tested instead. For
                    // "abc|def", neither 'c' nor 'd' is in those sets, so the flag is 0x0400; a
                    // trailing space gives 0x0200.
                    if (startIndex + breakLength > 0) {
                        backchar = lineToLayout.charAt(
                        		startIndex + breakLength - 1);
                        // 저장된 문자열이 문장 마지막까지 다 쓰이지 않았을 때
                        if ((startIndex + breakLength < lineToLayout.length()) && 
                        		// 공백이 아니고, 전각 구두문자가 아니고, 행 끝금지 문자가 아니면
                        		(backchar != 0x20 && 
                        		!CharSets.fullWidthPunctuation.contains(Character.valueOf(backchar)) &&
                        		!CharSets.skipCharsPrimary.contains(Character.valueOf(backchar)))) {
                        	// get next character for comparison
                            backchar = lineToLayout.charAt(
                            		startIndex + breakLength);
                        }
                        line = lineToLayout.subSequence(startIndex, startIndex + breakLength);
                        // 다음 문자가 공백이 아니고, 전각 구두문자도 행 끝금지 문자도 아니면
                        if ((backchar != 0x20) && 
                        		!CharSets.fullWidthPunctuation.contains(Character.valueOf(backchar)) &&
                        		!CharSets.skipCharsPrimary.contains(Character.valueOf(backchar))) {
                            flag = 0x0400;
                        } else {
                            flag = 0x0200;
                        }
                        block.addRun(x, y, (int) paint.measureText(lineToLayout, startIndex, 
                        		startIndex + breakLength), line, id, gravity | flag);
                    } else {
                        // Reached only when nothing fit at the very start of the text, which needs
                        // x above 0; an empty run of width 0 ends the row so the text is retried
                        // at the left edge.
                        block.addRun(x, y, 0, line, id, gravity | 0x0400);
                    }
                    y += block.viewHeight;
                    z += block.viewHeight;
                    // With a breakLength of 0, startIndex stays put and the next pass measures the
                    // same text from x 0.
                    startIndex = startIndex + breakLength;
                    x = 0;
                }
            } else {
                // Everything from startIndex fits on the current row; widths[0] already holds its
                // width from the last breakLine call.
                CharSequence line;
                int drawnWidth;
                // When the whole text fits at once, it is passed on as it is, without a
                // subsequence.
                if (startIndex != 0) { /* without imgess */
                    line = lineToLayout.subSequence(startIndex, endIndex);
                    drawnWidth = (int) widths[0];
                } else {
                    drawnWidth = (int) widths[0];
                    line = lineToLayout;
                }
                block.addRun(x, y, drawnWidth, line, id, gravity);
                // A piece that ended with a newline leaves the pen at the start of the next row.
                // Otherwise x moves past the run so the next piece continues on the same row, and
                // an empty remainder adds nothing.
                if (newLine) {
                    x = 0;
                    y += block.viewHeight;
                } else {
                    if (startIndex < endIndex)
                        x += (int) paint.measureText(lineToLayout, 
                                startIndex, endIndex);
                }
                // z grows by a row height even when y does not, so z can exceed y for text that
                // continues on the same row.
                z += block.viewHeight;
                points[0] = x;
                points[1] = y;
                points[2] = z;
                return;
            }
        }
    }

    /**
     * Sets block.scrollX and block.scrollY to the image's width and height. An image wider than
     * availableWidth is scaled to fit, keeping its ratio: 800x600 at a width of 400 becomes
     * 400x300. With avoidFill, a portrait image shorter than availableWidth is grown to that
     * height instead: 100x200 at 400 becomes 200x400. Integer division truncates, and a null
     * drawable leaves both fields unchanged.
     */
    private void measureDrawable(final SpanLayout block, 
            final DrawableSpan image, boolean avoidFill) {
        Drawable drawable = image.getDrawable();
        if (drawable == null)
            return;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width > availableWidth) {
            height = height * availableWidth / width;
            width = availableWidth;
        } else if (avoidFill && height > width && height < availableWidth) {
            width = width * availableWidth / height;
            height = availableWidth;
        }
        block.scrollY = height;
        block.scrollX = width;
    }

    /**
     * Extends hit with text from neighbouring blocks whose lines have the same line id as
     * hit.start. The backward walk starts from the last line of the block just before id. It
     * prepends the text when viewWidth plus the tops entry equals width, adds the text's length to
     * hit.offset otherwise, and stops at the first line with another id. The forward walk appends
     * text and returns at the first line whose id or position differs.
     */
    private void mergeNeighbours(SpanLayout.SpanHit hit, int id, int width) {
        boolean stop = false;
        for (int i = id - 1; i >= 0; i--) {
            SpanLayout spanLayout = (SpanLayout) blocks.get(i);
            for (int j = spanLayout.lines.size() - 1; j >= 0; j--) {
                if (hit.start != spanLayout.lines.get(j)) {
                    stop = true;
                    break;
                } else if (width == spanLayout.viewWidth
                        + spanLayout.tops.get(j)) {
                    hit.text = spanLayout.texts.get(j).toString()
                            + hit.text;
                } else {
                    hit.offset += spanLayout.texts.get(j).length();
                }
            }
            if (stop)
                break;
        }
        for (int i = id + 1; i < blocks.size(); i++) {
            SpanLayout spanLayout = (SpanLayout) blocks.get(i);
            for (int j = 0; j < spanLayout.lines.size(); j++) {
                if (hit.start != spanLayout.lines.get(j) ||
                        width != spanLayout.viewWidth 
                        + spanLayout.tops.get(j)) 
                    return;
                hit.text += spanLayout.texts.get(j).toString();
            }
        }
    }

    /**
     * Neither obtain nor recycle calls clearBlocks, so a reused instance keeps its earlier blocks
     * and size until cleared.
     */
    public static TextFlowLayout obtain() {
        synchronized (recycledPool) {
            Iterator it = 
                    recycledPool.iterator();
            while (it.hasNext()) {
                TextFlowLayout nav =
                        (TextFlowLayout) 
                        ((SoftReference) it.next()).get();
                // Every visited entry is removed, cleared or live, so a pooled instance is handed
                // out at most once for each recycle.
                it.remove();
                if (nav != null) {
                    return nav;
                }
            }
        }
        return new TextFlowLayout();
    }

    /**
     * Linear search; returns -1 when key is absent, including for empty text.
     */
    public static int indexOfChar(CharSequence text, char key) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == key)
                return i;
        }
        return -1;
    }
    /**
     * Counts forward from start how many characters fit in the room left on the row,
     * availableWidth minus x, measuring the whole range.
     */
    private int breakLine(final CharSequence text, int start, int end,  
            float[] widths, int x) {
        int count = paint.breakText(text,
                start,
                end,
                true, 
                availableWidth - x, 
                widths); 
        return count;
    }

    /**
     * Only a soft reference is kept, so the instance may be collected before obtain reaches it.
     */
    public static void recycle(TextFlowLayout nav) {
        synchronized(recycledPool) {
            recycledPool.add((new SoftReference(nav)));
        }
    }

    /**
     * Each block gets refreshImage before the list is emptied.
     */
    public void clearBlocks() {
        for (SpanLayout span : (ArrayList<SpanLayout>) blocks) {
            span.refreshImage();
        }
        blocks.clear();
    }

    /**
     * Finds the block whose vertical range, from viewWidth to viewWidth plus layoutWidth, contains
     * wy. An image block delegates to its TextFlow with coordinates relative to the image's left
     * and the block's top, and returns null if there is no flow. A text hit is widened by
     * mergeNeighbours. With linkOnly, a hit without a link lets the search go on to later blocks;
     * null means nothing matched.
     */
    public List findSpans(int wx, int wy,
            boolean linkOnly) {
        if (blocks.size() == 0)
            return null;
        for (int i = 0; i < blocks.size(); i++) {
            SpanLayout block = (SpanLayout) 
                    blocks.get(i);
            if (wy >= block.viewWidth && 
                    wy < block.viewWidth
                        + block.layoutWidth) {
                DrawableSpan image = block.findImageSpan();
                if (image != null) {
                    TextFlow flow = image.getTextFlow();
                    if (flow != null)
                        return flow.linkAt(wx - image.getLeft(),
                                wy - block.viewWidth, linkOnly);
                    else
                        return null;
                }
                
                SpanLayout.SpanHit hit = block.spanAt(wx, wy - block.viewWidth);
                if (hit != null) {
                    mergeNeighbours(hit, i, hit.line
                            + block.viewWidth);
                    if (!linkOnly || linkOnly && hit.link != null)
                        return Collections.singletonList(hit);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first block whose range contains y or that starts at or below y; with blocks in
     * increasing order this is the first block not wholly above y. For blocks at 0 (extent 50) and
     * 50, a y of 30 gives the first block, and a y past the last block gives null.
     */
    public SpanLayout getBlockAt(int y) {
        if (blocks.size() == 0)
            return null;
        else if (y == 0) {
            return (SpanLayout) blocks.get(0);
        } else {
            for (SpanLayout span : (ArrayList<SpanLayout>)blocks) {
                if ((y >= span.viewWidth 
                        && y < span.viewWidth
                                + span.layoutWidth) 
                        || y <= span.viewWidth) {
                    return span;
                }
            }
        }
        return null;
    }
    /**
     * Searches the spans that layout accepted for each block; idStr must not be null because
     * equals is called on it.
     */
    public SpanLayout findBlockById(String idStr) {
        if (blocks.size() == 0) 
            return null;
        for (SpanLayout spanLayout : (ArrayList<SpanLayout>) blocks) {
            for (CharacterStyle span : spanLayout.spans) {
                if (IdSpan.class.isAssignableFrom(
                        span.getClass()) &&
                        idStr.equals(((IdSpan)span).getId())) {
                    return spanLayout;
                }
            }
        }
        return null;
    }
    
    /**
     * Collects, without duplicates, the blocks with a line whose id equals position. After the
     * first match, each block's scan stops at its first non-matching line, so a later block whose
     * matching line comes after another line is not added. Returns an empty list, not null, when
     * there are blocks but no match.
     */
    public List<SpanLayout> findBlocksContaining(int position) {
        if (blocks.size() == 0)
            return null;
        
        List mList = new ArrayList();
        boolean found = false;
        for (SpanLayout spanLayout : (ArrayList<SpanLayout>)blocks) {
            for (int j = 0; j < spanLayout.lines.size(); j++) {
                if (spanLayout.lines.get(j)
                        == position) {
                    if (!mList.contains(spanLayout))
                        mList.add(spanLayout);
                    found = true;
                } else if (found)
                    break;
            }
        }
        return mList;
    }

    /**
     * Returns the first block whose id equals tag, or null.
     */
    public SpanLayout findBlockByTag(int tag) {
        if (blocks.size() == 0)    
            return null;
        for (SpanLayout spanLayout : (ArrayList<SpanLayout>)blocks) {
            if (spanLayout.id == tag) {
                return spanLayout;
            }
        }
        return null;
    }

    public SpanLayout getFirstBlock() {
        if (blocks.size() > 0)
            return (SpanLayout) blocks.get(0);
        else
            return null;
    }

    public int getBlockCount() {
        return blocks.size();
    }

    /**
     * Same search as findBlockByTag; an empty list also gives null here.
     */
    public SpanLayout findBlockByTagIndex(int tag) {
        for (SpanLayout spanLayout : (ArrayList<SpanLayout>) blocks) {
            if (spanLayout.id == tag) {
                return spanLayout;
            }
        }
        return null;
    }

    /**
     * True if any FontFamilySpan seen in the most recent layout call reported isEmbedded.
     */
    public boolean isFontFamilyUsed() {
        return fontFamilyUsed;
    }

    /**
     * layout relies on both values, which are 0 until this is called.
     */
    public void setSize(int width, int height) {
        availableWidth = width;
        this.height = height;
    }

    public SpanLayout getLastBlock() {
        if (blocks.size() > 0)
            return (SpanLayout) blocks.get(blocks.size() - 1);
        else
            return null;
    }

    /**
     * Appends one block for each span range and returns the total height they add, which is the
     * sum of each block's final y, or -1 for a null ssb. Block tops start from 0 for every call,
     * even when blocks from an earlier call remain in the list.
     */
    public int layout
    (int lineSpace, Typeface typeface,
            float letterSpaceExtra,
            SpannableStringBuilder ssb, 
	        int mdIndex) {
        if (ssb == null) 
            return -1;
        // points is reused across ranges: y and z are reset for each block, but x carries over, so
        // text with no newline between ranges continues on the same row.
        int points[] = new int[3];
        int viewEnd = 0;
        // Holds text held back to be wrapped together with later text: centered or right-aligned
        // ranges that do not end a line, and embedded-font pieces that do not end with a newline.
        final StringBuilder align = new StringBuilder();
        int textLength = ssb.length();
        int position = 0;
        // Counts pieces across the whole call; it grows after each newline-terminated piece and
        // around each image.
        int lineId = 0;
        int layoutHeight = 0;
        SpanLayout block = null;
        LineIterator iter = new LineIterator(ssb);
        int textHeight;
        fontFamilyUsed = false;
        // With a null type, nextSpanTransition returns the next position where any span starts or
        // ends, or textLength. Once position reaches textLength the result equals position and the
        // check below ends the loop.
        while ((viewEnd = ssb.nextSpanTransition(position,
                    textLength, null)) > 0) {
            
            if (position >= viewEnd) {
                break;
            }
            // Skip to next line if span ends with \n 다음 라인으로 넘어감
            if (viewEnd < textLength 
                    && ssb.charAt(viewEnd) == '\n') {
                viewEnd++;
            }
            CharacterStyle[] spans;
            boolean fontFamilyFlag = false;
            
            // Resetting first keeps one range's span styles from carrying into the next; lineSpace
            // is used as the base text size.
            paint.reset();
            paint.setTypeface(typeface);
            
            paint.setTextSize(lineSpace);

            /* Retrieve formatting information for run */
            
            spans = ssb.getSpans(position, viewEnd,
                    CharacterStyle.class);
            // Holds each span once, compared with equals, and becomes block.spans.
            ArrayList accepted = new ArrayList();
            DrawableSpan imageSpan = null;
            // The current block count serves as the new block's id and as the page index of any
            // TextFlow.
            int imageIndex = blocks.size();
            block = new SpanLayout(
                    imageIndex, 
                    position, 
                    viewEnd, lineId);
            for (int i = 0; i < spans.length; i++) {
                if (accepted.contains(spans[i]))
                    continue;
                accepted.add(spans[i]);
                final Class dsClass = DrawableSpan.class;
                final Class spanClass = spans[i].getClass();
                // If a range holds several DrawableSpans, all are prepared but the last one
                // becomes imageSpan.
                if (dsClass.isAssignableFrom(spanClass)) {
                    imageSpan = (DrawableSpan) spans[i];
                    imageSpan.prepare(availableWidth, typeface, lineSpace);
                    TextFlow flow = imageSpan.getTextFlow();
                    if (flow != null) { 
                        flow.setPageIndex(imageIndex);
                    }
                } else if (MetricAffectingSpan.class.isAssignableFrom(spanClass)) {
                    ((MetricAffectingSpan) spans[i])
                    .updateMeasureState(paint);
                    if (FontFamilySpan.class.isAssignableFrom(spanClass)) {
                        final FontFamilySpan fam =
                                (FontFamilySpan)spans[i];
                        fontFamilyFlag = fam.isEmbedded();
                        fontFamilyUsed |= 
                                fontFamilyFlag;
                    }
                }
            }
            // Row height is the styled text size times letterSpaceExtra, truncated: a size of 20
            // and 1.5 give 30.
            textHeight = 
                    (int) (paint.getTextSize() * letterSpaceExtra);
            block.viewHeight = textHeight;
            // The block's top offset is the height of the blocks laid out before it in this call.
            block.viewWidth = layoutHeight;
            points[1] = 0;
            points[2] = 0;
            block.spans = accepted;
            AlignedParagraphStyle[] pps = 
                    ssb.getSpans(position, viewEnd, 
                    AlignedParagraphStyle.class);
            // Alignment defaults to LEFT; when several paragraph styles cover the range, the last
            // one wins, and its ordinal becomes gravity in layoutText.
            Alignment alignment = Alignment.LEFT;
            if (pps != null) {
                final Class psClass = AlignedParagraphStyle.class;
                for (ParagraphStyle pstyle : pps) {
                    if (psClass.isAssignableFrom(pstyle.getClass()))
                        alignment = ((AlignedParagraphStyle) pstyle).getAlignment();
                }
            }
             /* Loop through all text lines within the span range */
            
            iter.setRange(position, viewEnd);
            
            CharSequence lineToLayout = iter.nextLine();
            boolean newLine = iter.atLineStart();
            // A centered or right-aligned range that is a single piece without a newline, with
            // more text after it, goes into the buffer and is wrapped with the next range's paint.
            // No block is added, so the next block reuses the same id.
            if (!newLine && !iter.hasRemaining() && viewEnd < textLength &&
                    (alignment == Alignment.CENTER 
                    || alignment == Alignment.RIGHT)) {
                align.append(lineToLayout);
                position = viewEnd;
                continue;
            }
            // Each piece of the range goes through one of the branches below.
            while (lineToLayout != null) {
                if (imageSpan != null) {
                    // MARK_CHAR marks where the image sits: text before it becomes its own row,
                    // then the image run of width scrollX is placed at x 0 and the pen moves down
                    // by scrollY.
                    int markPos = indexOfChar(lineToLayout, BookPageSource.MARK_CHAR);
                    if (markPos >= 0) {
                        if (markPos > 0) {
                            layoutText(points, lineToLayout
                                    .subSequence(0, markPos),
                                lineId, block, 
                                true, alignment.ordinal());
                            lineId++;
                        }
                        // Enlarging is only allowed when mdIndex is 0 and the block's top offset
                        // is less than height.
                        boolean fillHorizontally = 
                                mdIndex == 0 
                                && block.viewWidth < height;
                        measureDrawable(block, imageSpan,
                            fillHorizontally);
                        block.addRun(
                                0,
                                points[1],
                                block.scrollX, BookPageSource.OBJ_MARK, lineId, 
                                    alignment.ordinal());
                        lineId++;
                        points[1] += block.scrollY;
                        points[2] += block.scrollY;
                        // Alt text goes on its own centered row, with the 0x800 flag added to
                        // gravity.
                        String altText = imageSpan.getAltText();
                        if (altText != null && 
                                altText.length() > 0) {
                            layoutText(points, altText, lineId, block,
                            true, Alignment.CENTER.ordinal() | 0x800);
                            lineId++;
                        }
                        // Text after the mark keeps the piece's own newLine setting.
                        if (markPos + 1 < lineToLayout.length())
                            layoutText(points, lineToLayout.subSequence(
                                markPos + 1, lineToLayout.length()), 
                                lineId, block, 
                                newLine, alignment.ordinal());
                    } else
                        layoutText(points, lineToLayout, lineId, block,
                            newLine, alignment.ordinal());
                } else if (fontFamilyFlag && !newLine) {
                    align.append(lineToLayout);
                } else if (align.length() > 0) {
                    layoutText(points, align.toString() + lineToLayout,
                        lineId, block, newLine,
                        alignment.ordinal());
                    align.setLength(0);
                } else
                    layoutText(points, lineToLayout, lineId, block,
                        newLine, alignment.ordinal());
                // Only newline-terminated pieces start a new line id.
                if (newLine)
                    lineId++;
                lineToLayout = iter.nextLine();
                newLine = iter.atLineStart();
            }
            /* Lay out any remaining buffered text */
            if (align.length() > 0) {
                int length = align.length();
                if (length % 2 == 1 && fontFamilyFlag) {
                    layoutText(points, align
                            .subSequence(0, length - 1), lineId,
                            block, false, alignment.ordinal());
                    align.delete(0, length - 1);
                } else {
                    layoutText(points, align.toString(), lineId,
                        block, false, alignment
                                .ordinal());
                    align.setLength(0);
                }
            }
            // layoutWidth receives z, the sum of row heights, which findSpans and getBlockAt use
            // as the block's vertical extent; layoutHeight receives y.
            block.layoutWidth = points[2];
            layoutHeight += block.layoutHeight = points[1];
            blocks.add(block);
            position = viewEnd;
        }

        return layoutHeight;
    }

    /**
     * Uses indexOf, so an unknown block and the last block both give null.
     */
    public SpanLayout getNextBlock(SpanLayout block) {
        int idx = blocks.indexOf(block);
        if (idx >= 0 && ++idx < blocks.size())
            return (SpanLayout) blocks.get(idx);
        else
            return null;
    }

    /**
     * Gives null for the first block and for a block not in the list, since indexOf then returns 0
     * or -1.
     */
    public SpanLayout getPreviousBlock(SpanLayout block) {
        int idx = blocks.indexOf(block);
        if (idx > 0)
            return (SpanLayout) blocks.get(idx - 1);
        else
            return null;
    }
}
