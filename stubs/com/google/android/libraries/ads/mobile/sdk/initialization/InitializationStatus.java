// Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk):
// the status MobileAds.initialize reports.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public class InitializationStatus {
}
