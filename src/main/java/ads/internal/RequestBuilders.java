/*
 * Checks that the builder is non-null and wraps it in a new RequestComponent, which the method
 * returns.
 */
package ads.internal;

import ads_mobile_sdk.RequestComponent;
import ads_mobile_sdk.RequestComponentBuilder;

import checks.RuntimeChecks;

public abstract class RequestBuilders {
    public static RequestComponent buildRequest(RequestComponentBuilder builder) {
        RuntimeChecks.checkParameterNotNull(builder, "builder");
        return new RequestComponent(builder);
    }
}
