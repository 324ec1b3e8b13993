/*
 * Checks that the builder is non-null, then wraps it in a new AdComponent.
 */
package ads.internal;

import ads_mobile_sdk.AdComponent;
import ads_mobile_sdk.AdComponentBuilder;

import checks.RuntimeChecks;

public abstract class AdRequestFactory {
    public static AdComponent create(AdComponentBuilder builder) {
        RuntimeChecks.checkParameterNotNull(builder, "builder");
        return new AdComponent(builder);
    }
}
