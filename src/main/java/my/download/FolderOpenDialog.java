/*
 * A message dialog whose positive button calls FilesystemFragmentV21.runWithPermission with the
 * ZipCheck path, the target file and the default mode, passing a FetchViewRunnable as the action
 * to run.
 */
package my.download;

import android.app.Activity;

import app.storage.StorageFile;
import my.dorvitra.FilesystemFragmentV21;

class FolderOpenDialog extends MessageDialog {
  final ZipCheck zipCheck;
  final StorageFile target;

  @Override
  public void onPositive() {
    FilesystemFragmentV21.runWithPermission(zipCheck.mainActivity, target, zipCheck.fsPath, ArchiveLoader.defaultMode, 1, zipCheck.isBookmark, new FetchViewRunnable(this));
  }

  FolderOpenDialog(ZipCheck zipCheck, Activity activity, CharSequence title, CharSequence message, StorageFile target) {
    super(activity, title, message);
    this.zipCheck = zipCheck;
    this.target = target;
  }
}
