/*
 * Initialises the reader's text source, shows either a single image or the paged text, and then
 * dismisses the given dialog. A source that reports exactly one line is treated as an image: its
 * item is fetched on this thread and applied on the UI thread by applyLoadedBitmap. Any other
 * source loads embedded fonts first. The text is then loaded from page 0 when going forward, or
 * from -1 otherwise, unless loadEmbeddedFonts returned true. If init throws, only the dismiss
 * happens.
 */
package my.download;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

class DialogInitTask implements Runnable {
    final ReaderLoadShowListener listener;
    final DialogInterface dialog;

    /**
     * Runs on the UI thread. With a bitmap, the view is marked as showing an image with errorState
     * 0; with a null item or bitmap, the image flag is cleared and errorState becomes 1. In both
     * cases the view becomes one page at index 0 and is redrawn, and reading aloud continues when
     * ttsMode is on and bookMode is below 4.
     */
    private void applyLoadedBitmap(final PageSource.ImageItem item) {
        Bitmap bitmap;
        ReaderView view;

        if (item != null && (bitmap = item.bitmap) != null) {
            this.listener.reader.setBitmap(bitmap);
            view = this.listener.reader;
            view.hasImage = true;
            view.columnWidth = 3;
            view.errorState = 0;
        } else {
            view = this.listener.reader;
            view.hasImage = false;
            view.errorState = 1;
        }
        view.pageCount = 1;
        view.pageIndex2 = 0;
        this.listener.reader.updateClock(null, true);
        this.listener.reader.invalidate();
        final ReaderView reader = this.listener.reader;
        final TextViewActivity activity = reader.activity;
        if (activity.ttsMode && activity.bookMode < 4) {
            reader.speakCurrent();
        }
    }

    DialogInitTask(final ReaderLoadShowListener listener, final DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        int startPage;
        // If init throws, the error is logged, the dialog is dismissed and nothing else runs.
        try {
            final DialogInitTask task = this;
            task.listener.reader.textSource.init();
        } catch (Exception e) {
            Log.w("DialogInitTask", "Text source init failed", e);
            AppUtils.dismissQuietly(this.dialog);
            return;
        }
        // Reached only after init succeeded.
        this.listener.reader.releaseTimers();
        final boolean imageSource = this.listener.reader.textSource.getLineCount() == 1;
        if (imageSource) {
            final PageSource.ImageItem item = this.listener.reader.textSource.getFontStyle();
            // Only posted, so the dismiss at the end can run before the image is applied.
            listener.reader.activity.runOnUiThread(() -> applyLoadedBitmap(item));
        } else {
            // When this returns true, the explicit load below is skipped, but pageIndex is still
            // set.
            final boolean rebuilt = this.listener.reader.activity.loadEmbeddedFonts(true, this.listener.reader.activity.hasEmbedFont());
            // Going forward also clears ttsBackground; the backward path leaves it as it is.
            if (this.listener.forward) {
                startPage = 0;
                this.listener.reader.pageIndex = 0;
                this.listener.reader.activity.ttsBackground = false;
            } else {
                startPage = -1;
                this.listener.reader.pageIndex = -1;
            }
            if (!rebuilt) {
                this.listener.reader.load(startPage, null, null);
            }
        }
        // Runs after both the image branch and the text branch.
        AppUtils.dismissQuietly(this.dialog);
    }
}
