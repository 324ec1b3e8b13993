/*
 * A set of session event hooks, each with a default that ignores its arguments and returns the
 * shared t_2.a value, so implementers override only the events they need.
 */
package ads.internal;

import sa.t_2;

public interface AdSessionCallbacks {
    /**
     * Six hooks, this one included, declare Object as the return type, so an override may return a
     * result other than t_2.a.
     */
    default Object onInitialized(wa.e_2 continuation) {
        return t_2.a;
    }

    /**
     * The other six hooks, starting with this one, are typed t_2, so their overrides must return a
     * t_2.
     */
    default t_2 onShow(wa.e_2 continuation) {
        return t_2.a;
    }

    default t_2 onHide(wa.e_2 continuation) {
        return t_2.a;
    }

    default t_2 onMessage(String error, String message, wa.e_2 continuation) {
        return t_2.a;
    }

    default t_2 onClose(wa.e_2 continuation) {
        return t_2.a;
    }

    default t_2 onNavigate(String context, wa.e_2 continuation) {
        return t_2.a;
    }

    default t_2 onEvent(com.google.android.libraries.ads.mobile.sdk.common.j_2 eventName, wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onImpression(wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onRequest(com.google.android.libraries.ads.mobile.sdk.common.q_2 eventId, wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onReady(wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onCancel(wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onRefresh(wa.e_2 continuation) {
        return t_2.a;
    }
}
