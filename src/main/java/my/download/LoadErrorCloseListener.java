/*
 * Button handler for LoadErrorTask's message that runs the owning DownloadTask's onClose callback.
 */
package my.download;

import android.view.View;

class LoadErrorCloseListener implements View.OnClickListener {
    final LoadErrorTask task;

    LoadErrorCloseListener(LoadErrorTask task) {
        this.task = task;
    }
    @Override
    public void onClick(View v) {
        task.download.onClose.run();
    }
}
