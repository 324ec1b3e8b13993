/*
 * Lets the user pick which storage volume gets the bookmark restore when RestoreFinishTask finds
 * more than one. It runs ApplyBackupTask, then ShowRestoreSuccessTask, with a one-element holder
 * for the result message.
 */
package my.download;

import android.app.Activity;

import java.util.ArrayList;

class RestoreChoiceDialog extends ListDialog {
   /**
    * Holds File objects at the same positions as the listed items; ApplyBackupTask indexes it with
    * selectedPosition.
    */
   final ArrayList candidates;
   final RestoreFinishTask finishTask;

   RestoreChoiceDialog(RestoreFinishTask finishTask, Activity activity, String title, String[] items, int defaultPos, String extra, boolean showAgain, boolean useSelectedBackground, ArrayList candidates) {
      super(activity, title, items, defaultPos, extra, showAgain, useSelectedBackground);
      this.finishTask = finishTask;
      this.candidates = candidates;
   }

   @Override
   public void onChosen() {
      String[] results = new String[1];
      AppUtils.runAsyncTask(new ApplyBackupTask(this, results), new ShowRestoreSuccessTask(this, results), this.finishTask.dialog.mainActivity);
   }
}
