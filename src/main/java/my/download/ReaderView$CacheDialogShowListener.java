package my.download;

import android.content.DialogInterface;

/**
 * Starts CacheLoadTask in the background once the dialog is shown, passing the path to load.
 */
class CacheDialogShowListener implements DialogInterface.OnShowListener {
	final String path;
	final ReaderView reader;

	CacheDialogShowListener(ReaderView readerView, String str) {
		this.reader = readerView;
		this.path = str;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		AppUtils.runInBackground(new CacheLoadTask(this, dialog), reader.activity);
	}
}
