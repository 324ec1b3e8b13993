package my.download;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the move arguments so the same move can resume after access is granted, either at once or
 * after the RetryTask guide.
 */
class ListCallback implements StorageHelper2.PathCallback {
  final MainActivity activity;
  final ArrayList items;
  final ArrayList sources;
  final ArrayList names;
  final int position;
  final File folder;

  // Called when access is available and the move can continue.
  @Override
  public void onUriGranted(Uri uri, String path) {
    activity.transferFiles(items, sources, names, position);
  }

  // Called when the move still needs access to a folder.
  @Override
  public void onNeedAccess(String path) {
    // Stored in the static field before the layout update, so confirm or cancel can clear it
    // later.
    MainActivity.actionDialog = new RetryTask(this, activity, R.string.info, path);
    ((RetryTask) MainActivity.actionDialog).updateLayout();
  }

  ListCallback(MainActivity activity, ArrayList items, ArrayList sources, ArrayList names, int position, File folder) {
    this.activity = activity;
    this.items = items;
    this.sources = sources;
    this.names = names;
    this.position = position;
    this.folder = folder;
  }
}
