/*
 * UI step after CopyTask that turns the ActionDialog into its result state. On error it shows the
 * failure text with an ook button. On success, unless the checkbox is ticked or there are no
 * volumes, it offers a bookmark restore onto each non-USB volume. It prompts when there are
 * several volumes, runs the restore directly for one, and otherwise shows success with a restart
 * button.
 */
package my.download;

import app.storage.UsbStorage;

import java.io.File;
import java.util.ArrayList;

class RestoreFinishTask implements Runnable {
   final ActionDialog dialog;
   final String[] errorHolder;

   RestoreFinishTask(ActionDialog dialog, String[] errorHolder) {
      this.dialog = dialog;
      this.errorHolder = errorHolder;
   }

   @Override
   public void run() {
      // A non-null holder value is the error text from readBackupFile; the ook label makes the
      // next click only close the dialog.
      if (this.errorHolder[0] != null) {
         this.dialog.descView.setText(AppUtils.toStyledText(this.dialog.mainActivity.getString(R.string.restore_fail) + "\n\n" + this.errorHolder[0]));
         this.dialog.applyButtonStyle(true, this.dialog.style);
         this.dialog.yesView.setText(this.dialog.mainActivity.getString(R.string.ook));
      } else if (!this.dialog.isDoNotShowAgain() && NdriveLauncher.files.size() > 0) {
         // Offer to restore bookmarks onto each non-USB storage volume
         ArrayList files = new ArrayList();
         ArrayList descriptions = new ArrayList();
         // volumeDescs is walked by index alongside NdriveLauncher.files, so description i belongs
         // to file i.
         String[] volumeDescs = StorageHelper2.getVolumeDescriptions(this.dialog.mainActivity, NdriveLauncher.files);

         for(int i = 0; i < volumeDescs.length; ++i) {
            File f = (File)NdriveLauncher.files.get(i);
            if (!UsbStorage.isUsbPath(f.getAbsolutePath())) {
               files.add(f);
               // Each list item is the path and the volume description separated by a tab.
               descriptions.add(f.getAbsolutePath() + "\t" + volumeDescs[i]);
            }
         }

         // More than one volume asks the user to choose; exactly one is restored without asking;
         // none just reports success.
         if (files.size() > 1) {
            // The ActionDialog is closed before the choice list appears; RestartDialog then
            // handles the restart.
            this.dialog.dismissDialog();
            (new RestoreChoiceDialog(this, this.dialog.mainActivity, this.dialog.mainActivity.getString(R.string.selectsdcard), (String[])descriptions.toArray(new String[descriptions.size()]), -1, (String)null, false, true, files)).show();
         } else if (files.size() == 1) {
            String[] results = new String[1];
            AppUtils.runAsyncTask(new RestoreFileTask(this, files, results), new RestoreResultUpdater(this, results), this.dialog.mainActivity);
         } else {
            this.dialog.descView.setText(this.dialog.mainActivity.getString(R.string.restore_suc));
            this.dialog.applyButtonStyle(true, this.dialog.style);
            // With only USB volumes it falls back to the plain success message, with restartme so
            // the next click restarts.
            this.dialog.yesView.setText(this.dialog.mainActivity.getString(R.string.restartme));
         }
      } else {
         this.dialog.descView.setText(this.dialog.mainActivity.getString(R.string.restore_suc));
         this.dialog.applyButtonStyle(true, this.dialog.style);
         this.dialog.yesView.setText(this.dialog.mainActivity.getString(R.string.restartme));
      }

      // Hidden in every branch, so the do-not-show-again checkbox is read only once, above.
      this.dialog.setCheckBoxVisible(false);
   }
}
