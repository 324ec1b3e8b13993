/*
 * Links a storage-access check to a FolderPickedListener: missing access shows an OpenDocumentTask
 * guide for the path, and a granted URI goes straight to the listener.
 */
package my.download;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class FileCallback implements StorageHelper2.PathCallback {

    final MainActivity.FolderPickedListener listener;
    final Activity activity;
    final int flags;
    final File file;
    final int position;

    FileCallback(MainActivity.FolderPickedListener listener, Activity activity, File file, int position, int flags) {
        this.listener = listener;
        this.activity = activity;
        this.file = file;
        this.position = position;
        this.flags = flags;
    }

    @Override
    public void onNeedAccess(String path) {
        // Stored in MainActivity.actionDialog before updateLayout; the guide clears that field
        // itself on either outcome.
        OpenDocumentTask newValue = new OpenDocumentTask(this, activity, StringIds.info, path);
        MainActivity.actionDialog = newValue;
        MainActivity.actionDialog.updateLayout();
    }

    @Override
    public void onUriGranted(Uri uri, String path) {
        listener.onFolderPicked(uri);
    }
}
