/*
 * Runs the confirmation dialog for restoring a local backup file. Its button label doubles as the
 * restore state: a click starts CopyTask in the background, and RestoreFinishTask then rewrites
 * the message and label. The fields carry the restore inputs read by CopyTask, RestoreFinishTask
 * and the follow-up tasks.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

class ActionDialog extends MessageDialog {
   final File backupFile;
   final String backupName;
   /**
    * Passed to readBackupFile by CopyTask; any value above zero also makes it reload and save read
    * states after a successful restore.
    */
   final int count;
   /**
    * When false, CopyTask deletes backupFile right after reading it, whether or not the restore
    * succeeded.
    */
   final boolean keepFile;
   final MainActivity mainActivity;
   /**
    * Only index 1 is read, by CopyTask, to decide whether remote books are renamed.
    */
   final int[] retryCounts;
   /**
    * Passed to applyButtonStyle each time the button is restyled.
    */
   final int style;

   ActionDialog(MainActivity act, Activity activity, CharSequence title, CharSequence message, CharSequence yes, boolean makeLink, boolean showNegative, boolean showCheckBox, CharSequence no, boolean keyLocked, int selectionMode, File file, int count, boolean keepFile, int[] retryCounts, String backupName) {
      super(activity, title, message, yes, makeLink, showNegative, showCheckBox, no, keyLocked);
      this.mainActivity = act;
      this.style = selectionMode;
      this.backupFile = file;
      this.count = count;
      this.keepFile = keepFile;
      this.retryCounts = retryCounts;
      this.backupName = backupName;
   }

   // The button label tells which stage of the restore the dialog is in
   @Override
   public void onBottomOneClick() {
      // The label is the only restore state: restartme restarts, ook closes, and showing or
      // copying means work is running, so the click is ignored and no second copy starts.
      String label = this.yesView.getText().toString();
      if (label.equals(this.mainActivity.getString(R.string.restartme))) {
         this.dismissDialog();
         this.mainActivity.restartApp((Intent)null);
      } else if (label.equals(this.mainActivity.getString(R.string.ook))) {
         this.dismissDialog();
      } else if (!label.equals(this.mainActivity.getString(R.string.showing)) && !label.equals(this.mainActivity.getString(R.string.copying))) {
         // Set before the task starts, so later clicks fall into the ignored case.
         this.yesView.setText(R.string.copying);
         this.applyButtonStyle(false, this.style);
         // A one-element holder shared by both tasks: CopyTask stores the error text there, null
         // on success, and RestoreFinishTask reads it.
         String[] results = new String[1];
         AppUtils.runAsyncTask(new CopyTask(this, results), new RestoreFinishTask(this, results), this.mainActivity);
      }

   }

   @Override
   public void onNegative() {
      // The negative button acts only while the label reads yes_close, closing both the dialog and
      // the activity; any other label makes it do nothing.
      if (this.yesView.getText().toString().equals(this.mainActivity.getString(R.string.yes_close))) {
         this.dismissDialog();
         this.mainActivity.finish();
      }

   }
}
