// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads): an ad
// request.
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
