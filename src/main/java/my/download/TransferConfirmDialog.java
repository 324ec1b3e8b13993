/*
 * Confirms a copy or move of files. The positive button records the files as a pending transfer in
 * MainActivity.fileTreeCache so they can be pasted into another folder. The negative button, when
 * dismissed is set and a target exists, clears that record and copies or moves into the target at
 * once through StorageHelper2.startCopyOrMove.
 */
package my.download;

import android.app.Activity;
import android.widget.Toast;

import app.storage.StorageFile;

import java.io.File;
import java.util.List;

class TransferConfirmDialog extends MessageDialog
{
	final List<File> files;
	final int op;
	final List<File> selectedFiles;
	final StorageFile target;
	final MainActivity activity;
	TransferConfirmDialog(Activity ctx, CharSequence title, CharSequence msg, CharSequence doNotShowAgainText,
		boolean enableDoNotShowAgain, boolean restoreDoNotShowAgainState, boolean alowDismiss, 
		CharSequence checkText, boolean restoreChecked, List<File> files, int op, 
		MainActivity activity, List<File> selectedFiles, StorageFile target)
	{
		super(ctx, title, msg, doNotShowAgainText,
			enableDoNotShowAgain, restoreDoNotShowAgainState, alowDismiss, 
			checkText, restoreChecked);
		this.files = files;
		this.op = op;
		this.activity = activity;
		this.selectedFiles = selectedFiles;
		this.target = target;
	}

	@Override
	public void onPositive()
	{
		MainActivity.fileTreeCache = new MainActivity.PendingTransfer(files, op);
		// op 3 is a move, anything else a copy
		Toast.makeText(activity, op == 3 ? StringIds.moved : StringIds.copied, Toast.LENGTH_SHORT).show();
		// The selection ends; what is to be pasted stays, so another folder can be opened for it.
		activity.clearClipboardState();

		MainActivity.refreshActivePage();

		if (op == 3)
		{
			// After a move, the browser (page 0) reselects selectedFiles and the recent list (page
			// 2) is rebuilt; other pages only get the refresh above.
			if (MainActivity.viewPager.getCurrentItem() == 0)
				MainActivity.browser.selectFiles(selectedFiles);
			else if (MainActivity.viewPager.getCurrentItem() == 2)
				MainActivity.recentFragment.onListsChanged(null, null);
		}
	}

	@Override
	public void onNegative()
	{
		if (dismissed && target != null)
		{
			MainActivity.fileTreeCache = null;
			MainActivity.refreshActivePage();
			// The checkbox is offered only for a single file when do-not-show-again is unchecked.
			// The choice is kept in bit 0x40000 of uiFlags and saved before the transfer starts.
			boolean alowCheckBox = files.size() == 1 && !isDoNotShowAgain();
			MainActivity.uiFlags = alowCheckBox ? (MainActivity.uiFlags | 0x40000) : (MainActivity.uiFlags & ~0x40000);
			MainActivity.saveSettings(activity);
			StorageHelper2.startCopyOrMove(activity, new MainActivity.PendingTransfer(files, op),
										   target, false, alowCheckBox, new Runnable() {

												   @Override
												   public void run() {
													   // When the transfer finishes, this callback puts the
													   // same pending transfer back, refreshes and opens
													   // the target folder.
													   MainActivity.fileTreeCache = new MainActivity.PendingTransfer(files, op);
													   MainActivity.refreshActivePage();
													   MainActivity.browser.openFolder(target, true, false, true);
												   }
											   });
		}
		else
			MainActivity.fileTreeCache = null;
	}
}
