/*
 * Downloads the remote backup chosen in RemoteBackupDialog into a cache file, reads it, and then
 * opens the restore dialog. CopyBackupTask does the download and read, and RemoteRestoreTask shows
 * the outcome; both share this listener's result and progress.
 */
package my.download;

import android.content.DialogInterface;
import android.os.SystemClock;

import java.io.File;

class BackupShowListener implements DialogInterface.OnShowListener {
   String result;
   final RemoteBackupDialog dialog;
   final int[] progress;

   BackupShowListener(RemoteBackupDialog dialog) {
      this.dialog = dialog;
      this.progress = new int[3];
   }

   @Override
   public void onShow(DialogInterface dialog) {
      // The uptime-based name gives each attempt its own cache file, and the same File object goes
      // to both tasks, so the reader sees what was downloaded.
      File cacheFile = new File(this.dialog.mainActivity.getCacheDir(), String.valueOf(SystemClock.uptimeMillis()));
      AppUtils.runAsyncTask(new CopyBackupTask(this, cacheFile), new RemoteRestoreTask(this, dialog, cacheFile), this.dialog.mainActivity);
   }
}
