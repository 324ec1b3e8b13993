/*
 * Draws a colored underline beneath the selected child tab, sliding it toward the next tab as the
 * scroll offset grows, plus a full-width border along the bottom edge. setScrollPosition stores
 * the selected index and fractional offset and requests a redraw. onDraw reads them and asks the
 * active colorizer, the custom one if set or else a built-in per-position palette, for the
 * indicator color. When neighbouring tabs have different colors, the indicator color is blended in
 * proportion to the offset.
 */
package my.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The {@link android.view.ViewGroup} that is responsible for drawing the indicator.
 * This view is a direct child of {@link SlidingTabLayout} because it must fill the
 * entire width of the {@link SlidingTabLayout}.
 */
class SlidingTabStrip extends LinearLayout {


    /**
     * Computed as 0 * density, so it is 0 px at any density and the border rect drawn in onDraw
     * has zero height.
     */
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    /**
     * Theme foreground color with its alpha replaced by 38 out of 255.
     */
    private final int defaultDividerColor;
    private final SimpleTabColorizer defaultColorizer;

    private int selectedPosition;
    private float positionOffset;

    /**
     * When non-null it takes precedence over defaultColorizer; setIndicatorColors clears it.
     */
    private SlidingTabLayout.TabColorizer customColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout skips onDraw by default; this enables drawing so the indicator appears.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,outValue, true);
        defaultDividerColor= setColorAlpha(outValue.data, (byte) 38);
        defaultColorizer = new SimpleTabColorizer();
        // The default palette is one opaque color, used for every tab.
        defaultColorizer.setIndicatorColors(0xFF33B5E5);
                

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultDividerColor);

        // 3dp converted to pixels and truncated to an int.
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    void setScrollPosition(int position, float positionOffset) {
        // position is the left tab and positionOffset the fraction scrolled toward position+1; 0
        // means exactly on position.
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customColorizer = customTabColorizer;
        invalidate();
    }

    void setIndicatorColors(int... colors) {
        customColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index here, or getChildAt yields null.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The last tab has no neighbour, so the indicator never slides past it.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // This argument order makes offset 0 give the current color and offset 1 the
                    // next tab's color.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Both edges are interpolated linearly, e.g. left 0, next left 100 and offset 0.25
                // give 25.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness,
                    right, height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Input alpha is ignored and the result is opaque; channels are truncated, e.g. red 255
        // and 0 at ratio 0.5 give 127.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Positions wrap around the palette, e.g. with two colors position 3 uses colors[1];
            // the palette needs at least one color or the modulo divides by zero.
            return indicatorColors[position % indicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            // Keeps the varargs array itself, so later changes to a passed array show through.
            indicatorColors = colors;
        }
    }
}
