/*
 * Posted to the UI thread when DownloadTask catches an exception; it closes the progress dialog
 * and shows a cannot-install error.
 */
package my.dorvitra;

import my.download.MessageDialog;
import my.download.R;

class InstallFailureTask implements Runnable {
  final DownloadTask task;

  public InstallFailureTask(DownloadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    UiHelper.dismissDialog(task.dialog);
    new MessageDialog(task.listener.activity,
        task.listener.activity.getString(R.string.err),
        task.listener.activity.getString(R.string.cannotinstall),
        false, false).showDialog();
  }
}
