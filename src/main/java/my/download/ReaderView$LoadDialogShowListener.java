package my.download;

import android.content.DialogInterface;

/**
 * Starts loading only once the dialog is visible. The tap action runs first on the UI thread, then
 * the load moves to the background.
 */
class LoadDialogShowListener implements DialogInterface.OnShowListener  {
	final boolean flag;
	final int charPos;
	final String name;
	final int pageIndex;
	final ReaderView reader;
	final Runnable onDone;

	LoadDialogShowListener(ReaderView readerView, int i, int i2, String str, boolean z, Runnable runnable) {
		this.reader = readerView;
		this.pageIndex = i;
		this.charPos = i2;
		this.name = str;
		this.flag = z;
		this.onDone = runnable;
	}
	
	@Override
	public void onShow(final DialogInterface dialogInterface) {
		reader.handleTapAction();
		LoadDialogTask loadDialogTask = new LoadDialogTask(this, dialogInterface);
		AppUtils.runInBackground(loadDialogTask, reader.activity);
	}
}
