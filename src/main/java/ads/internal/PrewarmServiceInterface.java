/*
 * Binder interface type for the prewarm service that adds no methods.
 */
package ads.internal;

import android.os.IInterface;

public interface PrewarmServiceInterface extends IInterface {}
