/*
 * Wraps a TextView that shows messages. A view that started out GONE is shown only while it has
 * text, and can hide itself again after a delay. A view that started visible has its text changed
 * but its visibility left alone.
 */
package my.download;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class AutoHideText
{
    Handler handler = new Handler();
    Runnable hideTask;
    TextView view;
    /**
     * Captured once in the constructor, so later visibility changes do not change which mode
     * applies.
     */
    int originalVisibility;
    int hideDelay;

    public void clear() {
        this.view.setText("");
        if (this.originalVisibility == View.GONE) {
            this.view.setVisibility(View.GONE);
        }
    }

    public void show(CharSequence message, boolean autoHide)
    {
        this.view.setText(message);
        // A pending hide from an earlier message is cancelled, so it cannot hide this newer
        // message early.
        if (this.hideTask != null) {
            this.handler.removeCallbacks(this.hideTask);
            this.hideTask = null;
        }
        if (this.originalVisibility == View.GONE) {
            // An empty message hides the view instead of showing a blank line.
            if (message.length() > 0) {
                this.view.setVisibility(View.VISIBLE);
                if (autoHide) {
                    this.hideTask = new Runnable()
                    { 
                        @Override
                        public void run()
                        { 
                            view.setVisibility(View.GONE);
                        } 
                    };
                    // hideDelay is in milliseconds; for example, 3000 hides the message three
                    // seconds after it is shown unless another show call comes first.
                    this.handler.postDelayed(this.hideTask, this.hideDelay);
                }
            } else {
                this.view.setVisibility(View.GONE);
            }
        }
    }

    public AutoHideText(TextView target, int delay) {
        this.view = target;
        this.originalVisibility = target.getVisibility();
        this.hideDelay = delay;
    }
}
