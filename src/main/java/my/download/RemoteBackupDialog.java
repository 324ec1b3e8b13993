/*
 * Lists remote backups. Choosing one shows a waiting dialog whose BackupShowListener downloads and
 * reads it, using this dialog's selectedPosition.
 */
package my.download;

import android.app.Activity;

class RemoteBackupDialog extends ListDialog {
   final MainActivity mainActivity;

   RemoteBackupDialog(MainActivity act, Activity view, String title, String[] items, int defaultPos) {
      super(view, title, items, defaultPos);
      this.mainActivity = act;
   }

   @Override
   public void onChosen() {
      AppUtils.showWaitingDialog(this.mainActivity, new BackupShowListener(this));
   }
}
