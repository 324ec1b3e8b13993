/*
 * Runs on the UI thread after a verified install. It closes the progress dialog, relabels the
 * clicked button to the open text, and shows InstallConfirmDialog, which opens the item when
 * closed.
 */
package my.dorvitra;

import android.widget.Button;
import my.download.R;

class InstallSuccessTask implements Runnable {
  final DownloadTask task;

  public InstallSuccessTask(DownloadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    UiHelper.dismissDialog(task.dialog);
    ((Button) task.listener.view).setText(R.string.openfree);

    new InstallConfirmDialog(this, task.listener.activity,
        task.listener.activity.getString(R.string.confirmexecute),
        task.listener.activity.getString(R.string.installed), false, true).showDialog();
  }
}
