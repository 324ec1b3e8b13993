/*
 * Starts a BackupShowRunnable in the background once the dialog shows, giving it this listener,
 * whose activity and file fields it can read, and the dialog.
 */
package my.download;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;

class BackupUploadShowListener implements DialogInterface.OnShowListener {
    final Activity activity;
    final File file;
    BackupUploadShowListener(Activity context, File file) {
        this.activity = context;
        this.file = file;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.runInBackground(new BackupShowRunnable(this, dialog), activity);
    }
}
