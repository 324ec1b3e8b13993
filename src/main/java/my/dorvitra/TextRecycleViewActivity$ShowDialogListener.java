package my.dorvitra;

import android.content.DialogInterface;
import my.download.AppUtils;
import my.download.TextRecycleViewActivity;

/**
 * On show, refreshes the bottom bar first, then passes document loading to ProcessDialogRunnable
 * through runInBackground.
 */
class TextRecycleViewActivity$ShowDialogListener implements DialogInterface.OnShowListener
{
    final TextRecycleViewActivity activity;
    final boolean fromStart;

    TextRecycleViewActivity$ShowDialogListener(TextRecycleViewActivity readingViewGroup, boolean linesPerPage)
    {
        super();
        activity = readingViewGroup;
        fromStart = linesPerPage;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        activity.updateBottomBar();
        AppUtils.runInBackground(new TextRecycleViewActivity$ShowDialogListener$ProcessDialogRunnable(this, dialog), activity);
    }
}
