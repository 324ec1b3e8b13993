/*
 * Shows a long toast, on the reader's activity, saying that the file was not deleted; DeleteTask
 * uses it only when permanent deletion reports failure.
 */
package my.download;

import android.content.Context;
import android.widget.Toast;

class DeleteFailToast implements Runnable {
    final DeleteTask task;

    DeleteFailToast(DeleteTask t) {
        this.task = t;
    }

    @Override
    public void run() {
        // The same activity is the context for both the string lookup and the toast.
        Context context = this.task.callback.reader.activity;
        // DeleteTask posts this through runOnUiThread.
        Toast.makeText(context, context.getString(R.string.notdeleted), Toast.LENGTH_LONG).show();
    }
}
