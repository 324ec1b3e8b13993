/*
 * Marshals an ad request and an optional callback binder into a Parcel and sends them to the
 * remote request service in one blocking binder transaction.
 */
package ads.internal;

import ads_mobile_sdk.AdRequestParcel;
import ads_mobile_sdk.BinderProxyBase;
import ads_mobile_sdk.RequestCallbackStub;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy for the `IAdRequestService` binder interface.
 *
 * @constructor Creates a [AdRequestServiceProxy] wrapping the given [iBinder].
 */
public final class AdRequestServiceProxy extends BinderProxyBase
  implements AdRequestServiceInterface {
  public AdRequestServiceProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.ads.internal.request.IAdRequestService");
  }

  public final void sendRequest(AdRequestParcel request, RequestCallbackStub callback) throws RemoteException {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    int i = ConstantsHolder.flag;
    // Writing 1 before the request's fields marks a non-null parcelable argument, the usual AIDL
    // layout the remote side expects.
    data.writeInt(1);
    request.writeToParcel(data, 0);
    if (callback == null) {
      data.writeStrongBinder(null);
    } else {
      data.writeStrongBinder(callback);
    }
    Parcel reply = Parcel.obtain();
    try {
      // Transaction code 8 of the remote service
      remote.transact(8, data, reply, 0);
      // Rethrows any exception the remote side wrote into the reply; the finally block recycles
      // both parcels whether or not it throws.
      reply.readException();
    } finally {
      data.recycle();
      reply.recycle();
    }
  }
}
