/*
 * Interface that exposes the shared AdConfiguration instance as an implicitly static final
 * constant.
 */
package ads.internal;

import ads_mobile_sdk.AdConfiguration;

public interface ConfigHolder2 {
    AdConfiguration config = AdConfiguration.INSTANCE;
}
