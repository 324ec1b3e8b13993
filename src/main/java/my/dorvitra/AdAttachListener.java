package my.dorvitra;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;

/**
 * Shows a freshly loaded banner in the container it was requested for, in place of the fixed
 * image, and marks it as shown.
 */
class AdAttachListener extends AdListener {
	final ViewGroup container;
	final int dim_w;
	final int dim_h;

	AdAttachListener(ViewGroup container, int dim_w, int dim_h) {
		this.container = container;
		this.dim_w = dim_w;
		this.dim_h = dim_h;
	}

	@Override
	public void onAdLoaded() {
		Ad3Activity.attachAdView(container, dim_w, dim_h);
		Ad3Activity.shownTime = System.currentTimeMillis();
	}
}
