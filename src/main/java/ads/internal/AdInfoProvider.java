/*
 * A Provider whose get() builds a new qd0 on every call.
 */
package ads.internal;

import ads_mobile_sdk.qd0;

public final class AdInfoProvider implements Provider {
    @Override
    public final Object get() {
        return new qd0();
    }
}
