/*
 * On OK, starts Google sign-in for the owning backup choice, with a request code taken from that
 * dialog's selected position.
 */
package my.download;

import android.app.Activity;

import app.storage.GoogleDriveHelper;

class  BackupChoiceInfo extends MessageDialog {
	BackupChoiceInfo(BackupChoice bc, Activity ma ,CharSequence title, CharSequence message, CharSequence okStr) {
		super(ma, title, message, okStr);
		backupChoice = bc;
	}
	final BackupChoice backupChoice;
	@Override
	public void onPositive() {
		int which = backupChoice.selectedPosition;
		// Position 2 gives 31, position 4 gives 33, and any other position (such as 3) gives 32.
		int code = which == 2 ? 31 : (which == 4 ? 33 : 32);
		GoogleDriveHelper.signInWithGoogleId(backupChoice.mainActivity, code, false);
	}
	
}
