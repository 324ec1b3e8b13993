/*
 * Button handler for FileErrorTask's message that runs the owning DownloadTask's onClose callback.
 */
package my.download;

import android.view.View;

class FileErrorCloseListener implements View.OnClickListener {
    final FileErrorTask task;

    FileErrorCloseListener(FileErrorTask task) {
        this.task = task;
    }
    @Override
    public void onClick(View v) {
        task.download.onClose.run();
    }
}
