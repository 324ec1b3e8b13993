/*
 * Reads a local backup file without blocking the UI, then opens the restore dialog.
 * ResultComputeTask fills result and progress off the UI thread, and ProceedAfterShowTask later
 * reads them.
 */
package my.download;

import android.content.DialogInterface;

import java.io.File;

class BackgroundTaskListener implements DialogInterface.OnShowListener {
   /**
    * Set by ResultComputeTask and read by ProceedAfterShowTask; it stays null until the read has
    * run.
    */
   String result;
   final int[] progress;
   final MainActivity mainActivity;
   final String name;
   final int mode;
   final File file;

   BackgroundTaskListener(MainActivity act, File transferFile, int mode, String name) {
      this.mainActivity = act;
      this.file = transferFile;
      this.mode = mode;
      this.name = name;
      // Three slots, filled by readBackupFile when ResultComputeTask reads the file.
      this.progress = new int[3];
   }

   @Override
   public void onShow(DialogInterface dialog) {
      AppUtils.runAsyncTask(new ResultComputeTask(this), new ProceedAfterShowTask(this, dialog), this.mainActivity);
   }
}
