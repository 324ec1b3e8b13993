/*
 * Once the waiting dialog is shown, runs saveReplaced in the background with the chosen file as
 * the copy target, then offers OpenFileDialog for the new path if the save succeeded. An exception
 * is shown as an error dialog on the UI thread, and the waiting dialog is dismissed in every case.
 */
package my.download;

import android.content.DialogInterface;

import app.storage.StorageFile;

class SaveAsOnShowListener implements DialogInterface.OnShowListener {
	final SaveAsDialog dialog;
	final StorageFile selected;

	SaveAsOnShowListener(SaveAsDialog dialog, StorageFile selected) {
		this.dialog = dialog;
		this.selected = selected;
	}

	@Override
	public void onShow(final DialogInterface dialogInterface) {
		// A one-element array, so the background task can store the result that the completion
		// runnable reads.
		final boolean[] finished = new boolean[1];
		AppUtils.runAsyncTask(new Runnable() {
			@Override
			public void run() {
				try {
					finished[0] = dialog.owner.saveReplaced(dialog.targetFile, selected, dialog.paginator, dialog.replacement);
					// A nonzero savedCount makes the back key end the replace screen with
					// RESULT_OK.
					if (finished[0]) dialog.owner.savedCount++;
				} catch (Exception e) {
					dialog.owner.runOnUiThread(new Runnable() {@Override public void run() {showError(e);}});
				} finally {
					AppUtils.dismissQuietly(dialogInterface);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				showResult(finished, selected);
			}
		}, null);
	}

	private void showError(Exception e) {
		AppUtils.showSendErrorDialog(dialog.owner, AppUtils.stackTraceToString(e), StringIds.errormail_title);
	}

	private void showResult(boolean[] finished, StorageFile newPath) {
		// 파일 저장에 성공하였다
		if (finished[0]) {
			// 저장된 경로를 알리고, 저장된 파일을 열 수 있게 한다
			new OpenFileDialog(this, dialog.owner, dialog.owner.getString(StringIds.edittext4),
					AppUtils.toStyledText(dialog.owner.getString(StringIds.filesaved) + "\n\n" + FileSearchFragment.toDisplayPath(dialog.owner, newPath.getAbsolutePath())),
					dialog.owner.getString(StringIds.ook), dialog.owner.getString(StringIds.openfile), newPath
			).showDialog();
		}
	}
}
