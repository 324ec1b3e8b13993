/*
 * Rename callback that ignores the returned text and reloads the owning activity's bookmark list.
 */
package my.download;

class ReloadCallback implements FileOps.TextCallback {
    final BookmarkActionDialog dialog;

    @Override
    public void onText(String text) {
        dialog.listener.activity.refreshList();
    }

    ReloadCallback(BookmarkActionDialog dialog) {
        this.dialog = dialog;
    }
}
