/*
 * Declares abstract attach, detach and reset operations for subclasses to supply.
 */
package ads.internal;

import android.view.View;

public abstract class ViewController {
    public abstract void attach(View target);

    public abstract void detach();

    public abstract void reset();
}
