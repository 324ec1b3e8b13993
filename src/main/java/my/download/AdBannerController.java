/*
 * Shows banner ads in a host container, loads and shows two rewarded-ad slots, and places a large
 * banner with a four-hour cache. One controller is kept for regular banners and one for fixed-size
 * banners, and getInstance builds or reuses them. Each controller steps through a schedule of
 * parallel type and delay arrays, taken from a remote config. runRefreshCycle acts on the current
 * type: it loads an AdMob banner, shows a bundled house image, or waits and then advances the
 * index. Every scheduled step goes through the single pendingTask on the controller's Handler, so
 * a new schedule always cancels the previous one. The rewarded slots keep their state in static
 * fields, using -1 for not read, -2 for loading, -3 for loaded, -4 for failed, or the time of the
 * last reward.
 */
package my.download;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;

public class AdBannerController {
    /**
     * Bit flags parsed as hex from the first config field. 0x10 selects an inline adaptive size
     * and turns off the scaling in attachBannerView. 0x20 and 0x40 switch to the fixed sizes in
     * createBannerView. The default 16 is 0x10, and a config with no '#' sets it to 1.
     */
    public static int adFlags = 16;
    /**
     * Five density-independent pixels in pixels. It is set together with density the first time
     * either fitAdHeight or applyBackground runs.
     */
    public static int densityPadding;
    /**
     * Display density, left at 0 until it is first read. createAdSize divides by it, so
     * fitAdHeight or applyBackground must run before an adaptive size is built.
     */
    static float density;
    /**
     * True while loadConfig's background fetch runs. In the meantime getInstance applies the
     * cached MainActivity.latestAd instead of starting a second fetch.
     */
    static boolean configLoading;
    /**
     * The regular banner controller. getInstance replaces it when the application changes or when
     * its schedule index has moved off 0.
     */
    private static AdBannerController bannerInstance;
    /**
     * The fixed-size controller, kept under the same replacement rules. initAdsDelayed creates it
     * without a container so that a banner can be preloaded.
     */
    private static AdBannerController dialogInstance;
    /**
     * Large banner that loaded while showBanner had nothing to replace. The next showBanner call
     * shows it and then drops it.
     */
    private static AdView cachedBanner;
    /**
     * SystemClock.uptimeMillis() at the moment cachedBanner was stored. showBanner compares this
     * time against its four-hour limit.
     */
    private static long cachedBannerTime;
    static FirebaseAnalytics analytics;
    /**
     * Ad from loadRewardAd, shown by showRewardAd. It is cleared whenever it is dismissed or fails
     * to show, so each ad is shown at most once.
     */
    private static RewardedAd rewardedAd;
    /**
     * Second rewarded slot, filled by loadInterstitialAd with the same request as rewardedAd.
     * showInterstitialAd and showInterstitial consume it.
     */
    private static RewardedAd interstitialAd;
    /**
     * Uptime at which rewardedAd loaded. loadRewardAd uses it to decide whether a loaded ad is
     * still fresh.
     */
    private static long rewardLoadedAt;
    private static long interstitialLoadedAt;
    static boolean initStarted;
    /**
     * These three key fields are overwritten from config fields 4 to 6 when applyConfig receives
     * enough fields.
     */
    static String adKeyFirst = "YOUR_ADFIT_UNIT_ID_1";
    static String adKeySecond = "YOUR_ADFIT_UNIT_ID_2";
    static String adKeyThird = "YOUR_ADFIT_UNIT_ID_3";
    /**
     * Parallel arrays: types[i] runs with delays[i] milliseconds. With this default pair, index 0
     * loads a banner and reloads it after 30 s, and index 1 is a 500 ms wait type.
     */
    static final int[] defaultRefreshTypes = new int[] {2, 10};
    static final int[] defaultRefreshDelays = new int[] {30000, 500};
    static final int[] koreanRefreshTypes = new int[] {2, 10};
    static final int[] koreanRefreshDelays = new int[] {30000, 500};
    /**
     * The schedule for locales other than Korean. It differs from the default only in its 50 s
     * banner reload delay.
     */
    static final int[] newRefreshTypes = new int[] {2, 10};
    static final int[] newRefreshDelays = new int[] {50000, 500};
    static boolean isKorean;
    /**
     * Maps a "WxH" key to a WeakReference to a placeholder bitmap, so the garbage collector can
     * still reclaim bitmaps nobody displays.
     */
    static HashMap bitmapCache;
    /**
     * -1 means the stored reward time has not been read from preferences yet. getRewardTimestamp
     * replaces it on its first call.
     */
    private static long rewardStatus;
    private static long interstitialStatus;
    private ViewGroup container;
    private ImageView fallbackView;
    private boolean fixedSize;
    private boolean bannerLoaded;
    /**
     * Marks that the house image was already decoded for this banner lifetime. releaseBanner
     * clears it, so a later cycle decodes the image again.
     */
    private boolean fallbackShown;
    private String adUnitId;
    private Activity activity;
    private Application application;
    private Handler handler;
    /**
     * 0 means no width limit. getInstance, createBannerView, createFixedBanner and
     * createFluidBanner set it, and getAdWidth and attachBannerView read it.
     */
    private int maxWidth;
    /**
     * 0 means no height was given. In that case getAdHeight falls back to the dialog dimension and
     * createBannerView uses the plain banner size.
     */
    private int maxHeight;
    private AdView bannerView;
    /**
     * Uptime at which the last banner request was sent, not when it loaded. runRefreshCycle
     * reloads a banner once this is older than the delay at the current index.
     */
    private long lastLoadTime;
    /**
     * The only scheduled step. Every place that schedules one first calls stop() and
     * removeCallbacks on the old task, so two cycles never run side by side.
     */
    private StoppableRunnable pendingTask;
    /**
     * Current position in refreshTypes and refreshDelays. Every reader resets it to 0 when it is
     * outside the arrays, which can happen after parseRefreshConfig installs shorter arrays.
     */
    private int retryIndex;
    private int[] refreshTypes;
    private int[] refreshDelays;
    /**
     * Set by reloadWithFinishFlag. When true, a click on the house image also finishes the
     * activity, but only if that activity is a MainActivity.
     */
    private boolean finishOnClick;
    private AdSize adSize;
    /**
     * Attaches bannerView to the container. It is posted with runOnUiThread from both the load
     * callback and runRefreshCycle, and any exception it throws is swallowed.
     */
    final Runnable refreshRunnable;
    ConnectivityManager connectivity;
    /**
     * Run once on the handler, by flushPending or after a fetched config is applied, and then
     * cleared so it never runs twice.
     */
    Runnable pendingAction;

