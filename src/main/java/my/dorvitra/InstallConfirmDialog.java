/*
 * Message dialog shown after a successful install; closing it opens the installed item through the
 * activity's openItem, which returns its folder and finishes.
 */
package my.dorvitra;

import android.app.Activity;
import my.download.MessageDialog;

class InstallConfirmDialog extends MessageDialog {
  final InstallSuccessTask task;
  public InstallConfirmDialog(InstallSuccessTask task, Activity activity, CharSequence title,
      CharSequence message, boolean showCancel, boolean confirmOk) {
    super(activity, title, message, showCancel, confirmOk);
    this.task = task;
  }

  @Override
  public void onClosed() {
    task.task.listener.activity.openItem(task.task.listener.item);
  }
}
