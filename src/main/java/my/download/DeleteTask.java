/*
 * Either moves the reader's open file to the recycle bin or deletes it for good, stores the chosen
 * mode as a persisted option bit, and then always finishes the reader with the callback's URI.
 */
package my.download;

import java.io.File;

class DeleteTask implements Runnable {
    final ReaderView.ReaderOpenCallback callback;
    final boolean trash;
    final File file;

    DeleteTask(ReaderView.ReaderOpenCallback cb, boolean trash, File file) {
        this.callback = cb;
        this.trash = trash;
        this.file = file;
    }

    @Override
    public void run() {
        if (this.trash) {
            // Setting the bit and saving settings before the move makes trash mode the remembered
            // choice.
            MainActivity.optionFlags |= 0x200000;
            MainActivity.saveSettings(this.callback.reader.activity);
            RecyclerBinActivity.trashInBackground(this.callback.reader.activity, this.file, null);
        } else {
            // -0x200001 is the same as ~0x200000, so this clears only that bit; for example, flags
            // 0x200001 become 0x000001.
            MainActivity.optionFlags &= -0x200001;
            MainActivity.saveSettings(this.callback.reader.activity);
            // On success, both the reader and the shared file list are flagged for refresh; on
            // failure, the toast is sent through runOnUiThread so it shows on the UI thread,
            // whatever thread runs this task.
            if (AppUtils.deleteMarkedFiles(this.file, this.callback.reader.activity)) {
                this.callback.reader.forceRefresh = true;
                MainActivity.filesDirty = true;
            } else {
                final DeleteFailToast toast = new DeleteFailToast(this);
                this.callback.reader.activity.runOnUiThread(toast);
            }
        }
        // This runs on every path, trash or delete, success or failure.
        ReaderView.ReaderOpenCallback cb = this.callback;
        cb.reader.finishWithFile(cb.uri, true, false);
    }
}
