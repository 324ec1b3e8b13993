/*
 * Holds one shared KeyedConfig, built at class initialization from the EMPTY key in both key
 * positions and an empty string.
 */
package ads.internal;

import ads_mobile_sdk.ConfigKeys;
import ads_mobile_sdk.KeyedConfig;

public abstract class DefaultRequestInfo {
    public static final KeyedConfig EMPTY;
    static {
        ConfigKey emptyKey = ConfigKeys.EMPTY;
        KeyedConfig empty = new KeyedConfig(emptyKey, emptyKey, "");
        EMPTY = empty;
    }
}
