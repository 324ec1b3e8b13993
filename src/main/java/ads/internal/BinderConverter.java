/*
 * Turns an Android IBinder into an object whose type is left open as Object.
 */
package ads.internal;

import android.os.IBinder;

public interface BinderConverter {
    Object fromBinder(IBinder binder);
}
