/*
 * Runnable that shows the long "not deleted" toast for a DeleteFileTask, using its viewer activity
 * as context.
 */
package my.download;

import android.widget.Toast;

class ShowNotDeletedToast implements Runnable {
    final DeleteFileTask task;

    ShowNotDeletedToast(final DeleteFileTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.callback.view.activity, task.callback.view.activity.getString(StringIds.notdeleted), Toast.LENGTH_LONG).show();
    }
}
