/*
 * Wraps an IBinder as an nm, handing a fixed interface descriptor name to its constructor, and
 * implements GassServiceInterface.
 */
package ads.internal;

import ads_mobile_sdk.nm;

import android.os.IBinder;

public final class GassServiceProxy extends nm implements GassServiceInterface {

    public GassServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.gass.internal.IGassService");
    }
}
