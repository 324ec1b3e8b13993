package my.download;

import android.content.DialogInterface;

class LoadDialogTask implements Runnable {
	final DialogInterface dialog;
	final LoadDialogShowListener owner;
	
	LoadDialogTask(LoadDialogShowListener listener, DialogInterface dialogInterface) {
		this.owner = listener;
		this.dialog = dialogInterface;
	}
	
	@Override
	public void run() {
		// If init throws, the task returns without dismissing the dialog or running onDone.
		try {
			owner.reader.textSource.init();
		} catch (Exception unused) {
			return;
		}
		owner.reader.releaseTimers();
		TextViewActivity textViewActivity = owner.reader.activity;
		// When fonts load, the position is applied directly. Otherwise pageIndex is set first,
		// then loadPosition runs.
		if (textViewActivity.loadEmbeddedFonts(true, textViewActivity.hasEmbedFont())) {
			owner.reader.setPositionAndDraw(owner.pageIndex, owner.charPos, owner.name, owner.flag);
		} else {
			owner.reader.pageIndex = owner.pageIndex;
			owner.reader.loadPosition(owner.charPos, owner.name, null);
		}
		AppUtils.dismissQuietly(dialog);
		Runnable runnable = owner.onDone;
		if (runnable != null) {
			// run() is on a background thread, so onDone is posted to the UI thread.
			owner.reader.activity.runOnUiThread(runnable);
		}
	}
}
