/*
 * Sets a new LinearLayout as an activity's whole content view, then hands that container to a
 * subclass to fill.
 */
package ads.internal;

import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

public abstract class ActivityLayoutSetup implements AdLifecycleListener {

    @Override
    public final void onAttachActivity(ComponentActivity activity) {
        LinearLayout container = new LinearLayout(activity);
        // Content is set before populateLayout runs, so views a subclass adds go into a layout
        // already attached to the activity.
        activity.setContentView(container);
        populateLayout(activity, container);
    }

    public abstract void populateLayout(ComponentActivity activity, LinearLayout container);
}
