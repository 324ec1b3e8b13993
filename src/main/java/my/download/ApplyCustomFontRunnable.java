/*
 * Applies the font picked in a CustomFontPickerDialog to whichever reader is active, then
 * refreshes the settings screen's radios and labels. It runs on the settings activity's handler
 * once CustomFontShowListener sees the waiting dialog shown. Position 0 maps to an empty path and
 * any other position maps to the File at position - 1. The finally block dismisses the waiting
 * dialog whether or not applying succeeds.
 */
package my.download;

import android.content.DialogInterface;

import java.io.File;

class ApplyCustomFontRunnable implements Runnable {
    final CustomFontShowListener listener;
    final DialogInterface dialog;

    @Override
    public void run() {
        try {
            CustomFontPickerDialog picker = listener.picker;
            // position 0 is the basic font entry
            if (picker.owner.isStyleMode) {
                // Example: with names [a.ttf, b.otf], position 2 applies the absolute path of
                // b.otf, and position 0 passes "".
                if (picker.selectedPosition > 0)
                    StyleRecycleViewActivity.currentInstance.applyCustomFont(((File)picker.names.get(picker.selectedPosition - 1)).getAbsolutePath());
                else
                    StyleRecycleViewActivity.currentInstance.applyCustomFont("");
            }
            else if (picker.selectedPosition > 0)
                TextRecycleViewActivity.instance.applyCustomFont(((File)picker.names.get(picker.selectedPosition - 1)).getAbsolutePath());
            else
                TextRecycleViewActivity.instance.applyCustomFont("");
            // Passing "custom" makes updateFontSelection check the custom radio and skip reloading
            // ReaderView.boldTypeface3.
            picker.owner.updateFontSelection("custom");
            picker.owner.updateFontSizeLabel();
            picker.owner.updateLineSpaceLabel();
        }
        finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    ApplyCustomFontRunnable(CustomFontShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }
}
