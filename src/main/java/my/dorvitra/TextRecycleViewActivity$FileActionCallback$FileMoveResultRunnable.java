package my.dorvitra;

import java.io.File;
import my.download.AppUtils;
import my.download.MainActivity;
import my.download.RecyclerBinActivity;

/**
 * Carries out the trash-or-delete choice, remembers it in viewFlags bit 0x200000, then closes the
 * reader with the book's uri.
 */
class TextRecycleViewActivity$FileActionCallback$FileMoveResultRunnable implements Runnable
{
    final TextRecycleViewActivity$FileActionCallback callback;
    final boolean trashed;
    final File file;

    TextRecycleViewActivity$FileActionCallback$FileMoveResultRunnable(TextRecycleViewActivity$FileActionCallback p, boolean movedToRecycle, File f)
    {
        super();
        callback = p;
        trashed = movedToRecycle;
        file = f;
    }

    @Override
    public void run()
    {
        if (trashed)
        {
            // The choice is persisted before acting, so it is kept even if the move or delete
            // fails.
            MainActivity.viewFlags |= 0x20_0000;
            MainActivity.persistState(callback.textActivity);
            RecyclerBinActivity.trashInBackground(callback.textActivity, file, null);
        }
        else
        {
            MainActivity.viewFlags &= ~0x20_0000;
            MainActivity.persistState(callback.textActivity);
            if (AppUtils.deleteMarkedFiles(file, callback.textActivity))
            {
                callback.textActivity.deleteRequested = true;
                MainActivity.needsRefresh = true;
            }
            else
            {
                // A failed delete only shows a toast; the activity still finishes below.
                callback.textActivity.runOnUiThread(new TextRecycleViewActivity$FileActionCallback$FileMoveResultRunnable$ShowDeleteFailedRunnable(this));
            }
        }
        TextRecycleViewActivity$FileActionCallback cbRef = callback;
        // Runs after both branches, whatever the outcome.
        cbRef.textActivity.finishWithFile(cbRef.uri, true, false);
    }
}
