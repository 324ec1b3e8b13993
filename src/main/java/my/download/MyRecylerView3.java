/*
 * A RecyclerView that passes filtered size changes to its style activity. Resizes that keep the
 * orientation are dropped when a navigation bar exists and the system UI is hidden. Accepted sizes
 * are recorded, the padding and viewport are updated, and when the viewport changes the adapter
 * may be rebuilt before content is loaded in the background.
 */
package my.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecylerView3 extends RecyclerView {
	int height;

	void resetMaxHeight() {
		maxHeight = 0;
	}

	/**
	 * Static and shared by every instance; set when a resize grows the view, cleared by
	 * resetMaxHeight.
	 */
	static int maxHeight;

	public MyRecylerView3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		Context con = getContext();
		if (con instanceof StyleRecycleViewActivity) {
			final StyleRecycleViewActivity ma = (StyleRecycleViewActivity) con;
			boolean isInMultiWindowMode = ma.isInMultiWindowMode();
			// ignore resizes that keep the orientation while the navigation bar is shown
			if (!isInMultiWindowMode && MainActivity.navigationBarSize > 0 && oldh > 0 && !ma.systemUiVisible) {
				if ((getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
					;
				} else {
					// Same orientation before and after counts as a bar change, so the view keeps
					// its old size and height is not updated.
					if (h > w & oldh > oldw || h < w & oldh < oldw) {
						return;
					}
				}
			}
			height = h;
			if (h > 0 && h > oldh) {
				maxHeight = h;
			}
			ma.setHorizontalPadding(w, h);
			// Precedence gives pageHeight == 0 || ((pageHeight > viewWidth) ^ (h > w)). For
			// example, pageHeight 900 with viewWidth 1200, resized to 600x1000, gives false ^ true
			// = true, so the adapter is rebuilt.
			boolean portraitChanged = ma.pageHeight == 0 || ma.pageHeight > ma.viewWidth ^ h > w;
			if (ma.updateViewport(w, h)) {
				if (portraitChanged) {
					ma.ensureAdapter();
				}
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						ma.ensureContentLoaded();
					}
				}, null);
			}
		}
	}

}
