package app.textflow;

import android.graphics.Typeface;

/**
 * A font the styled text may use, under its CSS family name.
 */
public class FontEntry {
    final String name;
    final Typeface typeface;

    public FontEntry(String name, Typeface typeface) {
        this.name = name;
        this.typeface = typeface;
    }
}
