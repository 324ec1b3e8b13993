/*
 * Handles the answers of a delete dialog opened from the vertical viewer. It acts on that viewer
 * through the activity field. Exits that delete nothing reset closeInProgress. A recycle-bin or
 * direct delete goes to an ImageRecycleViewActivityDeleteTask, and a finished delete records
 * whether a refresh is pending before closing the source at uri.
 */
package my.download;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

/**
 * Delete dialog callbacks for the vertical viewer. Each dialog exit path clears
 * activity.closeInProgress.
 */
class ImageRecycleViewActivityDeleteCallback extends FileDeleteDialog
{final ImageRecycleViewActivity activity;
 final Uri uri;
 final boolean showOptions;

    /**
     * Closes the source with both closeSource flags false before clearing closeInProgress.
     */
    @Override
    public void applyBoxChoice(boolean on)
    {activity.closeSource(uri,false,false);
        activity.closeInProgress=false;
    }

    @Override
    public void applyBothChoice(boolean on,boolean forPrecipitously)
    {activity.closeInProgress=false;
        activity.setPageSize(0,activity.startPart);
        // remember the choice as bit 0x10 of the saved flags
        if(on)
        {MainActivity.flags|=0x10;
          MainActivity.saveSettings(activity);
          activity.slideshow=true;
          activity.startSlideshow();
        }
    else {MainActivity.flags&=~0x10;
           MainActivity.saveSettings(activity);
         }
    }

    @Override
    public void onClosed(boolean opened)
    {if(opened) FileDeleteDialog.showDeleteOptions(activity,
                showOptions);
     activity.closeInProgress=false;
    }

    @Override
    public void onDeleteFinished(boolean success)
    {activity.pendingRefresh=success;
     activity.closeSource(uri,true,false);
    }

    @Override
    public void onTrashed(File file,boolean isRecycleBin)
    {AppUtils.showWaitingRunnable(activity,
         new ImageRecycleViewActivityDeleteTask(this,
              isRecycleBin,file));
     activity.closeInProgress=false;
    }

    ImageRecycleViewActivityDeleteCallback(ImageRecycleViewActivity activity,
               Activity parent,File file,boolean restorable,
                     Uri uri,boolean showOptions)
    {super(parent,file,restorable);
     this.activity=activity;
     this.uri=uri;
     this.showOptions=showOptions;
    }
}
