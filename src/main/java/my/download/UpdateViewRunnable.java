package my.download;

import android.widget.TextView;

class UpdateViewRunnable implements Runnable {
  final FetchViewRunnable fetch;
  final TextView statusView;

  @Override
  public void run() {
    ZipCheck zipCheck = fetch.folder.zipCheck;
    // Runs in the background; the status view from FetchViewRunnable is passed so loadView can
    // report progress.
    zipCheck.activity.loadView(zipCheck.file, zipCheck.label, zipCheck.count, zipCheck.sortMode, zipCheck.flag, zipCheck.title, zipCheck.subtitle, statusView, null);
  }

  UpdateViewRunnable(FetchViewRunnable fetch, TextView statusView) {
    this.fetch = fetch;
    this.statusView = statusView;
  }
}
