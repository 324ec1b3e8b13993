/*
 * Sends an onVideoMute event carrying the muted flag to every registered listener, using the same
 * per-entry l53 and i_2.d hand-off as the lifecycle dispatcher.
 */
package ads.internal;

import ads_mobile_sdk.l53;
import ads_mobile_sdk.uh0;
import ads_mobile_sdk.x23;

import java.util.Map;
import java.util.Set;

import rb.i_2;

public final class VideoEventDispatcher extends uh0 {
    public VideoEventDispatcher(rb.o0_2 scope, Map listeners) {
        super(scope, listeners);
    }

    public final void dispatchVideoMute(boolean muted) {
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            // Every listener notified by one call receives the same muted value, which is stored
            // in each x23 event.
            x23 event = new x23("onVideoMute", instanceId, callback, null, muted);
            wa.j_2 context = wa.j_2.a;
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }
}
