/*
 * Success dialog shown after a restore onto a chosen volume. Its one button closes the dialog and
 * restarts the app through the MainActivity reached via task, choice, finishTask and dialog.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

class RestartDialog extends MessageDialog {
   final ShowRestoreSuccessTask task;

   RestartDialog(ShowRestoreSuccessTask task, Activity activity, CharSequence title, CharSequence message, CharSequence btn, boolean makeLink, boolean showNegative) {
      super(activity, title, message, btn, makeLink, showNegative);
      this.task = task;
   }

   @Override
   public void onBottomOneClick() {
      this.dismissDialog();
      // Dismissed first, then restarted with a null Intent, as ActionDialog does for its restartme
      // label.
      this.task.choice.finishTask.dialog.mainActivity.restartApp((Intent)null);
   }
}
