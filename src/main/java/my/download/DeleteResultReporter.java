/*
 * Reports a finished delete run. It shows a toast for none, all or some deleted, a permission
 * guide listing the paths that needed access, and a list refresh when anything was deleted.
 */
package my.download;

import android.widget.Toast;

class DeleteResultReporter implements Runnable {

	final DeleteDialogShowListener listener;

	@Override
	public void run() {
		// When nothing was deleted the list is not refreshed, since it is unchanged.
		if (listener.deletedCount[0] == 0) {
			Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity.getString(StringIds.notdeleted), Toast.LENGTH_LONG).show();
			if (listener.failedPaths.size() > 0)new MessageDialog(listener.dialog.fragment.activity, listener.dialog.fragment.activity.getString(StringIds.guide), AppUtils.toStyledText(listener.dialog.fragment.activity.getString(StringIds.needperm2) + "\n\n" + AppUtils.joinLines(listener.failedPaths)), false, false).showDialog();
		} else {
			// The partial case replaces {0} with "deleted/total", so 3 of 5 gives "3/5".
			if (listener.deletedCount[0] == listener.totalCount)Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity.getString(StringIds.delete6), Toast.LENGTH_LONG).show();
			else {
				// The denominator is the original total, which still counts entries
				// DeleteTask removed.
				Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity.getString(StringIds.delete7).replace("{0}", listener.deletedCount[0] + "/" + listener.totalCount), Toast.LENGTH_LONG).show();
				if (listener.failedPaths.size() > 0)new MessageDialog(listener.dialog.fragment.activity, listener.dialog.fragment.activity.getString(StringIds.guide), AppUtils.toStyledText(listener.dialog.fragment.activity.getString(StringIds.needperm2) + "\n\n" + AppUtils.joinLines(listener.failedPaths)), false, false).showDialog();
			}
			// Page 0 refreshes the static browser and page 2 rebuilds and redraws the search
			// fragment; any other page is left as it is.
			if (MainActivity.viewPager.getCurrentItem() == 0)MainActivity.browser.refresh(null);
			else if (MainActivity.viewPager.getCurrentItem() == 2) {
				listener.dialog.fragment.buildDisplayList(true);
				listener.dialog.fragment.updateList();
			}
		}
	}

	DeleteResultReporter(DeleteDialogShowListener listener) {
		super();
		this.listener = listener;
	}

}
