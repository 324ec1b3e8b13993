/*
 * Runs after a bookmark delete and reloads the owning activity's bookmark list.
 */
package my.download;

class ReloadRunnable implements Runnable {
    final BookmarkActionDialog dialog;

    @Override
    public void run() {
        dialog.listener.activity.refreshList();
    }

    ReloadRunnable(BookmarkActionDialog dialog) {
        this.dialog = dialog;
    }
}
