package my.dorvitra;

import android.app.Activity;
import android.widget.Toast;

import app.storage.SafFile;
import app.storage.StorageFile;

import java.util.List;
import my.download.MainActivity;
import my.download.ProgressDialogs;
import my.download.StringIds;

/**
 * Runs on the UI thread with the sorted image siblings and the position of resolver.entry, which
 * is -1 when the entry is absent from the listing.
 */
class FileUtils3_ResolveRunnable_ShowRunnable implements Runnable {
   final FileUtils3_ResolveRunnable resolver;
   final List items;
   final int index;

   FileUtils3_ResolveRunnable_ShowRunnable(FileUtils3_ResolveRunnable resolver, List items, int index) {
      this.resolver = resolver;
      this.items = items;
      this.index = index;
   }

   @Override
   public void run() {
      // With a single image there is nothing to ask, and it is copied straight away.
      if (this.items.size() == 1) {
         Activity activity = this.resolver.activity;
         StorageFile entry = this.resolver.entry;
         SafFile target = new SafFile(this.resolver.file);
         FileUtils3.copySingle(activity, entry, target, this.resolver.status, this.resolver.onDone, true);
      } else if (this.index >= 0) {
         int flags = MainActivity.sessionFlags;
         // Bit 4 of sessionFlags or skipPrompt copies every image without asking. Bit 2 alone
         // copies just this one. With neither bit set, a prompt is shown.
         if ((flags & 4) != 0 || this.resolver.skipPrompt) {
            long total = 0L;
            for (StorageFile item : (List<StorageFile>)this.items) {
               total += item.size();
            }

            if ((MainActivity.sessionFlags & 512) != 0) {
               FileUtils3.copyInParallel(this.resolver.activity, this.resolver.status, total, this.items, this.resolver.file.getParentFile(), this.resolver.onDone, false);
            } else {
               FileUtils3.copyInSequence(this.resolver.activity, this.resolver.status, total, this.items, this.resolver.file.getParentFile(), this.resolver.onDone, 1);
            }

            return;
         }

         if ((flags & 2) != 0) {
            Activity activity = this.resolver.activity;
            StorageFile entry = this.resolver.entry;
            SafFile target = new SafFile(this.resolver.file);
            FileUtils3.copySingle(activity, entry, target, this.resolver.status, this.resolver.onDone, true);
         } else {
            // Progress dialogs are closed before a prompt opens over them.
            ProgressDialogs.dismissAll();
            Activity activity = this.resolver.activity;
            // The first image gets the two-button dialog. Later images get the list that also
            // offers "this file and next".
            if (this.index == 0) {
               FileUtils3_ResolveRunnable_ShowRunnable_DownloadAllDialog dialog = new FileUtils3_ResolveRunnable_ShowRunnable_DownloadAllDialog(this, activity, activity.getString(StringIds.downloadall), activity.getString(StringIds.downloadall_desc), activity.getString(StringIds.thisfile), false, true, true, activity.getString(StringIds.allfile), false);
               dialog.onNeutral();
               dialog.showDialog();
            } else {
               (new FileUtils3_ResolveRunnable_ShowRunnable_ChoiceDialog(this, activity, activity.getString(StringIds.downloadall), new String[]{activity.getString(StringIds.thisfile), activity.getString(StringIds.allfile), activity.getString(StringIds.thisfilenext)}, 0)).show();
            }
         }
      } else {
         // An index of -1 means the entry is missing from the listing, so nothing is copied.
         ProgressDialogs.dismissAll();
         Toast.makeText(this.resolver.activity, StringIds.nofile2, 0).show();
      }

   }
}
