/*
 * UI step after RestoreFileTask that shows the success text plus the holder message in the
 * ActionDialog. It switches the button to restartme, which ActionDialog treats as restart on the
 * next click.
 */
package my.download;

class RestoreResultUpdater implements Runnable {
   final String[] errorHolder;
   final RestoreFinishTask finishTask;

   RestoreResultUpdater(RestoreFinishTask finishTask, String[] errorHolder) {
      this.finishTask = finishTask;
      this.errorHolder = errorHolder;
   }

   @Override
   public void run() {
      this.finishTask.dialog.descView.setText(AppUtils.toStyledText(this.finishTask.dialog.mainActivity.getString(R.string.restore_suc) + "\n\n" + this.errorHolder[0]));
      this.finishTask.dialog.applyButtonStyle(true, this.finishTask.dialog.style);
      this.finishTask.dialog.yesView.setText(this.finishTask.dialog.mainActivity.getString(R.string.restartme));
   }
}
