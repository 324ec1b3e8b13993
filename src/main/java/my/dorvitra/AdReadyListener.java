package my.dorvitra;

import com.google.android.gms.ads.AdListener;

/**
 * Put on a banner that was requested shortly before and never shown: once it loads, it is shown
 * in the activity that is waiting for it.
 */
class AdReadyListener extends AdListener {
	final Ad3Activity activity;

	AdReadyListener(Ad3Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		if (activity.isFinishing()) return;
		Ad3Activity.attachAdView(activity.container, activity.dim_w, activity.dim_h);
		Ad3Activity.shownTime = System.currentTimeMillis();
	}
}
