/*
 * Confirmation dialog whose positive button starts deleting the given files behind a waiting
 * dialog.
 */
package my.download;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

class DeleteDialog extends MessageDialog {

	final FileSearchFragment fragment;
	final List files;
	final MainActivity mainActivity;

	@Override
	public void onPositive() {
		// A one-element array lets the callbacks increment the count through this final reference;
		// the reporter later compares it with totalCount.
		int[] deletedCount =new int[1];
		ArrayList failedPaths =new ArrayList();
		int totalCount = files.size();
		 AppUtils.showWaitingDialog(mainActivity, new DeleteDialogShowListener(this, deletedCount, failedPaths, totalCount));
	}

	DeleteDialog(FileSearchFragment fragment, Activity activity, CharSequence title, CharSequence message, List files, MainActivity mainActivity) {
		super(activity, title, message);
		this.fragment = fragment;
		this.files = files;
		this.mainActivity = mainActivity;
	}

}
