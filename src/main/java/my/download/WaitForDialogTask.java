/*
 * Polls AdBannerController's interstitial timestamp until it equals -3, then posts a UI-thread
 * call that shows the interstitial with the pending download runnable and the waiting dialog.
 * After a one-second pause it checks up to 100 times, 100 ms apart, so it waits about eleven
 * seconds in all. If the value never appears, the waiting dialog is dismissed and
 * ShowRetryDialogRunnable reports the failure.
 */
package my.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

class WaitForDialogTask implements Runnable {
    final FontDownloadShowListener listener;
    final DialogInterface dialogInterface;

    private static void runAfterDialog(Activity activity, Runnable runnable, DialogInterface dialog) {
        // The DialogInterface is cast to Dialog, so the waiting dialog passed in must be a Dialog.
        AdBannerController.showInterstitialAd(activity, runnable, (Dialog) dialog);
    }
    WaitForDialogTask(FontDownloadShowListener listener, DialogInterface dialogInterface) {
        this.listener = listener;
        this.dialogInterface = dialogInterface;
    }
    @Override
    public void run() {
        AppUtils.sleepQuietly(1000);
        for (int i = 0; i < 100; i++) {
            if (AdBannerController.getInterstitialTimestamp() == -3) {
                Activity activity = listener.dialog.hostActivity;
                Runnable runnable = listener.download;
                activity.runOnUiThread(() -> runAfterDialog(activity, runnable, dialogInterface));
                return;
            }
            AppUtils.sleepQuietly(100);
        }
        AppUtils.dismissQuietly(dialogInterface);
        listener.dialog.hostActivity.runOnUiThread(new ShowRetryDialogRunnable(this));
    }
}
