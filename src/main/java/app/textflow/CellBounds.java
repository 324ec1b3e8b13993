package app.textflow;

/**
 * A table cell's box: left and right in the table, top and bottom from its row's top.
 */
class CellBounds {
    int left, top, right, bottom;
}
