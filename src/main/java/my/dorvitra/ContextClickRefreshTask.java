/*
 * Background body for the directory branch of ContextClickListener: reopens the listener's item in
 * its fragment with the flags true, false, true.
 */
package my.dorvitra;

class ContextClickRefreshTask implements Runnable {
    final ContextClickListener listener;

    ContextClickRefreshTask(ContextClickListener l) {
        listener = l;
    }

    public void run() {
        ContextClickListener owner = listener;
        owner.adapter.fragment.openDirectory(owner.item, true, false, true);
    }
}
