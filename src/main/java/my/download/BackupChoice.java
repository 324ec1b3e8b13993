/*
 * A list dialog whose selected position picks a backup or restore action and hands it to the main
 * activity. Positions 0 and 1 work without an account: 0 asks to back up locally and 1 shows the
 * restore types. Positions 2 and above need MainActivity.backupAccount. Without one, an info
 * dialog is shown, and its OK button starts sign-in for the chosen action.
 */
package my.download;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

class BackupChoice extends ListDialog {
	final MainActivity mainActivity;
	final String[] choices;
	BackupChoice(MainActivity ma,Activity activity, String titles, String[] choices, int i, String[] messages) {
		super(activity, titles, choices, i);
		mainActivity = ma;
		// The messages array, not the list's choices, is kept here; onChosen indexes it by
		// selected position to title the info dialog.
		this.choices = messages;
	}

	private void showBackupPrompt(boolean includeME) {
		// Asking with includeME skips the file check. Otherwise, an existing backup file in
		// external storage switches the prompt to the backup-exists message with the flag forced
		// false.
		if (includeME || !new File(Environment.getExternalStorageDirectory(), ActivityTracker.backupFileName).exists()) {
			mainActivity.showBackupConfirm(mainActivity.getString(R.string.will_backup), includeME, false);
		} else {
			mainActivity.showBackupConfirm(mainActivity.getString(R.string.backup_exists), false,false);
		}
	}

	@Override
	public void onChosen() {
		// Position 3, and any position above 4, falls through to the remote restore branch.
		if (selectedPosition > 1) {
			if (MainActivity.backupAccount == null) {
				new BackupChoiceInfo(this, mainActivity, choices[selectedPosition], mainActivity.getString(R.string.nobackupacc_desc), mainActivity.getString(R.string.ook)).showDialog();
			} else {
				if (selectedPosition == 2) {
					showBackupPrompt(true);
				} else if (selectedPosition == 4) {
					mainActivity.showBackupConfirm(mainActivity.getString(R.string.autosync_desc), true, true);
				} else {
					mainActivity.showRemoteRestoreTypes();
				}
			}
		} else {
			if (selectedPosition == 1) {
				mainActivity.showRestoreTypes();
			} else {
				showBackupPrompt(false);
			}
		}
	}
}
