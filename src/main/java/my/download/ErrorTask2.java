/*
 * Posted to the UI thread to switch a PdfDownloadTask's dialog to an error state. It sets the
 * title and the given message, and wires the close button to ErrorCloseListener2.
 */
package my.download;

class ErrorTask2 implements Runnable {
    final PdfDownloadTask pdfTask;
    final String errorMessage;

    ErrorTask2(PdfDownloadTask task, String message) {
        pdfTask = task;
        errorMessage = message;
    }
    @Override
    public void run() {
        pdfTask.titleView.setText(pdfTask.activity.getString(StringIds.err));
        pdfTask.subtitleView.setText(errorMessage);
        pdfTask.actionButton.setText(StringIds.closefile);
        pdfTask.actionButton.setOnClickListener(new ErrorCloseListener2(this));
    }
}
