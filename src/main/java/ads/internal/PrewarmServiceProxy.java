/*
 * Client-side proxy that wraps a remote IBinder together with the prewarm service's interface
 * descriptor.
 */
package ads.internal;

import ads_mobile_sdk.BaseServiceProxy;

import android.os.IBinder;

public final class PrewarmServiceProxy extends BaseServiceProxy implements PrewarmServiceInterface {
    public PrewarmServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.play.core.prewarm.protocol.IPrewarmService");
    }
}
