/*
 * Opens the file that OpenFileRunnable prepared and is posted to the UI thread. Its remote flag
 * and the precomputed imageMode choose one of three open calls. imageMode can only be true for
 * remote files, and archive is the StorageFile built for the same path.
 */
package my.download;

import app.storage.StorageFile;

import java.io.File;

class OpenFileTask implements Runnable {
   final StorageFile archive;
   final boolean imageMode;
   final OpenFileRunnable owner;
   final File file;

   OpenFileTask(OpenFileRunnable owner, boolean imageMode, File file, StorageFile archive) {
      this.owner = owner;
      this.imageMode = imageMode;
      this.file = file;
      this.archive = archive;
   }

   @Override
   public void run() {
      // A remote file opens in image mode or streamed from the archive; otherwise the file opens
      // directly.
      if (this.owner.remote) {
         if (this.imageMode) {
            MainActivity activity = this.owner.mainActivity;
            File target = this.file;
            // Image mode derives the file type from the name and passes 1 as the next argument,
            // unlike the other two calls.
            activity.openFileInternal(target, (String)null, false, true, MainActivity.getFileType(target.getName()), 1, false);
         } else {
            // Non-image remote files open through the archive object instead of by path alone.
            this.owner.mainActivity.openFile(this.file, this.archive, true, (String)null, 0, true);
         }
      } else {
         this.owner.mainActivity.openFile(this.file, (String)null, false, true);
      }

   }
}
