/*
 * Uploads the backup file held by a BackupUploadShowListener through
 * ActivityTracker.downloadRemoteBackup, passing the waiting dialog so that method can dismiss it.
 */
package my.download;

import android.content.DialogInterface;

class BackupShowRunnable implements Runnable {
    final BackupUploadShowListener listener;
    final DialogInterface dialog;


    @Override
    public void run() {
        ActivityTracker.downloadRemoteBackup(listener.activity, listener.file, dialog);
    }

    BackupShowRunnable(BackupUploadShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }
}
