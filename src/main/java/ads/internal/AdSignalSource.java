/*
 * A PageHost that also exposes an AdFetcher and has an onSignal hook that returns t_2.a by
 * default.
 */
package ads.internal;

import sa.t_2;

public interface AdSignalSource extends PageHost {
    AdFetcher getSignalProvider();

    default Object onSignal(wa.e_2 continuation) {
        return t_2.a;
    }
}
