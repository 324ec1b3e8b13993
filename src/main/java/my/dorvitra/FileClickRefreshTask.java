/*
 * Background body for the refresh branch of FileClickListener: reopens the item in the fragment
 * with the flags true, false, true.
 */
package my.dorvitra;

class FileClickRefreshTask implements Runnable {
    final FileClickListener listener;

    FileClickRefreshTask(FileClickListener l) {
        listener = l;
    }

    public void run() {
        FileClickListener owner = listener;
        owner.adapter.fragment.openDirectory(owner.item, true, false, true);
    }
}
