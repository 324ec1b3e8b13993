package my.dorvitra;

import android.app.Activity;
import android.widget.Toast;

import app.storage.FileFilter2;
import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.util.Collections;
import java.util.List;
import my.download.AppUtils;
import my.download.ProgressDialogs;
import my.download.StringIds;

/**
 * Background step for opening an image. It lists the image siblings, finishes at once when all are
 * cached, and otherwise picks what to copy on the UI thread.
 */
class FileUtils3_OpenRunnable implements Runnable {
   final StorageFile entry;
   final Activity activity;
   final File file;
   final int[] status;
   final Runnable onDone;
   final int offset;
   final Integer selectedIndex;

   FileUtils3_OpenRunnable(StorageFile entry, Activity activity, File file, int[] status, Runnable onDone, int offset, Integer selectedIndex) {
      this.entry = entry;
      this.activity = activity;
      this.file = file;
      this.status = status;
      this.onDone = onDone;
      this.offset = offset;
      this.selectedIndex = selectedIndex;
   }

   @Override
   public void run() {
      final StorageFile parent = this.entry.getParent2();
      List children = parent.listChildren(new FileFilter2() {
         @Override
         public boolean accept(String name, boolean isDirectory, boolean isFile) {
            return isFile && AppUtils.isImageExtension(AppUtils.getExtension(name));
         }
      });
      // Low 16 bits set on the parent report a failed listing. The flags choose the message shown.
      if ((parent.getSize2() & 0xffff) > 0) {
         ProgressDialogs.dismissAll();
         this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               int message;
               if ((parent.getSize2() & StorageUris.FLAG_NO_FILE) != 0) {
                  message = StringIds.nofile2;
               } else if ((parent.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
                  message = StringIds.cannotdownload2;
               } else {
                  message = StringIds.cannotconnect2;
               }

               Toast.makeText(activity, message, 0).show();
            }
         });
      } else {
         // When everything is cached, status[0] becomes 2048 and onDone runs on this background
         // thread, with no copy.
         if (FileUtils3.allCached(children, this.file)) {
            this.status[0] = 2048;
            this.onDone.run();
         } else {
            // Sorting before indexOf makes index match the order PickRunnable walks.
            Collections.sort(children, FileUtils3.ENTRY_ORDER);
            int index = children.indexOf(this.entry);
            this.activity.runOnUiThread(new FileUtils3_OpenRunnable_PickRunnable(this, index, children));
         }

      }
   }
}
