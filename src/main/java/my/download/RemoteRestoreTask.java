/*
 * Final UI step of the remote restore. It closes the waiting dialog and opens the restore dialog
 * titled remoterestore. It passes the downloaded cache file, the result and progress left by
 * CopyBackupTask, and the list position. The result is null if the download or read failed.
 */
package my.download;

import android.content.DialogInterface;

import java.io.File;

class RemoteRestoreTask implements Runnable {
   final DialogInterface dialog;
   final File file;
   final BackupShowListener showListener;

   RemoteRestoreTask(BackupShowListener showListener, DialogInterface dialog, File file) {
      this.showListener = showListener;
      this.dialog = dialog;
      this.file = file;
   }

   @Override
   public void run() {
      AppUtils.dismissQuietly(this.dialog);
      MainActivity activity = this.showListener.dialog.mainActivity;
      String title = activity.getString(R.string.remoterestore);
      File backupFile = this.file;
      BackupShowListener listener = this.showListener;
      // selectedPosition is read again here; it is the same position CopyBackupTask passed to
      // readBackupFile.
      activity.showRestoreDialog(title, backupFile, listener.result, listener.progress, this.showListener.dialog.selectedPosition);
   }
}
