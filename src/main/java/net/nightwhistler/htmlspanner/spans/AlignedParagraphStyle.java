package net.nightwhistler.htmlspanner.spans;

import android.text.style.ParagraphStyle;

/**
 * The text-align of a paragraph of a styled text.
 */
public class AlignedParagraphStyle implements ParagraphStyle {
    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    private final Alignment alignment;

    public AlignedParagraphStyle(Alignment alignment) {
        this.alignment = alignment;
    }

    public Alignment getAlignment() {
        return alignment;
    }
}
