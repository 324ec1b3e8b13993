package my.dorvitra;

import android.content.DialogInterface;
import my.download.AppUtils;

/**
 * Initializes the document and reopens it at charCount, then dismisses the dialog. An init failure
 * returns without dismissing.
 */
class TextRecycleViewActivity$ShowConfirmListener$ConfirmRunnable implements Runnable
{
    final TextRecycleViewActivity$ShowConfirmListener listener;
    final DialogInterface dialog;

    TextRecycleViewActivity$ShowConfirmListener$ConfirmRunnable(TextRecycleViewActivity$ShowConfirmListener p, DialogInterface d)
    {
        super();
        listener = p;
        dialog = d;
    }

    @Override
    public void run()
    {
        try
        {
            listener.activity.document.init();
        }
        catch (Exception unusedDiffBreakpoint)
        {
            return;
        }
        if (listener.activity.document.getLineCount() == 1)
        {
            listener.activity.openSingleLine();
        }
        else
        {
            // loadPage runs only when applyFontSettings returns false, starting at charCount with
            // message.
            if (!listener.activity.applyFontSettings(true, listener.activity.lastVisibleLine()))
                listener.activity.loadPage(listener.activity.charCount, null, listener.message, false);
        }
        AppUtils.dismissQuietly(dialog);
    }
}
