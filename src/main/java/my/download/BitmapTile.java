/*
 * Holds a bitmap with its float bounds, grid column and row, index, and scale factors that start
 * at 1. matchesBounds uses exact float equality, so bounds computed by a different rounding do not
 * match.
 */
package my.download;

import android.graphics.Bitmap;

public class BitmapTile {
    public int col;
    public int row;
    int index;
    Bitmap bitmap;
    float left;
    float top;
    float right;
    float bottom;

    float scaleX = 1;
    float scaleY = 1;
    public boolean matchesBounds(float l, float t, float r, float b) {
        return left == l && top == t && right == r && bottom == b;
    }

    public BitmapTile(Bitmap bitmap, float left, float top, float right, float bottom) {
        this.bitmap = bitmap;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
