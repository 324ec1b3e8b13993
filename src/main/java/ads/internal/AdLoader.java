/*
 * Contract for loaders that take request info and a map through a continuation. The defaults
 * report the loader as enabled, give no tag, and return the loader itself from asSelf.
 */
package ads.internal;

import ads_mobile_sdk.AdException;
import ads_mobile_sdk.AdRequestInfo;
import ads_mobile_sdk.AdSettings;

import java.util.Map;

public interface AdLoader {
  Object load(AdRequestInfo adRequestInfo, Map map, wa.e_2 continuation) throws AdException;

  default boolean isDisabled() {
    return false;
  }

  default String getTag() {
    return null;
  }

  default void validateAdKey(String adKey) {
    gb.l_2.e(adKey, "adKey");
  }

  AdSettings getSettings();

  default AdLoader asSelf() {
    return this;
  }
}
