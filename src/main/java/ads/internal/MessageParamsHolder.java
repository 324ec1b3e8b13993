package ads.internal;

import ads_mobile_sdk.MapEntryMetadata;
import ads_mobile_sdk.MapValueMessage;
import ads_mobile_sdk.WireFieldType;

/** Holds the default map entry metadata for string keys and message values. */
public abstract class MessageParamsHolder {
  /**
   * The value default is the message type's default instance instead of null.
   */
  public static final MapEntryMetadata MESSAGE_PARAMS =
      new MapEntryMetadata(
          WireFieldType.STRING,
          WireFieldType.MESSAGE,
          MapValueMessage.getDefaultInstance());
}
