package my.dorvitra;

import android.app.Activity;

import app.storage.SafFile;
import app.storage.StorageFile;

import java.util.List;
import my.download.MainActivity;

/**
 * Three-choice prompt for an image that is not first. Position 0 copies this file, 1 copies all
 * files, and 2 copies this file and those after it.
 */
class FileUtils3_ResolveRunnable_ShowRunnable_ChoiceDialog extends ListDialog {
   final FileUtils3_ResolveRunnable_ShowRunnable showRunnable;

   FileUtils3_ResolveRunnable_ShowRunnable_ChoiceDialog(FileUtils3_ResolveRunnable_ShowRunnable showRunnable, Activity activity, String title, String[] choices, int selected) {
      super(activity, title, choices, selected);
      this.showRunnable = showRunnable;
   }

   @Override
   public void onChosen() {
      int position = this.selectedPosition;
      FileUtils3_ResolveRunnable resolver = this.showRunnable.resolver;
      if (position == 2) {
         List items = this.showRunnable.items;
         // The list is already in ENTRY_ORDER, so the subList is this entry and everything after
         // it. For example, 10 items with index 3 copy 7 items.
         List remainingItems = items.subList(this.showRunnable.index, items.size());
         long total = 0L;
         for (StorageFile item : (List<StorageFile>)remainingItems) {
            total += item.size();
         }

         if ((MainActivity.sessionFlags & 512) != 0) {
            // The partial list passes true to copyInParallel and 2 to copyInSequence, where the
            // full list passes false and 1.
            FileUtils3.copyInParallel(resolver.activity, resolver.status, total, remainingItems, resolver.file.getParentFile(), resolver.onDone, true);
         } else {
            FileUtils3.copyInSequence(resolver.activity, resolver.status, total, remainingItems, resolver.file.getParentFile(), resolver.onDone, 2);
         }
      } else if (position == 1) {
         long total = 0L;
         for (StorageFile item : (List<StorageFile>)this.showRunnable.items) {
            total += item.size();
         }

         if ((MainActivity.sessionFlags & 512) != 0) {
            FileUtils3.copyInParallel(resolver.activity, resolver.status, total, this.showRunnable.items, resolver.file.getParentFile(), resolver.onDone, false);
         } else {
            FileUtils3.copyInSequence(resolver.activity, resolver.status, total, this.showRunnable.items, resolver.file.getParentFile(), resolver.onDone, 1);
         }
      } else {
         // Any other position, including 0, copies only resolver.entry.
         FileUtils3.copySingle(resolver.activity, resolver.entry, new SafFile(resolver.file), resolver.status, resolver.onDone, true);
      }

   }
}
