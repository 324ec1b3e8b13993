package my.dorvitra;

import android.app.Activity;

import java.io.File;

import my.download.AppUtils;

/**
 * Deletes a file or a whole folder for an activity, as DownloadActivity does before it unpacks an
 * item again.
 */
class FileDeleter {
  final Activity activity;

  FileDeleter(Activity activity) {
    this.activity = activity;
  }

  boolean delete(File file) {
    return AppUtils.deleteRecursively(file);
  }
}
