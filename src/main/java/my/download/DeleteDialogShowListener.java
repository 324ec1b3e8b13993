/*
 * Holds the counters for one delete run and, once the waiting dialog appears, passes a
 * DeleteSelectedTask and a DeleteResultReporter to AppUtils.runAsyncTask.
 */
package my.download;

import android.content.DialogInterface;

import java.util.ArrayList;

class DeleteDialogShowListener implements DialogInterface.OnShowListener {

	final DeleteDialog dialog;
	final int[] deletedCount;
	final ArrayList failedPaths;
	final int totalCount;

	/**
	 * Starting in onShow means the work begins only after the waiting dialog is visible, and the
	 * task receives that dialog's interface.
	 */
	@Override
	public void onShow(DialogInterface dialogInterface) {
		 AppUtils.runAsyncTask(new DeleteSelectedTask(this, dialogInterface), new DeleteResultReporter(this), this.dialog.mainActivity);
	}

	DeleteDialogShowListener(DeleteDialog dialog, int[] deletedCount, ArrayList failedPaths, int totalCount) {
		super();
		this.dialog = dialog;
		this.deletedCount = deletedCount;
		this.failedPaths = failedPaths;
		this.totalCount = totalCount;
	}

}
