package my.download;

import android.app.Activity;

/**
 * Message dialog opened from an OptionListDialog; both its positive and negative buttons refresh
 * the owner's host activity, so closing it either way ends the same.
 */
class InfoDialog extends MessageDialog {
    final OptionListDialog owner;

    InfoDialog(OptionListDialog owner, Activity activity, CharSequence title, CharSequence message, boolean showCheckbox, boolean enableHScroll) {
        super(activity, title, message, showCheckbox, enableHScroll);
        this.owner = owner;
    }

    @Override
    public void onPositive() {
        FileDeleteDialog.refreshActivity(owner.host);
    }

    @Override
    public void onNegative() {
        FileDeleteDialog.refreshActivity(owner.host);
    }

}
