/*
 * Worker half of the remote restore started by BackupShowListener. It streams the remote backup
 * file to the local target and then reads it with progress tracking. It stores the outcome on the
 * listener for RemoteRestoreTask. Any exception is swallowed, so result stays null, as new
 * listeners start, when the download or read fails.
 */
package my.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.utils.IOUtils;

class CopyBackupTask implements Runnable {
   final File target;
   final BackupShowListener showListener;

   CopyBackupTask(BackupShowListener showListener, File target) {
      this.showListener = showListener;
      this.target = target;
   }

   // Downloads the remote backup into a local file, then reads it
   @Override
   public void run() {
      InputStream input = null;
      OutputStream output = null;
      try {
         input = ActivityTracker.openRemoteStream(this.showListener.dialog.mainActivity, ActivityTracker.backupFileName);
         output = new FileOutputStream(this.target);
         // Copies the whole stream through a buffer of 131072 bytes (128 KiB).
         IOUtils.copy(input, output, 131072);
         // Input is closed and output flushed and closed before the read, so readBackupFile sees
         // the complete file on disk.
         IOUtils.closeQuietly(input);
         output.flush();
         IOUtils.closeQuietly(output);
         BackupShowListener listener = this.showListener;
         RemoteBackupDialog remoteDialog = listener.dialog;
         // The list position from RemoteBackupDialog is passed as the last argument, and progress
         // is filled in place.
         listener.result = ActivityTracker.readBackupFile(remoteDialog.mainActivity, this.target, true, listener.progress, remoteDialog.selectedPosition);
      } catch (Exception ignored) {
      } finally {
         // Repeats the closes so both streams are released when an exception skips the calls
         // above.
         IOUtils.closeQuietly(input);
         IOUtils.closeQuietly(output);
      }

   }
}
