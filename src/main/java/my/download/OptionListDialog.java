/*
 * List dialog that stores the chosen option in MainActivity.endAction and then refreshes the host
 * activity, sometimes showing an info dialog first.
 */
package my.download;

import android.app.Activity;

class OptionListDialog extends ListDialog {
    final boolean showInfo;
    final Activity host;

    OptionListDialog(Activity activity, String title, String[] items, int checked, boolean showInfo, Activity host) {
        super(activity, title, items, checked);
        this.showInfo = showInfo;
        this.host = host;
    }

    @Override
    public void onChosen() {
        // endAction is the selected position minus 2; only position 3 (value 1) with showInfo set
        // opens the info dialog, which refreshes on close.
        if ((MainActivity.endAction = selectedPosition - 2) == 1 && showInfo)
            new InfoDialog(this, host, host.getString(StringIds.info),
                    host.getString(StringIds.nodeletebutton), false, false).showDialog();
        else
            FileDeleteDialog.refreshActivity(host);
    }

    @Override
    public void onCancelled() {
        FileDeleteDialog.refreshActivity(host);
    }
}
