/*
 * Provider that returns a new RequestState on each get call.
 */
package ads.internal;

import ads_mobile_sdk.RequestState;

public final class RequestStateProvider implements Provider {
    @Override
    public final Object get() {
        return new RequestState();
    }
}
