package ads.internal;

import ads_mobile_sdk.MapEntryMetadata;
import ads_mobile_sdk.WireFieldType;

/** Holds the default map entry metadata for string keys and string values. */
public abstract class DefaultEventParamsHolder {
  /**
   * Same string wire types and empty default as DEFAULT_PARAMS, but a separate instance.
   */
  public static final MapEntryMetadata DEFAULT_EVENT_PARAMS =
      new MapEntryMetadata(
          WireFieldType.STRING,
          WireFieldType.STRING,
          "");
}
