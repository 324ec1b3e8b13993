package app.textflow;

import android.graphics.Typeface;

import java.util.HashMap;

import my.download.BookPageSource;

/**
 * The fonts a TextFlowBuilder may apply, by family name. Only a rich-mode book keeps one, so
 * setDefaultTypeface can add the reader's own font as "default".
 */
public class FontRegistry {
    private final BookPageSource source;
    private final HashMap<String, Typeface> fonts = new HashMap<>();

    public FontRegistry(BookPageSource source) {
        this.source = source;
    }

    public void addFont(FontEntry entry) {
        fonts.put(entry.name.toLowerCase(), entry.typeface);
    }

    /**
     * The first family of a CSS font-family list that has a font here, or null.
     */
    public Typeface getTypeface(String families) {
        if (families == null) {
            return null;
        }
        for (String family : families.split(",")) {
            Typeface tf = fonts.get(family.trim().replace("\"", "").replace("'", "").toLowerCase());
            if (tf != null) {
                return tf;
            }
        }
        return null;
    }
}
