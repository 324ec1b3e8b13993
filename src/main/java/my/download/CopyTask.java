/*
 * Worker half of the local restore started from ActionDialog. It reads the backup with no progress
 * array, deletes the file unless keepFile is set, and stores the outcome in the shared holder. On
 * success it marks the activity for restart, sets a state flag and saves settings before the
 * optional follow-up steps.
 */
package my.download;

import my.dorvitra.RecentFiles;
import my.dorvitra.BrowserUtils;

class CopyTask implements Runnable {
   final ActionDialog dialog;
   final String[] errorHolder;

   CopyTask(ActionDialog dialog, String[] errorHolder) {
      this.dialog = dialog;
      this.errorHolder = errorHolder;
   }

   @Override
   public void run() {
      this.errorHolder[0] = ActivityTracker.readBackupFile(this.dialog.mainActivity, this.dialog.backupFile, false, (int[])null, this.dialog.count);
      if (!this.dialog.keepFile) {
         this.dialog.backupFile.delete();
      }

      // A null result means the restore succeeded
      if (this.errorHolder[0] == null) {
         this.dialog.mainActivity.pendingRestart = true;
         // Set before saveSettings runs, so the saved settings include the flag.
         MainActivity.stateFlags |= 0x40000000;
         MainActivity.saveSettings(this.dialog.mainActivity);
         // Renaming needs both the global retryCount at 3 or more and the dialog's retryCounts[1]
         // below 3.
         if (MainActivity.retryCount >= 3 && this.dialog.retryCounts[1] < 3) {
            BrowserUtils.renameRemoteBooks(this.dialog.mainActivity);
         }

         if (this.dialog.count > 0) {
            // Passing yesView with the showing label makes ActionDialog ignore button clicks while
            // read states reload.
            RecentFiles.reloadReadStatesWithProgress(this.dialog.mainActivity, this.dialog.yesView, this.dialog.mainActivity.getString(R.string.showing));
            RecentFiles.saveReadStates(this.dialog.mainActivity);
         }
      }

   }
}
