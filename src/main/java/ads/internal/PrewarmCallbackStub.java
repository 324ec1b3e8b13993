/*
 * Binder stub for the prewarm service callback interface, registered under that interface's
 * descriptor. It handles only transaction code 1. For that code it reads an optional Bundle and
 * checks that the parcel was fully consumed. It then asks the owning client's connector to run a
 * detach task.
 */
package ads.internal;

import ads_mobile_sdk.DetachTask;
import ads_mobile_sdk.PrewarmCallback;
import ads_mobile_sdk.PrewarmClient;
import ads_mobile_sdk.ServiceConnector;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class PrewarmCallbackStub extends BaseBinderStub {
    public PrewarmCallbackStub() {
        super("com.google.android.play.core.prewarm.protocol.IPrewarmServiceCallback");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply) {
        // Any other transaction code is reported as unhandled by returning false.
        if (code != 1) {
            return false;
        }
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        int flag = Flag.flag;
        // A leading zero int marks an absent Bundle; any other value means a Bundle follows in the
        // parcel.
        Bundle bundle = data.readInt() == 0 ? null : (Bundle) creator.createFromParcel(data);
        int dataAvail = data.dataAvail();
        // Leftover bytes show that the parcel did not match the expected layout, and the exception
        // reports how many remain.
        if (dataAvail <= 0) {
            // The cast requires the concrete subclass to be a PrewarmCallback; any other subclass
            // gets a ClassCastException here.
            PrewarmClient client = ((PrewarmCallback) this).client;
            // With no connector there is nothing to detach, but the transaction still counts as
            // handled.
            if (client.connector != null) {
                PrewarmClient.logger.log("detach");
                ServiceConnector connector = client.connector;
                connector.getClass();
                connector.execute(new DetachTask(connector));
            }
            return true;
        }
        throw new BadParcelableException(
            Texts.concat("Parcel data not fully consumed, unread size: ", dataAvail)
        );
    }
}
