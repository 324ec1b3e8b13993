/*
 * Reloads the dialog's fragment list, passing the dialog's items as files whose saved position is
 * reset.
 */
package my.download;

class RefreshRunnable implements Runnable {
    final RewindShowListener listener;

    RefreshRunnable(final RewindShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final RewindDialog d = this.listener.dialog;
        d.fragment.onListsChanged(null, d.items);
    }
}
