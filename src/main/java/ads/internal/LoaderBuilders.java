/*
 * Checks that the builder is non-null and wraps it in a new LoaderComponent, which the method
 * returns.
 */
package ads.internal;

import ads_mobile_sdk.LoaderComponent;
import ads_mobile_sdk.LoaderComponentBuilder;

import checks.RuntimeChecks;

public abstract class LoaderBuilders {
    public static LoaderComponent buildLoader(LoaderComponentBuilder builder) {
        RuntimeChecks.checkParameterNotNull(builder, "builder");
        return new LoaderComponent(builder);
    }
}
