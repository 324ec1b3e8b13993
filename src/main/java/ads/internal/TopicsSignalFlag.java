/*
 * Wraps a cn0 config as a no-argument function whose invoke reads the "gads:topics_signal:enabled"
 * flag through hm.a, with false as its default.
 */
package ads.internal;

import ads_mobile_sdk.cn0;
import ads_mobile_sdk.hm;

public final class TopicsSignalFlag extends gb.j_2 implements fb.a_2 {
    public TopicsSignalFlag(cn0 config) {
        super(0, config, cn0.class, "topicsSignalEnabled", "topicsSignalEnabled()Z", 0);
    }

    @Override
    public final Object invoke() {
        hm flags = (cn0) b;
        return (Boolean) flags.a("gads:topics_signal:enabled", Boolean.FALSE, hm.b_4);
    }
}
