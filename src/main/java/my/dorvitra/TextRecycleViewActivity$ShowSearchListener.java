package my.dorvitra;

import android.content.DialogInterface;
import android.view.View;
import my.download.AppUtils;
import my.download.MainActivity;
import my.download.SearchActivity;
import my.download.SearchActivity2;
import my.download.TextRecycleViewActivity;

/**
 * Opens the book at a search hit. chapter, offset, query and animate position the text after
 * loading, and onDone is posted to the UI thread after the dialog is dismissed.
 */
class TextRecycleViewActivity$ShowSearchListener implements DialogInterface.OnShowListener
{
    final TextRecycleViewActivity activity;
    final int chapter;
    final int offset;
    final String query;
    final boolean animate;
    final Runnable onDone;

    TextRecycleViewActivity$ShowSearchListener(TextRecycleViewActivity page, int nextPageUrl, int popupInfo, String feedbackRelatedYn, boolean offlineSubscribeErrcode, Runnable serviceId)
    {
        super();
        activity = page;
        chapter = nextPageUrl;
        offset = popupInfo;
        query = feedbackRelatedYn;
        animate = offlineSubscribeErrcode;
        onDone = serviceId;
    }

    private void updateSearchButton()
    {
        // The button shows only when searchFlags' top bit 0x80000000 is set, this document's URI
        // equals lastPageText, and both lastQuery and resultsCache are non-null.
        if ((MainActivity.searchFlags & 0x8000_0000) != 0 && activity.document.getUri().toString().equals(SearchActivity.lastPageText) && SearchActivity.lastQuery != null && SearchActivity2.resultsCache != null)
        {
            activity.bookmarkButtonView.setVisibility(View.VISIBLE);
            activity.positionHelpButton();
        }
        else
        {
            activity.bookmarkButtonView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        activity.updateBottomBar();
        // updateSearchButton is passed as the second argument of runAsyncTask, alongside
        // ConfirmAction.
        AppUtils.runAsyncTask(new TextRecycleViewActivity$ShowSearchListener$ConfirmAction(this, dialog), this::updateSearchButton, activity);
    }
}
