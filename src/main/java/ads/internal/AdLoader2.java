/*
 * Loads an ad from a configuration and options; implementers must supply loadAd, while onPrepare
 * is an optional hook.
 */
package ads.internal;

import ads_mobile_sdk.jq0;
import ads_mobile_sdk.tp2;

import sa.t_2;

public interface AdLoader2 {
    /**
     * The default does nothing, ignores its arguments and returns t_2.a at once.
     */
    default Object onPrepare(jq0 source, com.google.android.libraries.ads.mobile.sdk.common.y_2 options, wa.e_2 continuation) {
        return t_2.a;
    }

    Object loadAd(tp2 ad, ads_mobile_sdk.h1_2 adConfiguration, com.google.android.libraries.ads.mobile.sdk.common.y_2 options, wa.e_2 continuation);
}
