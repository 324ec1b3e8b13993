package my.dorvitra;

import android.widget.Toast;

import app.storage.StorageFile;

import java.util.ArrayList;
import java.util.List;
import my.download.ProgressDialogs;
import my.download.StringIds;

/**
 * On the UI thread, picks the opened image plus a few neighbours to copy, rather than the whole
 * folder.
 */
class FileUtils3_OpenRunnable_PickRunnable implements Runnable {
   private final FileUtils3_OpenRunnable opener;
   private final int index;
   private final List items;

   FileUtils3_OpenRunnable_PickRunnable(FileUtils3_OpenRunnable opener, int index, List items) {
      this.opener = opener;
      this.index = index;
      this.items = items;
   }

   @Override
   public void run() {
      // An index of -1 means the entry is missing from the listing.
      if (this.index < 0) {
         ProgressDialogs.dismissAll();
         Toast.makeText(this.opener.activity, StringIds.nofile2, 0).show();
      } else {
         ArrayList picked = new ArrayList<>();
         StorageFile current = (StorageFile)this.items.get(this.index);
         picked.add(current);
         long size = current.size();
         if (this.index + 1 < this.items.size() - 1) {
            StorageFile next = (StorageFile)this.items.get(this.index + 1);
            picked.add(next);
            size += next.size();
         }

         // A negative offset also brings in the item before the current one.
         if (this.opener.offset < 0 && this.index > 0) {
            StorageFile previous = (StorageFile)this.items.get(this.index - 1);
            picked.add(previous);
            size += previous.size();
         }

         // An out-of-range selectedIndex falls back to the last item. The same neighbour rules
         // then apply around it.
         Integer selectedIndex = this.opener.selectedIndex;
         if (selectedIndex != null) {
            int selected = selectedIndex;
            if (selected < 0 || selected >= this.items.size()) {
               selected = this.items.size() - 1;
            }

            StorageFile chosen = (StorageFile)this.items.get(selected);
            picked.add(chosen);
            size += chosen.size();
            if (selected + 1 < this.items.size() - 1) {
               StorageFile next = (StorageFile)this.items.get(selected + 1);
               picked.add(next);
               size += next.size();
            }

            if (this.opener.offset < 0 && selected > 0) {
               StorageFile previous = (StorageFile)this.items.get(selected - 1);
               picked.add(previous);
               size += previous.size();
            }
         }

         FileUtils3.pruneFiles(this.items, this.opener.file, this.opener.activity);
         // size is the sum of the picked entries only. It becomes the copy total.
         FileUtils3.copyInSequence(this.opener.activity, this.opener.status, size, picked, this.opener.file, this.opener.onDone, 0);
      }

   }
}
