package my.dorvitra;

import android.content.DialogInterface;
import my.download.AppUtils;
import my.download.TextRecycleViewActivity;

/**
 * On show, loads the document in the background through ConfirmRunnable. message reaches loadPage
 * as its third argument.
 */
class TextRecycleViewActivity$ShowConfirmListener implements DialogInterface.OnShowListener
{
    final TextRecycleViewActivity activity;
    final String message;

    TextRecycleViewActivity$ShowConfirmListener(TextRecycleViewActivity page, String voteHelp)
    {
        super();
        activity = page;
        message = voteHelp;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        AppUtils.runInBackground(new TextRecycleViewActivity$ShowConfirmListener$ConfirmRunnable(this, dialog), activity);
    }
}
