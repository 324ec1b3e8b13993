/*
 * Confirms a move or copy and records it as MainActivity.fileTreeCache for a later paste. The
 * positive button records the transfer, toasts and ends the selection. It then switches to the
 * files page when selectedFiles is null, or otherwise refreshes and, for a move, updates the page
 * on screen. The negative button clears the record, unless the inherited dismissed flag is set and
 * a target exists. In that case it starts the transfer to the target through
 * StorageHelper2.startCopyOrMove, whose callback records the transfer again and opens the target
 * folder.
 */
package my.download;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import app.storage.StorageFile;

import java.io.File;
import java.util.List;

class MoveCopyTask extends MessageDialog
{
	final List<File> files;
	final int op;
	final List<File> selectedFiles;
	final StorageFile target;
	final MainActivity activity;
	MoveCopyTask(Activity ctx, CharSequence title, CharSequence msg, CharSequence doNotShowAgainText, 
		boolean enableDoNotShowAgain, boolean restoreDoNotShowAgainState, 
		boolean alowDismiss, CharSequence checkText, boolean restoreChecked, List<File> files, int op, 
		MainActivity activity, List<File> selectedFiles, StorageFile target)
	{
		super(ctx, title, msg, doNotShowAgainText, 
			enableDoNotShowAgain, restoreDoNotShowAgainState, 
			alowDismiss, checkText, restoreChecked);
		this.files = files;
		this.op = op;
		this.activity = activity;
		this.selectedFiles = selectedFiles;
		this.target = target;
	}

	@Override
	public void onPositive()
	{
		// Replaces any transfer recorded earlier; only one is held.
		MainActivity.fileTreeCache = new MainActivity.PendingTransfer(files, op);
		// op 3 is a move, anything else a copy
		Toast.makeText(activity, op == 3 ? StringIds.moved : StringIds.copied, Toast.LENGTH_SHORT).show();
		// The selection ends; what is to be pasted stays, so another folder can be opened for it.
		activity.clearClipboardState();
		if (selectedFiles == null)
		{
			MainActivity.movePending = false;
			MainActivity.recentFragment.leaveSelectionMode();
			MainActivity.viewPager.setCurrentItem(0);
			// The Handler posts to the current thread's looper, so the selection is cleared 300 ms
			// after the page switch call.
			new Handler().postDelayed(new Runnable() {
					@Override
					public void run()
					{
						resetSelection();
					}
				}, 300);
		}
		else
		{
			MainActivity.refreshActivePage();

			// For a move, the files page selects selectedFiles again, and the search page gets
			// onListsChanged with nulls.
			if (op == 3)
			{
				if (MainActivity.viewPager.getCurrentItem() == 0)
					MainActivity.browser.selectFiles(selectedFiles);
				else if (MainActivity.viewPager.getCurrentItem() == 2)
					MainActivity.recentFragment.onListsChanged(null, null);
			}
		}
	}

	@Override
	public void onNegative()
	{
		if (dismissed && target != null)
		{
			// Cleared before the transfer starts and set again only in the callback.
			MainActivity.fileTreeCache = null;
			MainActivity.refreshActivePage();
			StorageHelper2.startCopyOrMove(activity, new MainActivity.PendingTransfer(files, op),
										   target, false, false, new Runnable() {

												   @Override
												   public void run() {
													   MainActivity.fileTreeCache = new MainActivity.PendingTransfer(files, op);
													   MainActivity.refreshActivePage();
													   MainActivity.browser.openFolder(target, true, false, true);
												   }
											   });
		}
		else
			MainActivity.fileTreeCache = null;

	}
	
	private static void resetSelection()
	{
		MainActivity.browser.clearSelection();
	}
}
