/*
 * Confirmation shown when a color preset is picked while an image background is active. On confirm
 * it leaves paper mode, clears the image-background bits in MainActivity.fontIndex and drops the
 * cached bitmap, then applies the swatch's colors through its adapter.
 */
package my.download;

import android.app.Activity;

class ColorPresetConfirmDialog extends MessageDialog {

    final ColorPresetSwatchView swatch;

    @Override
    public void onPositive() {
        // Must be set before unchecking paperCk. That box's listener runs while the image bits are
        // still set and would open its own confirmation, so it consumes this flag and returns
        // early instead. That early return is why setPaperMode(false) is called explicitly next.
        swatch.adapter.activity.skipNextPaperToggle = true;
        swatch.adapter.activity.paperCk.setChecked(false);
        swatch.adapter.activity.setPaperMode(false);
        // Clearing 0x10, 0x20 and 0x40 leaves no image selected, and highlightSelectedImage(-1)
        // then draws every grid item as unselected.
        MainActivity.fontIndex &= ~0x10;
        MainActivity.fontIndex &= ~0x20;
        MainActivity.fontIndex &= ~0x40;
        swatch.adapter.activity.highlightSelectedImage(-1);
        TextViewActivity.instance.textView.clearCachedBitmap();
        swatch.adapter.applyColor(swatch.fillColor, swatch.textColor,
                swatch.compact);
    }

    ColorPresetConfirmDialog(ColorPresetSwatchView swatch,
                                    Activity context,
                                    CharSequence title,
                                    CharSequence desc,
                                    CharSequence positive,
                                    CharSequence negative) {
        super(context, title, desc, positive, negative);
        this.swatch = swatch;
    }
}
