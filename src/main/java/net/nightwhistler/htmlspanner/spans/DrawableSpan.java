package net.nightwhistler.htmlspanner.spans;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import app.textflow.TextFlow;

/**
 * Stands on the object mark of a styled text for an image or a table. A table span holds its
 * TextFlow and takes its drawable from it once laid out by prepare. Flag 1 marks a rule drawn
 * across the whole width in the text colour.
 */
public class DrawableSpan extends CharacterStyle {
    private Drawable drawable;
    private final TextFlow flow;
    private final String altText;
    private int flags;
    private int left;

    public DrawableSpan(Drawable drawable, TextFlow flow, String altText) {
        this.drawable = drawable;
        this.flow = flow;
        this.altText = altText;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public TextFlow getTextFlow() {
        return flow;
    }

    public String getAltText() {
        return altText;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The x where the image or table starts, centred in the width given to prepare.
     */
    public int getLeft() {
        return left;
    }

    /**
     * Lays a table out at the available width and centres the object in it.
     */
    public void prepare(int availableWidth, Typeface typeface, int textSize) {
        if (flow != null) {
            flow.setup(availableWidth, typeface, textSize);
            drawable = flow.asDrawable();
        }
        if (drawable != null) {
            left = Math.max(0, (availableWidth - drawable.getIntrinsicWidth()) / 2);
        }
    }

    /**
     * A line of the given width, as high as the span's drawable (at least one pixel), in color.
     */
    public Drawable getScaledDrawable(final int width, int color) {
        final int height = drawable != null ? Math.max(1, drawable.getIntrinsicHeight()) : 1;
        final Paint paint = new Paint();
        paint.setColor(color);
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(getBounds(), paint);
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
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
