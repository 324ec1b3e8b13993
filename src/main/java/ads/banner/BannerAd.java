/*
 * Describes a banner ad that reports its size and supplies its view, either as-is or built for a
 * given Activity.
 */
package ads.banner;

import ads_mobile_sdk.BannerContentView;

import android.app.Activity;
import android.view.View;

public interface BannerAd extends com.google.android.libraries.ads.mobile.sdk.common.a_2 {

    public BannerAdSize getAdSize();

    public BannerContentView getView();
    View getView(Activity activity);
}
