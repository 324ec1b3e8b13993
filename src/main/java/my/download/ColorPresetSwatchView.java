/*
 * Grid cell for one color preset in the color setup screen. A click either applies the preset's
 * colors at once through the owning adapter or, when an image background is active, first asks
 * through ColorPresetConfirmDialog, whose confirm applies them.
 */
package my.download;

import android.app.Activity;
import android.view.View;

class ColorPresetSwatchView extends RoundButtonView {

    final ColorSetupActivity.ColorPresetAdapter adapter;

    ColorPresetSwatchView(ColorSetupActivity.ColorPresetAdapter adapter, Activity context,
                                 boolean applyLayoutParams,
                                 boolean createCountOverlay,
                                 int widthOverride, int heightOverride) {
        super(context, applyLayoutParams, createCountOverlay, widthOverride, heightOverride);
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Any of the three image-background bits means the preset would replace an image. The
        // dialog's confirm clears those bits before applying, so the preset is never laid over an
        // image.
        if ((MainActivity.fontIndex & 0x10) != 0 ||
                (MainActivity.fontIndex & 0x20) != 0 ||
                (MainActivity.fontIndex & 0x40) != 0) {
            new ColorPresetConfirmDialog(this, adapter.activity,
                    adapter.activity.getString(StringIds.imagebg),
                    adapter.activity.getString(StringIds.imagebg_desc),
                    adapter.activity.getString(StringIds.ook),
                    adapter.activity.getString(StringIds.cnl))
                    .showDialog();
        } else {
            adapter.applyColor(fillColor, textColor, compact);
        }
    }
}
