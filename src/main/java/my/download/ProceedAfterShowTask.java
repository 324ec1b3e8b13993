/*
 * Final UI step of BackgroundTaskListener. It closes the waiting dialog and opens the restore
 * dialog with the name, file, result and progress that ResultComputeTask stored. The result may be
 * null if the read produced none.
 */
package my.download;

import android.content.DialogInterface;

class ProceedAfterShowTask implements Runnable {
   final DialogInterface dialog;
   final BackgroundTaskListener listener;

   ProceedAfterShowTask(BackgroundTaskListener listener, DialogInterface dialog) {
      this.listener = listener;
      this.dialog = dialog;
   }

   @Override
   public void run() {
      AppUtils.dismissQuietly(this.dialog);
      BackgroundTaskListener owner = this.listener;
      // mode is passed as the last argument, the same value ResultComputeTask gave readBackupFile.
      owner.mainActivity.showRestoreDialog(owner.name, this.listener.file, this.listener.result, this.listener.progress, this.listener.mode);
   }
}
