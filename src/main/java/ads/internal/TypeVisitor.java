/*
 * Visitor contract with one visit overload for each payload type plus two boolean callbacks, so
 * callers can dispatch on the kind of value. Java picks the overload at compile time from the
 * argument's static type.
 */
package ads.internal;

import ads_mobile_sdk.ConfigPayload;
import ads_mobile_sdk.EventPayload;
import ads_mobile_sdk.RequestState;
import ads_mobile_sdk.ResponsePayload;
import ads_mobile_sdk.SignalPayload;
import ads_mobile_sdk.StatePayload;

import com.google.android.libraries.ads.mobile.sdk.common.h_2;

public interface TypeVisitor {
    Object visit(RequestState value);

    Object visit(EventPayload value);

    Object visit(SignalPayload value);

    Object visit(ResponsePayload value);

    Object visit(StatePayload value);

    Object visit(ConfigPayload value);

    Object visit(h_2 value);

    Object visit(boolean value);

    /**
     * The separate name keeps this boolean callback distinct from visit(boolean), which takes the
     * same parameter type.
     */
    Object visitFlag(boolean value);
}
