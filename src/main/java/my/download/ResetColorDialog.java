/*
 * Confirmation that replaces an active image background with a preset swatch. On the positive
 * button it unticks the paper box, hides the image grid, clears the image bits and the reader's
 * bitmap, then applies the swatch's colours.
 */
package my.download;

import android.app.Activity;

class ResetColorDialog extends MessageDialog {

	final PresetSwatchView swatch;

	@Override
	public void onPositive() {
		// This must be set before unticking, so that paperCheck's listener, which still sees the
		// image bits set, returns without its own prompt.
		swatch.grid.activity.skipPrompt = true;
		swatch.grid.activity.paperCheck.setChecked(false);
		swatch.grid.activity.setImageGridVisible(false);
		MainActivity.fontIndex &= -17;
		MainActivity.fontIndex &= -49;
		MainActivity.fontIndex &= -113;
		swatch.grid.activity.highlightGridItem(-1);
		if(swatch.grid.activity.styleMode) {
			StyleRecycleViewActivity.currentInstance.clearPageBitmap();
		} else {
			TextRecycleViewActivity.instance.clearCover();
		}
		swatch.grid.applyPreset(swatch.fillColor, swatch.textColor, swatch.compact);
	}

	ResetColorDialog(PresetSwatchView swatch, Activity activity, CharSequence title, CharSequence msg, CharSequence yesButton, CharSequence noButton) {
		super(activity, title, msg, yesButton, noButton);
		this.swatch = swatch;
	}
}
