/*
 * Hosts one banner ad at a time inside a frame layout. loadAd cancels any pending load and starts
 * a new one through BannerLoader, with a callback that holds this view. showAd swaps the previous
 * child for the ad's view. clearAd and destroy drop the ad, cancel the pending load and reset
 * sizing. The fields ad, adSize and loadJob are shared by all of these, and updateMinimumSize
 * depends on the order in which they are set.
 */
package ads.banner;

import ads_mobile_sdk.BannerContentView;
import ads_mobile_sdk.BannerLoadCallback;
import ads_mobile_sdk.ComponentHolder;
import ads_mobile_sdk.LoadCancellation;
import ads_mobile_sdk.SdkComponent;
import ads_mobile_sdk.SdkLogger;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import ads.internal.BannerLoader;

import concurrent.AuthHelper;

import tasks.LoadJob;

/** Frame layout that loads a banner ad and shows its view. */
public final class BannerView extends FrameLayout {

    private BannerAd ad;
    /**
     * Kept after clearAd, so the last ad's size can still reserve space once the ad is gone.
     */
    private BannerAdSize adSize;

    /**
     * Replaced on each loadAd call; cancelLoad reads it but leaves it set.
     */
    private LoadJob loadJob;

    public BannerView(Context context) {
        super(context);
    }

    /**
     * Cancellation runs asynchronously on the SDK scope, so it may finish after this returns; it
     * does nothing if no load was ever started.
     */
    private final void cancelLoad() {
        LoadJob job = loadJob;
        if (job != null) {
            // Hands the pending load job to the SDK's scope for cancellation.
            AuthHelper.launch(((SdkComponent) ComponentHolder.component.getValue()).scopeProvider.get(), null, null, new LoadCancellation(job, null), 3, null);
        }
    }


    /// Public API

    public final void loadAd(SizedAdRequest adRequest, com.google.android.libraries.ads.mobile.sdk.common.g_2 adLoadCallback) {
        // Cancels the earlier job before the new job overwrites the only reference to it.
        cancelLoad();
        loadJob = BannerLoader.load(adRequest, new BannerLoadCallback(adLoadCallback, this), true);
    }

    /** Returns the Ad currently shown in this view, if any. */
    public final BannerAd getBannerAd() {
        return ad;
    }

    /** Destroys the currently active ad. */
    public final void destroy() {
        BannerAd currentAd = ad;
        // The ad is captured first because clearAd nulls the field; it is detached from this view
        // before being destroyed.
        clearAd();

        if (currentAd != null) {
            currentAd.destroy();
        }
    }

    /** Shows the ad, passing this view's context when it is an Activity. */
    static void showAdInContext(BannerView view, BannerAd requestedAd) {
        Context context = view.getContext();
        // A null activity makes showAd use the context-free getView().
        view.showAd(requestedAd, context instanceof Activity ? (Activity) context : null);
    }

    final void showAd(BannerAd requestedAd, Activity activity) {
        removeAllViews();
        ad = requestedAd;
        // Because ad is already non-null here, the following updateMinimumSize call resets the
        // minimums to 0; the stored size only matters after clearAd.
        adSize = requestedAd.getAdSize(); 
        updateMinimumSize();

        View child;
        if (activity == null) {
            child = requestedAd.getView();
        } else {
            child = requestedAd.getView(activity);
        }

        ViewParent parent = child.getParent();
        // ViewGroup.addView throws IllegalStateException for a child that already has a parent, so
        // the child is detached from that parent first.
        if (parent instanceof ViewGroup) {
            String adFormat = requestedAd.getResponseInfo().b();
            SdkLogger.log("Banner view provided from "
                    + adFormat
                    + " already has a parent view. Removing its old parent.");
            ViewGroup existingGroup = (ViewGroup) parent;
            existingGroup.removeView(child);
        }

        addView(child);
    }

    /**
     * Converts dp to pixels; for example, a height of 50 dp at density 2.0 gives a minimum height
     * of 100 px.
     */
    private final void updateMinimumSize() {
        if (ad == null && adSize != null) {
            Context heightContext = getContext();
            int heightDp = adSize.getHeight();
            DisplayMetrics heightMetrics = heightContext.getResources().getDisplayMetrics();
            setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) heightDp, heightMetrics));

            Context widthContext = getContext();
            int widthDp = adSize.getWidth();
            DisplayMetrics widthMetrics = widthContext.getResources().getDisplayMetrics();
            setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) widthDp, widthMetrics));
        } else {
            setMinimumHeight(0);
            setMinimumWidth(0);
        }
        // Needed so that changed minimums take effect in the next layout pass.
        requestLayout();
    }

    /**
     * Returns the removed ad without destroying it, leaving the caller responsible for it. The
     * field is nulled before updateMinimumSize so that the last ad's size is reserved.
     */
    public final BannerAd clearAd() {
        BannerAd currentAd = ad;
        ad = null;
        removeAllViews();
        cancelLoad();
        updateMinimumSize();
        return currentAd;
    }
}
