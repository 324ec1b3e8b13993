package my.dorvitra;

import android.app.Activity;

import app.storage.FileFilter2;
import app.storage.StorageFile;

import java.io.File;
import java.util.List;
import my.download.AppUtils;

/**
 * Background step that lists the readable files directly inside entry, sums their sizes and passes
 * both to the UI thread.
 */
class FileUtils3_SelectRunnable implements Runnable {
   final StorageFile entry;
   final Activity activity;
   final File file;
   final int[] status;
   final Runnable onDone;

   FileUtils3_SelectRunnable(StorageFile entry, Activity activity, File file, int[] status, Runnable onDone) {
      this.entry = entry;
      this.activity = activity;
      this.file = file;
      this.status = status;
      this.onDone = onDone;
   }

   @Override
   public void run() {
      List children = this.entry.listChildren(new FileFilter2() {
         @Override
         public boolean accept(String name, boolean isDirectory, boolean isFile) {
            return isFile && AppUtils.isReadableType(AppUtils.getExtension(name));
         }
      });
      // An empty listing gives a total of 0.
      long total = 0L;
      for (StorageFile child : (List<StorageFile>)children) {
         total += child.size();
      }

      this.activity.runOnUiThread(new FileUtils3_SelectRunnable_ShowRunnable(this, children, total));
   }
}
