/*
 * Ad event hooks whose defaults ignore their arguments and return t_2.a, so implementers override
 * only the events they handle.
 */
package ads.internal;

import ads_mobile_sdk.tp2;

import java.util.Map;

import sa.t_2;

public interface DefaultAdCallbacks {
    /**
     * Unlike the other hooks here, this one takes no continuation argument.
     */
    default t_2 onDismissed() {
        return t_2.a;
    }

    default Object onAdClicked(wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onAdViewed(tp2 ad, wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onError(com.google.android.libraries.ads.mobile.sdk.common.n_2 error, wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onMetadata(Map data, wa.e_2 continuation) {
        return t_2.a;
    }
}
