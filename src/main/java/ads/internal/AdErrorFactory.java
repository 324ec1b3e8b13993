/*
 * Builds an AdError whose cause is the third argument. The first exception and the parameter name
 * are only handed to gb.l_2.e and never reach the result.
 */
package ads.internal;

import ads_mobile_sdk.AdError;
import ads_mobile_sdk.AdErrorBuilder;
import ads_mobile_sdk.AdErrorBuilders;

public abstract class AdErrorFactory {
  public static AdError createError(Exception exception, String parameterName, Exception cause) {
    gb.l_2.e(exception, parameterName);
    AdErrorBuilder create = AdErrorBuilders.create();
    create.setCause(cause);
    return create.build();
  }
}
