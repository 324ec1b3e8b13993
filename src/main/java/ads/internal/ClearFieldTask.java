/*
 * Background task that, when run, casts its target to TaskHolder, sets that holder's value field
 * to null and returns null.
 */
package ads.internal;

import ads_mobile_sdk.BackgroundTask;
import ads_mobile_sdk.TaskHolder;

public final class ClearFieldTask extends BackgroundTask {
    public ClearFieldTask(TaskHolder holder) {
        super(holder);
    }

    @Override
    public final Object doInBackground(Object[] arr) {
        ((TaskHolder) target).value = null;
        return null;
    }
}
