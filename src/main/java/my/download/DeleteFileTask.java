/*
 * Deletes or trashes one file for the image viewer and flags the change. A failed delete is
 * reported with a toast, and in every case the viewer is ended with its result URI.
 */
package my.download;

import java.io.File;

class DeleteFileTask implements Runnable {

    final ImageViewCallback callback;
    final boolean trash;
    final File file;

    DeleteFileTask(final ImageViewCallback callback, final boolean doTrash, final File file) {
        this.callback = callback;
        this.trash = doTrash;
        this.file = file;
    }

    @Override
    public void run() {
        if (trash) {
            RecyclerBinActivity.trashInBackground(callback.view.activity, file, null);
        } else {
            // On success both the view and the global file list are marked as changed. The failure
            // toast is sent through runOnUiThread.
            if (AppUtils.deleteMarkedFiles(file, callback.view.activity)) {
                callback.view.deleted = MainActivity.filesDirty = true;
            } else {
                callback.view.activity.runOnUiThread(new ShowNotDeletedToast(this));
            }
        }
        callback.view.finishWithResult(callback.uri, true, false);
    }
}
