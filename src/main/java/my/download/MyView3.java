/*
 * Draws one screen of reader text from a chain of laid-out blocks held by the hosting activity,
 * and handles touches on that screen. setPage stores the first block, a page-sized scroll index
 * and a copy of a highlight range, then invalidates. onDraw either paints a status message for
 * loading and error states or goes through setView to drawPage, which walks the blocks and colours
 * the characters inside the range. A touch-down schedules a delayed message; if the finger is
 * still down when it arrives, the touch becomes a long press that offers to store a bookmark in
 * shared preferences. A touch-up that was not a long press opens the touched link or links, or
 * scrolls back or forward depending on the half of the screen touched, and touches are dropped
 * while isDrawing is set.
 */
package my.download;

import my.dorvitra.TextFlowLayout;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.spans.MyURLSpan;
import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import app.textflow.TextFlow;
import my.dorvitra.BrowserUtils;

public class MyView3 extends View {
    /**
     * This view's own copy of the highlight, filled only by setPage and cleared by cancelPress;
     * drawPage reads startOffset, endOffset, cursor and limit from it.
     */
    HighlightRange range = new HighlightRange();
    StyleRecycleViewActivity activity;
    /**
     * First block drawn; while it is null, drawPage paints nothing.
     */
    SpanLayout startBlock;
    /**
     * Scroll measured in whole pages: drawPage and getTouchedItems multiply it by
     * activity.pageHeight to get the pixel offset into the document.
     */
    int scrollLine;
    /**
     * Added to the "line" extra that openSearch passes to the search screen.
     */
    int lineOffset;
    /**
     * Any value above 0 sends onDraw to the status-message branch, and the value 1 selects the
     * invalidimage3 message.
     */
    int pendingAction;
    /**
     * Touch phase used by onTouchEvent and the handler: 0 idle, 1 finger down and long press
     * pending, 6 long press already handled.
     */
    int touchState = 0;
    /**
     * Receives message 2, which onTouchEvent posts for the press delay after touch-down. A long
     * press is taken only when the finger is still down (state 1); leaving the message queued is
     * harmless after release because touchState is then 0. It is skipped after the activity is
     * destroyed.
     */
    final Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (activity.destroyed) return;
            if (msg.what == 2) {
                if (touchState == 1) {
                    touchState = 6;
                    activity.longPressed = true;
                    AppUtils.vibrate(activity);
                    addBookmarkAtTouch();
                }
            }
        }
    };
    /**
     * Reused for every line; drawPage resets it and reapplies typeface, size, colour and block
     * styles each time a block starts.
     */
    private TextPaint textPaint = new TextPaint();
    /**
     * Set only through setSize; justification, right and centre alignment measure against
     * viewWidth, and the loading message is drawn only while both values are above 0.
     */
    private int viewWidth, viewHeight;
    /**
     * True while drawPage runs; onTouchEvent consumes and ignores events while it is set.
     */
    private boolean isDrawing;
    String[] lines = new String[500];
    int padding = 60;   // not used
    int margin = 6;     // not used
    /**
     * View-relative point of the last touch-down; its y, plus the scroll, gives the document y for
     * hit testing.
     */
    private PointF touchDownPoint = new PointF();
    private PointF touchRawDownPoint = new PointF();
    private PointF touchRawPoint = new PointF();
    /**
     * Shared by every instance and created lazily by initPaint for the status messages.
     */
    static Paint infoPaint;

    public MyView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScale();
    }

    /**
     * The context must be a StyleRecycleViewActivity, otherwise the cast throws. padding becomes
     * 30 dp and margin 5 dp, replacing the field defaults; at density 2 that gives 60 and 10
     * pixels.
     */
    private void initScale() {
        activity = (StyleRecycleViewActivity) getContext();
        float density = StyleRecycleViewActivity.density;
        padding = (int) (30.0F * density);
        margin = (int) (density * 5.0F);
    }

    /**
     * Called from the long-press handler. It hit-tests without resetting span state, takes only
     * the first hit, and shows a toast instead of a dialog when there is no hit or its text is
     * only whitespace. The hit's start and offset become the stored bookmark position.
     */
    private void addBookmarkAtTouch() {
        List<SpanLayout.SpanHit> spans = getTouchedItems(false);
        if (spans == null || spans.size() == 0) {
            Toast.makeText(activity, activity.getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
            return;
        }
        SpanLayout.SpanHit hit = spans.get(0);
        if (hit.text == null || BrowserUtils.trimWhitespace(hit.text).length() == 0) {
            Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        showBookmarkDialog(activity, activity, StringIds.addbookmark, hit.text.toString(), hit.start, hit.offset, null);
    }

    /**
     * Builds the confirmation text, then opens a name dialog whose result is added to the book's
     * tab-separated bookmark list in the "guelga-pref" preferences. oldLines is read once, before
     * the dialog opens, so both the validator and the save use that snapshot.
     */
    static void showBookmarkDialog(final Activity activity, final StyleRecycleViewActivity active, final int menuString, final String text, final int start, final int offset, final Runnable didMethod)
    {
        // Tabs are replaced because the stored list is split on '\t', so a tab inside the text
        // would break one bookmark into two entries. Control character 30 is replaced by a space
        // as well.
        final String record = text.replace('\t', ' ').replace((char)30, ' ');
        String desc;
        String content = record;
        final String entry;
        // A table tag found after position 0 makes a table bookmark: the description shows the
        // part two characters past the tag up to the first comma, the content stops at the tag,
        // and the record is stored as is.
        int index = record.indexOf(BookPageSource.TABLE_TAG);
        if (index > 0) {
            desc = active.getString(StringIds.table_info)+"(#"+ record.substring(index + 2).split(",")[0]+")";
            content = content.substring(0, index);
            entry = record;
        } else {
            // For plain text the description is "start,offset", for example start 12 and offset 40
            // give "12,40", and OBJ_MARK is appended to the stored entry.
            desc = Integer.toString(start)+","+ offset;
            entry = record + BookPageSource.OBJ_MARK;
        }
        String message = active.getString(menuString)+"\n\n- "+active.getString(StringIds.lineno)+" "+desc+"\n- "+active.getString(StringIds.content)+" "+content;
        // Marks where the optional notsearch3 note begins, so styleDescriptionRange can colour
        // only that tail with the warning colour; the note is added only when the activity is
        // ready.
        int spanStart = message.length();
        if(active.isReady()) message += "\n\n"+active.getString(StringIds.notsearch3);
        // One bookmark list per book, keyed by the path derived from the reader's URI.
        final String pref = "bm-txt-" + AppUtils.uriToPath(active.reader.getUri());
        final SharedPreferences prefs = active.getSharedPreferences("guelga-pref", 0);
        final String oldLines = prefs.getString(pref, null);

        final String name = active.reader.getTitle();
        final NameInputDialog3 dialog = new NameInputDialog3(activity, active.getString(StringIds.bookmark), AppUtils.styleDescriptionRange(message, spanStart, active.getResources().getColor(ColorResources.warn_text)), null, null, null, null, false) {
            @Override
            public void onNameResult(String newName) {
                String line;
                if (newName != null && newName.length() != 0) {
                    line = newName + "," + start + "," + offset + " " + entry;
                }
                else {
                    line = "," + start + "," + offset + " " + entry;
                }
                if (name != null) line = name + ReaderView.RECORD_SEPARATOR + line;
                // With no earlier list the new line becomes the whole value; otherwise the old
                // list is split on tabs and handed with the new line to AppUtils.updateRecentList,
                // whose result is stored. apply() writes asynchronously.
                String newLines =  oldLines != null ? AppUtils.updateRecentList(oldLines.split("\t"), line, true) : line;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(pref, newLines);
                editor.apply();
                // A caller-supplied callback replaces the default "bookmark added" toast.
                if (didMethod != null) {
                    didMethod.run();
                }
                else Toast.makeText(active, StringIds.bookmarkadded, Toast.LENGTH_SHORT).show();
            }
        };
        dialog.setValidator(new NameInputDialog3.NameValidator() {
            @Override
            public boolean validate(TextView target, String newName) {
                // With no saved bookmarks there is nothing to clash with, but spaces and commas are
                // refused all the same.
                if (newName == null) return true;
                // A space would end the location part of the saved line early, because a space
                // separates "name,start,offset" from the entry text.
                if (newName.indexOf(' ') >= 0) {
                    target.setText(StringIds.invalidname5);
                    return false;
                }
                // A comma would move the boundary between the name and the start position in the
                // saved line.
                if (newName.indexOf(',') >= 0) {
                    target.setText(StringIds.invalidname6);
                    return false;
                }
                String[] savedLines = oldLines != null ? oldLines.split("\t") : new String[0];  // split old bookmarks
                // The name of each saved line is the part before its first comma; when a title
                // prefix precedes RECORD_SEPARATOR it is removed. For example, "Title" + separator
                // + "ch1,12,40 ..." yields "ch1". A matching name is rejected as a duplicate.
                for (String line : savedLines) {
                    int idx = line.indexOf(',');
                    String bm = line.substring(0, idx);
                    idx = bm.indexOf(ReaderView.RECORD_SEPARATOR);
                    if (idx > 0) bm = bm.substring(idx + 1);
                    if (newName.equals(bm)) {
                        target.setText(StringIds.invalidname2);
                        return false;
                    }
                }
                return true;
            }
        });
        dialog.resizeDialog();
    }

    /**
     * Draws text[start, end) at x, y and colours its overlap with [hlStart, hlEnd), which uses the
     * same line-relative indices. With a nonzero space it returns x moved past the segment plus
     * that extra space, so justified words can be placed in a chain. With space 0 the segment is
     * the last one and x is not advanced. Only in that case may a dimmed "_" follow the segment,
     * when underline is requested and the activity is not ready. The paint colour is restored
     * before returning.
     */
    private float drawHighlightedText(Canvas canvas, CharSequence text, int highlight, int hlStart, int hlEnd, int start, int end, float x, float y, float space, boolean underline)
    {
        // No overlap: no highlight at all, highlight starting at or after this segment's end, or
        // the segment starting at or after the highlight's end. For example, segment 5..9 with
        // highlight 10..14 is drawn plain.
        if (hlStart < 0 || hlStart >= end || start >= hlEnd) {
            if(space == 0) {
                canvas.drawText(text, start, end, x, y, textPaint);
                if (underline && !activity.isReady()) {
                    int color = textPaint.getColor();
                    textPaint.setColor(dimColor(color));
                    canvas.drawText("_", 0, 1, x + textPaint.measureText(text, start, end), y, textPaint);
                    textPaint.setColor(color);
                }
            }
            else {
                canvas.drawText(text, start, end, x, y, textPaint);
                x += textPaint.measureText(text, start, end) + space;
            }
            return x;
        }
        int cursor = start;
        // A highlight that began in an earlier word leaves cursor at start, so this word is
        // coloured from its first character.
        if (hlStart > cursor) {
            canvas.drawText(text, cursor, hlStart, x, y, textPaint);
            x += textPaint.measureText(text, cursor, hlStart);
            cursor = hlStart;
        }
        int color = textPaint.getColor();
        textPaint.setColor(highlight);
        // The highlight ends inside the segment, so the tail is drawn in the saved colour. For
        // example, segment 0..10 with highlight 3..6 draws 0..3 plain, 3..6 highlighted and 6..10
        // plain.
        if (hlEnd < end) {
            canvas.drawText(text, cursor, hlEnd, x, y, textPaint);
            x += textPaint.measureText(text, cursor, hlEnd);
            cursor = hlEnd;
            textPaint.setColor(color);
            if(space == 0){
                canvas.drawText(text, cursor, end, x, y, textPaint);
                if (underline && !activity.isReady()) {
                    textPaint.setColor(dimColor(color));
                    canvas.drawText("_", 0, 1, x + textPaint.measureText(text, cursor, end), y, textPaint);
                    textPaint.setColor(color);
                }
            }
            else {
                canvas.drawText(text, cursor, end, x, y, textPaint);
                x += textPaint.measureText(text, cursor, end) + space;
            }
        } else {
            // The highlight runs to the segment end, so the trailing marker is dimmed from the
            // highlight colour rather than the text colour.
            if(space == 0) {
                canvas.drawText(text, cursor, end, x, y, textPaint);
                if (underline && !activity.isReady()) {
                    textPaint.setColor(dimColor(highlight));
                    canvas.drawText("_", 0, 1, x + textPaint.measureText(text, cursor, end), y, textPaint);
                }
            }
            else {
                canvas.drawText(text, cursor, end, x, y, textPaint);
                x += textPaint.measureText(text, cursor, end) + space;
            }
            textPaint.setColor(color);
        }
        return x;
    }


    /**
     * Draws from startBlock on, following getNextBlock, until a line's top passes the page height.
     * prefix and cursor keep the highlight position across lines and blocks. When check is true,
     * isDrawing is cleared on exit, including when an exception ends the page early.
     */
    private void drawPage(Canvas canvas, boolean check)
    {
        int prefix = 0;
        try {
            if (startBlock == null) {
                if (check) isDrawing = false;
                return;
            }

            isDrawing = true;
            // count the characters of the highlighted lines that lie in preceding blocks
            int skippedLines = 0;
            // Walks earlier blocks from their last line backwards and adds the lengths while line
            // start offsets stay within [startOffset, endOffset]. skippedLines set to -1 is the
            // signal that stops both loops at the first line outside the range.
            for (SpanLayout block = activity.document.getPreviousBlock(startBlock); block != null; block = activity.document.getPreviousBlock(block)) {
                for (int i = block.lines.size() - 1; i >= 0; --i) {
                    skippedLines = block.lines.get(i);
                    if (skippedLines >= range.startOffset && skippedLines <= range.endOffset) {
                        CharSequence text = block.texts.get(i);
                        if (text != null) prefix += text.length();
                    }
                    else {
                        skippedLines = -1;
                        break;
                    }
                }
                if (skippedLines < 0) break;
            }
            // The first block's lines above the top of the screen are still looped over and drawn
            // off-canvas, so their lengths also move prefix and cursor forward.
            SpanLayout cur = startBlock;
            textPaint.reset();
            textPaint.setTypeface(activity.currentTypeface);
            textPaint.setTextSize(activity.textSize);
            textPaint.setColor(activity.textColor);

            DrawableSpan span = null;
            // update color
            if (cur.spans != null) {
                // A DrawableSpan is only remembered for object lines (the last one found wins).
                // Other styles change the paint: link spans get the pressed or normal link colour
                // and a reference to this view, and a style that set exactly spanColor is brought
                // back to the plain text colour.
                for (CharacterStyle style : cur.spans) {
                    if (DrawableSpan.class.isAssignableFrom(style.getClass())) span = (DrawableSpan) style;
                    else {
                        style.updateDrawState(textPaint);
                        if (MyURLSpan.class.isAssignableFrom(style.getClass())) {
                            MyURLSpan urlSpan = (MyURLSpan) style;
                            textPaint.setColor(urlSpan.isPressed() ? activity.pressedLinkColor : activity.linkColor);
                            urlSpan.setView(this);
                        }
                        else if (activity.spanColor != activity.textColor && activity.spanColor == textPaint.getColor()) {
                            textPaint.setColor(activity.textColor);
                        }
                    }
                }
            }

            float textSize = textPaint.getTextSize();
            int cursor = range.cursor;
            final int highlight = activity.textColorComplement();
            // The block's viewWidth field serves as its vertical origin in the document. For
            // example, scrollLine 2, pageHeight 800 and viewWidth 1700 give top 100; with
            // scrollLine 0 the first block starts at 0.
            int top = scrollLine > 0 ? cur.viewWidth - scrollLine * activity.pageHeight : 0;
            for (int i = 0; ; ++i) {
                // Past the block's last line, the next block is taken and the paint is rebuilt for
                // it. i is set to 0 so that this same pass draws the new block's first line.
                if (i >= cur.texts.size()) {
                    cur = activity.document.getNextBlock(cur);
                    if (cur == null) break;
                    textPaint.reset();
                    textPaint.setTypeface(activity.currentTypeface);
                    textPaint.setTextSize(activity.textSize);
                    textPaint.setColor(activity.textColor);
                    // update color
                    if (cur.spans != null) {
                        for (CharacterStyle style : cur.spans) {
                            if (DrawableSpan.class.isAssignableFrom(style.getClass())) span = (DrawableSpan) style;
                            else {
                                style.updateDrawState(textPaint);
                                if (MyURLSpan.class.isAssignableFrom(style.getClass())) {
                                    MyURLSpan urlSpan = (MyURLSpan) style;
                                    textPaint.setColor(urlSpan.isPressed() ? activity.pressedLinkColor : activity.linkColor);
                                    urlSpan.setView(this);
                                }
                                else if (activity.spanColor != activity.textColor && activity.spanColor == textPaint.getColor()) {
                                    textPaint.setColor(activity.textColor);
                                }
                            }
                        }
                    }

                    textSize = textPaint.getTextSize();
                    top = cur.viewWidth - scrollLine * activity.pageHeight;
                    i = 0;
                }

                // The low four bits choose alignment (1 centre, 2 right, 3 justify in the code
                // below). 0x200 and 0x400 enable justification, and 0x400 also turns off right and
                // centre alignment and adds the trailing marker.
                int heightInfo = cur.heights.get(i);
                int alignInfo = heightInfo & 0xf;
                // 0x800 switches to four-fifths size in a colour blended from text and background.
                // The reset drops the block's span styling, and the change stays for the rest of
                // the block, since the paint is only rebuilt when the next block starts.
                if ((heightInfo & 0x800) != 0) {
                    textPaint.reset();
                    textPaint.setTypeface(activity.currentTypeface);
                    textPaint.setTextSize(activity.textSize * 4 / 5);
                    textPaint.setColor(TextFlow.blendColor(activity.textColor, activity.bgColor, true));
                }

                int y = top + cur.tops.get(i);
                if (y >= activity.pageHeight) break;
                CharSequence text = cur.texts.get(i);
                int start = cur.lines.get(i);
                // A line made of the single MARK_CHAR stands for an embedded object, drawn from
                // the remembered span instead of as text.
                if (span != null && text.length() == 1 && text.charAt(0) == BookPageSource.MARK_CHAR) {
                    TextFlow flow = span.getTextFlow();
                    if (flow == null) {
                        int spanoffset;
                        Drawable d;
                        // Flag bit 1 scales the drawable to the content width and centres it by
                        // its own width: with viewWidth 1080 and a 600-pixel drawable the offset
                        // is 240. Otherwise the bounds come from the block's scrollX and scrollY,
                        // less one, and centring uses scrollX.
                        if ((span.getFlags() & 1) != 0) {
                            d = span.getScaledDrawable(activity.viewWidth -activity.sidePadding * 2, activity.textColor);
                            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            spanoffset = (activity.viewWidth - d.getIntrinsicWidth()) / 2;
                        } else {
                            d = span.getDrawable();
                            d.setBounds(0, 0, cur.scrollX - 1, cur.scrollY - 1);
                            spanoffset = (activity.viewWidth - cur.scrollX) / 2;
                        }
                        canvas.translate(spanoffset, y);
                        d.draw(canvas);
                        canvas.translate(-spanoffset, -y);
                    }
                    else {
                        // Each text flow is added to sectionList only once, and it gets the
                        // current colours and link handling before being drawn at the translated
                        // origin.
                        if (!activity.sectionList.contains(flow)) activity.sectionList.add(flow);
                        int spanoffset = (activity.viewWidth - cur.scrollX) / 2;
                        flow.setColors(activity.textColor, activity.bgColor, activity.linkColor, activity.pressedLinkColor);
                        flow.attachLinks(this);
                        canvas.translate(spanoffset, y);
                        flow.drawTo(canvas);
                        canvas.translate(-spanoffset, -y);
                    }
                } else {
                    int length = text.length();
                    int hlStart = -1, hlEnd = -1;
                    // Only lines whose start offset lies in the range take part. cursor is the
                    // next character to colour and limit is one past the last, both counted over
                    // the range's lines joined together; prefix counts the characters already
                    // passed. For example, prefix 10, cursor 14, limit 20 and length 8 give
                    // highlight 4..8 and cursor 18. The next line gives 0..2, and after that
                    // cursor equals limit, so nothing more is coloured.
                    if (start >= range.startOffset && start <= range.endOffset) {
                        if (cursor < range.limit) {
                            if (prefix < cursor) {
                                if (prefix + length > cursor) {
                                    hlStart = cursor - prefix;
                                    hlEnd = hlStart + range.limit - cursor;
                                    if (hlEnd >= length) hlEnd = length;
                                } else
                                    hlEnd = hlStart = -1;
                            } else {
                                hlStart = 0;
                                hlEnd = range.limit - cursor;
                                if (hlEnd > length) hlEnd = length;
                            }
                            cursor += hlEnd - hlStart;
                            prefix += length;
                        } else
                            hlStart = hlEnd = -1;
                    }

                    int left = cur.lefts.get(i);
                    boolean justified = false;

                    // justify
                    if (alignInfo == 3 && left == 0 && (heightInfo & (0x200 | 0x400)) != 0)
                    {
                        // Leading and trailing characters at or below ' ' are skipped, so the line
                        // starts at sidePadding and only inner spaces stretch.
                        int begin = 0;
                        while (begin < length && text.charAt(begin) <= ' ') begin++;
                        int end = length;
                        while (begin < end && text.charAt(end - 1) <= ' ') end--;

                        ArrayList<Integer> indices = findSpaces(text, begin, end);
                        if (indices.size() > 0) {
                            // The free width is shared equally among the gaps. For example, 1000
                            // pixels available, 880 of text and 4 spaces make each gap a space
                            // width plus 30. A line without spaces falls back to centre alignment.
                            float diff = (viewWidth - activity.sidePadding*2 - textPaint.measureText(text, begin, end)) / indices.size();
                            float space = textPaint.measureText(" ", 0, 1) + diff;
                            float x = activity.sidePadding;
                            for (int n : indices) {
                                x = drawHighlightedText(canvas, text, highlight, hlStart, hlEnd, begin, n, x, y + textSize, space, false);
                                begin = n + 1;
                            }
                            drawHighlightedText(canvas, text, highlight, hlStart, hlEnd, begin, end, x, y + textSize, 0, (heightInfo & 0x400) != 0);
                            justified = true;
                        }
                        else alignInfo = 1;
                    }
                    float align_distance = 0;
                    // right align
                    if (((alignInfo & 0xf) == 2) && (left == 0) && ((heightInfo & 0x400) == 0)) {
                        // Right alignment moves the line by all the remaining width, centre by
                        // half of it; both apply only without a left indent and without 0x400.
                        align_distance = (viewWidth - activity.sidePadding*2 - textPaint.measureText(text, 0, length));
                    }
                    // center
                    else if (((alignInfo & 0xf) == 1) && (left == 0) && ((heightInfo & 0x400) == 0)) {
                        align_distance = (viewWidth - activity.sidePadding*2 - textPaint.measureText(text, 0, length)) / 2.0f;
                    }

                    if(!justified) {
                        // Lines that are not justified start at the side padding plus the block's
                        // indent and alignment shift; the highlight is drawn only when hlStart is
                        // 0 or more and hlEnd above 0.
                        float x = activity.sidePadding + left + align_distance;
                        if (hlStart >= 0 && hlEnd > 0) {
                            if (hlStart > 0) {
                                canvas.drawText(text, 0, hlStart, x, y + textSize, textPaint);
                                x += textPaint.measureText(text, 0, hlStart);
                            }
                            int color = textPaint.getColor();
                            textPaint.setColor(highlight);
                            canvas.drawText(text, hlStart, hlEnd, x, y + textSize, textPaint);
                            x += textPaint.measureText(text, hlStart, hlEnd);
                            if (hlEnd < text.length()) {
                                textPaint.setColor(color);
                                // The 0x400 marker is a dimmed "_" after the line, drawn only
                                // while the activity is not ready; its colour comes from the text
                                // or, when the highlight reaches the end, from the highlight.
                                if ((heightInfo & 0x400) != 0) {
                                    canvas.drawText(text, hlEnd, length, x, y + textSize, textPaint);
                                    x += textPaint.measureText(text, hlEnd, length);
                                    if(!activity.isReady()) {
                                        textPaint.setColor(dimColor(color));
                                        canvas.drawText("_", 0, 1, x, y + textSize, textPaint);
                                    }
                                    textPaint.setColor(color);
                                } else
                                    canvas.drawText(text, hlEnd, length, x, y + textSize, textPaint);
                            } else {
                                if ((heightInfo & 0x400) != 0 && !activity.isReady()) {
                                    textPaint.setColor(dimColor(highlight));
                                    canvas.drawText("_", 0, 1, x, y + textSize, textPaint);
                                }
                                textPaint.setColor(color);
                            }
                        } else {
                            if ((heightInfo & 0x400) != 0) {
                                int color = textPaint.getColor();
                                int end = length;
                                canvas.drawText(text, 0, end, x, y + textSize, textPaint);
                                if(!activity.isReady()) {
                                    textPaint.setColor(dimColor(color));
                                    canvas.drawText("_", 0, 1, x + textPaint.measureText(text, 0, end), y + textSize, textPaint);
                                }
                                textPaint.setColor(color);
                            } else
                                canvas.drawText(text, 0, length, x, y + textSize, textPaint);
                        }
                    }
                }
            }

            // Any exception while drawing ends the page silently. isDrawing is cleared as well, so
            // touches are handled again.
            if (check) isDrawing = false;
        } catch (Exception ex) {
            if (check) isDrawing = false;
        }
    }

    /**
     * Reads a stored bookmark entry. With a table tag after position 0, the comma-separated fields
     * two characters past the tag fill offsets[0] (0 if not a number), and offsets[1] and
     * offsets[2] (-1 if not a number) only when there are at least three fields and the array has
     * room; the text before the tag is returned. Otherwise one trailing MARK_CHAR is removed.
     */
    static String parseTextLocation(String text, int[] offsets)
    {
        int index = text.indexOf(BookPageSource.TABLE_TAG);
        if(index > 0) {
            String[] infos = text.substring(index + 2).split(",");
            offsets[0] = AppUtils.parseIntOr(infos[0], 0);
            if( infos.length > 2 && offsets.length > 2) {
                offsets[1] = AppUtils.parseIntOr(infos[1], -1);
                offsets[2] = AppUtils.parseIntOr(infos[2], -1);
            }
            return text.substring(0, index);
        }
        else if(text.charAt(text.length()-1) == BookPageSource.MARK_CHAR) return text.substring(0, text.length()-1);
        return text;
    }

    /**
     * Each channel becomes one third of the colour plus two thirds of the background, and the
     * result is opaque. For example, a channel of 255 over a background of 0 gives 85.
     */
    private int dimColor(int color)
    {
        return Color.rgb((Color.red(color) + Color.red(activity.bgColor) * 2) / 3,
                (Color.green(color) + Color.green(activity.bgColor) * 2) / 3,
                (Color.blue(color) + Color.blue(activity.bgColor) * 2) / 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // && binds before ||, so the loading screen with the file name from the intent appears
        // either in view state 1 with content state 6, or when there is no reader yet.
        if (activity.viewState == 1 && activity.contentState == 6 || activity.reader == null) {
            if (viewWidth > 0 && viewHeight > 0) {
                if (infoPaint == null) initPaint(activity);
                canvas.drawColor(activity.bgColor);
                ImageViewView.drawInfoText(activity, BrowserUtils.getFileNameFromIntent(activity.getIntent()), infoPaint, canvas, viewWidth, viewHeight, null, activity.getString(StringIds.getready), AppUtils.darkenColor(activity.bgColor), ImageViewView.contrastColor(activity.bgColor));
            }
        }
        else if (activity.readyToDraw && (activity.contentState > 0 || pendingAction > 0)) {
            if (infoPaint == null) initPaint(activity);
            canvas.drawColor(activity.bgColor);
            int border = AppUtils.darkenColor(activity.bgColor);
            int color = ImageViewView.contrastColor(activity.bgColor);
            String path;
            if (activity.contentState == 4) {
                if (activity.reader.getUri().getScheme().equals("file")) activity.showErrorMessage(StringIds.invalidimage4);
                else ImageViewView.drawInfoText(activity, activity.reader.getName(), infoPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.invalidimage4), null, border, color);
            } else if (activity.contentState == 2) {   // file too big
                // The chapter hint is added to the too-big message only for books with 4 or more
                // chapters.
                path = activity.chapterCount >= 4 ? activity.getString(StringIds.epubchapteropen2) : null;

                ImageViewView.drawInfoText(activity, activity.reader.getName(), infoPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.toobigfile), path, border, color);
            } else if (activity.contentState == 3) {
                Uri uri = activity.reader.getUri();
                if (uri.getScheme().equals("file") && AppUtils.isArchiveExtension(AppUtils.getExtension(uri.getPath()))) activity.showErrorMessage(StringIds.notext2);
                else
                    ImageViewView.drawInfoText(activity, activity.reader.getName(), infoPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.notext2), null, border, color);
            } else if (activity.contentState == 1 || pendingAction == 1)
            {
                ImageViewView.drawInfoText(activity, activity.reader.getName(), infoPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.invalidimage3), null, border, color);
            } else if (activity.contentState == 6) // show getready message
            {
                ImageViewView.drawInfoText(activity, activity.reader.getName(), infoPaint, canvas, viewWidth, viewHeight, null, activity.getString(StringIds.getready), border, color);
            }
        } else setView(canvas);
    }

    /**
     * Applies the settings again on every call, even when the paint already exists: 14 dp, the app
     * text typeface, a slant from the negative skew, and anti-aliasing.
     */
    static void initPaint(Context context)
    {
        if(infoPaint == null) {
            infoPaint = new Paint();
        }
        infoPaint.setTextSize(AppUtils.dpToPx(context, 14.0F));
        infoPaint.setTypeface(MainActivity.textTypeface);
        infoPaint.setTextSkewX(-0.25f);
        infoPaint.setAntiAlias(true);
    }

    /**
     * The page bitmap is used as background only outside state 6 and only when fontIndex has any
     * of bits 0x10, 0x20 or 0x40; otherwise the background is a solid colour. save and restore
     * wrap drawPage, and check is true so isDrawing is cleared afterwards.
     */
    private void setView(Canvas canvas)
    {
        canvas.save();
        if (activity.contentState != 6 && activity.pageBitmap != null){
            if((MainActivity.fontIndex & (0x10 | 0x20 | 0x40)) != 0) canvas.drawBitmap(activity.pageBitmap, 0, 0, null);
            else canvas.drawColor(activity.bgColor);
        }
        else canvas.drawColor(activity.bgColor);

        drawPage(canvas, true);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The last touch time is recorded even for events that are dropped while drawing.
        activity.lastTouchTime = SystemClock.uptimeMillis();
        if (isDrawing) return true;
        touchRawPoint.set(event.getRawX(), event.getRawY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchRawDownPoint.set(event.getRawX(), event.getRawY());
                touchDownPoint.set(event.getX(), event.getY());
                // Any long press still pending from an earlier touch is removed before a new one
                // is scheduled. The time is based on getDownTime, which uses the same uptime clock
                // as sendEmptyMessageAtTime.
                longPressHandler.removeMessages(2);
                touchState = 1;
                longPressHandler.sendEmptyMessageAtTime(2, event.getDownTime() + ReaderView.pressDelayMs);
                break;
            // Moves are ignored, so the long press still fires when the finger drifts.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_UP:
                // The handler has already handled this press, so release only returns to idle.
                if (touchState == 6) {
                    touchState = 0;
                    activity.longPressed = false;
                    break;
                }
                // Hit-testing resets span state. With no hit, the top half of the recycler view's
                // height scrolls back and the rest scrolls forward, using activity.touchPoint and
                // not this event's position.
                List<SpanLayout.SpanHit> spans = getTouchedItems(true);
                int count = spans == null ? 0 : spans.size();
                if (count == 0) {   // no spans
                    int pageHeight = activity.recycleView.getHeight();
                    if (activity.touchPoint.y < pageHeight / 2) {
                        activity.scrollBackward();
                    } else if (activity.touchPoint.y >= pageHeight / 2) {
                        activity.scrollForward();
                    }
                } else if (count > 1) {  // more than one link
                    final MyURLSpan[] links = new MyURLSpan[count];
                    final String[] urls = new String[count];
                    int index = 0;
                    // Only hits with a link are added, in hit order, and index counts the filled
                    // slots; the chosen link is marked pressed before it is opened.
                    for (SpanLayout.SpanHit hit : spans) {
                        if (hit.link != null) {
                            links[index] = hit.link;
                            urls[index] = hit.text.toString();
                            index++;
                        }
                    }
                    new ListDialog(activity, activity.getString(StringIds.selectlink), urls, -1) {
                        @Override
                        public void onChosen() {
                            links[selectedPosition].press();
                            activity.openLink(urls[selectedPosition], links[selectedPosition].getURL());
                        }
                    }.show();
                } else // only one span
                {
                    SpanLayout.SpanHit hit = spans.get(0);
                    hit.link.press();
                    activity.openLink(hit.text.toString(), hit.link.getURL());
                }

                touchState = 0;
                activity.longPressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = 0;
                activity.longPressed = false;
                break;
        }
        return true;
    }

    /**
     * Turns the touch into document coordinates: y is the touch-down y plus scrollLine pages, for
     * example scrollLine 3, pageHeight 800 and y 150 give 2550; x is activity.touchPoint.x minus
     * the side padding.
     */
    List<SpanLayout.SpanHit> getTouchedItems(boolean reset)
    {
        int scroll = scrollLine * activity.pageHeight;

        int y = (int) (scroll + touchDownPoint.y);
        int x = ((int) activity.touchPoint.x - activity.sidePadding);
        return activity.document.findSpans(x, y, reset);
    }

    /**
     * Returns in ascending order the indices of plain ' ' characters in [begin, end); other
     * whitespace is not counted.
     */
    ArrayList findSpaces(CharSequence text, int begin, int end)
    {
        ArrayList<Integer> list = new ArrayList();
        for (int n = begin; n < end; n++) {
            if (text.charAt(n) == ' ') list.add(n);
        }
        return list;
    }

    /**
     * Clears this view's highlight (all fields -1, searchPos 0) and drops a pending long press;
     * touchState is left unchanged.
     */
    void cancelPress()
    {
        range.reset();
        longPressHandler.removeMessages(2);
    }

    void setSize(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
    }

    static int countCharsBefore(TextFlowLayout layout, SpanLayout block, int line, int index)
    {
        int prefix = 0;
        int i = index - 1;
        int s = 0;
        do {
            for (; i >= 0; --i) {
                s = block.lines.get(i);
                if (s == line) prefix += block.texts.get(i).length();
                else {
                    s = -1;
                    break;
                }
            }
            if (s >= 0) {
                block = layout.getPreviousBlock(block);
                if (block == null) break;
                i = block.lines.size() - 1;
            }
        }
        while (s >= 0);
        return prefix;
    }

    /**
     * The range is copied, so later changes to r do not show until the next setPage; invalidate
     * schedules the redraw.
     */
    void setPage(int scrollIndex, SpanLayout block, HighlightRange r)
    {
        startBlock = block;
        scrollLine = scrollIndex;
        r.copyTo(range);
        invalidate();
    }

    private void openSearch(int ctype)
    {
        int[] lines = new int[1];
        String search_range = null;
        Intent intent;
        // The last query is used only when the last searched page matches this reader's URI
        // string; otherwise the search text is empty. The activity's highlight is cleared before
        // leaving.
        if (activity.reader.getUri().toString().equals(SearchActivity.lastPageText)) search_range = SearchActivity.lastQuery;
        if (search_range == null) search_range = "";
        activity.highlightRange.reset();

        // Types above 1 open SearchActivity2, and type 3 also sets "showfrg" for books with fewer
        // than 4 chapters; types 0 and 1 open SearchActivity.
        if (ctype > 1) {
            intent = new Intent(activity, SearchActivity2.class);
            if (ctype == 3 && activity.chapterCount < 4) intent.putExtra("showfrg", true);
        }
        else intent = new Intent(activity, SearchActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("class", "StyleRecycleViewActivity");
        intent.putExtra("text", search_range);
        intent.putExtra("line", lineOffset + lines[0]);
        // The height passed is the recycler view plus the header.
        intent.putExtra("height", activity.recycleView.getHeight() + activity.headerView.getHeight());
        activity.startActivity(intent);
    }

    void showSearchOptions()
    {
        if (activity.document.getBlockCount() == 0) {
            Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }

        // Types above 1 open search directly. Otherwise a choice dialog is shown only for fewer
        // than 4 chapters, and with 4 or more the chapter search (type 2) opens.
        int ctype = MainActivity.searchType;
        // Math.max turns types 0 and 1 into type 2 when the book has 4 or more chapters.
        if (ctype > 1 || activity.chapterCount >= 4) openSearch(Math.max(ctype, 2));
        else if (activity.chapterCount < 4) {
            MessageDialog select = new MessageDialog(activity, activity.getString(StringIds.selectact3), activity.getString(StringIds.searchtext_desc), activity.getString(StringIds.searchtype2), false, true, true, activity.getString(StringIds.wholeepub), false) {
                @Override
                public void onNegative() {
                    // The negative choice (whole book, type 3) takes effect only when the
                    // dismissed flag is set. Both choices store the type in
                    // MainActivity.searchType and save settings only when isDoNotShowAgain()
                    // returns false, and then open the search.
                    if (dismissed) {
                        if (!isDoNotShowAgain()) {
                            MainActivity.searchType = 3;
                            MainActivity.saveSettings(MyView3.this.activity);
                        }
                        MyView3.this.openSearch(3);
                    }
                }

                @Override
                public void onPositive() {
                    if (!isDoNotShowAgain()) {
                        MainActivity.searchType = 2;
                        MainActivity.saveSettings(MyView3.this.activity);
                    }
                    MyView3.this.openSearch(2);
                }
            };
            select.onNeutral();
            select.showDialog();
        }
    }

    /**
     * startOffset and endOffset bound the line start offsets that take part in highlighting, and
     * cursor and limit mark the characters to colour within those lines joined together. -1 means
     * cleared, and with cursor equal to limit nothing is coloured.
     */
    static class HighlightRange {
        int startOffset;
        int endOffset;
        int limit;
        int cursor;
        int selectStart;
        int selectEnd;
        int highlightStart;
        int highlightEnd;
        int searchPos;

        /**
         * Copies all nine fields into the target.
         */
        public void copyTo(HighlightRange range) {
            range.startOffset = startOffset;
            range.endOffset = endOffset;
            range.cursor = cursor;
            range.limit = limit;
            range.selectStart = selectStart;
            range.selectEnd = selectEnd;
            range.highlightStart = highlightStart;
            range.highlightEnd = highlightEnd;
            range.searchPos = searchPos;
        }

        /**
         * Unlike clearAll, also sets searchPos back to 0.
         */
        void reset() {
            clearAll();
            searchPos = 0;
        }

        void clearAll() {
            highlightEnd = highlightStart = limit = cursor = startOffset = endOffset = selectEnd = selectStart = -1;
        }
    }

}
