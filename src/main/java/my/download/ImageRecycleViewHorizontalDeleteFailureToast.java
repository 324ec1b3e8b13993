/*
 * Shows the notdeleted string as a long toast, taking the horizontal viewer from the task's
 * callback as the Context; the delete task posts it with runOnUiThread.
 */
package my.download;

import android.content.Context;
import android.widget.Toast;

class ImageRecycleViewHorizontalDeleteFailureToast implements Runnable
{final ImageRecycleViewHorizontalDeleteTask task;
    ImageRecycleViewHorizontalDeleteFailureToast(ImageRecycleViewHorizontalDeleteTask task)
    {this.task=task;
    }

    @Override
    public void run()
    {Context context=task.callback.activity;
     Toast.makeText(context,
            context.getString(StringIds.notdeleted),Toast.LENGTH_LONG).show();
    }
}
