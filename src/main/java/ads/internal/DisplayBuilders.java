/*
 * Checks that the builder is non-null and wraps it in a new DisplayComponent, which the method
 * returns.
 */
package ads.internal;

import ads_mobile_sdk.DisplayComponent;
import ads_mobile_sdk.DisplayComponentBuilder;

import checks.RuntimeChecks;

public abstract class DisplayBuilders {
    public static DisplayComponent createBuilder(DisplayComponentBuilder builder) {
        RuntimeChecks.checkParameterNotNull(builder, "builder");
        return new DisplayComponent(builder);
    }
}
