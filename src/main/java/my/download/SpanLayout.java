/*
 * Records the laid-out runs of one piece of text and answers hit tests and image lookups on them.
 * addRun appends each run as one entry in six parallel lists, so index i names the same run in
 * every list. spanAt scans the runs in order to find the one under a point and builds a SpanHit
 * from it. The spans list, set from outside, supplies the link attached to a hit and the image
 * that refreshImage resets or releases. Equality and hashing depend on id alone.
 */
package my.download;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.CharacterStyle;

import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import app.textflow.TextFlow;
import buffers.IntList;
import buffers.TextList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import net.nightwhistler.htmlspanner.spans.MyURLSpan;

public class SpanLayout {
    /**
     * Styles for the whole layout, not per run; when null, hits carry no link and no image span is
     * found.
     */
    public ArrayList<CharacterStyle> spans;
    final IntList lefts = new IntList(3);
    final IntList widths = new IntList(3);
    public final IntList tops = new IntList(3);
    final IntList heights = new IntList(3);
    public final TextList texts = new TextList(3);
    /**
     * Per run, the start value given to addRun; spanAt treats neighbouring runs with the same
     * value as one line.
     */
    public final IntList lines = new IntList(3);
    int startIndex;
    int endIndex;
    public int id;
    int flags;
    public int scrollX;
    public int scrollY;
    public int layoutWidth;
    public int layoutHeight;
    public int viewWidth;
    /**
     * spanAt uses viewHeight as the vertical extent of every run, in place of the run's own entry
     * in heights.
     */
    public int viewHeight;

    public static class SpanHit {
        public int line;
        public int start;
        public int offset;
        public CharSequence text;
        public MyURLSpan link;

        public SpanHit(int start, int offset, CharSequence text) {
            this.start = start;
            this.offset = offset;
            this.text = text;
        }

        public void setLine(int line) {
            this.line = line;
        }

        public SpanHit(int start, int offset, CharSequence text, MyURLSpan link) {
            this(start, offset, text);
            this.link = link;
        }

        @Override
        public String toString() {
            return link != null ? start + "," + offset + "," + text + "," + link.getURL() : start + "," + offset + "," + text;
        }
    }

    /**
     * Appends to all six lists together; adding to any one list elsewhere would break the index
     * pairing that spanAt relies on.
     */
    public void addRun(int left, int top, int width, CharSequence text, int start, int h) {
        this.lefts.add(left);
        this.tops.add(top);
        this.widths.add(width);
        this.texts.add(text);
        this.lines.add(start);
        this.heights.add(h);
    }

    /**
     * Acts only on the first image span: an attached TextFlow is reset and the drawable is left
     * alone; otherwise a bitmap drawable's bitmap goes to releaseBitmap, and other drawables are
     * untouched.
     */
    public void refreshImage() {
        DrawableSpan imageSpan = findImageSpan();
        if (imageSpan != null) {
            TextFlow textFlow = imageSpan.getTextFlow();
            if (textFlow != null) {
                textFlow.reset();
                return;
            }
            Drawable drawable = imageSpan.getDrawable();
            if (drawable != null && BitmapDrawable.class.isAssignableFrom(drawable.getClass())) {
                BitmapUtils.releaseBitmap(((BitmapDrawable) drawable).getBitmap(), 0);
            }
        }
    }

    public SpanHit spanAt(int x, int y) {
        // Returns the first matching run in insertion order, skipping placeholders; e.g. a run at
        // left 20, top 100, width 50 with viewHeight 40 covers x 20 to 69 and y 100 to 139.
        for (int i = 0; i < this.tops.size(); i++) {
            int top = this.tops.get(i);
            int left = this.lefts.get(i);
            int width = this.widths.get(i);
            if (!isPlaceholder(i) && y >= top && y < top + this.viewHeight && x >= left && x < left + width) {
                int st = 0;
                CharSequence text = this.texts.get(i);
                int line = this.lines.get(i);
                // offset within the line: total length of the preceding runs of the same line
                for (int j = i - 1; j >= 0 && line == this.lines.get(j); j--) {
                    st += this.texts.get(j).length();
                }
                // For runs "ab", "cde", "f" sharing line value 7, a hit on "f" gives start 7 and
                // offset 5; setLine then stores the run's top, not the line value.
                SpanHit spanHit = new SpanHit(line, st, text);
                spanHit.setLine(this.tops.get(i));
                ArrayList arrayList = this.spans;
                if (arrayList != null) {
                    Iterator it = arrayList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        // The first URL span in spans is attached whichever run was hit, since
                        // spans are not stored per run.
                        CharacterStyle style = (CharacterStyle) it.next();
                        if (MyURLSpan.class.isAssignableFrom(style.getClass())) {
                            spanHit.link = (MyURLSpan)style;
                            break;
                        }
                    }
                }
                return spanHit;
            }
        }
        // No run contains the point, or every run that does is a placeholder.
        return null;
    }

    public DrawableSpan findImageSpan() {
        ArrayList arrayList = this.spans;
        if (arrayList != null) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                CharacterStyle style = (CharacterStyle) it.next();
                if (DrawableSpan.class.isAssignableFrom(style.getClass())) {
                    return (DrawableSpan)style;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * True when the run's text is exactly BookPageSource.OBJ_MARK.
     */
    boolean isPlaceholder(int idx) {
        return BookPageSource.OBJ_MARK.equals(this.texts.get(idx).toString());
    }

    public SpanLayout(int id2, int start, int end, int flags2) {
        this.startIndex = start;
        this.endIndex = end;
        this.id = id2;
        this.flags = flags2;
    }

    @Override
    public boolean equals(Object obj) {
        // Only id is compared, so layouts with different runs but the same id are equal; hashCode
        // hashes the same single field to stay consistent.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return this.id == ((SpanLayout)obj).id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Integer.valueOf(this.id));
    }
}
