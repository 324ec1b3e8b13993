/*
 * Shown after a save-as: its negative button, once the dialog is dismissed, returns the saved
 * file's absolute path as the "file" extra with RESULT_OK and finishes the activity that owns the
 * save-as dialog.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

import app.storage.StorageFile;

class OpenFileDialog extends MessageDialog {
	/**
	 * Used only to reach that owning activity.
	 */
	final SaveAsOnShowListener listener;
	final StorageFile newPath;

	OpenFileDialog(SaveAsOnShowListener listener, Activity owner, CharSequence topText, CharSequence middleText, CharSequence btnText, CharSequence negativeText, StorageFile newPath) {
		super(owner, topText, middleText, btnText, negativeText);
		this.listener = listener;
		this.newPath = newPath;
	}

	@Override
	public void onNegative() {
		if (dismissed) {
			Intent data = new Intent();
			// 파일경로
			data.putExtra("file", newPath.getAbsolutePath());
			listener.dialog.owner.setResult(Activity.RESULT_OK, data);
			listener.dialog.owner.finish();
		}
	}
}
