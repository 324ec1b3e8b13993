/*
 * Button handler for ErrorTask2's message that runs the owning PdfDownloadTask's onDone callback.
 */
package my.download;

import android.view.View;

class ErrorCloseListener2 implements View.OnClickListener {
    final ErrorTask2 task;

    ErrorCloseListener2(ErrorTask2 task) {
        this.task = task;
    }
    @Override
    public void onClick(View v) {
        task.pdfTask.onDone.run();
    }
}
