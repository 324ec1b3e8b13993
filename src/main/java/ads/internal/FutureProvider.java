/*
 * Extends BaseComponent with a single getFuture accessor that returns an a0_2.
 */
package ads.internal;

import com.google.common.util.concurrent.a0_2;

public interface FutureProvider extends BaseComponent {
    a0_2 getFuture();
}
