package my.download;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import java.io.File;

/**
 * Callback for the delete dialog opened from the reader. Every exit path clears reader.hasEndMark,
 * so none of these handlers leaves it set.
 */
class ReaderOpenCallback extends FileDeleteDialog {
	final boolean keep;
	final int mode;
	final ReaderView reader;
	final Uri uri;

	ReaderOpenCallback(ReaderView readerView, Activity activity, File file, CharSequence charSequence, boolean z, Uri uri, boolean z2, int i) {
		super(activity, file, charSequence, z);
		this.reader = readerView;
		this.uri = uri;
		this.keep = z2;
		this.mode = i;
	}

	private void reflowPages() {
		this.reader.showTtsPanel();
	}

	private void resetViewState() {
		TextViewActivity textViewActivity = this.reader.activity;
		textViewActivity.slideMode = true;
		textViewActivity.slideStartPage = 0;
		textViewActivity.startSlideShow();
	}

	/**
	 * Mode 1 shows the TTS panel and mode 2 starts a slide show from page 0. Any other mode does
	 * nothing. The action runs 100 ms later on the reader's handler.
	 */
	private void scheduleAction(int i) {
		Handler handler;
		Runnable runnable;
		if (i != 1) {
			if (i != 2) return;
			handler = this.reader.handler;
			runnable = new Runnable() {
				public void run() {
					resetViewState();
				}
			};
		} else {
			handler = this.reader.handler;
			runnable = new Runnable() {
				public void run() {
					reflowPages();
				}
			};
		}
		handler.postDelayed(runnable, 100);
	}

	private void reflowPagesLater() {
		this.reader.showTtsPanel();
	}

	private void resetViewStateLater() {
		TextViewActivity textViewActivity = this.reader.activity;
		textViewActivity.slideMode = true;
		textViewActivity.slideStartPage = 0;
		textViewActivity.startSlideShow();
	}

	@Override
	public void applyBoxChoice(boolean z) {
		int i;
		if (z) {
			// Bit 32 follows the checkbox, but it is cleared only when keep is true; otherwise an
			// unticked box leaves the flag as it was. Each change is saved at once.
			i = MainActivity.optionFlags | 32;
			MainActivity.optionFlags = i;
			MainActivity.saveOptions(this.reader.activity);
		} else if (this.keep) {
			i = MainActivity.optionFlags & -33;
			MainActivity.optionFlags = i;
			MainActivity.saveOptions(this.reader.activity);
		}
		// Only when unticked, with more than one file and a title different from the first file,
		// is the first file passed to exists().
		if (!z && this.reader.textSource.getFiles().size() > 1 && !this.reader.textSource.getTitle().equals(this.reader.textSource.getFiles().get(0))) {
			BookSource bookSource = this.reader.textSource;
			bookSource.exists((String) bookSource.getFiles().get(0));
		}
		// Position is reset before finishWithFile so the reopened file starts at its beginning.
		ReaderView readerView = this.reader;
		readerView.charStart = 0;
		readerView.pageIndex2 = 0;
		readerView.finishWithFile(this.uri, false, false);
		this.reader.hasEndMark = false;
	}

	@Override
	public void applyBothChoice(boolean z, boolean z2) {
		int i;
		this.reader.hasEndMark = false;
		int i2 = 0;
		if (z2) {
			i = MainActivity.optionFlags | 32;
			MainActivity.optionFlags = i;
			MainActivity.saveOptions(this.reader.activity);
		} else if (this.keep) {
			i = MainActivity.optionFlags & -33;
			MainActivity.optionFlags = i;
			MainActivity.saveOptions(this.reader.activity);
		}
		// Bit 16 follows z in the same way, but it is cleared only when mode is above 0.
		if (z) {
			i2 = MainActivity.optionFlags | 16;
			MainActivity.optionFlags = i2;
			MainActivity.saveOptions(this.reader.activity);
		} else if (this.mode > 0) {
			i2 = MainActivity.optionFlags & -17;
			MainActivity.optionFlags = i2;
			MainActivity.saveOptions(this.reader.activity);
		}
		// Reloads the first file at position 0, 0. When z is set, the mode action runs as the
		// load's completion callback instead of the delayed post below. The early return skips the
		// reset and invalidate further down.
		if (!z2 && this.reader.textSource.getFiles().size() > 1 && !this.reader.textSource.getTitle().equals(this.reader.textSource.getFiles().get(0))) {
			ReaderView readerView = this.reader;
			readerView.loadTextAt((String) readerView.textSource.getFiles().get(0), 0, 0, null, false, !z ? null : new Runnable() {
				public void run() {
					scheduleAction(mode);
				}
			});
			return;
		}
		ReaderView readerView2 = this.reader;
		readerView2.charStart = 0;
		readerView2.pageIndex2 = 0;
		readerView2.invalidate();
		// Same dispatch as scheduleAction: mode 1 shows the TTS panel, mode 2 starts the slide
		// show, anything else returns.
		if (z) {
			int i3 = this.mode;
			Handler handler;
			Runnable runnable;
			if (i3 == 1) {
				handler = this.reader.handler;
				runnable = new Runnable() {
					public void run() {
						reflowPagesLater();
					}
				};
			} else if (i3 != 2) {
				return;
			} else {
				handler = this.reader.handler;
				runnable = new Runnable() {
					public void run() {
						resetViewStateLater();
					}
				};
			}
			handler.postDelayed(runnable, 100);
		}
	}

	@Override
	public void onClosed(boolean z) {
		if (z) {
			FileDeleteDialog.deleteFile(this.reader.activity, false);
		}
		this.reader.hasEndMark = false;
	}

	@Override
	public void onDeleteFinished(boolean z) {
		ReaderView readerView = this.reader;
		// forceRefresh takes the dialog's result before the file is reopened.
		readerView.forceRefresh = z;
		readerView.finishWithFile(this.uri, true, false);
		this.reader.hasEndMark = false;
	}

	@Override
	public void onTrashed(File file, boolean z) {
		// hasEndMark is cleared right away, not when DeleteTask finishes behind the waiting
		// indicator.
		AppUtils.showWaitingRunnable(this.reader.activity, new DeleteTask(this, z, file));
		this.reader.hasEndMark = false;
	}
}
