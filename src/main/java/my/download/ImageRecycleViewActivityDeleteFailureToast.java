/*
 * Shows the notdeleted string as a long toast, using the vertical viewer reached through the
 * task's callback as the Context; the delete task posts it with runOnUiThread.
 */
package my.download;

import android.content.Context;
import android.widget.Toast;

class ImageRecycleViewActivityDeleteFailureToast implements Runnable
{final ImageRecycleViewActivityDeleteTask task;
    ImageRecycleViewActivityDeleteFailureToast(ImageRecycleViewActivityDeleteTask task)
    {this.task=task;
    }

    @Override
    public void run()
    {Context context=task.callback.activity;
     Toast.makeText(context,
            context.getString(StringIds.notdeleted),Toast.LENGTH_LONG).show();
    }
}
