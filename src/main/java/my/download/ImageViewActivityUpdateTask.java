/*
 * Builds a two-button message dialog whose handlers act on a parent activity. The positive button
 * sets the stored width and height as page size and offers zip streaming for source. The negative
 * button acts only when index is 0 or above.
 */
package my.download;

import android.app.Activity;

class ImageViewActivityUpdateTask extends MessageDialog
{final Activity activity;
 final int width,height;
 final PageSource source;
 final int index;

    @Override
    public void onNegative()
    {if(index>=0)
        {if(activity instanceof ImageRecycleViewActivity)
           {ImageRecycleViewActivity activ;
                activ=(ImageRecycleViewActivity)activity;
            if (activ.guideShown) activ.showLastFileDialog();
           }
          else if(activity instanceof ImageRecycleViewHorizontal)
          {ImageRecycleViewHorizontal activ;
           activ=(ImageRecycleViewHorizontal)activity;
           if (activ.guideShown) activ.showReopenDialog();
          }
         else
          {ImageViewActivity activ;
           // A parent that is neither recycle viewer must be an ImageViewActivity, or this cast
           // throws ClassCastException.
           activ=(ImageViewActivity)activity; activ.pendingIndex=index;
          }
        }
    }

    @Override
    public void onPositive()
    {if(activity instanceof ReaderControl) ((ReaderControl)activity).setPageSize(width,height);
       else ((ImageViewActivity) activity).viewer.setPageSize(width,height);
     ImageViewActivity.offerZipStreaming(activity,source);
    }

    ImageViewActivityUpdateTask(Activity activity,
               CharSequence message, CharSequence negative,
                    CharSequence positive,Activity parent,
                    int width,int height,PageSource source,int index)
    {super(activity,message,negative,positive);
     // The dialog is built on activity, but both handlers act on parent, so the two may differ.
     this.activity=parent;
     this.width=width; this.height=height;
     this.source=source;
     this.index=index;
    }
}
