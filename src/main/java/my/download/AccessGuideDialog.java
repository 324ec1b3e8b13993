/*
 * Guides the user to grant folder access for a path; confirming stores the item's file, index and
 * action in MainActivity and requests tree access, and both outcomes clear
 * MainActivity.actionDialog.
 */
package my.download;

import android.app.Activity;

class AccessGuideDialog extends PermissionGuide {

	final ItemActionCallback callback;
	final String path;

	@Override
	public void onCancelled() {
		MainActivity.actionDialog = null;
		if (adShown)StorageHelper2.openGuide(callback.fragment.activity);
	}

	@Override
	public void onConfirmed() {
		MainActivity.actionDialog = null;
		// The pending document is stored before the tree-access request starts, so the file, index
		// and action stay kept while access is asked for.
		MainActivity.pendingDocument = new MainActivity.FileOpenState(callback.file, callback.index, callback.actionType);
		StorageHelper2.requestTreeAccess(callback.fragment.activity, StorageHelper2.pathToTreeUri(path), 42);
	}
	AccessGuideDialog(ItemActionCallback callback, Activity activity, int titleId, String path) {
		super(activity, titleId);
		this.callback = callback;
		this.path = path;
	}

}
