/*
 * A RecyclerView that passes filtered size changes to its host activity. Under the text activity,
 * it drops resizes caused by the navigation bar or a banner, records the height, and asks the
 * activity to redo padding and text layout. After an accepted layout change it may rebuild the
 * adapter and then resumes speech in the background. Under the seek-screen activity, it refreshes
 * the header and the panels.
 */
package my.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecylerView extends RecyclerView {
	/**
	 * Last height accepted by onSizeChanged; 0 until the first accepted resize, which the banner
	 * check relies on.
	 */
	int height;

	void resetMaxHeight() {
		maxHeight = 0;
	}
	
	boolean isAtMaxHeight() {
		return maxHeight > 0 && maxHeight == height;
	}

	/**
	 * Static, so every instance shares it: the height from the latest resize that grew the view,
	 * cleared by resetMaxHeight.
	 */
	static int maxHeight;

	public MyRecylerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		Context con = getContext();
		if (con instanceof TextRecycleViewActivity) {
			final TextRecycleViewActivity ma = (TextRecycleViewActivity) con;
			boolean isInMultiWindowMode = ma.isInMultiWindowMode();
			// Once a height is recorded and a banner is shown, resizes are dropped outside
			// multi-window mode. In multi-window mode, TTS playback is stopped and the resize goes
			// on.
			if (ma.hasBanner && height > 0) {
				if (isInMultiWindowMode) {
					ma.stopTtsPlayback();
				} else {
					return;
				}

			}
			// ignore resizes that keep the orientation while the navigation bar is shown
			if (!isInMultiWindowMode && MainActivity.navigationBarSize > 0 && oldh > 0 && !ma.isRestoring) {
				if ((getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
					;
				} else {
					// Portrait before and after, or landscape before and after, means the
					// orientation kept, so the resize is dropped. The & only combines booleans
					// here.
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
			// ">" binds tighter than "^", which binds tighter than "||". So this is true with no
			// bitmap height yet, or when the old portrait state differs from the new one. For
			// example, bitmapHeight 1200 with viewWidth 800, resized to 1000x600, gives true ^
			// false = true.
			boolean portraitChanged = ma.bitmapHeight == 0 || ma.bitmapHeight > ma.viewWidth ^ h > w;
			if (ma.updateTextLayout(w, h)) {
				ma.updateSplitMode();
				if (portraitChanged) {
					ma.setupAdapter();
				}
				// Speech resumes on a background thread, only after the layout update succeeded
				// and any adapter rebuild ran.
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						ma.tryResumeSpeech();
					}
				}, null);
			}
		} else if (con instanceof FSTextActivity) {
			// The bookmark list of the seek screen: the header, then the panel heights, which
			// follow the list's height.
			FSTextActivity fs = (FSTextActivity) con;
			fs.showInfoHeader();
			fs.layoutPanels();
		}
	}
}
