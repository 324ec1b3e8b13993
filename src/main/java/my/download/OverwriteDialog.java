/*
 * Asks whether to overwrite when a restored item's original path is already taken. The positive
 * button restores in mode 1, which deletes the existing item through holders[0] or through
 * originalFile when that slot is null. Success records the entry and resumes the restore loop;
 * failure opens the retry dialog. The negative path opens a save-as prompt in the same directory
 * when the dismissed flag is set, and otherwise falls back to the retry dialog if anything was
 * restored.
 */
package my.download;

import android.app.Activity;

import app.storage.SafFile;
import app.storage.StorageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import my.dorvitra.FilesystemFragmentV21;

class OverwriteDialog extends MessageDialog
{
	final RecyclerBinActivity owner;
	final File trashFile;
	final File originalFile;
	final StorageFile[] holders;
	final Iterator<Integer> iterator;
	final ArrayList restored;
	final RecyclerBinActivity.FileEntry entry;
	
	OverwriteDialog(RecyclerBinActivity owner, Activity activity, CharSequence title, CharSequence message, CharSequence posText, 
		CharSequence negText, File trashFile, File originalFile, StorageFile[] holders, Iterator<Integer> iterator, 
		ArrayList restored, RecyclerBinActivity.FileEntry entry)
	{
		super(activity, title, message, posText, negText);
		this.owner = owner;
		this.trashFile = trashFile;
		this.originalFile = originalFile;
		this.holders = holders;
		this.iterator = iterator;
		this.restored = restored;
		this.entry = entry;
	}

	@Override
	public void onPositive()
	{
		// holders is the one-element array restoreNext filled, so this is the same storage handle
		// the loop resolved for the original path.
		int res = this.owner.restoreItem(this.trashFile, this.originalFile, this.holders[0], 1);
		if (res == 1)
		{
			this.iterator.remove();
			this.restored.add(this.entry);
			Activity activity = this.owner;
			final Iterator<Integer> indices = this.iterator;
			final ArrayList restored = this.restored;
			AppUtils.showWaitingRunnable(activity, new Runnable() {
				@Override
				public void run() { continueRestore(indices, restored); } });
		}
		else this.owner.showErrorDialog(this.iterator, this.restored, this.entry.originalPath, -100);
	}

	private void continueRestore(Iterator<Integer> indices, ArrayList restored) {
		this.owner.restoreNext(indices, restored);
	}

	@Override
	public void onNegative()
	{
		if (this.dismissed)
		{
			// Without a handle from the restore loop, SafFile wrappers for the original path and
			// its parent directory stand in for the rename prompt.
			StorageFile tf = this.holders[0], parentDir;
			if (tf != null) parentDir = tf.getParent2();
			else 
			{
				tf = new SafFile(this.entry.originalPath);
				parentDir = new SafFile(this.originalFile.getParent());
			}
			
			String msg = this.owner.getString(R.string.saveas_desc);
			msg += FilesystemFragmentV21.displayPath(this.owner, new File(parentDir.getAbsolutePath()), null);
			OverwriteRenameDialog renameDlg = new OverwriteRenameDialog(this, this.owner, this.owner.getString(R.string.saveas), 
				AppUtils.toStyledText(msg), this.originalFile, tf, this.owner.getString(R.string.newname2), null, true);
			renameDlg.resizeDialog();
		}
		else if (this.restored.size() > 0) 
			this.owner.showErrorDialog(this.iterator, this.restored, this.entry.originalPath, -120);
	}
}
