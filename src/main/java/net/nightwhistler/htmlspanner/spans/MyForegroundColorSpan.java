package net.nightwhistler.htmlspanner.spans;

import android.text.style.ForegroundColorSpan;

/**
 * A text colour of a styled text, with the CSS selector it came from (null when set by the app).
 */
public class MyForegroundColorSpan extends ForegroundColorSpan {
    private final String selector;

    public MyForegroundColorSpan(int color, String selector) {
        super(color);
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }
}
