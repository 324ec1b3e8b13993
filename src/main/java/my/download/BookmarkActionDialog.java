/*
 * A two-choice dialog opened by a long press on a bookmark row. Position 1 deletes the bookmark;
 * any other choice renames it. Both paths locate the bookmark file from the activity's file URI
 * and hand FileOps a callback that reloads the activity's bookmark list when the operation
 * completes.
 */
package my.download;

import android.app.Activity;

import java.io.File;

class BookmarkActionDialog extends ListDialog {
    final int type;
    final BookmarkLongClickListener listener;

    @Override
    public void onChosen() {
        String path = AppUtils.uriToPath(listener.activity.fileUri);
        File localFile = new File(path);
        // Index 1 is the second label that BookmarkLongClickListener builds, which is always the
        // delete entry.
        if (selectedPosition == 1) {
            FileOps.deleteBookmark(listener.activity, listener.item, localFile, type, new ReloadRunnable(this));
        }
        else {
            ReloadCallback callback = new ReloadCallback(this);
            int bookmarkType = this.type;
            FSTextActivity activity = 3 == bookmarkType ? listener.activity : listener.activity;
            FileItem.DocumentItem docItem = 3 == bookmarkType ? listener.item : listener.item;
            // Type 3 bookmarks get the add-name title and all other types get the rename title,
            // matching the first label shown in the list.
            int titleId = 3 == bookmarkType ? StringIds.addname2bm : StringIds.rename2bm;
            FileOps.renameBookmark(activity, docItem, localFile, bookmarkType, activity.getString(titleId), callback);
        }
    }

    BookmarkActionDialog(BookmarkLongClickListener listener, Activity activity, String s, String[] strs, int selected, int type) {
        super(activity, s, strs, selected);
        this.listener = listener;
        this.type = type;
    }
}
