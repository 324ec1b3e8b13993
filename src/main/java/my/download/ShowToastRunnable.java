/*
 * Runs on the UI thread with the loaded entries: an empty list shows a short toast, otherwise an
 * AppChooser opens over them.
 */
package my.download;

import android.widget.Toast;

import java.util.List;

class ShowToastRunnable implements Runnable {
  final LoadListRunnable loader;
  final List entries;

  @Override
  public void run() {
    if (entries.size() == 0) {
      Toast.makeText(loader.listener.activity, R.string.noaddother, Toast.LENGTH_SHORT).show();
    } else {
      new AppChooser(loader.listener.activity, entries).show();
    }
  }

  ShowToastRunnable(LoadListRunnable loader, List entries) {
    this.loader = loader;
    this.entries = entries;
  }
}
