/*
 * Interface with a single getFuture accessor that returns an a0_2 value.
 */
package ads.internal;

import com.google.common.util.concurrent.a0_2;

public interface FutureSource {
    a0_2 getFuture();
}
