package net.nightwhistler.htmlspanner.spans;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Marks where an element with an id attribute starts, so a link to "#id" can find it.
 */
public class IdSpan extends CharacterStyle {
    private final String id;

    public IdSpan(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }
}
