/*
 * Takes the new name chosen when the fallback directory already holds the original name. The trash
 * file is restored there in mode 2, which skips the existence check. Success records the full new
 * path on the entry and resumes the restore loop; failure shows the retry dialog.
 */
package my.download;

import android.app.Activity;

import app.storage.StorageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

class RenameMoveDialog extends NameInputDialog3
{
	final MoveBackDialog parent;
	
	RenameMoveDialog(MoveBackDialog parent, Activity activity, String title, CharSequence message, File selectedFile, 
		StorageFile newFile, String regex, String replacement, boolean matchFullname)
	{
		super(activity, title, message, selectedFile, newFile, regex, replacement, matchFullname);
		this.parent = parent;
	}

	@Override
	public void onFileResult(StorageFile newFile)
	{
		int res = this.parent.owner.restoreItem(this.parent.trashFile, new File(this.parent.targetDir, newFile.name()), newFile, 2);
		if (res == 1) 
		{
			this.parent.iterator.remove();
			// Example: targetDir "/sdcard/Download" and the name "a(1).txt" give
			// "/sdcard/Download/a(1).txt", whose parent the result dialog can then offer as the
			// common directory.
			this.parent.entry.restoredPath = this.parent.targetDir + "/" + newFile.name();
			this.parent.restored.add(this.parent.entry);
			Activity activity = this.parent.owner;
			final Iterator<Integer> indices = this.parent.iterator;
			final ArrayList restored = this.parent.restored;
			AppUtils.showWaitingRunnable(activity, new Runnable() {
				@Override
				public void run() { continueRestore(indices, restored); } });
		}
		else this.parent.owner.showErrorDialog(this.parent.iterator, this.parent.restored, this.parent.entry.originalPath, -70);
	}

	private void continueRestore(Iterator<Integer> indices, ArrayList restored) {
		this.parent.owner.restoreNext(indices, restored);
	}	
}
