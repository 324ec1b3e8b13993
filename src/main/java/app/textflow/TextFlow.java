/*
 * Lays out and draws a table whose rows of cells are added with newRow and addCell, then sized by
 * setup or setupFromPaint. Both run layoutRows, which measures each column, fits the widths to a
 * given width, then places each cell's bounds and each row's height. Cell text may embed object
 * markers that point either to images, decoded from the source's streams into imageCache, or to
 * other TextFlow tables got from the source; nested tables are laid out in turn and drawn into
 * per-id bitmaps kept in slotCache. drawTo renders rows into page bitmaps of about pageRows rows,
 * caches them in bitmapPages and blits them; recycle and reset release those caches, and reset
 * also drops the layout so setup can run again. search marks a query so drawText colours it, and
 * linkAt maps a point back to a cell's links or position, descending into nested tables.
 */
package app.textflow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import my.download.AppUtils;
import my.download.BitmapUtils;
import my.download.BookPageSource;
import my.download.MainActivity;
import my.download.ReaderView2;
import my.download.SpanLayout;

import net.nightwhistler.htmlspanner.spans.MyForegroundColorSpan;

import org.apache.commons.compress.utils.IOUtils;

/**
 * Holds the table model (rows of cells), the layout derived from it and the rendering caches;
 * instances compare equal by layoutId, which linkAt also writes into the position text it returns.
 */
public class TextFlow {

    /**
     * A nested table's rendered bitmap and where drawCell last drew it, in this table's
     * coordinates; linkAt subtracts left and top to pass a point on to the nested table.
     */
    private class ImageSlot {

        int left, top;
        Bitmap bitmap;

        ImageSlot(Bitmap b) {
            bitmap = b;
        }
    }

    /**
     * Width the last layout ran with; 0 means not laid out, which makes drawTo draw nothing. Set
     * by setup and setupFromPaint after layoutRows, zeroed by reset.
     */
    public int layoutWidth;
    /**
     * Results of layoutRows: contentWidth is the sum of the final column widths, contentHeight the
     * sum of row heights plus one; they size page bitmaps, the drawable and a parent table's
     * measurements.
     */
    int contentWidth, contentHeight;
    private TextPaint textPaint;
    /**
     * Each entry is one row's list of AuthHelper cells, in the order addCell appended them.
     */
    private ArrayList<List> rows = new ArrayList();
    /**
     * One height per row, appended by layoutRows in row order; drawing, searchRows, rowsInRange
     * and linkAt index it by row, so reset must clear it before another layout.
     */
    public ArrayList<Integer> rowHeights = new ArrayList();
    /**
     * Maps each cell with rowSpan above 1 to the indices of the later rows it covers; layoutRows
     * uses it to grow those cells when a covered row gets taller and to find earlier spanning
     * cells in a row.
     */
    private HashMap<AuthHelper, List<Integer>> spanRows = new HashMap();
    /**
     * Last id handed out by newId; starting at -1 makes the first id 0.
     */
    int idCounter = -1;
    /**
     * Pixels added on each side of cell content: twice into each column width and twice into the
     * single-line height.
     */
    int padding = 10;
    private ReaderView2 source;
    int textColor, backColor, linkColor, selectColor;
    private boolean dark;
    /**
     * imageCache maps an object id to the bitmap decoded in measureCellWidth; slotCache maps a
     * nested table id to the ImageSlot drawCell rendered for it.
     */
    private HashMap imageCache, slotCache;
    private Paint borderPaint;
    /**
     * searchText holds the query as searchRows stored it (lower-cased when ignoring case);
     * drawText highlights only while it is non-null.
     */
    private String label, searchText;
    int availableWidth, highlightIndex; // highlightIndex is the colour of search matches
    private String altText;
    int columns; // number of columns
    int pageIndex;
    private boolean fitsAll; // columns had to be narrowed to fit the available width
    /**
     * Id of the single cell drawText may highlight, set only for a search restricted to both a row
     * and a column; -1 lets any cell highlight.
     */
    int matchRow = -1;
    /**
     * Ids of tables found inside cells by measureCellWidth; recycle, clearSearch, search and
     * setPageIndex walk them to reach the nested TextFlow objects through the source.
     */
    private ArrayList<Integer> nestedIds = new ArrayList();
    int layoutId;
    private boolean expanded; // set on nested tables; such tables are not widened

    /**
     * Rendered pages of rows, stacked top to bottom; while non-empty, drawTo only blits them, so a
     * change in appearance needs recycle first to force a new render.
     */
    ArrayList<Bitmap> bitmapPages = new ArrayList();
    /**
     * Row count after which drawTo starts a new page bitmap; a page can run longer to keep spanned
     * rows together.
     */
    int pageRows = 50;

    /**
     * dark decides the border colour in setColors; rows are added afterwards with newRow and
     * addCell.
     */
    public TextFlow(ReaderView2 source, boolean dark) {
        this.source = source;
        this.dark = dark;
    }

