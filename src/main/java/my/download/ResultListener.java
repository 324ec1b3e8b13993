package my.download;

import android.net.Uri;

class ResultListener implements MainActivity.FolderPickedListener {
  final RetryTask task;

  // Called when the folder picker returns a target folder.
  @Override
  public void onFolderPicked(Uri uri) {
    ListCallback callback = task.callback;
    callback.activity.transferFiles(callback.items, callback.sources, callback.names, callback.position);
  }

  ResultListener(RetryTask task) {
    this.task = task;
  }
}
