package my.download;

import android.content.DialogInterface;

class CacheLoadTask implements Runnable {
	final DialogInterface dialog;
	final CacheDialogShowListener owner;

	CacheLoadTask(CacheDialogShowListener listener, DialogInterface dialog) {
		this.owner = listener;
		this.dialog = dialog;
	}
	
	/**
	 * Runs on the UI thread. A null tile or bitmap gives errorState 1 and no image. Either way the
	 * view ends up with one page at index 0.
	 */
	private void applyImage(PageSource.Tile tile) {
		ReaderView readerView;
		if (tile == null || tile.bitmap == null) {
			readerView = this.owner.reader;
			readerView.hasImage = false;
			readerView.errorState = 1;
		} else {
			this.owner.reader.setBitmap(tile.bitmap);
			readerView = this.owner.reader;
			readerView.hasImage = true;
			readerView.columnWidth = 3;
			readerView.errorState = 0;
		}
		readerView.pageCount = 1;
		readerView.pageIndex2 = 0;
		this.owner.reader.updateClock(null, true);
		this.owner.reader.invalidate();
	}

	@Override
	public void run() {
		try {
			owner.reader.textSource.init();
		} catch (Exception unused) {
			return;
		}
		owner.reader.releaseTimers();
		// A source with exactly one line is shown as a single image. The tile is fetched here off
		// the UI thread and applied on it.
		if (owner.reader.textSource.getLineCount() == 1) {
			final PageSource.Tile tile = owner.reader.textSource.getFontStyle();
			owner.reader.activity.runOnUiThread(new Runnable() {
				public void run() {
					applyImage(tile);
				}
			});
		} else if (!owner.reader.activity.loadEmbeddedFonts(true, owner.reader.activity.hasEmbedFont())) {
			owner.reader.loadPosition(0, null, owner.path);
		}
		AppUtils.dismissQuietly(dialog);
	}
}
