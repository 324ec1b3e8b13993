package ads.internal;

import ads_mobile_sdk.AdSizeRequestBase;
import ads_mobile_sdk.RequestOptions;

/** A request carrying an ad size and a maximum ad size. */
public final class ParcelableRequest extends AdSizeRequestBase {

  /**
   * Default constructor for ParcelableRequest.
   *
   * @param adSize The requested ad size.
   * @param maxAdSize The maximum possible ad size.
   * @param options The ad request options.
   */
  public ParcelableRequest(AdSize adSize, AdSize maxAdSize, RequestOptions options) {
    // Both sizes and the options go to the base unchanged; nothing is validated here.
    super(adSize, maxAdSize, options);
  }
}
