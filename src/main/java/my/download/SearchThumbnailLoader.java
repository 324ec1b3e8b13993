/*
 * Loads one thumbnail for a search result off the UI thread and hands it to ThumbnailUiUpdate on
 * the UI thread. It checks the shared MainActivity.thumbnailCache first, which is keyed by File
 * and holds soft references. On a miss, the loader picked by kind builds an ImageItem, which is
 * put back in the cache. The image view's tag tells whether the view still shows this item, so
 * stale work is dropped.
 */
package my.download;

import android.widget.ImageView;
import android.widget.TextView;

import app.storage.UsbStorage;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import my.dorvitra.PdfDocumentCache;

class SearchThumbnailLoader implements Runnable {

	final FileSearchFragment.ThumbnailAdapter adapter;
	final ImageView imageView;
	final int position;
	final File file;
	final int kind;
	final int page;
	final TextView infoView;
	/**
	 * Stays null until a cached or newly loaded item is found; ThumbnailUiUpdate is built with
	 * this loader after that.
	 */
	PageSource.ImageItem result;

	@Override
	public void run() {
		String tag = (String)imageView.getTag();
		// The view may have been recycled for another item in the meantime
		if (tag == null || tag.equals(position + "\t" + file.getName())) {
			HashMap cache = MainActivity.thumbnailCache;
			SoftReference ref;
			// The cache is shared across threads, so both the lookup and the later put lock on it.
			synchronized (cache) {
				ref = (SoftReference) cache.get(file);
			}
			// A soft reference the garbage collector has cleared gives null, which reloads just
			// like a missing entry.
			if (ref != null)result = (PageSource.ImageItem)ref.get();
			if (result == null) {
				// A failure while loading skips the cache put, but the UI update below is still
				// posted.
				try {
					// kind 4 renders a page of an archive, 8 a PDF thumbnail, 16 a book cover, and
					// any other value an image thumbnail.
					int i = kind;
					if (i != 4) {
						if (i != 8) {
							if (i != 16) {
								result = BitmapUtils.loadImageThumbnail(file, adapter.width, adapter.height, MainActivity.isQueued(file.getParentFile()), ((android.app.Activity) imageView.getContext()));
								// The label is the lowercased reslvl string, a colon and width x
								// height, or ": -" when no bitmap came back.
								result.label = (result.bitmap != null) ? ((android.app.Activity) imageView.getContext()).getString(StringIds.reslvl).toLowerCase() + ":" + result.width + "x" + result.height : ((android.app.Activity) imageView.getContext()).getString(StringIds.reslvl).toLowerCase() + ": -";
							} else result = BookPageSource.getCoverThumbnail(file, adapter.width, adapter.height, ((android.app.Activity) imageView.getContext()));
						} else result = PdfDocumentCache.loadThumbnail(file, adapter.width, adapter.height, ((android.app.Activity) imageView.getContext()), UsbStorage.isUsbPath(file.getAbsolutePath()));
					} else {
						ArchiveThumbnailer task =new ArchiveThumbnailer(file, page, ((android.app.Activity) imageView.getContext()), false);
						try {
							result = task.render(adapter.width, adapter.height);
						} finally {
							// The thumbnailer is closed even when render throws.
							task.close();
						}
						result.label = (result.bitmap != null) ? ((android.app.Activity) imageView.getContext()).getString(StringIds.reslvl).toLowerCase() + ":" + result.width + "x" + result.height : ((android.app.Activity) imageView.getContext()).getString(StringIds.reslvl).toLowerCase() + ": -";
					}
					synchronized (cache) {
						// The put replaces any cleared entry for this file.
						cache.put(file, new SoftReference(result));
					}
				} catch (Throwable th) {
				}
			}
		} else {
			return;
		}
		((android.app.Activity) imageView.getContext()).runOnUiThread(new ThumbnailUiUpdate(this));
	}

	SearchThumbnailLoader(FileSearchFragment.ThumbnailAdapter adapter, ImageView imageView, int position, File file, int kind, int page, TextView infoView) {
		super();
		result = null;
		this.adapter = adapter;
		this.imageView = imageView;
		this.position = position;
		this.file = file;
		this.kind = kind;
		this.page = page;
		this.infoView = infoView;
	}

}
