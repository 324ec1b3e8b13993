/*
 * Runs gb.l_2.e on signals and param1, then param2.d on mutableSignals, and returns
 * signalCollector.b().
 */
package ads.internal;

import ads_mobile_sdk.ga_2;
import ads_mobile_sdk.ng0;
import ads_mobile_sdk.su;
import ads_mobile_sdk.wu;

public abstract class AdRequestHelper {
    public static ng0 buildAdResult(su signals, String param1, ga_2 param2, su mutableSignals, wu signalCollector) {
        gb.l_2.e(signals, param1);
        param2.d(mutableSignals);
        return signalCollector.b();
    }
}
