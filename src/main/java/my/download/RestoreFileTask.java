/*
 * Single-volume counterpart of ApplyBackupTask. RestoreFinishTask creates it only when exactly one
 * candidate exists, so index 0 is that volume. The message goes into the holder read by
 * RestoreResultUpdater.
 */
package my.download;

import java.io.File;
import java.util.ArrayList;
import my.dorvitra.BrowserUtils;

class RestoreFileTask implements Runnable {
   final ArrayList candidates;
   final String[] errorHolder;
   final RestoreFinishTask finishTask;

   RestoreFileTask(RestoreFinishTask finishTask, ArrayList candidates, String[] errorHolder) {
      this.finishTask = finishTask;
      this.candidates = candidates;
      this.errorHolder = errorHolder;
   }

   @Override
   public void run() {
      BrowserUtils.restoreSdCardBookmarks(((File)this.candidates.get(0)).getAbsolutePath(), this.errorHolder, this.finishTask.dialog.mainActivity);
   }
}
