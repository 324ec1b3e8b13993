/*
 * Background body for the refresh branch of FileTapListener: reopens the item in the fragment with
 * the flags true, false, true.
 */
package my.dorvitra;

class FileTapRefreshTask implements Runnable {
    final FileTapListener listener;

    FileTapRefreshTask(FileTapListener l) {
        listener = l;
    }

    public void run() {
        FileTapListener owner = listener;
        owner.adapter.fragment.openDirectory(owner.item, true, false, true);
    }
}
