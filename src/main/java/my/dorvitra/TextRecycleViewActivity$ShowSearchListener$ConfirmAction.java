package my.dorvitra;

import android.content.DialogInterface;
import my.download.AppUtils;

/**
 * Background loading for ShowSearchListener. It initializes the document, positions it at the hit,
 * dismisses the dialog and then posts onDone.
 */
class TextRecycleViewActivity$ShowSearchListener$ConfirmAction implements Runnable
{
    final TextRecycleViewActivity$ShowSearchListener listener;
    final DialogInterface dialog;

    TextRecycleViewActivity$ShowSearchListener$ConfirmAction(TextRecycleViewActivity$ShowSearchListener p, DialogInterface d1)
    {
        super();
        listener = p;
        dialog = d1;
    }

    @Override
    public void run()
    {
        try
        {
            listener.activity.document.init();
        }
        catch (Exception device2)
        {
            // An init failure returns before dismissing and before onDone.
            return;
        }
        // true positions through jumpToPosition. false records the chapter and loads the offset
        // with the query directly.
        if (listener.activity.applyFontSettings(true, listener.activity.lastVisibleLine()))
        {
            listener.activity.jumpToPosition(listener.chapter, listener.offset, listener.query, listener.animate);
        }
        else
        {
            listener.activity.isPositionRestored = true;
            listener.activity.currentChapter2 = listener.chapter;
            listener.activity.loadPage(listener.offset, listener.query, null, false);
        }
        AppUtils.dismissQuietly(dialog);
        // onDone is optional; it is posted only after the dialog is dismissed.
        if (listener.onDone != null)
            listener.activity.runOnUiThread(listener.onDone);
    }
}
