/*
 * A LinearLayout that reports its size changes to whichever of two full-screen image activities
 * hosts it; under any other context it only resizes.
 */
package my.download;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLinearLayout  extends LinearLayout {
	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Context ac = getContext();
		// The order is the same for each host: refresh the header or info bar, lay out the panels
		// for the new height, then pass on the full new size.
		if (ac instanceof FSImageActivity) {
			FSImageActivity ma = (FSImageActivity) ac;
			ma.showInfoHeader();
			ma.animatePanel(h);
			ma.onPreviewSizeChanged(w, h);
		} else if (ac instanceof FSRecycleImageActivity) {
			FSRecycleImageActivity ma = (FSRecycleImageActivity) ac;
			ma.updateInfoBar();
			ma.layoutBars(h);
			ma.onPreviewSize(w, h);
		}
	}
}
