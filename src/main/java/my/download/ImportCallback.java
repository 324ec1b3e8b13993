package my.download;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the import arguments so the import can resume after folder access is granted.
 */
class ImportCallback implements StorageHelper2.PathCallback {
  final MainActivity activity;
  final HashMap map;
  final int index;
  final Map.Entry entry;

  // Called when import access is available and the import can continue.
  @Override
  public void onUriGranted(Uri uri, String path) {
    // The granted uri and path are ignored; the import resumes with the captured map and index.
    activity.transferIndexed(true, map, index);
  }

  // Called when import needs to request access before continuing.
  @Override
  public void onNeedAccess(String path) {
    // Stored in the static field before the layout update, so confirm or cancel can clear it
    // later.
    MainActivity.actionDialog = new ImportTask(this, activity, R.string.info, path);
    ((ImportTask) MainActivity.actionDialog).updateLayout();
  }

  ImportCallback(MainActivity activity, HashMap map, int index, Map.Entry entry) {
    this.activity = activity;
    this.map = map;
    this.index = index;
    this.entry = entry;
  }
}
