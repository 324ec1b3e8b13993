/*
 * Runs on the UI thread when the awaited ad state never arrives. It reports failure through the
 * dialog's onFailure, then shows a retry guide message only if the host activity is still alive.
 */
package my.download;

class ShowRetryDialogRunnable implements Runnable {
    final WaitForDialogTask waitTask;

    ShowRetryDialogRunnable(WaitForDialogTask task) {
        waitTask = task;
    }
    @Override
    public void run() {
        LoadFileDialog dialog = waitTask.listener.dialog;
        dialog.onFailure.run();
        if (dialog.hostActivity.isDestroyed() || dialog.hostActivity.isFinishing()) {
            return;
        }
        new MessageDialog(dialog.hostActivity, dialog.hostActivity.getString(StringIds.guide), dialog.hostActivity.getString(StringIds.pleaseretry2), false, false).showDialog();
    }
}
