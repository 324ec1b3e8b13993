package net.nightwhistler.htmlspanner.spans;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A font family of a styled text. An embedded family carries the book's typeface.
 */
public class FontFamilySpan extends MetricAffectingSpan {
    private final String family;
    private final Typeface typeface;

    public FontFamilySpan(String family, Typeface typeface) {
        this.family = family;
        this.typeface = typeface;
    }

    public String getFamily() {
        return family;
    }

    /**
     * True when the span carries an embedded typeface.
     */
    public boolean isEmbedded() {
        return typeface != null;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        updateMeasureState(tp);
    }
}
