/*
 * Implements Provider, returning a fresh sw2 instance from each get call.
 */
package ads.internal;

import ads_mobile_sdk.sw2;

public final class SwFactory implements Provider {

    @Override
    public final Object get() {
        return new sw2();
    }
}
