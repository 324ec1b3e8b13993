package my.dorvitra;

import android.content.Context;
import android.widget.Toast;
import my.download.StringIds;

/**
 * Shows a long toast (duration 1 is LENGTH_LONG) saying the file was not deleted.
 * FileMoveResultRunnable posts it via runOnUiThread when deleteMarkedFiles fails.
 */
class TextRecycleViewActivity$FileActionCallback$FileMoveResultRunnable$ShowDeleteFailedRunnable implements Runnable
{
    final TextRecycleViewActivity$FileActionCallback$FileMoveResultRunnable moveResult;

    TextRecycleViewActivity$FileActionCallback$FileMoveResultRunnable$ShowDeleteFailedRunnable(TextRecycleViewActivity$FileActionCallback$FileMoveResultRunnable p)
    {
        super();
        moveResult = p;
    }

    @Override
    public void run()
    {
        Context reading4 = moveResult.callback.textActivity;
        Toast.makeText(reading4, reading4.getString(StringIds.notdeleted), 1).show();
    }
}