    /**
     * True when any cell of the row spans more than one row; drawTo uses it to keep pulling such
     * rows onto the current page.
     */
    private boolean hasSpanning(List columns) {
        for (int i = 0; i < columns.size(); i++) {
            if (((AuthHelper) columns.get(i)).rowSpan > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Measure the height of a cell's text wrapped to the given width, including
     * embedded images and nested tables.
     */
    private int measureHeight(String text, int width, int lineHeight) {
        // Returns one line height for a non-positive width or empty text, so the cell still fills
        // a row.
        if (width <= 0) {
            return lineHeight;
        }
        int length = text.length();
        if (length == 0) {
            return lineHeight;
        }

        int objIndex, i, objId, h = 0;
        boolean table;
        StringBuilder objIdStr = new StringBuilder();
        String chunk;
        i = 0;
        // Each pass handles the text up to one object marker plus the marker itself; the loop ends
        // at the end of the text, after the last marker, or after 100 markers.
        for (int l = 0; l < 100 && i != length; ++l) {
            objIndex = text.indexOf(BookPageSource.OBJ_MARK, i);
            if (objIndex < 0) {
                // No marker left: the rest, without trailing whitespace, is measured by
                // StaticLayout at the given width.
                chunk = trimTrailing(text.substring(i));
                if (chunk.length() > 0) {
                    h += textHeight(chunk, width, textPaint);
                }
                break;
            }
            int j = objIndex;
            if (objIndex > 0) {
                chunk = text.substring(i, objIndex);
                chunk = trimTrailing(chunk);
                if (chunk.length() > 0) {
                    h += textHeight(chunk, width, textPaint);
                }
            }
            j++;
            // The character right after the marker start tells a nested table from an image; for
            // an image j steps back so digit scanning begins right after the marker start.
            if (j < length && text.charAt(j) == BookPageSource.TABLE_CODE_CHAR) {
                table = true;
            } else {
                table = false;
                j = objIndex;
            }
            objIdStr.setLength(0);
            // Collects the id digits; j stops at the first non-digit or at the end, which is where
            // the next pass resumes.
            while (++j < length) {
                char c = text.charAt(j);
                if (AppUtils.isDigitChar(c)) {
                    objIdStr.append(c);
                } else {
                    break;
                }
            }
            if (objIdStr.length() == 0) {
                h += lineHeight; // the code of OBJ/TABLE not recognized
            } else {
                objId = AppUtils.parseIntOr(objIdStr.toString(), -1);
                if (table) {
                    TextFlow tbl = source.getImage(objId);
                    if (tbl == null) {
                        h += lineHeight; // the table not found
                    } else {
                        // Re-lays out the nested table when it is wider than the cell or leaves
                        // more than one spare pixel per column, e.g. width 300, table 280 wide
                        // with 4 columns: spare 20 > 4, so it is laid out again at 300; reset
                        // comes first because setup returns early on a laid-out table.
                        int spare = width - tbl.getContentWidth();
                        if (spare < 0 || spare > tbl.getColumns()) {
                            tbl.reset();
                            tbl.setup(width, textPaint.getTypeface(), (int) textPaint.getTextSize());
                        }
                        h += tbl.getContentHeight();
                    }
                } else {
                    // Images come from imageCache, which measureCellWidth fills in the first
                    // layout pass, so the width pass must run before any height is measured.
                    Bitmap bm = imageCache == null ? null : (Bitmap) imageCache.get(objId);
                    if (bm == null) {
                        h += lineHeight; // the image not found
                    } else if (bm.getWidth() > width) {
                        h += (bm.getHeight() * width / bm.getWidth());
                    } else {
                        h += bm.getHeight();
                    }
                }
            }
            i = j;
        }

        return h;
    }

    /**
     * Measure cell's width and prepare the table picked up within and the image
     * to draw.
     */
    private int measureCellWidth(AuthHelper cell, ReaderView2 source) {
        // Returns the widest of: each text chunk measured as one unwrapped line, each nested
        // table's content width and each decoded image's width. It also rewrites cell.text into
        // trimmed chunks with markers in a normalised form (TABLE_TAG plus id, OBJ_MARK plus id),
        // which measureHeight, drawCell and linkAt parse later.
        String text = cell.text;
        int length = text.length();
        if (length == 0) {
            return 0;
        }

        int objIndex, i, objId, w = 0;
        boolean table;
        StringBuilder objIdStr = new StringBuilder(), objText = new StringBuilder();
        String chunk;
        i = 0;
        // Same chunk-and-marker walk as measureHeight, capped at 100 markers.
        for (int l = 0; l < 100; ++l) {
            objIndex = text.indexOf(BookPageSource.OBJ_MARK, i);
            if (objIndex < 0) {
                chunk = trimTrailing(text.substring(i));
                if (chunk.length() > 0) {
                    objText.append(chunk);
                    w = Math.max(w, (int) textPaint.measureText(chunk));
                }
                break;
            }
            int j = objIndex;
            chunk = text.substring(i, objIndex);
            chunk = trimTrailing(chunk);
            if (chunk.length() > 0) {
                objText.append(chunk);
                w = Math.max(w, (int) textPaint.measureText(chunk));
            }
            j++;
            if (j < length && text.charAt(j) == BookPageSource.TABLE_CODE_CHAR) {
                table = true;
            } else {
                table = false;
                j = objIndex;
            }
            objIdStr.setLength(0);
            while (++j < length) {
                char c = text.charAt(j);
                if (AppUtils.isDigitChar(c)) {
                    objIdStr.append(c);
                } else {
                    break;
                }
            }
            if (objIdStr.length() == 0) {
                // A marker without id digits is kept as its tag text and measured like ordinary
                // text.
                objText.append(table ? BookPageSource.TABLE_TAG : BookPageSource.OBJ_MARK); // the code of OBJ/TABLE not recognized
                w = Math.max(w, (int) textPaint.measureText(table ? BookPageSource.TABLE_TAG : BookPageSource.OBJ_MARK));
            } else {
                objId = AppUtils.parseIntOr(objIdStr.toString(), -1);
                if (table) {
                    objText.append(BookPageSource.TABLE_TAG + objId);
                    TextFlow tbl = this.source.getImage(objId);
                    if (tbl != null) {
                        // Marks the nested table as expanded so its own layout skips the widening
                        // step, and records its id once in nestedIds.
                        tbl.expanded = true;
                        if (!nestedIds.contains(objId)) {
                            nestedIds.add(objId);
                        }
                        // A nested table not laid out yet is laid out at this table's whole
                        // available width, so it can report a natural width.
                        if (tbl.getContentWidth() == 0) {
                            tbl.setup(availableWidth, textPaint.getTypeface(), (int) textPaint.getTextSize());
                        }
                        w = Math.max(w, tbl.getContentWidth());
                    }
                } else {
                    String label = (String) this.source.getImagePaths().get(objId);
                    objText.append(BookPageSource.OBJ_MARK + objId);
                    if (label != null) {
                        // The image is decoded from the source's stream only when getImagePaths
                        // has an entry for the id; the bitmap stays in imageCache for
                        // measureHeight and drawCell.
                        InputStream stream = source.openStream(objId);
                        if (stream != null) {
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            IOUtils.closeQuietly(stream);
                            if (bitmap != null) {
                                if (imageCache == null) {
                                    imageCache = new HashMap();
                                }
                                imageCache.put(objId, bitmap);
                                w = Math.max(w, bitmap.getWidth());
                            }
                        }
                    }
                }
                // The id ran to the end of the text, so nothing follows; otherwise scanning
                // continues after the id.
                if (j == length) {
                    break;
                }
            }
            i = j;
        }
        // Replaces the cell text with the normalised form built above.
        cell.text = objText.toString();
        return w;
    }

    /**
     * Height StaticLayout gives the chunk wrapped at width, with spacing multiplier 1, no added
     * spacing and font padding included; 0 for a non-positive width.
     */
    static int textHeight(String chunk, int width, TextPaint textPaint) {
        if (width <= 0) {
            return 0;
        }
        Layout layout = new StaticLayout(chunk,
                textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        return layout.getHeight();
    }

    /**
     * Width of span columns starting at start. For a single column a missing entry gives 0; in a
     * wider span a missing column reuses the last width found (0 before any), e.g. widths {0:100,
     * 1:80}, start 0, span 3 gives 100 + 80 + 80 = 260.
     */
    private static int sumWidths(HashMap<Integer, Integer> widths, int start, int span) {
        if (span < 2) {
            Integer width = widths.get(start);
            return width == null ? 0 : width;
        }
        int w = 0;
        Integer width, prev = 0;
        for (int i = 0; i < span; ++i) {
            width = widths.get(start + i);
            if (width == null) {
                w += prev;
            } else {
                w += width;
                prev = width;
            }
        }
        return w;
    }

    /**
     * Two passes: natural column widths, then cell placement and row heights. It writes columns,
     * availableWidth, contentWidth, contentHeight, fitsAll, rowHeights, spanRows and each cell's
     * start, end, height and bounds; rowHeights is appended to, so it runs on the state reset
     * leaves.
     */
    private void layoutRows(int width) {
        availableWidth = width;
        int rows = this.rows.size();
        HashMap<Integer, Integer> widths = new HashMap();
        HashMap<Integer, List<Integer>> spans = new HashMap();
        List<Integer> colSpans;
        List cols;
        int w, lineHeight;
        int columns = 1;
        // first pass: natural width of each column and the number of columns
        for (int i = 0; i < rows; ++i) {
            cols = this.rows.get(i);
            // columns counts the cells of the longest row, not the sum of colSpans.
            columns = Math.max(cols.size(), columns); // update number of columns
            int next = 0, index;
            for (int j = 0; j < cols.size(); ++j) {
                AuthHelper cell = (AuthHelper) cols.get(j);
                // measureCellWidth also rewrites the cell text and loads images, which the second
                // pass relies on.
                w = measureCellWidth(cell, source);
                w = w + padding * 2; // set width with paddings

                // spans is keyed by a cell's position j in its row and lists the rows a rowSpan
                // cell covers below it; a covered position shifts this cell one column right, e.g.
                // row 0, cell 0 with rowSpan 2 gives spans {0:[1]}, so row 1's first cell lands in
                // column 1.
                index = next + isSpannedRow(spans, i, j);
                if (cell.rowSpan > 1) {
                    colSpans = spans.get(j);
                    if (colSpans == null) {
                        spans.put(j, colSpans = new ArrayList());
                    }
                    for (int k = 1; k < cell.rowSpan; ++k) {
                        colSpans.add(i + k);
                    }
                }

                // Each column keeps its widest cell; a cell spanning several columns records its
                // whole width under its first column, and next then jumps past all of them.
                Integer prevWidth = widths.get(index);
                if (prevWidth == null) {
                    widths.put(index, w);
                } else {
                    widths.put(index, Math.max(w, prevWidth));
                }
                next = index + cell.colSpan;
            }
        }
        this.columns = columns;

        // With no cells at all, columns is set but sizes and row heights stay as they were.
        if (widths.size() == 0) {
            return; // empty table
        }

        int max = 0, min = Integer.MAX_VALUE, sum = 0;
        for (Map.Entry<Integer, Integer> entry : widths.entrySet()) {
            min = Math.min(min, entry.getValue());
            max = Math.max(max, entry.getValue());
            sum += entry.getValue();
        }

        // distribute the available width between the columns
        boolean noSpace;
        int div = 0, lessWidth = 0, area = availableWidth / columns, per, total;
        // div counts columns wider than the narrowest and lessWidth sums them; any overflow beyond
        // the available width is taken from that sum, so only the wider columns shrink.
        for (Map.Entry<Integer, Integer> e : widths.entrySet()) {
            if (e.getValue() > min) {
                ++div;
                lessWidth += e.getValue();
            }
        }
        if (sum > availableWidth) {
            lessWidth -= sum - availableWidth;
        }
        // Example: widths 60, 200, 300 with 400 available: sum 560, lessWidth 500 - 160 = 340, per
        // 170 > 60, so the columns become 60, 170, 170, total 400.
        if (div > 0) {
            per = lessWidth / div;
            noSpace = per <= min;
            // When the share of the wider columns is no more than the narrowest, every column gets
            // an equal share, and the text size is scaled down when that share minus padding is
            // narrower than one "가" glyph; textPaint keeps the smaller size for the rest of the
            // layout and for drawing.
            if (noSpace) {
                per = availableWidth / columns;
                total = 0;
                for (Integer key : widths.keySet()) {
                    widths.put(key, per);
                    total += per;
                }
                Paint paint = textPaint;
                float cw = paint.measureText("가"); // a typical Korean char
                if (per - padding * 2 < cw) {
                    paint.setTextSize(paint.getTextSize() * (per - padding * 2) / cw);
                }
            } else {
                // Columns at the minimum keep their width and the others all get per, even when
                // there is room, e.g. 60, 100, 200 with 1000 available become 60, 150, 150.
                total = 0;
                for (Integer key : widths.keySet()) {
                    w = widths.get(key);
                    if (w > min) {
                        w = per;
                    }
                    widths.put(key, w);
                    total += w;
                }
            }
        } else if (sum - availableWidth > 0) {
            lessWidth = sum - (sum - availableWidth);
            total = 0;
            for (Integer key : widths.keySet()) {
                w = widths.get(key);
                w = w * lessWidth / sum;
                widths.put(key, w);
                total += w;
            }
        } else {
            // Natural widths fit, so they stay.
            total = 0;
            for (int value : widths.values()) {
                total += value;
            }
        }

        // widen narrow tables to at least 11/20 of the available width
        if (!expanded && total < availableWidth * 11 / 20) {
            Collection<Integer> keys = widths.keySet();
            div = (availableWidth * 11 / 20 - total) / columns;
            total = 0;
            for (Integer key : keys) {
                w = widths.get(key);
                w += div;
                widths.put(key, w);
                total += w;
            }
        }

        // second pass: place the cells and compute the row heights
        AuthHelper cell;

        int startWidth, ncol, pad, spaceHeight, h, lines;
        // lineHeight is one line of text at an even column share plus vertical padding; cell
        // heights are rounded up to multiples of it. When area is at most twice the padding,
        // textHeight returns 0 and lineHeight is just the padding.
        lineHeight = textHeight(" ", area - padding * 2, textPaint); // it's enough for single line height
        lineHeight += padding * 2;
        contentHeight = 0;
        for (int i = 0; i < rows; ++i) {
            int rowHeight = lineHeight;
            cols = this.rows.get(i);
            // pad is the extra height above one line already given to this row; later cells match
            // it or raise it.
            startWidth = ncol = pad = 0;
            for (int j = 0; j < cols.size(); ++j) {
                cell = (AuthHelper) cols.get(j);

                if (cell.bounds == null) {
                    cell.bounds = new CellBounds();
                }
                // left still 0 means no span above placed this cell, so it follows the previous
                // cell; otherwise setCellBounds already set its left and start.
                if (cell.bounds.left == 0) {
                    cell.bounds.left = startWidth;
                    cell.start = ncol;
                    ncol += cell.colSpan;
                } else {
                    ncol = cell.start + cell.colSpan;
                }
                cell.end = ncol;

                w = sumWidths(widths, cell.start, cell.colSpan);

                // Content height at text width; nested tables inside may be laid out again here.
                int height = measureHeight(cell.text, w - padding * 2, lineHeight);
                if (height == 0) { // height unknown → single line
                    height = lineHeight;
                }
                cell.height = height;

                // Rounds up to whole lines, e.g. lineHeight 40 and height 90 give 3 lines and h
                // 120.
                lines = height / lineHeight;
                if (height % lineHeight > 0) {
                    ++lines;
                }
                cell.bounds.right = cell.bounds.left + w;
                h = lines * lineHeight;
                int conHeight = cell.rowSpan * lineHeight;
                // Example: the first cell has h 120 against conHeight 40: spaceHeight 80 > pad 0,
                // pad becomes 80 and the row is 120 tall; a later one-line cell then gets h = 40 +
                // 80 = 120, so the row's cells share one bottom.
                if (h > conHeight) {
                    spaceHeight = h - conHeight;
                    if (spaceHeight > pad) {
                        // grow the cells already placed in this row and those spanning into it
                        for (int k = j - 1; k >= 0; --k) {
                            ((AuthHelper) cols.get(k)).bounds.bottom += (spaceHeight - pad);
                        }
                        List<AuthHelper> upper = rowsContaining(i, spanRows, null);
                        for (AuthHelper prevCell : upper) {
                            prevCell.bounds.bottom += (spaceHeight - pad);
                        }
                        pad = spaceHeight;
                    } else {
                        // The row already grew at least this much, so this cell stretches to the
                        // row's extra.
                        h += (pad - spaceHeight);
                    }
                    // A spanning cell spreads its height over the rows it covers.
                    rowHeight = Math.max(rowHeight, h / cell.rowSpan);
                } else {
                    h = conHeight + pad;
                    rowHeight = Math.max(rowHeight, h / cell.rowSpan);
                }

                // bottom holds the cell's height measured from its row's top; drawRow and linkAt
                // add that top.
                cell.bounds.bottom = h;

                // Registers the covered rows and moves the next cell of each covered row to the
                // right of this one.
                if (cell.rowSpan > 1) {
                    List<Integer> spanCells = spanRows.get(cell);
                    if (spanCells == null) {
                        spanRows.put(cell, spanCells = new ArrayList());
                    }
                    int spanRight;
                    List<AuthHelper> prevCells;
                    int next;
                    for (int j2 = 1; j2 < cell.rowSpan; ++j2) {
                        // correct starting cell of each spanned row
                        next = i + j2;
                        spanCells.add(next);
                        // Among other spanning cells covering that row, the end of the one with
                        // the highest id is subtracted from this cell's start to get the index of
                        // the cell to move, e.g. start 0, right 150, ncol 1 and no other spans:
                        // cell 0 of the covered row gets left 150 and start 1.
                        prevCells = rowsContaining(next, spanRows, cell);
                        if (prevCells.size() > 0) {
                            Collections.sort(prevCells, new Comparator<AuthHelper>() {
                                @Override
                                public int compare(AuthHelper o1, AuthHelper o2) {
                                    return o1.id - o2.id;
                                }
                            });
                            AuthHelper prevCell = prevCells.get(prevCells.size() - 1);
                            spanRight = prevCell.end;
                        } else {
                            spanRight = 0;
                        }
                        setCellBounds(this.rows, next, cell.start - spanRight, cell.bounds.right, ncol);
                    }
                }
                startWidth = cell.bounds.right;

            }
            rowHeights.add(rowHeight);
            contentHeight += rowHeight;
        }
        // contentHeight ends one pixel taller than the sum of rowHeights.
        ++contentHeight;
        this.contentWidth = total;
        // True when the natural widths exceeded the final total by at least one pixel per column,
        // e.g. 560 narrowed to 400 with 3 columns.
        fitsAll = sum - total >= columns;
    }

    /**
     * Return 1 if the given column of the row is taken by a cell spanning from a
     * row above, else 0.
     */
    private int isSpannedRow(HashMap<Integer, List<Integer>> spans, int row, int col) {
        List<Integer> rows = spans.get(col);
        return rows != null && rows.contains(row) ? 1 : 0;
    }

    /**
     * Return true if the columns were narrowed to fit the available width.
     */
    public boolean isFitting() {
        return fitsAll;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    /**
     * The first call creates a TextPaint, sets size and typeface and lays out. Afterwards
     * layoutWidth equals availableWidth, so later calls return at once whatever width is passed
     * until reset zeroes layoutWidth; measureHeight and drawCell reset before calling it.
     */
    public void setup(int width, Typeface typeface, int textSize) {
        if (layoutWidth > 0 && layoutWidth == availableWidth) {
            return; // already set up
        }
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        layoutRows(width);
        layoutWidth = width;
    }

    /**
     * Copies size and typeface (not colour) from the template into a new TextPaint; returns when
     * already laid out at this width, otherwise resets any earlier layout first.
     */
    public void setupFromPaint(Paint templatePaint, int width) {
        if (layoutWidth > 0 && layoutWidth == width) {
            return; // already set up
        }
        if (layoutWidth > 0) {
            reset();
        }
        textPaint = new TextPaint();
        textPaint.setTextSize(templatePaint.getTextSize());
        textPaint.setTypeface(templatePaint.getTypeface());
        layoutRows(width);
        layoutWidth = width;
    }

    public int newId() {
        return ++idCounter;
    }

    /**
     * Returns page and slot bitmaps to BitmapUtils, does the same for each nested table, then
     * empties nestedIds. Layout and imageCache stay, so the next drawTo renders again; nestedIds
     * is refilled only by measureCellWidth or by search restoring it.
     */
    public void recycle() {
        if (bitmapPages.size() > 0) {
            for (Bitmap bitmap : bitmapPages) {
                BitmapUtils.releaseBitmap(bitmap, 0);
            }
            bitmapPages.clear();
        }
        if (slotCache != null) {
            for (ImageSlot slot : (Collection<ImageSlot>) slotCache.values()) {
                BitmapUtils.releaseBitmap(slot.bitmap, 0);
            }
            slotCache.clear();
        }

        TextFlow nested;
        for (Integer id : nestedIds) {
            nested = source.getImage(id);
            if (nested != null) {
                nested.recycle();
            }
        }
        nestedIds.clear();
    }

    /**
     * Drops the layout so setup can run again: row heights, span map, id counter, sizes, paint,
     * bitmaps and each cell's layout through clearLayout. Rows and colours stay, but the new
     * TextPaint gets no colour until setColors is called again.
     */
    public void reset() {
        rowHeights.clear();
        spanRows.clear();
        idCounter = -1;
        contentHeight = contentWidth = 0;
        textPaint = null;
        layoutWidth = 0;
        recycle();
        for (List row : rows) {
            for (Object o : row) {
                AuthHelper cell = (AuthHelper) o;
                cell.clearLayout();
            }
        }
    }

    /**
     * Forgets the query and highlight here and in nested tables, and drops nested table bitmaps so
     * drawCell renders them again.
     */
    public void clearSearch() {
        searchText = null;
        matchRow = -1;
        highlightIndex = 0;
        for (Integer id : nestedIds) {
            resetMatch(source.getImage(id));
        }
        if (slotCache != null) {
            for (ImageSlot slot : (Collection<ImageSlot>) slotCache.values()) {
                BitmapUtils.releaseBitmap(slot.bitmap, 0);
            }
            slotCache.clear();
        }
    }

    private static void resetMatch(TextFlow table) {
        table.searchText = null;
        table.matchRow = -1;
        table.highlightIndex = 0;
    }

    /**
     * Gives the cell at index left of row i the left edge next and start column ncol; a row or
     * index out of range is ignored.
     */
    private static void setCellBounds(List rows, int i, int left, int next, int ncol) {
        if (i >= rows.size()) {
            return;
        }
        List spanCells = (List) rows.get(i);
        if (left >= spanCells.size()) {
            return;
        }
        AuthHelper cell = (AuthHelper) spanCells.get(left);
        if (cell.bounds == null) {
            cell.bounds = new CellBounds();
        }
        cell.bounds.left = next;
        cell.start = ncol;
    }

    /**
     * Search the cells of this table and its nested tables for a string and mark
     * the match for highlighting.
     */
    public boolean search(String text, int row, int col, int highlight, boolean ignoreCase, int[] highlightTop) {
        // On a match, recycle drops the cached pages so the next draw shows the highlight;
        // nestedIds is saved and put back because recycle empties it.
        boolean found = searchRows(this, row, col, text, highlight, ignoreCase, highlightTop);
        if (found) {
            ArrayList<Integer> ids = new ArrayList(nestedIds);
            recycle();
            nestedIds.addAll(ids);
        }
        boolean nestedFound = false;
        TextFlow nested;
        // Nested tables are searched with the same arguments; a nested match also writes
        // highlightTop[0] with a y in that table's coordinates and drops the slot bitmaps, while
        // the return value reflects only this table.
        for (Integer id : nestedIds) {
            nested = source.getImage(id);
            nestedFound |= searchRows(nested, row, col, text, highlight, ignoreCase, highlightTop);
        }
        if (nestedFound && slotCache != null) {
            for (ImageSlot slot : (Collection<ImageSlot>) slotCache.values()) {
                BitmapUtils.releaseBitmap(slot.bitmap, 0);
            }
            slotCache.clear();
        }
        return found;
    }

    public boolean searchAll(String text, int highlight, boolean ignoreCase, int[] highlightTop) {
        // Row and column -1 let searchRows look at every cell.
        return search(text, -1, -1, highlight, ignoreCase, highlightTop);
    }

    private int renderPage(int first, int last, int height) {
        // Takes a bitmap from the BitmapUtils pool or creates one, in RGB_565 without alpha, fills
        // it with backColor, draws rows first to last - 1 stacked by rowHeights and appends it to
        // bitmapPages; returns the height drawn.
        Bitmap bitmap = BitmapUtils.obtainBitmap(contentWidth,
                height, Bitmap.Config.RGB_565);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(contentWidth,
                    height, Bitmap.Config.RGB_565);
        }
        bitmap.eraseColor(backColor);
        Canvas canvas = new Canvas(bitmap);
        int top = 0;
        for (int i = first; i < last; ++i) {
            drawRow(canvas, rows.get(i), top);
            top += rowHeights.get(i);
        }
        bitmapPages.add(bitmap);
        return top;
    }

    /**
     * Draw this table on a canvas, rendering it into cached page bitmaps on
     * first use.
     */
    public synchronized void drawTo(Canvas canvas) {
        if (layoutWidth == 0) {
            return; // no draw
        }
        int rows;
        // Cached pages are blitted one below another.
        if (bitmapPages.size() > 0) { // pages rendered
            int top = 0;
            for (Bitmap bitmap : bitmapPages) {
                canvas.drawBitmap(bitmap, 0, top, null);
                top += bitmap.getHeight();
            }
            return;
        }
        rows = this.rows.size();
        if (rows == 1) {
            List cols = this.rows.get(0);
            int cols2 = cols.size();
            if (cols2 == 0) {
                return;
            }
            // a single empty cell is drawn as a horizontal line
            if (cols2 == 1) {
                AuthHelper cell = (AuthHelper) cols.get(0);
                String text = cell.text;
                if (text == null || text.trim().length() == 0) {
                    Bitmap bitmap = BitmapUtils.obtainBitmap(contentWidth,
                            contentHeight, Bitmap.Config.RGB_565);
                    if (bitmap == null) {
                        bitmap = Bitmap.createBitmap(contentWidth,
                                contentHeight, Bitmap.Config.RGB_565);
                    }
                    bitmap.eraseColor(backColor);
                    Canvas pageCanvas = new Canvas(bitmap);
                    // The line runs at half the cell's bounds height, in the page's own bitmap,
                    // which is cached as the only page.
                    pageCanvas.drawLine(cell.bounds.left, (cell.bounds.bottom - cell.bounds.top) / 2,
                            cell.bounds.right, (cell.bounds.bottom - cell.bounds.top) / 2, borderPaint);
                    canvas.drawBitmap(bitmap, 0f, 0f, null);
                    bitmapPages.add(bitmap);
                    return;
                }
            }
        }

        int start = 0;
        int height = 0;
        AuthHelper cell;
        int i = 0;
        // Example: pageRows 50 and 120 rows with no spans give pages for rows 0-49 and 50-99, and
        // the remaining rows 100-119 are rendered after the loop.
        while (i < rows) {
            height += rowHeights.get(i);

            if (++i - start == pageRows) { // row limit hit?
                // keep rows joined by spanned cells on the same page
                List firstRow;
                if (i < rows) {
                    do {
                        firstRow = this.rows.get(i);
                        cell = (AuthHelper) firstRow.get(0);
                        // The page ends at the first row whose first cell starts at the left edge
                        // and that has no spanning cell; rows shifted by a span from above or
                        // starting a span join the current page.
                        if (cell.bounds.left == 0 && !hasSpanning(firstRow)) {
                            break; // stop
                        }
                        height += rowHeights.get(i);
                    } while (++i < rows);
                }
                renderPage(start, i, height);
                start = i;
                height = 0;
            }

        }

        // remaining rows
        if (start < rows) {
            renderPage(start, rows, height);
        }

        int top = 0;
        for (Bitmap bitmap : bitmapPages) {
            canvas.drawBitmap(bitmap, 0, top, null);
            top += bitmap.getHeight();
        }
    }

    /**
     * Draw a single table's row.
     */
    private void drawRow(Canvas canvas, List cols, int top) {
        AuthHelper cell;
        int offset;
        for (int i = 0; i < cols.size(); ++i) {
            cell = (AuthHelper) cols.get(i);
            // Borders use the stroke borderPaint, with right and bottom pulled in one pixel.
            canvas.drawRect(cell.bounds.left, cell.bounds.top + top,
                    cell.bounds.right - 1, cell.bounds.bottom + top - 1, borderPaint);
            // centre the content vertically
            offset = Math.max(0, cell.bounds.bottom - cell.height) / 2;
            drawCell(canvas, cell, cell.bounds.left + padding, top + offset,
                    (cell.bounds.right - cell.bounds.left) - padding * 2);
        }
    }

    private void drawCell(Canvas canvas, AuthHelper cell, int left, int top, int width) {
        // Draws the cell text in chunks split at markers, moving top down past each table bitmap
        // or image; stops when the text is used up or after 100 markers.
        if (width <= 0) {
            return;
        }
        int length = cell.text.length();
        if (length == 0) {
            return;
        }

        int imageIndex, imageId;
        boolean table;
        StringBuilder imageIdStr = new StringBuilder();
        String chunk = cell.text;
        for (int l = 0; l < 100 && length != 0; ++l) {
            imageIndex = chunk.indexOf(BookPageSource.OBJ_MARK);
            if (imageIndex < 0) {
                if (chunk.trim().length() > 0) {
                    // Links are passed only for the final chunk that has no marker left.
                    drawText(canvas, cell.id, chunk, cell.links, left, top, width);
                }
                break;
            }
            int j = imageIndex;
            int beforeHeight = 0;
            if (imageIndex > 0) {
                String before = chunk.substring(0, imageIndex);
                if (before.length() > 0) {
                    // Text before the marker is drawn at top; its height places a nested table
                    // below it.
                    beforeHeight = drawText(canvas, cell.id, before, null, left, top, width);
                }
            }
            j++;
            if (j < length && chunk.charAt(j) == BookPageSource.TABLE_CODE_CHAR) {
                table = true;
            } else {
                table = false;
                j = imageIndex;
            }
            imageIdStr.setLength(0);
            while (++j < length) {
                char c = chunk.charAt(j);
                if (AppUtils.isDigitChar(c)) {
                    imageIdStr.append(c);
                } else {
                    break;
                }
            }
            if (imageIdStr.length() > 0) {
                imageId = AppUtils.parseIntOr(imageIdStr.toString(), -1);
                if (table) {
                    TextFlow tbl = source.getImage(imageId);
                    if (tbl != null) {
                        ImageSlot slot;
                        if (slotCache == null) {
                            slotCache = new HashMap();
                        }
                        slot = (ImageSlot) slotCache.get(imageId);
                        int perSpare;
                        // The nested table is rendered again when it has no cached bitmap, is
                        // wider than the cell, or leaves more than one pixel per column spare
                        // while narrowed; setColors follows setup because reset dropped the paint,
                        // and the bitmap is kept for later draws and for linkAt.
                        if (slot == null
                                || (perSpare = width - tbl.getContentWidth()) < 0
                                || (perSpare > tbl.getColumns() && tbl.isFitting())) {
                            tbl.reset(); // update layout
                            tbl.setup(width, textPaint.getTypeface(), (int) textPaint.getTextSize());
                            tbl.setColors(textColor, backColor, linkColor, selectColor);
                            slot = new ImageSlot(renderToBitmap(tbl));
                            slotCache.put(imageId, slot);
                        }
                        int x = width - slot.bitmap.getWidth();
                        // Centres the bitmap when at least 2 pixels are spare.
                        slot.left = left + (x > 1 ? x / 2 : 0); // update
                        slot.top = top + beforeHeight;
                        canvas.drawBitmap(slot.bitmap, slot.left, slot.top, null);
                        top = slot.top + slot.bitmap.getHeight();
                        chunk = chunk.substring(j);
                        length = chunk.length();
                        continue;
                    }
                } else {
                    Bitmap bm = imageCache == null ? null : (Bitmap) imageCache.get(imageId);
                    if (bm != null) {
                        // For an image, top moves down by the text before the marker and then by
                        // the image height.
                        if (imageIndex > 0) {
                            top += drawText(canvas, cell.id, chunk.substring(0, imageIndex), null, left, top, width);
                        }
                        chunk = chunk.substring(j);
                        length = chunk.length();
                        top += drawImage(canvas, bm, left, top, width);
                        continue;
                    }
                }
            }

            // object not available: draw its marker as text
            top += drawText(canvas, cell.id, chunk.substring(0, j), null, left, top, width);
            chunk = chunk.substring(j);
            length = chunk.length();
        }
    }

    private int drawImage(Canvas canvas, Bitmap bm, int left, int top, int width) {
        // Scales down a wider image keeping its aspect and centres it, e.g. 300x200 in 150 is
        // drawn 150x100; 100x50 in 150 moves 25 right. Returns the drawn height.
        int dw = bm.getWidth();
        int dh = bm.getHeight();

        if (dw > width) { // shrink width, keep aspect ratio
            dh = bm.getHeight() * width / dw;
            dw = width;
        }

        left += (width - dw) / 2; // centring
        canvas.drawBitmap(bm, null, new Rect(left, top, left + dw, top + dh),
                textPaint);
        return dh;
    }

    /**
     * Draw text on canvas and return drawn height. Links get their colours and
     * search matches are highlighted.
     */
    private int drawText(Canvas canvas, int id, String text, List<SpanLayout.SpanHit> links, int left, int top, int width) {
        Layout layout;
        CharSequence content = text;
        SpannableStringBuilder builder;
        // Links are coloured only when given and both colours are non-zero; a pressed link gets
        // selectColor, and each span covers link.offset up to offset plus the link text length.
        if (links != null && selectColor != 0 && linkColor != 0) {
            builder = new SpannableStringBuilder(text);
            int color;
            for (SpanLayout.SpanHit link : links) {
                color = link.link.isPressed() ? selectColor : linkColor;
                MyForegroundColorSpan colorSpan = new MyForegroundColorSpan(color, null);
                builder.setSpan(colorSpan, link.offset, link.offset + link.text.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            builder = null;
        }
        if (builder != null) {
            content = builder;
        }
        // Highlights when a query is set and either no single cell was chosen or this cell is it;
        // each occurrence gets a foreground span in colour highlightIndex, and highlightIndex 0
        // (an altText match) colours nothing.
        if (searchText != null && (matchRow < 0 || matchRow == id)) {
            // a case-insensitive search keeps a lower-case search text
            String searchable = ((MainActivity.searchFlags & 0x80000) != 0) ? text.toLowerCase() : text;
            int matchIndex = searchable.indexOf(searchText, 0);
            if (matchIndex >= 0 && highlightIndex != 0) {
                if (builder == null) { // no links before
                    builder = new SpannableStringBuilder(text);
                }
                content = builder;
                int end;
                do {
                    end = matchIndex + searchText.length();
                    builder.setSpan(new MyForegroundColorSpan(highlightIndex, null), matchIndex, end,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    matchIndex = searchable.indexOf(searchText, end);
                } while (matchIndex > 0);
            }
        }

        // The layout is drawn at left, top by translating the canvas and undoing it; the returned
        // height lets callers stack content.
        layout = new StaticLayout(content,
                textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.translate(-left, -top);

        return layout.getHeight();
    }

    Bitmap renderToBitmap(TextFlow tbl) {
        // Bitmap of the nested table's content size, filled with this table's background;
        // tbl.drawTo draws its pages into it, rendering them first if needed, and draws nothing
        // unless tbl is laid out.
        Bitmap contBitmap = BitmapUtils.obtainBitmap(tbl.getContentWidth(),
                tbl.getContentHeight(), Bitmap.Config.RGB_565);
        if (contBitmap == null) {
            contBitmap = Bitmap.createBitmap(tbl.getContentWidth(),
                    tbl.getContentHeight(), Bitmap.Config.RGB_565);
        }
        contBitmap.eraseColor(backColor);
        tbl.drawTo(new Canvas(contBitmap));
        return contBitmap;
    }

    public String getLabel() {
        return label;
    }

    String trimTrailing(String text) {
        // Drops trailing characters up to and including space, which covers tabs, newlines and
        // other control characters, e.g. "ab \n" gives "ab"; the same string is returned when
        // nothing trails.
        int length = text.length(), old = length;
        while (length > 0) {
            char ch = text.charAt(length - 1);
            if (ch <= ' ') {
                --length;
            } else {
                break;
            }
        }
        if (length < old) {
            return text.substring(0, length); // no more trailing spaces
        } else {
            return text;
        }
    }

    /**
     * Return the spanning cells that cover the given row, except skip.
     */
    private static ArrayList<AuthHelper> rowsContaining(int index, HashMap<AuthHelper, List<Integer>> rows, AuthHelper skip) {
        // skip is compared by identity; the order follows the HashMap, so layoutRows sorts the
        // result by id.
        ArrayList<AuthHelper> list = new ArrayList();
        for (Map.Entry<AuthHelper, List<Integer>> entry : rows.entrySet()) {
            if (entry.getValue().contains(index) && (skip == null || skip != entry.getKey())) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    public void setColors(int textColor, int backColor, int linkColor, int selectColor) {
        // Stores the colours and applies the text colour to an existing paint; a new stroke border
        // paint takes the text colour when dark, else a blend that is four fifths background.
        this.textColor = textColor;
        this.backColor = backColor;
        this.linkColor = linkColor;
        this.selectColor = selectColor;
        if (textPaint != null) {
            this.textPaint.setColor(textColor);
        }
        borderPaint = new Paint();
        borderPaint.setColor(dark ? this.textColor : blendColor(this.textColor, this.backColor, false));
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public static int blendColor(int texCol, int bgCol, boolean lighter) {
        // Weights each channel one fifth and four fifths with integer division, e.g. black text on
        // white gives 204 grey when not lighter and 51 grey when lighter.
        int r, g, b;
        if (lighter) {
            r = (Color.red(bgCol) * 1 + Color.red(texCol) * 4) / 5;
            g = (Color.green(bgCol) * 1 + Color.green(texCol) * 4) / 5;
            b = (Color.blue(bgCol) * 1 + Color.blue(texCol) * 4) / 5;
        } else {
            r = (Color.red(texCol) * 1 + Color.red(bgCol) * 4) / 5;
            g = (Color.green(texCol) * 1 + Color.green(bgCol) * 4) / 5;
            b = (Color.blue(texCol) * 1 + Color.blue(bgCol) * 4) / 5;
        }
        return Color.rgb(r, g, b);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public void setPageIndex(int index) {
        // Also passes the index to each nested table in nestedIds.
        this.pageIndex = index;
        for (Integer id : nestedIds) {
            TextFlow nested = source.getImage(id);
            if (nested != null) {
                nested.setPageIndex(index);
            }
        }
    }

    private static boolean searchRows(TextFlow tbl, int row, int col, String text,
                                      int highlight, boolean ignoreCase, int[] top) {
        // A null query clears this table's search state.
        if (text == null) {
            tbl.searchText = null;
            tbl.highlightIndex = 0;
            return false;
        }
        String cand;
        String query = ignoreCase ? text.toLowerCase() : text;
        int i = 0;
        int j;
        int y = 0;
        List<AuthHelper> cols;
        Iterator<List> rowIt = tbl.rows.iterator();
        // Scans cells in row order, skipping cells outside the requested row or column and cells
        // with null text; the first cell containing the query wins. y sums rowHeights only once
        // laid out, so top[0] is that row's top.
        while (rowIt.hasNext()) {
            j = 0;
            cols = rowIt.next();
            for (AuthHelper cell : cols) {
                if (cell.text == null || (row >= 0 && row != i) || (col >= 0 && col != j)) {
                    ++j;
                    continue;
                }
                cand = ignoreCase ? cell.text.toLowerCase() : cell.text;
                if (cand.indexOf(query) >= 0) {
                    tbl.searchText = query;
                    // Without both a row and a column, matchRow keeps its previous value.
                    if (row >= 0 && col >= 0) {
                        tbl.matchRow = cell.id;
                    }
                    tbl.highlightIndex = highlight;
                    if (top != null) {
                        top[0] = y;
                    }
                    return true;
                }
                ++j;
            }
            if (tbl.layoutWidth > 0) { // do not measure height if layout has not happened yet
                y += tbl.rowHeights.get(i);
            }
            ++i;
        }
        // altText is checked case-sensitively with the query as given; highlightIndex 0 means the
        // match is reported but nothing gets coloured.
        if (tbl.altText != null && tbl.altText.indexOf(text) >= 0) {
            tbl.searchText = text;
            tbl.highlightIndex = 0;
            return true;
        } else {
            tbl.searchText = null;
            tbl.highlightIndex = 0;
            return false;
        }
    }

    /**
     * Return the cells of the rows that overlap the vertical range from top to
     * bottom.
     */
    public ArrayList rowsInRange(int top, int bottom) {
        ArrayList list = new ArrayList();
        // A row counts when it contains top or starts strictly between top and bottom, e.g.
        // heights 40, 40, 40 with top 50 and bottom 90 give rows 1 and 2; rowHeights must hold one
        // entry per row.
        int y = 0, i = 0;
        int height;
        for (List row : rows) {
            height = rowHeights.get(i);
            if ((y <= top && y + height > top) || (y > top && y < bottom)) {
                list.addAll(row);
            }
            y += height;
            ++i;
        }
        return list;
    }

    public int getColumns() {
        return columns;
    }

    public void newRow() {
        rows.add(new ArrayList());
    }

    public void addCell(AuthHelper cell) {
        // Appends to the last row created by newRow; a cell added after layout gets no bounds
        // until reset and setup.
        if (rows.isEmpty()) {
            throw new IllegalStateException("No rows added yet");
        } else {
            rows.get(rows.size() - 1).add(cell);
        }
    }

    /**
     * Return drawable representation of this table.
     */
    public Drawable asDrawable() {
        // The drawable's draw delegates to drawTo; alpha and colour filter are ignored. Intrinsic
        // size reads the current fields, but the bounds are fixed here from the size at creation.
        Drawable d = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                drawTo(canvas);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }

            @Override
            public int getIntrinsicWidth() {
                return contentWidth;
            }

            @Override
            public int getIntrinsicHeight() {
                return contentHeight;
            }
        };
        d.setBounds(0, 0, contentWidth, contentHeight);
        return d;
    }

    /**
     * Bind the link spans of the cells to a view.
     */
    public void attachLinks(View view) {
        // Points each non-null link of every cell at this table and the given view.
        List row;
        AuthHelper cell;
        for (int i = 0; i < rows.size(); ++i) {
            row = rows.get(i);
            for (int j = 0; j < row.size(); ++j) {
                cell = (AuthHelper) row.get(j);
                if (cell.links != null) {
                    SpanLayout.SpanHit hit;
                    for (Iterator<SpanLayout.SpanHit> it = cell.links.iterator(); it.hasNext(); ) {
                        hit = it.next();
                        if (hit.link != null) {
                            hit.link.setTextFlow(this);
                            hit.link.setView(view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the links of the cell at the given point, or a single entry naming
     * the cell's position in this table. A nested table answers for its own area.
     */
    public List linkAt(int x, int y, boolean wantLinks) {
        List row;
        AuthHelper cell;
        int imageIndex, imageId;
        StringBuilder idStr;
        ImageSlot slot;
        TextFlow tbl;
        int top = 0;
        for (int i = 0, j; i < rows.size(); ++i) {
            row = rows.get(i);
            for (j = 0; j < row.size(); ++j) {
                cell = (AuthHelper) row.get(j);
                // x is relative to this table's left edge; y is checked against the row's top plus
                // the cell's bottom.
                if (x >= cell.bounds.left && x < cell.bounds.right) {
                    if (y >= top && y < top + cell.bounds.bottom) { // matched cell
                        // Digits are read from two characters after where TABLE_TAG starts; when
                        // the nested table and its cached slot exist, the point goes to it in its
                        // own coordinates, which needs drawCell to have drawn it.
                        imageIndex = cell.text.indexOf(BookPageSource.TABLE_TAG);
                        if (imageIndex >= 0) {
                            ++imageIndex;
                            idStr = new StringBuilder();
                            while (++imageIndex < cell.text.length()) {
                                char c = cell.text.charAt(imageIndex);
                                if (AppUtils.isDigitChar(c)) {
                                    idStr.append(c);
                                } else {
                                    break;
                                }
                            }
                            if (idStr.length() > 0) {
                                imageId = AppUtils.parseIntOr(idStr.toString(), -1);
                                tbl = source.getImage(imageId);
                                slot = (ImageSlot) slotCache.get(imageId);
                                if (tbl != null && slot != null) {
                                    return tbl.linkAt(x - slot.left, y - slot.top, wantLinks);
                                }
                            }
                        }
                        // With wantLinks the cell's link list comes back as is, possibly null.
                        if (wantLinks) {
                            return cell.links;
                        }
                        // Otherwise one hit carries the cell text, TABLE_TAG, layoutId and the
                        // cell's "row,col" from positionOf; null is returned when no cell contains
                        // the point.
                        return Collections.singletonList(new SpanLayout.SpanHit(0, 0,
                                cell.text + BookPageSource.TABLE_TAG + layoutId + "," + positionOf(cell.id)));
                    }
                }
            }
            top += rowHeights.get(i);
        }
        return null;
    }

    public String positionOf(int cellId) {
        // Returns "row,col" list indices of the cell with that id, e.g. "1,2" for the third cell
        // of the second row, or "" when absent.
        int i = 0, j;
        for (List<AuthHelper> row : rows) {
            j = 0;
            for (AuthHelper cell : row) {
                if (cell.id == cellId) {
                    return i + "," + j;
                }
                ++j;
            }
            ++i;
        }
        return "";
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getId() {
        return layoutId;
    }

    public void setId(int id) {
        this.layoutId = id;
    }

    @Override
    public int hashCode() {
        // Equality and hash use layoutId alone, so two tables with the same id count as one key in
        // a map or set.
        return Objects.hash(layoutId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TextFlow other = (TextFlow) obj;
        return layoutId == other.layoutId;
    }
}
