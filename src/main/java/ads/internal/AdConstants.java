/*
 * Builds one shared AdKey when the class is initialized, passing the same default key in both of
 * its first two slots.
 */
package ads.internal;

import ads_mobile_sdk.AdKey;
import ads_mobile_sdk.AdKeyConstants;

public abstract class AdConstants {
  public static final AdKey DEFAULT;

  static {
    ParamKey paramKey = AdKeyConstants.DEFAULT_KEY;
    DEFAULT = new AdKey(paramKey, paramKey, "");
  }
}
