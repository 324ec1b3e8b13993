/*
 * Holds what the group load needs: the activity, the one-slot name holder, the user field and the
 * stored path and name. When the waiting dialog appears, it passes GroupLoader as the task and
 * GroupUpdater as its follow-up to AppUtils.runAsyncTask.
 */
package my.onedrive;

import android.content.DialogInterface;
import android.widget.EditText;

import my.download.AppUtils;

class ShowListener implements DialogInterface.OnShowListener {
	final AddMSOnedriveGroup owner;
	final EditText userField;
	final String storedPath;
	final String storedName;
	final String[] nameHolder;

	ShowListener(AddMSOnedriveGroup groupActivity, String[] nameHolder, EditText usernameField, String pathPart, String name) {
		owner = groupActivity;
		this.nameHolder = nameHolder;
		userField = usernameField;
		storedPath = pathPart;
		storedName = name;
	}

	public void onShow(DialogInterface dialog) {
		AppUtils.runAsyncTask(new GroupLoader(this), new GroupUpdater(this, dialog), owner);
	}
}
