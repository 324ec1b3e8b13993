/*
 * Background job that downloads an item's archive, unpacks it into the item's folder, and checks
 * the result. It then posts exactly one of four UI tasks: success, warning, download failure or
 * install failure. It holds the activity's downloading flag for its whole run.
 */
package my.dorvitra;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;
import my.download.R;

class DownloadTask implements Runnable {
  final DownloadOnShowListener listener;
  final DialogInterface dialog;

  public DownloadTask(DownloadOnShowListener listener, DialogInterface dialog) {
    this.listener = listener;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    listener.activity.downloading = true;
    try {
      // The progress dialog's text view receives the status messages from downloadFile and
      // extractZip.
      TextView tv = (TextView) ((Dialog) dialog).findViewById(R.id.txt);
      File downloaded = listener.activity.downloadFile(listener.activity.contentDir,
          listener.item.titleEn, listener.item.subtitle, tv);
      if (downloaded != null) {
        try {
          File dir = listener.activity.extractZip(downloaded, listener.item.titleEn, tv);
          // The install counts as a success only if the unpacked folder holds a .met file named in
          // the item's file list; otherwise a warning shows.
          if (listener.activity.hasMatchingMetFile(dir, listener.item)) {
            listener.item.installed = true;
            listener.activity.runOnUiThread(new InstallSuccessTask(this));
          } else {
            listener.activity.runOnUiThread(new InstallWarningTask(this));
          }
        } finally {
          // The downloaded archive is deleted whether extraction succeeds or throws.
          downloaded.delete();
        }
      } else {
        listener.activity.runOnUiThread(new DownloadFailureTask(this));
      }
    } catch (Exception e) {
      // Any exception from downloading or extracting ends here and shows the install-failure
      // message.
      listener.activity.runOnUiThread(new InstallFailureTask(this));
    } finally {
      // Cleared in finally so a failed run does not block later downloads.
      listener.activity.downloading = false;
    }
  }
}
