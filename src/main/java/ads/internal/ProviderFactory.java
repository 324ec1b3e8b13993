/*
 * Implements Provider by returning a new lt1 on every get call.
 */
package ads.internal;

import ads_mobile_sdk.lt1;

public final class ProviderFactory implements Provider {
    @Override
    public final Object get() {
        return new lt1();
    }
}
