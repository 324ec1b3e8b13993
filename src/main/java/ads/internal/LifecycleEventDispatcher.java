/*
 * Fans each lifecycle callback out to every registered listener. The uh0 superclass field b is
 * iterated as a map from instance-id strings to callbacks, and field a is used as the rb.o0_2
 * scope. For each entry, a method builds an event object holding the callback's name, the id and
 * the listener, then wraps it in an l53. That wrapper is passed with the scope to i_2.d. All eight
 * methods share this shape and differ only in the event class and name string.
 */
package ads.internal;

import ads_mobile_sdk.e0_2;
import ads_mobile_sdk.l53;
import ads_mobile_sdk.uh0;

import java.util.Map;
import java.util.Set;

import rb.i_2;

public final class LifecycleEventDispatcher extends uh0 implements LifecycleCallbacks {
    /**
     * Keys are cast to String when an event fires, so a non-String key in listeners throws
     * ClassCastException at dispatch time, not here.
     */
    public LifecycleEventDispatcher(rb.o0_2 uiScope, Map listeners) {
        super(uiScope, listeners);
    }

    @Override
    public final void onStop() {
        // One event is sent per map entry, so an empty map dispatches nothing.
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            // The name string must match the callback, since it and the event class are all that
            // distinguish onStop from the other events.
            ads_mobile_sdk.k0_2 event = new ads_mobile_sdk.k0_2("onStop", instanceId, callback, null);
            wa.j_2 context = wa.j_2.a;
            // Every handler passes wa.j_2.a as the context and fills the remaining i_2.d
            // parameters with null, 2 and null in this same order.
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }

    @Override
    public final void onStart() {
        // Same fan-out as onStop, using a j0_2 event named onStart.
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            ads_mobile_sdk.j0_2 event = new ads_mobile_sdk.j0_2("onStart", instanceId, callback, null);
            wa.j_2 context = wa.j_2.a;
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }

    @Override
    public final void onDestroy() {
        // Sends an f0_2 event to each listener. This method does not clear the map, so listeners
        // remain registered afterwards.
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            ads_mobile_sdk.f0_2 event = new ads_mobile_sdk.f0_2("onDestroy", instanceId, callback, null);
            wa.j_2 context = wa.j_2.a;
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }

    @Override
    public final void onResume() {
        // Sends an i0_2 event named onResume to each listener.
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            ads_mobile_sdk.i0_2 event = new ads_mobile_sdk.i0_2("onResume", instanceId, callback, null);
            wa.j_2 context = wa.j_2.a;
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }

    @Override
    public final void onUserLeaveHint() {
        // Sends an l0_2 event named onUserLeaveHint to each listener.
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            ads_mobile_sdk.l0_2 event = new ads_mobile_sdk.l0_2("onUserLeaveHint", instanceId, callback, null);
            wa.j_2 context = wa.j_2.a;
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }

    @Override
    public final void onPause() {
        // Sends a g0_2 event named onPause to each listener.
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            ads_mobile_sdk.g0_2 event = new ads_mobile_sdk.g0_2("onPause", instanceId, callback, null);
            wa.j_2 context = wa.j_2.a;
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }

    @Override
    public final void onRestart() {
        // Sends an h0_2 event named onRestart to each listener.
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            ads_mobile_sdk.h0_2 event = new ads_mobile_sdk.h0_2("onRestart", instanceId, callback, null);
            wa.j_2 context = wa.j_2.a;
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }

    @Override
    public final void onCreate() {
        // Uses the directly imported e0_2 class for onCreate and otherwise matches the other
        // handlers.
        for (Map.Entry entry : (Set<Map.Entry>) b.entrySet()) {
            String instanceId = (String) entry.getKey();
            Object callback = entry.getValue();
            rb.o0_2 scope = this.a;
            e0_2 event = new e0_2("onCreate", instanceId, callback, null);
            wa.j_2 context = wa.j_2.a;
            i_2.d(scope, context, null, new l53(event, null), 2, null);
        }
    }
}
