/*
 * Listens for the progress dialog opened by downloadNovel to appear, then starts a DownloadTask
 * for the chosen item and clicked button on a background thread via UiHelper.runInBackground.
 */
package my.dorvitra;

import android.content.DialogInterface;
import android.view.View;

class DownloadOnShowListener implements DialogInterface.OnShowListener {
  final DownloadActivity activity;
  final DownloadActivity.ContentItem item;
  final View view;

  public DownloadOnShowListener(DownloadActivity activity, DownloadActivity.ContentItem item, View view) {
    this.activity = activity;
    this.item = item;
    this.view = view;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    Runnable task = new DownloadTask(this, dialog);
    UiHelper.runInBackground(task, activity);
  }
}
