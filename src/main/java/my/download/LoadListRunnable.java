/*
 * Loads the archive entries off the UI thread, posts them to a ShowToastRunnable on the UI thread,
 * and dismisses the dialog it was given.
 */
package my.download;

import android.content.DialogInterface;

import java.util.List;

class LoadListRunnable implements Runnable {
  final ShowListener listener;
  final DialogInterface dialog;

  @Override
  public void run() {
    try {
      List entries = ArchiveLoader.loadArchiveEntries(listener.activity, listener.reload);
      listener.activity.runOnUiThread(new ShowToastRunnable(this, entries));
    } finally {
      AppUtils.dismissQuietly(dialog);
    }
  }

  LoadListRunnable(ShowListener listener, DialogInterface dialog) {
    this.listener = listener;
    this.dialog = dialog;
  }
}
