/*
 * Does the same check as ReloadAfterCheck, run after CharSets.deletefile: if the file is gone, its
 * entry is removed from the results and the list rebuilt.
 */
package my.download;

import java.util.List;

class ReloadAfterCheckAlt implements Runnable {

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

	ReloadAfterCheckAlt(ItemActionCallback callback, List list) {
		super();
		this.callback = callback;
		this.list = list;
	}

}
