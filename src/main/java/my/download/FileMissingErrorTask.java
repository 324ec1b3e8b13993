/*
 * Posted to the UI thread when the source gives no input stream. It shows the no-file message with
 * a close button bound to ErrorCloseListener.
 */
package my.download;

class FileMissingErrorTask implements Runnable {
    final DownloadTask download;

    FileMissingErrorTask(DownloadTask task) {
        this.download = task;
    }
    @Override
    public void run() {
        download.titleView.setText(download.activity.getString(StringIds.err));
        download.closeButton.setText(StringIds.closefile);
        download.messageView.setText(StringIds.nofile2);
        download.closeButton.setOnClickListener(new ErrorCloseListener(this));
    }
}
