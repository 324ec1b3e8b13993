/*
 * Offers to restore a trashed item into another directory when its original place can't take it.
 * Confirming moves the trash file into targetDir under the original name. On success the entry is
 * recorded as restored and the shared restore loop resumes. A name clash opens a rename prompt,
 * and any other failure opens the retry dialog. Cancelling shows the retry dialog only if
 * something was already restored.
 */
package my.download;

import android.app.Activity;

import app.storage.SafFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import my.dorvitra.FilesystemFragmentV21;

class MoveBackDialog extends MessageDialog
{
	final RecyclerBinActivity owner;
	final File targetDir;
	final File originalFile;
	final File trashFile;
	final Iterator<Integer> iterator;
	final RecyclerBinActivity.FileEntry entry;
	final ArrayList restored;
	
	MoveBackDialog(RecyclerBinActivity owner, Activity activity, CharSequence title, CharSequence message, File targetDir, File originalFile, 
		File trashFile, Iterator<Integer> iterator, RecyclerBinActivity.FileEntry entry, ArrayList restored)
	{
		super(activity, title, message);
		this.owner = owner;
		this.targetDir = targetDir;
		this.originalFile = originalFile;
		this.trashFile = trashFile;
		this.iterator = iterator;
		this.entry = entry;
		this.restored = restored;	
	}

	@Override
	public void onPositive()
	{
		// A null target makes restoreItem move a plain file in mode 0, which returns -4 when the
		// name is already taken in targetDir.
		File newFile = new File(this.targetDir, this.originalFile.getName());
		int res = this.owner.restoreItem(this.trashFile, newFile, null, 0);
		if (res == 1)
		{
			// Removing through the iterator also drops this index from the activity's selection,
			// which is the list being iterated.
			this.iterator.remove();
			this.entry.restoredPath = newFile.getAbsolutePath();
			this.restored.add(this.entry);
			Activity activity = this.owner;
			final Iterator<Integer> indices = this.iterator;
			final ArrayList restored = this.restored;
			AppUtils.showWaitingRunnable(activity, new Runnable() {
				@Override
				public void run() { continueRestore(indices, restored); } });
				
		}
		else if (res == -4)
		{
			// The rename prompt gets storage handles for the clashing name and for targetDir, and
			// its message ends with targetDir's display path.
			SafFile tf = new SafFile(newFile);
			SafFile parentDir = new SafFile(this.targetDir);
			String msg = this.owner.getString(R.string.saveas_desc4);
			msg += FilesystemFragmentV21.displayPath(this.owner, parentDir, null);
			RenameMoveDialog renameDlg = new RenameMoveDialog(this, this.owner, this.owner.getString(R.string.saveas), 
				AppUtils.toStyledText(msg), newFile, tf, this.owner.getString(R.string.newname2), null, true);
			renameDlg.resizeDialog();
		}
		else this.owner.showErrorDialog(this.iterator, this.restored, this.entry.originalPath, -80);
	}

	private void continueRestore(Iterator<Integer> indices, ArrayList restored) {
		this.owner.restoreNext(indices, restored);
	}

	@Override
	public void onNegative()
	{
		// With nothing restored yet, cancelling simply ends the run; otherwise the retry dialog
		// lets the user continue with the next item or stop and refresh.
		if (this.restored.size() > 0) 
			this.owner.showErrorDialog(this.iterator, this.restored, this.entry.originalPath, -90);
	}
}
