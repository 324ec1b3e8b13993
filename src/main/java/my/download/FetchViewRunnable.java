/*
 * Shows a progress dialog, finds its status text view, and passes that view to an
 * UpdateViewRunnable run in the background to open the path held by the FolderOpenDialog's
 * ZipCheck.
 */
package my.download;

import android.widget.TextView;

class FetchViewRunnable implements Runnable {
  final FolderOpenDialog folder;

  @Override
  public void run() {
    TextView statusView = BitmapUtils.findStatusView(ProgressDialogs.showPleaseFresh(folder.zipCheck.mainActivity));
    AppUtils.runInBackground(new UpdateViewRunnable(this, statusView), folder.zipCheck.mainActivity);
  }

  FetchViewRunnable(FolderOpenDialog folder) {
    this.folder = folder;
  }
}
