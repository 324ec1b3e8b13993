/*
 * Button handler for the missing-file error that runs the owning DownloadTask's onClose callback.
 */
package my.download;

import android.view.View;

class ErrorCloseListener implements View.OnClickListener {
    final FileMissingErrorTask task;

    ErrorCloseListener(FileMissingErrorTask task) {
        this.task = task;
    }
    @Override
    public void onClick(View v) {
        task.download.onClose.run();
    }
}
