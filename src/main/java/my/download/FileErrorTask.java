/*
 * Posted to the UI thread when the result is an error document. It shows the message chosen by
 * DownloadTask and turns the button into a close button through FileErrorCloseListener.
 */
package my.download;

class FileErrorTask implements Runnable {
    final DownloadTask download;
    final String errorMessage;

    FileErrorTask(DownloadTask task, String message) {
        download = task;
        errorMessage = message;
    }
    @Override
    public void run() {
        download.titleView.setText(download.activity.getString(StringIds.err));
        download.messageView.setText(errorMessage);
        download.closeButton.setText(StringIds.closefile);
        download.closeButton.setOnClickListener(new FileErrorCloseListener(this));
    }
}
