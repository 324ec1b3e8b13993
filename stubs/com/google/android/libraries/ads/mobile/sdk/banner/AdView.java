// Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk):
// the banner view. It loads no ad: loadAd shows a plain placeholder ("Ad") in the view and reports
// the banner as loaded on the main thread.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

public class AdView extends FrameLayout {
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(final BannerAdRequest request, final AdLoadCallback<BannerAd> callback) {
        showPlaceholder(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && callback != null) {
                    callback.onAdLoaded(new BannerAd(request.getAdSize()));
                }
            }
        });
    }

    /** The plain placeholder ("Ad") that fills a banner view; the gms stand-in shows it too. */
    public static void showPlaceholder(FrameLayout view) {
        if (view.getChildCount() == 0) {
            TextView placeholder = new TextView(view.getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setBackgroundColor(Color.LTGRAY);
            view.addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
