/*
 * Button handler for LoadErrorTask2's message that runs the owning PdfDownloadTask's onDone
 * callback.
 */
package my.download;

import android.view.View;

class LoadErrorCloseListener2 implements View.OnClickListener {
    final LoadErrorTask2 task;

    LoadErrorCloseListener2(LoadErrorTask2 task) {
        this.task = task;
    }
    @Override
    public void onClick(View v) {
        task.pdfTask.onDone.run();
    }
}
