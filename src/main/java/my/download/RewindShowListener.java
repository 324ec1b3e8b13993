/*
 * When the waiting dialog appears, it hands RefreshRunnable and ConfirmRunnable, in that order, to
 * AppUtils.runAsyncTask with the fragment's activity.
 */
package my.download;

import android.content.DialogInterface;

class RewindShowListener implements DialogInterface.OnShowListener {
    final RewindDialog dialog;

    RewindShowListener(final RewindDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        AppUtils.runAsyncTask(new RefreshRunnable(this), new ConfirmRunnable(this, dialog), this.dialog.fragment.activity);
    }
}
