// Stand-in for the Google Mobile Ads next-gen SDK (com.google.android.libraries.ads.mobile.sdk):
// a rewarded ad. It loads no ad: load reports a placeholder ad as loaded on the main thread, and
// show opens a plain full-screen placeholder with a Close button. The reward is reported only
// once the placeholder was shown and then closed (Close or Back), followed by the dismissal.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public class RewardedAd {
    private RewardedAdEventCallback adEventCallback;
    private boolean shown;

    RewardedAd() {
    }

    /**
     * The request and its ad unit are ignored and a load never fails, unlike the real SDK, which
     * can report onAdFailedToLoad.
     */
    public static void load(AdRequest request, final AdLoadCallback<RewardedAd> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public void setAdEventCallback(RewardedAdEventCallback callback) {
        this.adEventCallback = callback;
    }

    public RewardedAdEventCallback getAdEventCallback() {
        return adEventCallback;
    }

    public void show(final Activity activity, final OnUserEarnedRewardListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPlaceholder(activity, listener);
            }
        });
    }

    private void showPlaceholder(Activity activity, final OnUserEarnedRewardListener listener) {
        if (shown || activity.isFinishing() || activity.isDestroyed()) {
            if (adEventCallback != null) {
                adEventCallback.onAdFailedToShowFullScreenContent(new FullScreenContentError("The ad can not be shown."));
            }
            return;
        }
        shown = true;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(activity);
        text.setText("Rewarded ad");
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The reward is always one item of type "reward", unlike the real SDK, which
                // reports the reward set for the ad unit.
                listener.onUserEarnedReward(new RewardItem("reward", 1));
                if (adEventCallback != null) {
                    adEventCallback.onAdDismissedFullScreenContent();
                }
            }
        });
        try {
            dialog.show();
        } catch (RuntimeException e) {
            shown = false;
            if (adEventCallback != null) {
                adEventCallback.onAdFailedToShowFullScreenContent(new FullScreenContentError(String.valueOf(e.getMessage())));
            }
            return;
        }
        if (adEventCallback != null) {
            adEventCallback.onAdShowedFullScreenContent();
        }
    }
}
