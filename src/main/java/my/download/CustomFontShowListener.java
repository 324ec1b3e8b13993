/*
 * Show listener for the waiting dialog that, once the dialog is visible, posts an
 * ApplyCustomFontRunnable to the owner activity's handler.
 */
package my.download;

import android.content.DialogInterface;

class CustomFontShowListener implements DialogInterface.OnShowListener {
    final CustomFontPickerDialog picker;

    @Override
    public void onShow(DialogInterface dialog) {
        picker.owner.handler.post(new ApplyCustomFontRunnable(this, dialog));
    }

    CustomFontShowListener(CustomFontPickerDialog picker) {
        this.picker = picker;
    }
}
