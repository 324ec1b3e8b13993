/*
 * Gives a PdfDownloadTask's dialog the same generic cannot-load display as LoadErrorTask, with its
 * close button running onDone through LoadErrorCloseListener2.
 */
package my.download;

class LoadErrorTask2 implements Runnable {
    final PdfDownloadTask pdfTask;

    LoadErrorTask2(PdfDownloadTask task) {
        this.pdfTask = task;
    }
    @Override
    public void run() {
        pdfTask.titleView.setText(pdfTask.activity.getString(StringIds.err));
        pdfTask.actionButton.setText(StringIds.closefile);
        pdfTask.subtitleView.setText(StringIds.cannotload);
        pdfTask.actionButton.setOnClickListener(new LoadErrorCloseListener2(this));
    }
}
