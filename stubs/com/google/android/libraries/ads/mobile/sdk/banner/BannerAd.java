// Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk):
// a loaded banner.
package com.google.android.libraries.ads.mobile.sdk.banner;

public class BannerAd {
    private final AdSize adSize;

    BannerAd(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}
