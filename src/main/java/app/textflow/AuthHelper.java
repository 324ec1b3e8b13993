package app.textflow;

import java.util.List;

import my.download.SpanLayout;

/**
 * One cell of an HTML table laid out by TextFlow. text holds the cell's plain text, with images
 * and nested tables as object marks; links are the cell's link runs, or null. The layout fills
 * bounds, start and end (the first and past-last column) and height (of the content).
 */
public class AuthHelper {
    public int id;
    public String text;
    public int rowSpan = 1;
    public int colSpan = 1;
    public List<SpanLayout.SpanHit> links;
    CellBounds bounds;
    int start, end, height;

    public AuthHelper(int id, String text, int rowSpan, int colSpan) {
        this.id = id;
        this.text = text;
        this.rowSpan = Math.max(1, rowSpan);
        this.colSpan = Math.max(1, colSpan);
    }

    /**
     * Drops what a layout computed, so the next layout places the cell afresh.
     */
    void clearLayout() {
        bounds = null;
        start = end = height = 0;
    }
}
