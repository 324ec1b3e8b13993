/*
 * Scrolls the activity's list to its saved listPosition on the next global layout, then
 * unregisters itself so it fires only once.
 */
package my.download;

import android.view.ViewTreeObserver;

class ListScrollRestorer implements ViewTreeObserver.OnGlobalLayoutListener {
	final FSImageActivity activity;

	ListScrollRestorer(FSImageActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onGlobalLayout() {
		activity.listView.scrollToPosition(activity.listPosition);
		activity.listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}
}
