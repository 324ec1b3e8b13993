/*
 * Deletes one file once the storage helper reports how it can be reached, and records the result
 * in the listener's shared state. With a granted tree URI and relative path it deletes through a
 * DocumentFile, otherwise through File.delete. Each success removes the file's bookmark and
 * increments the shared count.
 */
package my.download;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

class DeleteCallback implements StorageHelper2.PathCallback {

	final DeleteSelectedTask task;
	final File file;

	@Override
	public void onUriGranted(Uri treeUri, String relativePath) {
		if (treeUri != null && relativePath != null) {
			DocumentFile fileInfo = StorageHelper2.findDocumentFile(task.listener.dialog.mainActivity, treeUri, relativePath, file.getAbsolutePath());
			if (fileInfo != null && fileInfo.delete()) {
				AppUtils.removeBookmarkFor(file, task.listener.dialog.mainActivity);
				 ++task.listener.deletedCount[0];
			}
		} else if (file.delete()) {
			AppUtils.removeBookmarkFor(file, task.listener.dialog.mainActivity);
			 ++task.listener.deletedCount[0];
		}
	}

	@Override
	public void onNeedAccess(String path) {
		// The contains check keeps each path only once, even when several files report it.
		if (!task.listener.failedPaths.contains(path))task.listener.failedPaths.add(path);
	}

	DeleteCallback(DeleteSelectedTask task, File file) {
		super();
		this.task = task;
		this.file = file;
	}

}
