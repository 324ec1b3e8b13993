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
 * Background step that lists the image files beside entry and hands them to ShowRunnable on the UI
 * thread.
 */
class FileUtils3_ResolveRunnable implements Runnable {
   final StorageFile entry;
   final Activity activity;
   final File file;
   final int[] status;
   final Runnable onDone;
   final boolean skipPrompt;

   FileUtils3_ResolveRunnable(StorageFile entry, Activity activity, File file, int[] status, Runnable onDone, boolean skipPrompt) {
      this.entry = entry;
      this.activity = activity;
      this.file = file;
      this.status = status;
      this.onDone = onDone;
      this.skipPrompt = skipPrompt;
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
      // Low 16 bits set on the parent report a failed listing. The flags pick the message: no
      // file, then not found (shown as cannot download), otherwise cannot connect.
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
         // Sorting before indexOf makes index the position in ENTRY_ORDER, which both the dialogs
         // and subList depend on.
         Collections.sort(children, FileUtils3.ENTRY_ORDER);
         int index = children.indexOf(this.entry);
         this.activity.runOnUiThread(new FileUtils3_ResolveRunnable_ShowRunnable(this, children, index));
      }

   }
}
