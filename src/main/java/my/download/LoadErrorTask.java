/*
 * Posted to the UI thread after any DownloadTask exception or size mismatch. It shows the generic
 * cannot-load message with a close button bound to LoadErrorCloseListener.
 */
package my.download;

class LoadErrorTask implements Runnable {
    final DownloadTask download;

    LoadErrorTask(DownloadTask task) {
        this.download = task;
    }
    @Override
    public void run() {
        download.titleView.setText(download.activity.getString(StringIds.err));
        download.closeButton.setText(StringIds.closefile);
        download.messageView.setText(StringIds.cannotload);
        download.closeButton.setOnClickListener(new LoadErrorCloseListener(this));
    }
}
