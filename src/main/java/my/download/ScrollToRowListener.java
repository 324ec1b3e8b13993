/*
 * One-shot layout listener that scrolls the activity's list to scrollRow after the next layout
 * pass, then removes itself so later layouts leave the scroll alone.
 */
package my.download;

import android.view.ViewTreeObserver;

class ScrollToRowListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FSRecycleImageActivity activity;

    ScrollToRowListener(FSRecycleImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        activity.list.scrollToPosition(activity.scrollRow);
        ViewTreeObserver vto = activity.list.getViewTreeObserver();
        vto.removeOnGlobalLayoutListener(this);
    }
}
