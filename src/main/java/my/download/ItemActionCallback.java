/*
 * Carries out one action on a single search result once the storage helper says whether a tree URI
 * grants access. Action 0 deletes the file, through StorageHelper2.confirmDelete with a tree URI
 * or through CharSets.deletefile without one. Each delete is followed by a check that drops the
 * entry if the file is gone. Actions 2 and 3 pass the index and a SafFile to CharSets.movefile.
 */
package my.download;

import android.net.Uri;

import app.storage.SafFile;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Collections;
import java.util.List;

class ItemActionCallback implements StorageHelper2.PathCallback {

	final FileSearchFragment fragment;
	final int actionType;
	final File file;
	final int index;

	@Override
	public void onUriGranted(Uri treeUri, String relativePath) {
		int type = actionType;
		// Any action other than 0, 2 or 3 returns without doing anything.
		if (type != 0) {
			if (type != 3) {
				if (type != 2) {
					return;
				}
			}
			CharSets.movefile(Collections.singletonList(index), Collections.singletonList(treeUri != null && relativePath != null ? new SafFile(file.getAbsolutePath(), DocumentFile.fromTreeUri(fragment.activity, treeUri), relativePath, fragment.activity) : new SafFile(file)), actionType, fragment.activity);
		} else {
			List list = Collections.singletonList(file);
			if (treeUri != null && relativePath != null) {
				StorageHelper2.confirmDelete(fragment.activity, file, true, treeUri, relativePath, new ReloadAfterCheck(this, list));
			} else {
				CharSets.deletefile(list, fragment.activity, true, new ReloadAfterCheckAlt(this, list));
			}
		}
	}

	/**
	 * The guide dialog is stored in MainActivity.actionDialog before its layout is updated.
	 */
	@Override
	public void onNeedAccess(String path) {
		(MainActivity.actionDialog = new AccessGuideDialog(this, fragment.activity, StringIds.info, path)).updateLayout();
	}

	ItemActionCallback(FileSearchFragment fragment, int actionType, File file, int index) {
		super();
		this.fragment = fragment;
		this.actionType = actionType;
		this.file = file;
		this.index = index;
	}

}
