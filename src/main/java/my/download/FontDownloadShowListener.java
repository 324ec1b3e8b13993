/*
 * Once the dialog is shown, it loads an interstitial ad for the dialog's host activity, then runs
 * a WaitForDialogTask in the background with this listener and the shown dialog.
 */
package my.download;

import android.content.DialogInterface;

class FontDownloadShowListener implements DialogInterface.OnShowListener {
    final LoadFileDialog dialog;
    final Runnable download;

    FontDownloadShowListener(LoadFileDialog dialog, Runnable runnable) {
        this.dialog = dialog;
        this.download = runnable;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AdBannerController.loadInterstitialAd(dialog.hostActivity);
        AppUtils.runInBackground(new WaitForDialogTask(this, dialogInterface), dialog.hostActivity);
    }
}
