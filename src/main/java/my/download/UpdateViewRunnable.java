/*
 * Background step that opens the ZipCheck path with the viewer. It passes the ZipCheck fields and
 * the status view found by FetchViewRunnable.
 */
package my.download;

import android.widget.TextView;

class UpdateViewRunnable implements Runnable {
  final FetchViewRunnable fetch;
  final TextView statusView;

  @Override
  public void run() {
    ZipCheck zipCheck = fetch.folder.zipCheck;
    zipCheck.mainActivity.openFileWithViewer(zipCheck.fsPath, zipCheck.st, zipCheck.name, zipCheck.rename, zipCheck.isBookmark, zipCheck.keepLocation, zipCheck.isFolder, statusView, null);
  }

  UpdateViewRunnable(FetchViewRunnable fetch, TextView statusView) {
    this.fetch = fetch;
    this.statusView = statusView;
  }
}
