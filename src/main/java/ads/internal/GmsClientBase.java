/*
 * Base for a Play services client that always passes 116 as the service id argument and null as
 * the last argument to BaseGmsClient.
 */
package ads.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.BaseGmsClient;

public abstract class GmsClientBase extends BaseGmsClient {
    public GmsClientBase(Context context, Looper looper, BaseGmsClient.BaseConnectionCallbacks connectionCallbacks, BaseGmsClient.BaseOnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 116, connectionCallbacks, connectionFailedListener, null);
    }
}
