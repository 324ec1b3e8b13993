/*
 * Carries out the delete chosen in the vertical viewer's dialog. When toBin is set, the file goes
 * to trashInBackground; otherwise deleteMarkedFiles removes it, and success marks files and viewer
 * for refresh while failure posts a toast.
 */
package my.download;

import java.io.File;

class ImageRecycleViewActivityDeleteTask implements Runnable
{final ImageRecycleViewActivityDeleteCallback callback;
 final boolean toBin;
 final File file;

    ImageRecycleViewActivityDeleteTask(ImageRecycleViewActivityDeleteCallback callback,
                                       boolean toBin, File file)
    {this.callback=callback;
     this.toBin=toBin;
     this.file=file;
    }

    @Override
    public void run()
    {if(toBin)
        {RecyclerBinActivity.trashInBackground(
                callback.activity,file,null);
        }
       else
        {if (AppUtils.deleteMarkedFiles(file,callback.activity))
            {MainActivity.filesDirty=true;
             callback.activity.pendingRefresh=true;
            }
           else callback.activity.runOnUiThread(
                new ImageRecycleViewActivityDeleteFailureToast(this));
        }
     // Runs after both branches, even when deletion failed.
     callback.activity.closeSource(callback.uri,true,false);
    }
}
