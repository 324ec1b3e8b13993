/*
 * UI step after ApplyBackupTask that shows a RestartDialog. The dialog is titled with the
 * ActionDialog's backupName and shows the success text plus the holder message. Its single
 * restartme button has no negative option.
 */
package my.download;

class ShowRestoreSuccessTask implements Runnable {
   final String[] errorHolder;
   final RestoreChoiceDialog choice;

   ShowRestoreSuccessTask(RestoreChoiceDialog choice, String[] errorHolder) {
      this.choice = choice;
      this.errorHolder = errorHolder;
   }

   @Override
   public void run() {
      (new RestartDialog(this, this.choice.finishTask.dialog.mainActivity, this.choice.finishTask.dialog.backupName, AppUtils.toStyledText(this.choice.finishTask.dialog.mainActivity.getString(R.string.restore_suc) + "\n\n" + this.errorHolder[0]), this.choice.finishTask.dialog.mainActivity.getString(R.string.restartme), false, false)).showDialog();
   }
}
