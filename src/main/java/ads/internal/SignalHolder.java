/*
 * Holds one SignalStore instance, created when this class is initialized.
 */
package ads.internal;

import ads_mobile_sdk.SignalStore;

public abstract class SignalHolder {
    public static final SignalStore signals = new SignalStore();
}
