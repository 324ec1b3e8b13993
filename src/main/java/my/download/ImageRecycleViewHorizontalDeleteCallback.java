/*
 * Handles the answers of a delete dialog opened from the horizontal viewer, acting on it through
 * the activity field. Exits that delete nothing reset closePromptShown. A recycle-bin or direct
 * delete is passed to an ImageRecycleViewHorizontalDeleteTask, and a finished delete sets
 * resumePending from its outcome before finishWithFile closes uri.
 */
package my.download;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

/**
 * Delete dialog callbacks for the horizontal viewer. Each dialog exit path clears
 * activity.closePromptShown.
 */
class ImageRecycleViewHorizontalDeleteCallback extends FileDeleteDialog
{final ImageRecycleViewHorizontal activity;
 final Uri uri;
 final boolean showOptions;

    /**
     * Calls finishWithFile with both flags false, then clears closePromptShown.
     */
    @Override
    public void applyBoxChoice(boolean on)
    {activity.finishWithFile(uri,false,false);
     activity.closePromptShown=false;
    }

    @Override
    public void applyBothChoice(boolean on,boolean forPrecipitously)
    {activity.closePromptShown=false;
        activity.setPageSize(0,activity.pagePart);
        // remember the choice as bit 0x10 of the saved flags
        if(on)
        {MainActivity.flags|=0x10;
         MainActivity.saveSettings(activity);
         activity.autoNextMode=true;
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
     activity.closePromptShown=false;
    }

    @Override
    public void onDeleteFinished(boolean success)
    {activity.resumePending=success;
     activity.finishWithFile(uri,true,false);
    }

    @Override
    public void onTrashed(File file,boolean isRecycleBin)
    {AppUtils.showWaitingRunnable(activity,
         new ImageRecycleViewHorizontalDeleteTask(this,
             isRecycleBin,file));
     activity.closePromptShown=false;
    }

    ImageRecycleViewHorizontalDeleteCallback(ImageRecycleViewHorizontal activity,
           Activity parent,File file,boolean restorable,
                      Uri uri,boolean showOptions)
    {super(parent,file,restorable);
     this.activity=activity;
     this.uri=uri;
     this.showOptions=showOptions;
    }
}
