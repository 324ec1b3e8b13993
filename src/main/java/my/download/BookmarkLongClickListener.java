/*
 * Handles a long press on a bookmark row. It vibrates, then opens a BookmarkActionDialog whose
 * first label depends on the item type: type 3 offers adding a name, other types offer renaming,
 * and the second label is delete. Any exception is turned into an error-report dialog that carries
 * the bookmark's subtitle and stack trace.
 */
package my.download;

import android.view.View;

class BookmarkLongClickListener implements View.OnLongClickListener {
    final FileItem.DocumentItem item;
    final FSTextActivity activity;

    BookmarkLongClickListener(FSTextActivity activity, FileItem.DocumentItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        int xType = item.getType();
        try {
            AppUtils.vibrate(activity);
            String[] strs;
            if (xType == 3) {
                strs = new String[] {
                        activity.getString(StringIds.addname2bm),
                        activity.getString(StringIds.deletebm) };
            }
            else {
                strs = new String[] {
                        activity.getString(StringIds.rename2bm),
                        activity.getString(StringIds.deletebm) };
            }

            ListDialog act = new BookmarkActionDialog(this, activity, activity.getString(StringIds.selectact), strs, -1, xType);
            act.show();
        }
        catch (Exception e) {
            String text = "bookmark error:" + item.getSubtitle() + "##" + AppUtils.stackTraceToString(e);
            AppUtils.showSendErrorDialog(activity, text, StringIds.errormail_title);
        }

        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }
}
