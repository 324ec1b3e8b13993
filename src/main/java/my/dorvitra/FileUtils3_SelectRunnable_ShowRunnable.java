package my.dorvitra;

import android.app.Activity;
import android.widget.Toast;

import app.storage.SafFile;
import app.storage.StorageFile;

import java.io.File;
import java.util.List;
import my.download.MainActivity;
import my.download.ProgressDialogs;
import my.download.StringIds;

/**
 * Copies the readable files of a selected folder into selector.file.
 */
class FileUtils3_SelectRunnable_ShowRunnable implements Runnable {
   private final FileUtils3_SelectRunnable selector;
   private final List items;
   private final long totalSize;

   FileUtils3_SelectRunnable_ShowRunnable(FileUtils3_SelectRunnable selector, List items, long totalSize) {
      this.selector = selector;
      this.items = items;
      this.totalSize = totalSize;
   }

   @Override
   public void run() {
      if (this.items.size() == 1) {
         StorageFile only = (StorageFile)this.items.get(0);
         Activity activity = this.selector.activity;
         // A lone file is saved under its own name, so the name must stay a single entry inside
         // selector.file. Otherwise the dialogs close with an error message.
         if (!isPlainName(only.name())) {
            ProgressDialogs.dismissAll();
            Toast.makeText(activity, StringIds.cannotdownload2, 0).show();
            return;
         }
         SafFile target = new SafFile(new File(this.selector.file, only.name()));
         FileUtils3.copySingle(activity, only, target, this.selector.status, this.selector.onDone, true);
      } else if ((MainActivity.sessionFlags & 512) != 0) {
         FileUtils3.copyInParallel(this.selector.activity, this.selector.status, this.totalSize, this.items, this.selector.file, this.selector.onDone, false);
      } else {
         FileUtils3.copyInSequence(this.selector.activity, this.selector.status, this.totalSize, this.items, this.selector.file, this.selector.onDone, 1);
      }

   }

   // a name that stays a single entry directly inside its folder
   private static boolean isPlainName(String name) {
      return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
            && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
   }
}
