/*
 * Background body for the refresh branch of CollapseClickListener: reopens the listener's item in
 * its fragment with the fixed flags true, false, true.
 */
package my.dorvitra;

class CollapseRefreshTask implements Runnable {
    final CollapseClickListener listener;

    CollapseRefreshTask(CollapseClickListener l) {
        listener = l;
    }

    public void run() {
        CollapseClickListener owner = listener;
        owner.adapter.fragment.openDirectory(owner.item, true, false, true);
    }
}
