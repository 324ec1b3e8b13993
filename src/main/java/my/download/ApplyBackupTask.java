/*
 * Restores bookmarks onto the storage volume the user picked in RestoreChoiceDialog. Any message
 * goes into the shared holder, which ShowRestoreSuccessTask then shows.
 */
package my.download;

import java.io.File;
import my.dorvitra.BrowserUtils;

class ApplyBackupTask implements Runnable {
   final RestoreChoiceDialog choice;
   final String[] errorHolder;

   ApplyBackupTask(RestoreChoiceDialog choice, String[] errorHolder) {
      this.choice = choice;
      this.errorHolder = errorHolder;
   }

   @Override
   public void run() {
      // candidates holds File objects in the same order as the listed items, so selectedPosition
      // picks the matching volume.
      BrowserUtils.restoreSdCardBookmarks(((File)this.choice.candidates.get(this.choice.selectedPosition)).getAbsolutePath(), this.errorHolder, this.choice.finishTask.dialog.mainActivity);
   }
}
