/*
 * Does the same one-shot scroll: on the first global layout it jumps the list to listPosition and
 * removes itself.
 */
package my.download;

import android.view.ViewTreeObserver;

class ListScrollRestorerAlt implements ViewTreeObserver.OnGlobalLayoutListener {
	final FSImageActivity activity;

	ListScrollRestorerAlt(FSImageActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onGlobalLayout() {
		activity.listView.scrollToPosition(activity.listPosition);
		activity.listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}
}
