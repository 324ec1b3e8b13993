/*
 * After a delete attempt, drops the item from the search results and redraws the list, but only if
 * the file no longer exists.
 */
package my.download;

import java.util.List;

class ReloadAfterCheck implements Runnable {

	final ItemActionCallback callback;
	final List list;

	@Override
	public void run() {
		if (!callback.file.exists()) {
			callback.fragment.removeFromResults(list);
			callback.fragment.buildDisplayList(true);
			callback.fragment.updateList();
		}
	}

	ReloadAfterCheck(ItemActionCallback callback, List list) {
		super();
		this.callback = callback;
		this.list = list;
	}

}
