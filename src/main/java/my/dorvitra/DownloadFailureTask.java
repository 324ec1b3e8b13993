/*
 * Posted to the UI thread when downloadFile returns null; it closes the progress dialog and shows
 * a cannot-download error in the activity.
 */
package my.dorvitra;

import my.download.MessageDialog;
import my.download.R;

class DownloadFailureTask implements Runnable {
  final DownloadTask task;

  public DownloadFailureTask(DownloadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    UiHelper.dismissDialog(task.dialog);
    new MessageDialog(task.listener.activity,
        task.listener.activity.getString(R.string.err),
        task.listener.activity.getString(R.string.cannotdownload),
        false, false).showDialog();
  }
}
