/*
 * Deletes the files held by the listener's dialog and keeps the browser list and a shared count in
 * step with each removal, then dismisses the dialog.
 */
package my.download;

import android.content.DialogInterface;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

class DeleteSelectedTask implements Runnable {

	final DeleteDialogShowListener listener;
	final DialogInterface dialogInterface;

	@Override
	public void run() {
		try {
			Iterator<File> iterator = listener.dialog.files.iterator();
			File file;
			while (iterator.hasNext()) {
				file = iterator.next();
				// Files on a mounted path go through the permission check and DeleteCallback, so
				// they stay in the collection here.
				if (StorageHelper2.isInsideMountedPath(file)) {
					StorageHelper2.checkWritePermission(file, listener.dialog.mainActivity, 0, new DeleteCallback(this, file));
				} else if (AppUtils.deleteMarkedFiles(file, listener.dialog.mainActivity)) {
					ArchiveLoader.removeItems(MainActivity.browser.getItems(), Collections.singletonList(file));
					// Removing through the iterator keeps the loop from failing on a changed
					// collection.
					iterator.remove();
					 ++listener.deletedCount[0];
				}
			}
		} finally {
			// Dismisses the dialog even when a delete throws.
			AppUtils.dismissQuietly(dialogInterface);
		}
	}

	DeleteSelectedTask(DeleteDialogShowListener listener, DialogInterface dialogInterface) {
		super();
		this.listener = listener;
		this.dialogInterface = dialogInterface;
	}

}
