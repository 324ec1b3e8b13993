package my.dorvitra;

import android.app.Activity;

import app.storage.SafFile;
import app.storage.StorageFile;

import java.util.List;
import my.download.MainActivity;
import my.download.MessageDialog;

/**
 * Two-button prompt shown for the first image of a folder. Positive copies only this file.
 * Negative copies every image into the folder of resolver.file.
 */
class FileUtils3_ResolveRunnable_ShowRunnable_DownloadAllDialog extends MessageDialog {
   final FileUtils3_ResolveRunnable_ShowRunnable showRunnable;

   FileUtils3_ResolveRunnable_ShowRunnable_DownloadAllDialog(FileUtils3_ResolveRunnable_ShowRunnable showRunnable, Activity activity, CharSequence title, CharSequence message, CharSequence positiveLabel, boolean firstFlag, boolean secondFlag, boolean thirdFlag, CharSequence negativeLabel, boolean lastFlag) {
      super(activity, title, message, positiveLabel, firstFlag, secondFlag, thirdFlag, negativeLabel, lastFlag);
      this.showRunnable = showRunnable;
   }

   @Override
   public void onNegative() {
      // Negative acts only once dismissed is set.
      if (this.dismissed) {
         if (!this.isDoNotShowAgain()) {
            // Bits 2 and 4 are set and bit 1024 is cleared. With bit 4 set, ShowRunnable later
            // copies all images without asking.
            MainActivity.sessionFlags |= 2;
            MainActivity.sessionFlags |= 4;
            MainActivity.sessionFlags &= -1025;
            MainActivity.beginOperation(this.showRunnable.resolver.activity);
         }

         // The summed size of all items is the total shown by the progress display. Bit 512
         // selects the parallel copy.
         long total = 0L;
         for (StorageFile item : (List<StorageFile>)this.showRunnable.items) {
            total += item.size();
         }

         FileUtils3_ResolveRunnable resolver = this.showRunnable.resolver;
         if ((MainActivity.sessionFlags & 512) != 0) {
            FileUtils3.copyInParallel(resolver.activity, resolver.status, total, this.showRunnable.items, resolver.file.getParentFile(), resolver.onDone, false);
         } else {
            FileUtils3.copyInSequence(resolver.activity, resolver.status, total, this.showRunnable.items, resolver.file.getParentFile(), resolver.onDone, 1);
         }
      }

   }

   @Override
   public void onPositive() {
      if (!this.isDoNotShowAgain()) {
         // Bit 2 stays set while bits 4 and 1024 are cleared, so ShowRunnable later copies just
         // the one file without asking.
         MainActivity.sessionFlags |= 2;
         MainActivity.sessionFlags &= -5;
         MainActivity.sessionFlags &= -1029;
         MainActivity.beginOperation(this.showRunnable.resolver.activity);
      }

      FileUtils3_ResolveRunnable resolver = this.showRunnable.resolver;
      Activity activity = resolver.activity;
      StorageFile entry = resolver.entry;
      SafFile target = new SafFile(resolver.file);
      FileUtils3.copySingle(activity, entry, target, resolver.status, resolver.onDone, true);
   }
}
