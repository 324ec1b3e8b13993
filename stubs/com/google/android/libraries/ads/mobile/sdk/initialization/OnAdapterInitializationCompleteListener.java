// Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk):
// told when MobileAds.initialize is done.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface OnAdapterInitializationCompleteListener {
    void onAdapterInitializationComplete(InitializationStatus status);
}
