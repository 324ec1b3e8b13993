/*
 * Saves the replaced text over the source file behind a waiting dialog and reports the outcome:
 * ReplaceResultDialog on success, a plain message on failure.
 */
package my.download;

import android.content.DialogInterface;

import java.io.File;
import java.io.IOException;

class SaveOnShowListener implements DialogInterface.OnShowListener {
	final ReplaceTextActivity owner;
	final File file;
	final TextPaginator paginator;
	final String replacement;

	SaveOnShowListener(ReplaceTextActivity owner, File file, TextPaginator paginator, String replacement) {
		this.owner = owner;
		this.file = file;
		this.paginator = paginator;
		this.replacement = replacement;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		// Saving starts only once the waiting dialog is shown. saveAs is null, so the source file
		// is overwritten. finished becomes true when saveReplaced returns true, and
		// the waiting dialog is dismissed either way.
		final boolean[] finished = new boolean[1];
		AppUtils.runAsyncTask(new Runnable() {
			@Override
			public void run() {
				try {
					finished[0] = owner.saveReplaced(file, null, paginator, replacement);
					// Counting each successful save lets the back key later report RESULT_OK to
					// the caller.
					if (finished[0]) owner.savedCount++;
				} catch (final IOException e) {
					// Dialogs must be built on the UI thread, so the error is posted there from
					// the background task.
					owner.runOnUiThread(new Runnable() {@Override public void run() {showError(e);}});
				} finally {
					AppUtils.dismissQuietly(dialog);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				showResult(finished, replacement);
			}
		}, null);
	}

	private void showError(IOException e) {
		AppUtils.showSendErrorDialog(owner, AppUtils.stackTraceToString(e), StringIds.errormail_title);
	}

	private void showResult(boolean[] finished, String replacement) {
		// A replacement counts as one line when it is non-empty and has no '\n': "abc" gives true,
		// while "" (a deletion) and "a\nb" give false.
		if (finished[0]) {
			MessageDialog dialog;
			// File has been saved.
			boolean oneliner = replacement.length() > 0 && replacement.indexOf('\n') < 0;
			// oneliner chooses the message and also decides whether the positive button returns
			// the replacement.
			dialog = new ReplaceResultDialog(this, owner, owner.getString(StringIds.edittext4),
					owner.getString(oneliner ? StringIds.searchagain2 : StringIds.editcomplete3),
					owner.getString(StringIds.ook), owner.getString(StringIds.closereplace), oneliner, replacement);
			dialog.showDialog();
		} else {
			// Save failed.
			new MessageDialog(owner, owner.getString(StringIds.edittext4), owner.getString(StringIds.editcomplete4), false, false).showDialog();
		}
	}
}
