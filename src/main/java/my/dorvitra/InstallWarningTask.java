/*
 * Posted when an archive unpacks without a matching .met file; it closes the progress dialog and
 * shows an install warning.
 */
package my.dorvitra;

import my.download.MessageDialog;
import my.download.R;

class InstallWarningTask implements Runnable {
  final DownloadTask task;

  public InstallWarningTask(DownloadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    UiHelper.dismissDialog(task.dialog);
    new MessageDialog(task.listener.activity,
        task.listener.activity.getString(R.string.err),
        task.listener.activity.getString(R.string.installwarn),
        false, false).showDialog();
  }
}