    static {
        Locale locale = AppUtils.getAppLocale();
        // Counts as Korean when either the language is "ko" or the country is "kr". Only Korean
        // instances load the remote config in getInstance.
        isKorean = "ko".equalsIgnoreCase(locale.getLanguage()) || "kr".equalsIgnoreCase(locale.getCountry());
        bitmapCache = new HashMap();
        rewardStatus = -1L;
        interstitialStatus = -1L;
    }

    {
        // The no-argument Handler binds to the looper of the thread that builds the controller, so
        // every pendingTask runs on that thread.
        handler = new Handler();
        refreshTypes = defaultRefreshTypes;
        refreshDelays = defaultRefreshDelays;
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    AdBannerController.this.attachBannerView();
                } catch (Exception e) {
                }
            }
        };
    }

    public static final void cleanup(Activity activity) {
    }

    static void loadRewardIfOnline(Activity activity) {
        // The fourth colon-separated field of adSettings is the value passed to isRewardAllowed.
        // It is 0 when the field is missing or does not parse.
        String[] parts = MainActivity.adSettings.split(":");
        int countryCode = parts.length > 3 ? AppUtils.parseIntOr(parts[3], 0) : 0;
        if (TtsSettingsController.isRewardAllowed(countryCode, activity)) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            // A reward ad is preloaded only when an active connection exists and the Wi-Fi network
            // also reports that it is connected.
            if (active != null && active.isConnected() && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                loadRewardAd(activity);
            }
        }
    }

    static void initAdsDelayed(Activity activity) {
        // Runs only once, while no fixed-size controller exists. It creates one with a null
        // container, and one second later starts its cycle so the banner loads before any
        // container is attached.
        if (dialogInstance == null) {
            AdBannerController controller = getInstance(activity, null, true);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> refreshNow(controller), 1000L);
        }
    }

    private static void refreshNow(AdBannerController controller) {
        controller.flushPending();
    }

    static void clearBitmapCache() {
        bitmapCache.clear();
    }

    /**
     * Sizes the banner: full width or getAdWidth(), and the given height or getAdHeight() when
     * height is 0 or less. Existing layout params are reused. Otherwise new ones matching the
     * container type are made. Any container that is not a RelativeLayout is cast to LinearLayout,
     * so the container must be one of the two.
     */
    private void applyLayoutParams(View view, boolean fillWidth, int height) {
        ViewGroup.LayoutParams existing = view.getLayoutParams();
        if (existing != null) {
            existing.width = fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : getAdWidth();
            existing.height = height > 0 ? height : getAdHeight();
            view.setLayoutParams(existing);
            if (container instanceof RelativeLayout) {
                ((RelativeLayout) container).setGravity(Gravity.CENTER);
            } else {
                ((LinearLayout) container).setGravity(Gravity.CENTER);
            }
        } else if (container instanceof RelativeLayout) {
            int width = fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : getAdWidth();
            int h = height > 0 ? height : getAdHeight();
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, h);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            ((RelativeLayout) container).setGravity(Gravity.CENTER);
            view.setLayoutParams(rlp);
        } else {
            int width = fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : getAdWidth();
            int h = height > 0 ? height : getAdHeight();
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, h);
            llp.gravity = Gravity.CENTER;
            ((LinearLayout) container).setGravity(Gravity.CENTER);
            view.setLayoutParams(llp);
        }
    }

    /**
     * Fits a 320x50 shape inside the reference box without changing its shape. For example, a
     * 640x120 box gives scale = min(2.0, 2.4) = 2.0, which makes the image 640x100. Fixed-size
     * controllers use the dimension resources as the box, and others use getAdWidth and
     * getAdHeight.
     */
    private void scaleLayoutParams(View view) {
        ViewGroup.LayoutParams existing = view.getLayoutParams();
        Resources res = activity.getResources();
        int refWidth;
        int refHeight;
        if (fixedSize) {
            refWidth = res.getDimensionPixelSize(R.dimen.maru_adbox_minwidth);
            refHeight = res.getDimensionPixelSize(R.dimen.maru_adbox_height);
        } else {
            refWidth = getAdWidth();
            refHeight = getAdHeight();
        }
        float scale = Math.min(refWidth / 320.0f, refHeight / 50.0f);
        int adWidth = (int) (320.0f * scale);
        int adHeight = (int) (50.0f * scale);
        if (existing != null) {
            existing.width = adWidth;
            existing.height = adHeight;
            view.setLayoutParams(existing);
            if (container instanceof RelativeLayout) {
                ((RelativeLayout) container).setGravity(Gravity.CENTER);
            } else {
                ((LinearLayout) container).setGravity(Gravity.CENTER);
            }
        } else if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(adWidth, adHeight);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            view.setLayoutParams(rlp);
            ((RelativeLayout) container).setGravity(Gravity.CENTER);
        } else {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(adWidth, adHeight);
            llp.gravity = Gravity.CENTER;
            ((LinearLayout) container).setGravity(Gravity.CENTER);
            view.setLayoutParams(llp);
        }
    }

    public static boolean showRewardAd(final Activity activity, final Runnable onReward) {
        if (rewardedAd == null) {
            return false;
        }
        // A one-element array, so the anonymous listener can set the flag. The reward is granted
        // on dismissal, and only if the earned callback fired before it.
        final boolean[] earned = new boolean[1];
        rewardedAd.setAdEventCallback(new RewardedAdEventCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAd = null;
                if (earned[0]) {
                    // The reward time replaces the status code in memory and is also saved to
                    // preferences, where getRewardTimestamp reads it after a restart.
                    rewardStatus = System.currentTimeMillis();
                    SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("admob_reward", rewardStatus);
                    editor.apply();
                    onReward.run();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                rewardedAd = null;
                rewardStatus = -4L;
            }
        });
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                earned[0] = true;
            }
        });
        return true;
    }

    /**
     * Sends "purchase" when isPurchase is true and "ad_impression" otherwise. ad_unit_name is "d"
     * for fixed-size banners and "a" for regular ones. FirebaseAnalytics is created on the first
     * call, and any exception is dropped so that logging never breaks ad display.
     */
    private static void logAdEvent(Context context, String platform, String adFormat, boolean isPurchase, boolean fixedSize) {
        try {
            if (analytics == null) {
                analytics = FirebaseAnalytics.getInstance(context);
            }
            Bundle params = new Bundle();
            params.putString("ad_platform", platform);
            params.putString("screen_class", String.valueOf(MainActivity.dirCount));
            params.putString("ad_unit_name", fixedSize ? "d" : "a");
            if (adFormat != null) {
                params.putString("ad_format", adFormat);
            }
            FirebaseAnalytics target = analytics;
            String eventName = isPurchase ? "purchase" : "ad_impression";
            target.logEvent(eventName, params);
        } catch (Exception ignored) {
        }
    }

    public static boolean showInterstitialAd(final Activity activity, final Runnable onReward, final Dialog dialog) {
        // With no loaded ad the dialog is dismissed at once, and false tells the caller that
        // nothing was shown.
        if (interstitialAd == null) {
            AppUtils.dismissQuietly(dialog);
            return false;
        }
        final boolean[] earned = new boolean[1];
        interstitialAd.setAdEventCallback(new RewardedAdEventCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                // Only a reward that was earned while the activity is still alive shows the dialog
                // again and runs onReward. If onReward throws, the dialog is dismissed before the
                // error is rethrown.
                if (earned[0] && !activity.isDestroyed() && !activity.isFinishing()) {
                    AppUtils.applyLocale(activity);
                    activity.runOnUiThread(dialog::show);
                    try {
                        onReward.run();
                    } catch (Throwable e) {
                        AppUtils.dismissQuietly(dialog);
                        throw e;
                    }
                }
                // Runs on every dismissal, whether or not the reward was earned, so the dialog is
                // dismissed once onReward has returned.
                AppUtils.dismissQuietly(dialog);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                interstitialAd = null;
                interstitialStatus = -4L;
                AppUtils.dismissQuietly(dialog);
            }
        });
        // The dialog is hidden, not dismissed, so it can be shown again after the ad. Both failure
        // paths still dismiss it.
        dialog.hide();
        interstitialAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                earned[0] = true;
            }
        });
        return true;
    }

    /**
     * Shows the loaded "interstitial" on its own, with no dialog to hide and no reward action.
     * Without a loaded one, a load starts for the next call.
     */
    public static boolean showInterstitial(final Activity activity) {
        if (interstitialAd == null) {
            loadInterstitialAd(activity);
            return false;
        }
        // These callbacks only clear the slot and leave interstitialStatus at -3.
        // loadInterstitialAd still starts a new load, because it also requires a non-null ad.
        interstitialAd.setAdEventCallback(new RewardedAdEventCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                interstitialAd = null;
            }
        });
        interstitialAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
            }
        });
        return true;
    }

    /**
     * Detaches the banner from any parent, sizes it, and resets its scale. It then scales only
     * when neither 0x10 nor 0x20 is set and dirCount is 10 or more. A banner wider than the screen
     * is scaled down. For example, maxWidth 1456 on a 1080-pixel screen gives 0.742. A fixed-size
     * banner may be scaled up to fill its container.
     */
    private void attachBannerView() {
        if (bannerView == null) {
            return;
        }
        removeFromParent(bannerView);
        applyLayoutParams(bannerView, false, 0);
        bannerView.setScaleX(1.0f);
        bannerView.setScaleY(1.0f);
        if ((adFlags & 0x10) == 0 && (adFlags & 0x20) == 0 && MainActivity.dirCount >= 10) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            if (maxWidth > screenWidth) {
                float scale = screenWidth * 1.0f / maxWidth;
                bannerView.setScaleX(scale);
                bannerView.setScaleY(scale);
            } else if (fixedSize) {
                int containerWidth = container.getWidth();
                int containerHeight = container.getHeight();
                // A container that has not been measured yet reports 0. The topmost view's size is
                // then used instead, so the scale is not computed from zero.
                if (containerWidth == 0 || containerHeight == 0) {
                    View rootView = findRootView(container);
                    containerWidth = rootView.getWidth();
                    containerHeight = rootView.getHeight();
                }
                float scale = Math.min(containerWidth * 1.0f / getAdWidth(), containerHeight * 1.0f / getAdHeight());
                if (scale > 1.0f) {
                    bannerView.setScaleX(scale);
                    bannerView.setScaleY(scale);
                }
            }
        }
        // The view is added only when it is not already the first child. When it is, a relayout is
        // enough, and a container that shows something else is emptied first.
        if (container.getChildCount() == 0) {
            container.addView(bannerView);
        } else if (container.getChildAt(0) == bannerView) {
            container.requestLayout();
        } else {
            container.removeAllViews();
            container.addView(bannerView);
        }
    }

    /**
     * Replaces whatever the container shows with the house image, sized to the 320:50 shape by
     * scaleLayoutParams.
     */
    private void showFallbackImage() {
        removeFromParent(fallbackView);
        scaleLayoutParams(fallbackView);
        container.removeAllViews();
        container.addView(fallbackView);
        container.requestLayout();
    }

    /**
     * Does nothing for null or for a view without a parent. The parent is assumed to be a
     * ViewGroup.
     */
    static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Releases both controllers and drops them, so the next getInstance call builds fresh ones
     * with an index of 0.
     */
    public static void destroyInstances() {
        if (bannerInstance != null) {
            bannerInstance.releaseBanner();
            bannerInstance = null;
        }
        if (dialogInstance != null) {
            dialogInstance.releaseBanner();
            dialogInstance = null;
        }
    }

    public static void shutdown() {
        destroyInstances();
    }

    /**
     * Uses maxHeight only for a regular controller that has one. Otherwise it uses the dialog
     * height dimension minus 2 pixels.
     */
    private int getAdHeight() {
        if (!fixedSize && maxHeight > 0) {
            return maxHeight;
        }
        return activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height_dialog) - 2;
    }

    /**
     * A fixed-size controller always uses the minimum width dimension. Otherwise, without
     * maxWidth, the first positive width among container, decor view and display is used. With
     * maxWidth and a measured container, the larger of the two is taken, because fixedSize is
     * false at this point. Every result is at least minWidth, so minimum 300, container 1080 and
     * maxWidth 728 give 1080.
     */
    private int getAdWidth() {
        if (fixedSize) {
            return activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_minwidth);
        }
        int minWidth = activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_minwidth);
        int containerWidth = container == null ? 0 : container.getWidth();
        if (maxWidth <= 0) {
            if (containerWidth > 0) {
                return Math.max(minWidth, containerWidth);
            }
            int decorWidth = activity.getWindow().getDecorView().getWidth();
            if (decorWidth > 0) {
                return Math.max(minWidth, decorWidth);
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            return Math.max(minWidth, display.getWidth());
        }
        if (containerWidth > 0) {
            return Math.max(minWidth, fixedSize ? Math.min(containerWidth, maxWidth) : Math.max(containerWidth, maxWidth));
        }
        return Math.max(minWidth, maxWidth);
    }

    private AdSize createAdSize() {
        // Converts pixels to dp by truncation. For example, 1080 pixels at density 3.0 give 360
        // dp.
        int dp = (int) (getAdWidth() / density);
        int dh = (int) (getAdHeight() / density);
        return AdSize.getInlineAdaptiveBannerAdSize(dp, dh);
    }

    /**
     * Sets the container height and returns it. In landscape with dirCount under 10, the container
     * takes full width and the dimension height. Otherwise it takes the display width and a 50:320
     * height capped at 91 dp. For example, width 1080 at density 3: 1080*50/320 = 168 in integer
     * division, /3 = 56 dp, which stays under 91, and 56*3 gives 168 pixels.
     */
    public static final int fitAdHeight(ViewGroup container, Activity activity) {
        if (density == 0.0f) {
            density = activity.getResources().getDisplayMetrics().density;
            densityPadding = (int) (5.0f * density);
        }
        int height;
        ViewGroup.LayoutParams params;
        if (MainActivity.dirCount < 10 && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = container.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            params = container.getLayoutParams();
            params.width = width;
            int scaledHeight = Math.round(width * 50 / 320 / density);
            height = Math.round(Math.min(91, scaledHeight) * density);
        }
        params.height = height;
        container.setLayoutParams(params);
        return params.height;
    }

    /**
     * Makes the container full width with the standard ad box height and returns that height in
     * pixels.
     */
    public static final int sizeToFullWidth(ViewGroup container, Activity activity) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
        container.setLayoutParams(params);
        return params.height;
    }

    /**
     * Climbs parents while they are Views and returns the topmost View, which is the view itself
     * when it has no View parent.
     */
    private View findRootView(View view) {
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof View) {
            return findRootView((View) parent);
        }
        return view;
    }

    public static final AdBannerController getInstance(Activity activity, ViewGroup container, boolean fixedSize) {
        AdBannerController instance;
        if (fixedSize) {
            if (dialogInstance == null) {
                dialogInstance = new AdBannerController();
                dialogInstance.resetRetry(activity);
            } else if (dialogInstance.application != activity.getApplication() || dialogInstance.retryIndex != 0) {
                dialogInstance.releaseBanner();
                dialogInstance = new AdBannerController();
                dialogInstance.resetRetry(activity);
            } else {
                dialogInstance.maxWidth = 0;
            }
            instance = dialogInstance;
            instance.fixedSize = true;
        } else {
            if (bannerInstance == null) {
                bannerInstance = new AdBannerController();
                bannerInstance.resetRetry(activity);
            } else if (bannerInstance.application != activity.getApplication() || bannerInstance.retryIndex != 0) {
                bannerInstance.releaseBanner();
                bannerInstance = new AdBannerController();
                bannerInstance.resetRetry(activity);
            }
            instance = bannerInstance;
        }
        instance.application = activity.getApplication();
        // Locales other than Korean always get the 50 s schedule and never load the remote config.
        // Korean ones choose by adMode, and then either fetch the config or, while a fetch is
        // running, apply the cached one.
        if (!isKorean) {
            instance.refreshTypes = newRefreshTypes;
            instance.refreshDelays = newRefreshDelays;
        } else {
            if (MainActivity.adMode == 0) {
                instance.refreshTypes = koreanRefreshTypes;
                instance.refreshDelays = koreanRefreshDelays;
            } else {
                instance.refreshTypes = defaultRefreshTypes;
                instance.refreshDelays = defaultRefreshDelays;
            }
            if (!configLoading) {
                instance.loadConfig(activity);
            } else if (MainActivity.latestAd != null) {
                try {
                    String[] parts = MainActivity.latestAd.split("/");
                    // latestAd holds "hourKey/config". The part after the slash is the config, and
                    // a malformed value is ignored, which leaves the schedule as it was.
                    instance.applyConfig(parts[1]);
                } catch (Exception ignored) {
                }
            }
        }
        instance.setup(activity, container, fixedSize);
        // A positive "width" extra sets maxWidth. When dirCount is 10 or more, the value is capped
        // at 728 dp or the screen width, whichever is smaller. For example, density 2.625 gives
        // 1911 pixels, which a 1080-pixel screen lowers to 1080.
        int maxW = activity.getIntent().getIntExtra("width", 0);
        if (maxW > 0) {
            if (MainActivity.dirCount >= 10) {
                instance.maxWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int) (density * 728.0f));
            } else {
                instance.maxWidth = maxW;
            }
        }
        return instance;
    }

    /**
     * Cancels the current step and schedules nothing while no activity is open. Without force it
     * returns when the index is 0, when the current type equals the first type, or when it differs
     * from refreshType. After refreshDelays at the current index, the task resets the index to 0
     * and reruns the cycle.
     */
    private void scheduleRefresh(final int refreshType, boolean force) {
        if (pendingTask != null) {
            pendingTask.stop();
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        if (!ActivityTracker.hasOpenActivities()) {
            return;
        }
        if (retryIndex < 0 || retryIndex >= refreshTypes.length) {
            retryIndex = 0;
        }
        if (!force) {
            if (retryIndex == 0) {
                return;
            }
            if (retryIndex < refreshTypes.length && refreshTypes[retryIndex] == refreshTypes[0]
                    || refreshTypes[retryIndex] != refreshType) {
                return;
            }
        }
        // The delay index is captured now, because retryIndex can change before the task is
        // posted.
        int delayIdx = retryIndex;
        pendingTask = new StoppableRunnable() {
            private boolean stopped;

            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                retryIndex = 0;
                runRefreshCycle();
            }

            @Override
            public void stop() {
                stopped = true;
            }
        };
        handler.postDelayed(pendingTask, refreshDelays[delayIdx]);
    }

    /**
     * Called by the wait step with type 10. It moves to the next index only if the current type
     * still matches. For example, schedule "10:0.5:2:30" waits 500 ms at index 0, moves to index 1
     * and loads a banner.
     */
    private void onRefreshTick(int refreshType) {
        if (pendingTask != null) {
            pendingTask.stop();
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        if (!ActivityTracker.hasOpenActivities()) {
            return;
        }
        if (retryIndex < 0 || retryIndex >= refreshTypes.length) {
            retryIndex = 0;
        }
        if (refreshTypes[retryIndex] != refreshType) {
            return;
        }
        retryIndex++;
        runRefreshCycle();
    }

    /**
     * Stores the activity and container for later steps, and paints a non-null container black
     * until an ad or a placeholder replaces it.
     */
    private void setup(Activity activity, ViewGroup container, boolean fixedSize) {
        this.activity = activity;
        this.container = container;
        if (container != null) {
            container.setBackgroundColor(Color.BLACK);
        }
        this.fixedSize = fixedSize;
    }

    /**
     * Picks the banner size and ad unit, but does not load anything. loadBannerAd uses adSize and
     * adUnitId later. The SDK is initialised first, because ensureInit only starts that once.
     */
    private AdView createBannerView() {
        ensureInit(activity);
        AdView view = new AdView(activity);
        AdSize bannerSize;
        if ((adFlags & 0x10) != 0) {
            bannerSize = createAdSize();
        } else if ((adFlags & 0x20) == 0 && (adFlags & 0x40) == 0) {
            if (fixedSize) {
                bannerSize = AdSize.BANNER;
            } else if (maxHeight <= 0 || density <= 0.0f) {
                bannerSize = AdSize.BANNER;
            } else {
                int dp = Math.round(maxHeight / density);
                if (MainActivity.dirCount >= 10) {
                    bannerSize = AdSize.LEADERBOARD;
                    maxWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int) (density * 728.0f));
                } else if (dp >= 60) {
                    int w = getAdWidth();
                    if (w > 0 && w / density < 468.0f) {
                        bannerSize = AdSize.BANNER;
                        float scale = w / density / 320.0f;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    } else {
                        bannerSize = AdSize.FULL_BANNER;
                    }
                } else {
                    bannerSize = AdSize.BANNER;
                }
            }
        } else if (fixedSize) {
            bannerSize = AdSize.BANNER;
        } else {
            bannerSize = new AdSize(468, 60);
        }
        adSize = bannerSize;
        adUnitId = fixedSize ? "YOUR_DIALOG_BANNER_AD_UNIT_ID" : "YOUR_BANNER_AD_UNIT_ID";
        return view;
    }

    /**
     * Builds the house image view with a click that opens the store page. If no activity can open
     * it, a toast is shown instead. Any failure leaves fallbackView null, and runRefreshCycle
     * reads that as having no house image.
     */
    private void loadFallbackBanner() {
        try {
            fallbackView = new ImageView(activity);
            fallbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=my.secwatch"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    try {
                        AdBannerController.this.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(AdBannerController.this.activity, R.string.est_error, Toast.LENGTH_SHORT).show();
                    }
                    try {
                        if (AdBannerController.this.finishOnClick && AdBannerController.this.activity instanceof MainActivity) {
                            AdBannerController.this.activity.finish();
                        }
                    } catch (Exception e) {
                    }
                }
            });
            BitmapFactory.Options options = new BitmapFactory.Options();
            Resources res = activity.getResources();
            InputStream is = res.openRawResource(R.drawable.myad5);
            // Decodes in two passes once the container has a height. The first pass reads only the
            // bounds. The stream is then rewound, or reopened if it cannot be reset, and
            // inSampleSize becomes outHeight / containerHeight, with a minimum of 1. For example,
            // a 300-pixel-high image in a 140-pixel container gives 2.
            if (container.getHeight() > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                if (!is.markSupported()) {
                    is.close();
                    is = res.openRawResource(R.drawable.myad5);
                } else {
                    is.reset();
                }
                options.inSampleSize = Math.max(1, options.outHeight / container.getHeight());
            }
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel and has no alpha, which is enough for the opaque
            // banner image.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            fallbackView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            fallbackView.setBackgroundResource(R.drawable.selector_myad5);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            fallbackView.setImageBitmap(bitmap);
        } catch (Throwable ignored) {
            fallbackView = null;
        }
    }

    /**
     * The static counterpart used by showBanner. It loads a different image stretched to fill the
     * parent, and its click never finishes the activity. Errors are swallowed, and the view is
     * added only as the last step, so the parent is left unchanged on failure.
     */
    private static void addFallbackBanner(Context context, ViewGroup parent) {
        try {
            ImageView image = new ImageView(context);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=my.secwatch"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.est_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            BitmapFactory.Options options = new BitmapFactory.Options();
            Resources res = context.getResources();
            InputStream is = res.openRawResource(R.drawable.myad6);
            if (parent.getHeight() > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                if (!is.markSupported()) {
                    is.close();
                    is = res.openRawResource(R.drawable.myad6);
                } else {
                    is.reset();
                }
                options.inSampleSize = Math.max(1, options.outHeight / parent.getHeight());
            }
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setBackgroundResource(R.drawable.selector_myad5);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            image.setImageBitmap(bitmap);
            image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            parent.addView(image);
        } catch (Throwable ignored) {
        }
    }

    public static boolean loadRewardAd(final Activity activity) {
        ensureInit(activity);
        // A loaded ad is kept for up to an hour
        if (rewardedAd != null && rewardStatus == -3L
                && SystemClock.uptimeMillis() - rewardLoadedAt < 3600000L) {
            // false means a fresh ad is already loaded and no request was made. true means a load
            // was started, or failed at once and left the status at -4.
            return false;
        }
        // Marks the slot as loading until one of the callbacks sets -3 or -4.
        rewardStatus = -2L;
        try {
            RewardedAd.load(new AdRequest.Builder("YOUR_REWARDED_AD_UNIT_ID").build(),
                    new AdLoadCallback<RewardedAd>() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardedAd = ad;
                            rewardStatus = -3L;
                            rewardLoadedAt = SystemClock.uptimeMillis();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            rewardedAd = null;
                            rewardStatus = -4L;
                        }
                    });
        } catch (IllegalStateException e) {
            rewardedAd = null;
            rewardStatus = -4L;
        }
        return true;
    }

    public static boolean loadInterstitialAd(final Activity activity) {
        ensureInit(activity);
        // Same freshness rule as loadRewardAd, but with its own slot, status and load time.
        if (interstitialAd != null && interstitialStatus == -3L
                && SystemClock.uptimeMillis() - interstitialLoadedAt < 3600000L) {
            return false;
        }
        interstitialStatus = -2L;
        try {
            RewardedAd.load(new AdRequest.Builder("YOUR_REWARDED_AD_UNIT_ID").build(),
                    new AdLoadCallback<RewardedAd>() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            interstitialAd = ad;
                            interstitialStatus = -3L;
                            interstitialLoadedAt = SystemClock.uptimeMillis();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            interstitialAd = null;
                            interstitialStatus = -4L;
                        }
                    });
        } catch (IllegalStateException e) {
            interstitialAd = null;
            interstitialStatus = -4L;
        }
        return true;
    }

    /**
     * Cancels the scheduled step and destroys the AdView, so the next cycle creates a new banner.
     * It also lets the house image be decoded again.
     */
    private void releaseBanner() {
        stopRefresh();
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        fallbackShown = false;
    }

    static void ensureInit(Activity activity) {
        initOnce(activity, false);
    }

    /**
     * Uses a placeholder bitmap of maxWidth by getAdHeight() as the container background. A zero
     * width becomes the display width. If the bitmap cannot be made, a solid color chosen by
     * themeFlags is used instead.
     */
    private void applyBackground() {
        try {
            Resources res = activity.getResources();
            if (density == 0.0f) {
                density = res.getDisplayMetrics().density;
                densityPadding = (int) (5.0f * density);
            }
            Bitmap bitmap = createPlaceholderBitmap(activity, maxWidth, getAdHeight());
            if (bitmap != null && container != null) {
                container.setBackground(new BitmapDrawable(res, bitmap));
                return;
            }
        } catch (Throwable ignored) {
        }
        if (container != null) {
            if ((MainActivity.themeFlags & 0xff00) == 256) {
                container.setBackground(new ColorDrawable(0xFFCFCFCF));
            } else {
                container.setBackground(new ColorDrawable(Color.BLACK));
            }
        }
    }

    /**
     * Only the first call starts SDK initialisation in the background. A later call with delayed
     * set goes straight to initAdsDelayed on the UI thread, and a later call without it does
     * nothing.
     */
    static void initOnce(final Activity activity, final boolean delayed) {
        if (!initStarted) {
            initStarted = true;
            AppUtils.runInBackground(() -> requestInit(activity, delayed), null);
        } else if (delayed) {
            activity.runOnUiThread(() -> onInitDone(activity));
        }
    }

    private static void onInitDone(Activity activity) {
        initAdsDelayed(activity);
    }

    private static void requestInit(Activity activity, boolean delayed) {
        MobileAds.initialize(activity, new InitializationConfig.Builder("YOUR_ADMOB_APP_ID").build(), status -> onAdsInitialized(delayed, activity, status));
    }

    /**
     * The preload after initialisation runs only for delayed callers, and it is moved to the UI
     * thread because it builds views and Handlers.
     */
    private static void onAdsInitialized(boolean delayed, Activity activity, InitializationStatus status) {
        if (delayed) {
            activity.runOnUiThread(() -> onInitComplete(activity));
        }
    }

    private static void onInitComplete(Activity activity) {
        initAdsDelayed(activity);
    }

    /**
     * Reads the stored reward time only while the status is -1, giving 0 if none was ever saved.
     * After that it returns the in-memory value, which can be a status code from -2 to -4 while a
     * load is running or after one failed.
     */
    public static long getRewardTimestamp(Context context) {
        if (rewardStatus == -1L) {
            SharedPreferences prefs = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
            rewardStatus = prefs.getLong("admob_reward", 0L);
        }
        return rewardStatus;
    }

    /**
     * Returns the status code only. It is -1 until the first load.
     */
    public static long getInterstitialTimestamp() {
        return interstitialStatus;
    }

    public static boolean showBanner(ViewGroup container, Activity activity) {
        int ls = activity.getResources().getInteger(LayoutSizes.sSize);
        // Banners are drawn at double scale when the layout size integer is 10 or more.
        float scaleFactor = ls < 10 ? 1.0f : 2.0f;
        boolean usedCache = false;
        // A banner loaded earlier is reused for up to four hours
        if (cachedBanner != null && SystemClock.uptimeMillis() - cachedBannerTime < 14400000L) {
            removeFromParent(cachedBanner);
            container.removeAllViews();
            cachedBanner.setScaleX(scaleFactor);
            cachedBanner.setScaleY(scaleFactor);
            container.addView(cachedBanner);
            cachedBanner = null;
            cachedBannerTime = 0L;
            usedCache = true;
        } else {
            addFallbackBanner(activity, container);
            cachedBanner = null;
        }

        // A new large banner is always requested. When it loads, it replaces the house image on
        // the UI thread. It is cached for the next call instead if a cached banner was already
        // shown, or if the activity is finishing or destroyed.
        final AdView banner = new AdView(activity);
        try {
            final boolean hadCache = usedCache;
            banner.loadAd(new BannerAdRequest.Builder("YOUR_LARGE_BANNER_AD_UNIT_ID", AdSize.LARGE_BANNER).build(), new AdLoadCallback<BannerAd>() {
                @Override
                public void onAdLoaded(BannerAd bannerAd) {
                    if (hadCache || activity.isFinishing() || activity.isDestroyed()) {
                        cachedBanner = banner;
                        cachedBannerTime = SystemClock.uptimeMillis();
                    } else {
                        activity.runOnUiThread(() -> {
                            container.removeAllViews();
                            banner.setScaleX(scaleFactor);
                            banner.setScaleY(scaleFactor);
                            container.addView(banner);
                        });
                    }
                    logAdEvent(activity, "admob", String.valueOf(AdSize.LARGE_BANNER), false, false);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                }
            });
            // true only means the request was sent. A load failure leaves the container as it is.
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Makes one retry, either after 100 ms on a failed load or after 1 s when loadAd throws
     * IllegalStateException. sleepQuietly blocks whichever thread is running at that point. On
     * success the banner is attached through refreshRunnable, but only when both a container and
     * bannerView exist.
     */
    private void loadBannerAd(final AdView banner, final int retry) {
        try {
            banner.loadAd(new BannerAdRequest.Builder(adUnitId, adSize).build(), new AdLoadCallback<BannerAd>() {
                @Override
                public void onAdLoaded(BannerAd bannerAd) {
                    bannerLoaded = true;
                    if (container != null && bannerView != null) {
                        activity.runOnUiThread(refreshRunnable);
                    }
                    logAdEvent(activity, "admob", String.valueOf(bannerAd.getAdSize()), false, fixedSize);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    bannerLoaded = false;
                    if (retry == 0) {
                        AppUtils.sleepQuietly(100L);
                        loadBannerAd(banner, 1);
                    }
                }
            });
            // Records when the request was sent. runRefreshCycle compares this time against the
            // current delay to decide when to reload.
            lastLoadTime = SystemClock.uptimeMillis();
        } catch (IllegalStateException e) {
            if (retry == 0) {
                AppUtils.sleepQuietly(1000L);
                loadBannerAd(banner, 1);
            }
        }
    }

    public void stopRefresh() {
        if (pendingTask != null) {
            pendingTask.stop();
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

    /**
     * Requires a container, which a controller preloaded by initAdsDelayed does not have.
     */
    public int getContainerHeight() {
        return container.getHeight();
    }

    void resetRetry(Activity activity) {
        retryIndex = 0;
    }

    /**
     * Starts a cycle with finishOnClick cleared, then hands pendingAction to the handler once.
     */
    public void flushPending() {
        reloadWithFinishFlag(false);
        if (pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            handler.post(action);
        }
    }

    /**
     * The background is set before the cycle, so the placeholder shows while the banner loads.
     */
    public void reloadWithFinishFlag(boolean finish) {
        finishOnClick = finish;
        applyBackground();
        runRefreshCycle();
    }

    private void runRefreshCycle() {
        if (retryIndex < 0 || retryIndex >= refreshTypes.length) {
            retryIndex = 0;
        }
        // Clears any padding so the banner or house image can fill the container.
        if (container != null) {
            container.setPadding(0, 0, 0, 0);
        }
        try {
            // Type % 100: 2 loads an AdMob banner, 9 shows the house ad, anything else waits for the network
            int refreshType = refreshTypes[retryIndex];
            // Creates and loads a banner on the first pass. After that it reloads the banner while
            // it has not loaded, or once it is older than the delay at the current index. For
            // example, with 30000 ms, a cycle 31 s after the last request sends a new one. An
            // already loaded banner is attached straight away.
            if (refreshType % 100 == 2) {
                if (bannerView == null) {
                    bannerView = createBannerView();
                    loadBannerAd(bannerView, 0);
                } else if (!bannerLoaded || SystemClock.uptimeMillis() - lastLoadTime > refreshDelays[retryIndex]) {
                    loadBannerAd(bannerView, 0);
                }
                if (bannerLoaded && container != null) {
                    activity.runOnUiThread(refreshRunnable);
                }
            } else if (refreshType % 100 == 9) {
                if (!fallbackShown) {
                    fallbackShown = true;
                    loadFallbackBanner();
                }
                if (fallbackView != null) {
                    showFallbackAndSchedule();
                } else {
                    // If the house image could not be decoded, the cycle starts again from index
                    // 0.
                    retryIndex = 0;
                    runRefreshCycle();
                }
            } else if (!isNetworkConnected(activity)) {
                // When offline, the house image is shown. The forced schedule set by
                // showFallbackAndSchedule is then cancelled and replaced by a 5 s poll. The poll
                // resets the index to 0 once a connection is back and reruns the cycle either way.
                if (!fallbackShown) {
                    fallbackShown = true;
                    loadFallbackBanner();
                }
                if (fallbackView != null) {
                    showFallbackAndSchedule();
                }
                if (pendingTask != null) {
                    pendingTask.stop();
                    handler.removeCallbacks(pendingTask);
                    pendingTask = null;
                }
                pendingTask = new StoppableRunnable() {
                    boolean stopped;

                    @Override
                    public void run() {
                        if (stopped) {
                            return;
                        }
                        if (isNetworkConnected(activity)) {
                            retryIndex = 0;
                        }
                        runRefreshCycle();
                    }

                    @Override
                    public void stop() {
                        stopped = true;
                    }
                };
                handler.postDelayed(pendingTask, 5000L);
            } else {
                // When online, every other type waits a fixed 500 ms, whatever its own delay
                // value, and then ticks with type 10.
                if (pendingTask != null) {
                    pendingTask.stop();
                    handler.removeCallbacks(pendingTask);
                    pendingTask = null;
                }
                pendingTask = new StoppableRunnable() {
                    boolean stopped;

                    @Override
                    public void run() {
                        if (stopped) {
                            return;
                        }
                        onRefreshTick(10);
                    }

                    @Override
                    public void stop() {
                        stopped = true;
                    }
                };
                handler.postDelayed(pendingTask, 500L);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The ConnectivityManager is fetched once and reused. A missing or disconnected active network
     * counts as offline.
     */
    private boolean isNetworkConnected(Context context) {
        if (connectivity == null) {
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /**
     * Showing the house image always schedules the next step, forced so that scheduleRefresh
     * ignores its type checks.
     */
    private void showFallbackAndSchedule() {
        showFallbackImage();
        scheduleRefresh(9, true);
    }

    // Config is "flags#configA#configB[#ratio[#keys]]"; ratio (out of 10) picks configA
    private boolean applyConfig(String value) {
        // The flags field is hex, and a non-numeric value throws to the caller. With five or six
        // fields, key field 4 is copied to all three keys. With seven or more, fields 4 to 6 are
        // used in turn.
        String[] parts = value.split("#");
        if (parts.length > 1) {
            adFlags = Integer.parseInt(parts[0], 16);
            if (parts.length >= 4) {
                if (parts.length > 6) {
                    adKeyFirst = parts[4];
                    adKeySecond = parts[5];
                    adKeyThird = parts[6];
                } else if (parts.length > 4) {
                    adKeyFirst = parts[4];
                    adKeySecond = parts[4];
                    adKeyThird = parts[4];
                }
                // A ratio that does not parse counts as 10. Otherwise the last digit of uptime
                // decides. For example, ratio 3 picks configA when uptime % 10 is 0, 1 or 2, so
                // about 30% of the time.
                int ratio = 10;
                try {
                    ratio = Integer.parseInt(parts[3], 10);
                } catch (Exception e) {
                }
                if (ratio == 0) {
                    value = parts[2];
                } else if (ratio == 10) {
                    value = parts[1];
                } else {
                    if (SystemClock.uptimeMillis() % 10L < ratio) {
                        value = parts[1];
                    } else {
                        value = parts[2];
                    }
                }
            } else if (MainActivity.adMode == 0) {
                value = parts[1];
            } else {
                value = parts[2];
            }
        } else {
            // A value with no '#' sets flags to 1 and is parsed whole as the schedule. The "-"
            // marker written by loadConfig takes this path.
            adFlags = 1;
        }
        return parseRefreshConfig(value);
    }

    // Config is "type:seconds" pairs; returns true when the first type stays the same
    private boolean parseRefreshConfig(String config) {
        // An odd token count returns false and leaves the schedule unchanged. This is what happens
        // to "-".
        String[] tokens = config.split(":");
        if (tokens.length % 2 != 0) {
            return false;
        }
        int[] types = new int[tokens.length / 2];
        int[] delays = new int[tokens.length / 2];
        for (int i = 0; i < tokens.length; i += 2) {
            // A type that does not parse becomes 2 and a time that does not parse becomes 1 s.
            // Times are seconds converted to milliseconds, so "2:30:10:0.5" gives types {2,10} and
            // delays {30000,500}.
            types[i / 2] = AppUtils.parseIntOr(tokens[i], 2);
            delays[i / 2] = (int) (AppUtils.parseFloatOr(tokens[i + 1], 1) * 1000.0f);
        }
        // Compared before the arrays are replaced. The caller restarts the cycle only when the
        // first type changed.
        boolean sameType = (refreshTypes[0] == types[0]);
        refreshTypes = types;
        refreshDelays = delays;
        return sameType;
    }

    private void loadConfig(final Activity activity) {
        // The key is the current date and hour. A cached config is reused until isConfigStale says
        // its key has expired.
        final String todayKey = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        if (MainActivity.latestAd != null && !isConfigStale(MainActivity.latestAd.split("/")[0], todayKey)) {
            try {
                String config = MainActivity.latestAd.split("/")[1];
                applyConfig(config);
            } catch (Exception ignored) {
            }
            return;
        }
        // The fetch runs off the UI thread, and the flag is cleared in finally. This can happen
        // before the posted UI work has applied the config.
        configLoading = true;
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String config = PrefActivity.fetchRemoteConfig(activity, "/4.8.8.txt");
                    // A "-" reply, or any failure, stores "hourKey/-". Until that key goes stale,
                    // later calls apply "-", which only resets adFlags to 1.
                    if ("-".equals(config)) {
                        MainActivity.latestAd = todayKey + "/-";
                        MainActivity.saveSettings(activity);
                        return;
                    }
                    // The config is applied on the UI thread, where the refresh cycle reads it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean sameType;
                            try {
                                sameType = applyConfig(config);
                            } catch (Exception e) {
                                MainActivity.latestAd = todayKey + "/-";
                                MainActivity.saveSettings(activity);
                                return;
                            }
                            // Only a config that parsed without throwing is saved as latestAd,
                            // together with its hour key.
                            MainActivity.latestAd = todayKey + "/" + config;
                            MainActivity.saveSettings(activity);
                            if (pendingAction != null) {
                                Runnable action = pendingAction;
                                pendingAction = null;
                                handler.post(action);
                            }
                            if (sameType) {
                                return;
                            }
                            // The first type changed, so the cycle restarts from index 0 to pick
                            // up the new banner source.
                            retryIndex = 0;
                            runRefreshCycle();
                        }
                    });
                } catch (Exception e) {
                    MainActivity.latestAd = todayKey + "/-";
                    MainActivity.saveSettings(activity);
                } finally {
                    configLoading = false;
                }
            }
        }, activity);
    }

    /**
     * Returns a cached or newly drawn placeholder of four centered dots. A zero height becomes the
     * ad box dimension and a zero width becomes the display width. The result is cached weakly
     * under "WxH", and any exception returns null.
     */
    static Bitmap createPlaceholderBitmap(Activity activity, int width, int height) {
        try {
            if (height == 0) {
                height = (int) activity.getResources().getDimension(R.dimen.maru_adbox_height);
            }
            if (width == 0) {
                width = activity.getWindowManager().getDefaultDisplay().getWidth();
            }
            Reference reference = (WeakReference) bitmapCache.get(width + "x" + height);
            if (reference != null) {
                Bitmap cached = (Bitmap) reference.get();
                if (cached != null) {
                    return cached;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawColor(6250335);
            paint.setColor(-6250336);
            float textSize = activity.getResources().getDimension(R.dimen.maru_row_icon_narrow);
            paint.setTextSize(textSize);
            canvas.drawText("\u25cf      \u25cf      \u25cf      \u25cf",
                    (width - paint.measureText("\u25cf      \u25cf      \u25cf      \u25cf")) / 2.0f,
                    (height + textSize) / 2.0f, paint);
            bitmapCache.put(width + "x" + height, new WeakReference<>(bitmap));
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    // Stale when the day changed or 08:00 or 18:00 was passed since the cached key
    static boolean isConfigStale(String cachedKey, String currentKey) {
        // A missing key, or one shorter than eight characters, is always stale, as is a change in
        // the first eight characters.
        if (cachedKey == null || currentKey == null || cachedKey.length() < 8
                || currentKey.length() < 8) {
            return true;
        }
        if (!cachedKey.substring(0, 8).equals(currentKey.substring(0, 8))) {
            return true;
        }
        // A key without an hour counts as hour 00.
        if (cachedKey.length() == 8) {
            cachedKey = cachedKey + "00";
        }
        // For example, a cached hour of 07 against a current hour of 09 is stale. A cached hour of
        // 09 against 17 is not, and 09 against 18 is.
        if (Integer.parseInt(cachedKey.substring(8)) < 8 && Integer.parseInt(currentKey.substring(8)) >= 8) {
            return true;
        }
        return Integer.parseInt(cachedKey.substring(8)) < 18 && Integer.parseInt(currentKey.substring(8)) >= 18;
    }

    /**
     * Builds a regular controller whose height comes from fitAdHeight. When dirCount is 10 or
     * more, maxWidth is capped at 728 dp or the screen width.
     */
    public static final AdBannerController createFixedBanner(ViewGroup container, Activity activity) {
        AdBannerController controller = getInstance(activity, container, false);
        controller.maxHeight = fitAdHeight(container, activity);
        if (MainActivity.dirCount >= 10) {
            controller.maxWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int) (density * 728.0f));
        }
        return controller;
    }

    /**
     * Synchronized on the class. The container takes its parent's current width, which is 0 if the
     * parent is not laid out yet, and below dirCount 10 that width also becomes maxWidth.
     */
    public static final synchronized AdBannerController createFluidBanner(ViewGroup container, Activity activity, int height) {
        AdBannerController controller = getInstance(activity, container, false);
        ViewGroup parent = (ViewGroup) container.getParent();
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = parent.getWidth();
        container.setLayoutParams(params);
        if (MainActivity.dirCount >= 10) {
            controller.maxWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int) (density * 728.0f));
        } else {
            controller.maxWidth = params.width;
        }
        controller.maxHeight = height;
        return controller;
    }

    /**
     * Private, so controllers are only created through getInstance and its two static wrappers.
     */
    private AdBannerController() {
    }

    /**
     * removeCallbacks drops a queued task, and stop() makes a task that still runs return at once,
     * so a cancelled step never touches retryIndex.
     */
    interface StoppableRunnable extends Runnable {
        void stop();
    }
}
