/*
 * Handles the new name chosen after declining to overwrite. The trash file is written into the
 * original directory under that name in mode 2, which skips the existence check. On success only
 * the bare name goes into restoredPath, and the restore loop resumes; a failure shows the retry
 * dialog.
 */
package my.download;

import android.app.Activity;

import app.storage.StorageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

class OverwriteRenameDialog extends NameInputDialog3
{
	final OverwriteDialog parent;
	
	OverwriteRenameDialog(OverwriteDialog parent, Activity activity, String title, CharSequence message, File targetFile, 
		StorageFile parentDir, String regex, String replacement, boolean matchFullname)
	{
		super(activity, title, message, targetFile, parentDir, regex, replacement, matchFullname);
		this.parent = parent;
	}
	
	@Override
	public void onFileResult(StorageFile newFile)
	{
		int res = this.parent.owner.restoreItem(this.parent.trashFile, new File(this.parent.originalFile.getParent(), newFile.name()), 
			newFile, 2);
		if (res == 1) 
		{
			this.parent.iterator.remove();
			// Example: a new name "b.txt" stores "b.txt" with no slash, so showRestoreResult takes
			// the directory from originalPath instead.
			this.parent.entry.restoredPath = newFile.name();
			this.parent.restored.add(this.parent.entry);
			Activity activity = this.parent.owner;
			final Iterator<Integer> indices = this.parent.iterator;
			final ArrayList restored = this.parent.restored;
			AppUtils.showWaitingRunnable(activity, new Runnable() {
				@Override
				public void run() { continueRestore(indices, restored); } });
		}
		else this.parent.owner.showErrorDialog(this.parent.iterator, this.parent.restored, this.parent.entry.originalPath, -110);
	}

	private void continueRestore(Iterator<Integer> indices, ArrayList restored) {
		this.parent.owner.restoreNext(indices, restored);
	}	
}
