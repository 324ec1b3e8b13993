/*
 * Preset colour swatch that applies its fill and text colours through the owning ColorGridAdapter
 * when tapped. If any image-background bit (0x10, 0x20, 0x40) is set in MainActivity.fontIndex, it
 * asks first through a ResetColorDialog instead.
 */
package my.download;

import android.app.Activity;
import android.view.View;

class PresetSwatchView extends RoundButtonView {

	final ColorSetupActivity3.ColorGridAdapter grid;

	PresetSwatchView(ColorSetupActivity3.ColorGridAdapter grid, Activity ctx, boolean grow, boolean square, int exactWidth, int gap) {
		super(ctx, grow, square, exactWidth, gap);
		this.grid = grid;
	}

	@Override
	public void onClick(View v) {
		if ((MainActivity.fontIndex & 0x10) != 0
			|| (MainActivity.fontIndex & 0x20) != 0
			|| (MainActivity.fontIndex & 0x40) != 0) {
			new ResetColorDialog(this, grid.activity,
				grid.activity.getString(StringIds.imagebg),
				grid.activity.getString(StringIds.imagebg_desc),
				grid.activity.getString(StringIds.ook),
				grid.activity.getString(StringIds.cnl)).showDialog();
		} else {
			grid.applyPreset(fillColor, textColor, compact);
		}
	}

}
