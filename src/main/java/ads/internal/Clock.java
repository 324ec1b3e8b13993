/*
 * Static helpers that return wall-clock time and monotonic time elapsed since boot, both in
 * milliseconds.
 */
package ads.internal;

import android.os.SystemClock;

public interface Clock {
    static long wallClockMillis() {
        return System.currentTimeMillis();
    }

    static long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }
}
