package my.dorvitra;

import android.content.DialogInterface;
import my.download.AppUtils;

/**
 * Started from ShowDialogListener through runInBackground. It initializes the document, then opens
 * either its single line or a page chosen by fromStart, and finally dismisses the dialog.
 */
class TextRecycleViewActivity$ShowDialogListener$ProcessDialogRunnable implements Runnable
{
    final TextRecycleViewActivity$ShowDialogListener listener;
    final DialogInterface dialog;

    TextRecycleViewActivity$ShowDialogListener$ProcessDialogRunnable(TextRecycleViewActivity$ShowDialogListener p, DialogInterface d)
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
            // An init failure returns without dismissing the dialog.
            return;
        }
        if (listener.activity.document.getLineCount() == 1)
        {
            listener.activity.openSingleLine();
            // The limit notice appears only while options are open and chapterLimit is below 4.
            if (listener.activity.isOptionsOpen && listener.activity.chapterLimit < 4)
                listener.activity.showLimitNotice();
        }
        else
        {
            // loadPage is called below only when applyFontSettings returns false.
            boolean applied = listener.activity.applyFontSettings(true, listener.activity.lastVisibleLine());
            // fromStart loads index 0 and resets the page index; otherwise -1 goes to both
            // currentChapter2 and loadPage.
            if (listener.fromStart)
            {
                listener.activity.currentChapter2 = 0;
                listener.activity.isPositionRestored = true;
                if (listener.activity.isOptionsOpen)
                    listener.activity.hasBanner = false;
                listener.activity.lastPageIndex = 0;
                if (!applied)
                    listener.activity.loadPage(0, null, null, false);
            }
            else
            {
                listener.activity.currentChapter2 = -1;
                if (!applied)
                    listener.activity.loadPage(-1, null, null, false);
            }
        }
        AppUtils.dismissQuietly(dialog);
    }
}
