package ads.internal;

import ads_mobile_sdk.MapEntryMetadata;
import ads_mobile_sdk.WireFieldType;

/** Holds the default map entry metadata for string keys and string values. */
public abstract class DefaultParamsHolder {
  /**
   * String key and value wire types, with an empty string passed as the default value.
   */
  public static final MapEntryMetadata DEFAULT_PARAMS =
      new MapEntryMetadata(WireFieldType.STRING, WireFieldType.STRING, "");
}
