package net.nightwhistler.htmlspanner.spans;

import android.text.style.URLSpan;
import android.view.View;

import app.textflow.TextFlow;

/**
 * A link of a styled text. It remembers the view (and, inside a table, the TextFlow) that draws
 * it, so pressing it can redraw the link in the pressed colour.
 */
public class MyURLSpan extends URLSpan {
    private boolean pressed;
    private View view;
    private TextFlow flow;

    public MyURLSpan(String url) {
        super(url);
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setTextFlow(TextFlow flow) {
        this.flow = flow;
    }

    /**
     * Marks the link pressed; a table holding it drops its rendered pages, and the view redraws.
     */
    public void press() {
        pressed = true;
        if (flow != null) {
            flow.recycle();
        }
        if (view != null) {
            view.invalidate();
        }
    }
}
