/*
 * ListDialog for picking a custom font file, where names holds the Files behind the rows, offset
 * by one because row 0 is the basic font. Choosing opens a waiting dialog whose
 * CustomFontShowListener applies the pick. Cancelling clears the custom radio and resyncs the
 * radios from the reader's current font.
 */
package my.download;

import android.app.Activity;

import java.util.List;

class CustomFontPickerDialog extends ListDialog {
    final FontSetupActivity3 owner;
    final List names;

    @Override
    public void onCancelled() {
        // The radio must be unchecked first, because updateFontRadios only checks the radio for
        // the current font and never clears others.
        owner.customRadio.setChecked(false);
        owner.updateFontRadios();
    }

    @Override
    public void onChosen() {
        AppUtils.showWaitingDialog(owner, new CustomFontShowListener(this));
    }

    CustomFontPickerDialog(FontSetupActivity3 owner, Activity context, String title, String[] items, int checkedItem, List names) {
        super(context, title, items, checkedItem);
        this.owner = owner;
        this.names = names;
    }
}
