/*
 * Background loader for one item's thumbnail. It resolves the item to a local file and derives a
 * source file per mode. It then looks for an image in the in-memory thumbnailCache of soft
 * references, next in an on-disk cache when the cache bits of sortMode allow it, and finally
 * decodes one and stores it. When the view's tag still matches, the result is left in image and
 * ThumbnailApplyRunnable is posted to the UI thread.
 */
package my.dorvitra;

import my.download.PageSource;
import my.download.ArchiveThumbnailer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.lang.ref.SoftReference;
import my.download.AppUtils;
import my.download.MainActivity;
import my.download.StringIds;
import my.download.BitmapUtils;
import my.download.ArchiveLoader;
import my.download.BookPageSource;

class ThumbnailLoadRunnable implements Runnable {
    final FilesystemFragmentV21 fragment;
    final ImageView view;
    /**
     * This is the tag the view carried when the task was made. Work happens only while the view's
     * tag is still this value or is absent.
     */
    final int expectedTag;
    final StorageFile entry;
    /**
     * Selects the source and the decoder; 512, 32, 4, 8, 16, 1 and other values each take
     * different paths below.
     */
    final int mode;
    final TextView label;
    final int tintColor;
    /**
     * Written on the background thread and read by ThumbnailApplyRunnable on the UI thread; it
     * stays null until a lookup or decode yields something.
     */
    PageSource.ImageItem image;

    ThumbnailLoadRunnable(FilesystemFragmentV21 f, ImageView imageView, int i, StorageFile s, int m, TextView text, int color) {
        fragment = f;
        view = imageView;
        expectedTag = i;
        entry = s;
        mode = m;
        label = text;
        tintColor = color;
    }

    public void run() {
        Integer currentTag = (Integer)view.getTag();
        // only load while the view is still bound to this item
        if(currentTag == null
                || currentTag == expectedTag) {
            // FLAG_U32 entries are read through their cache file; any other entry is cast
            // directly, so it must be a File.
            File _f = (entry.type() == StorageUris.FLAG_U32) ? entry.getCacheFile(fragment.activity) : ((File) entry);
            File t = _f;
            String ti = null;
            // In mode 512 the source becomes the archive's cover file, and its title is kept for
            // the caption. The thumbnailer is closed straight away.
            if(mode == 512) {
                ArchiveThumbnailer t1 = new ArchiveThumbnailer(_f, 0, fragment.activity, true);
                t = t1.getCoverFile();
                ti = t1.getTitle(fragment.activity);
                t1.close();
            } else if(mode == 32) {
                if(entry.type() == StorageUris.FLAG_U32) {
                    t = ArchiveLoader.getConvertedFile(fragment.activity, Uri.fromFile(_f), AppUtils.getExtension(entry.name()), entry.size(), entry.getModified());
                } else {
                    t = ArchiveLoader.getConvertedFile(fragment.activity, Uri.fromFile(_f), AppUtils.getExtension(_f.getName()), _f.length(),
                            _f.lastModified());
                }
            }
            SoftReference<PageSource.ImageItem> reference = null;
            // The memory cache is keyed by the resolved file _f, not by t, and every access locks
            // on the map.
            synchronized (MainActivity.thumbnailCache) {
                reference = MainActivity.thumbnailCache.get(_f);
            }
            // A soft reference whose referent has been cleared leaves image null, which forces a
            // reload below.
            if(reference != null)
                image = reference.get();
            // Reload when nothing is cached, when a mode 32 entry has no bitmap, or when a mode
            // 512 cover name differs from the cached sourceName. For example, a cached a.jpg
            // against a current b.jpg reloads.
            if (image == null
                    || image != null && image.bitmap == null && mode == 32
                    || mode == 512 && t != null && !t.getName().equals(image.sourceName)
            ) {
                // Any failure in cache access or decoding is caught and dropped, so the UI step at
                // the end still runs.
                try {
                    // The mask keeps bits 24 to 27 of sortMode. For example, 0x3000000 is at least
                    // 2 << 24 and uses the disk cache, while 0x1000000 decodes directly. Mode 1
                    // always skips the disk cache.
                    final int cacheModel = MainActivity.sortMode & 0xf000000;
                    if(cacheModel >= (2 << 24) && mode != 1) {
                        // The disk key joins the file's length and modification time, so length
                        // 2048 with time 5000 gives 2048_5000, and a changed file maps to a new
                        // entry.
                        File cacheFile = ArchiveLoader.getThumbnailCacheFile(fragment.activity, _f, _f.length() + "_" + _f.lastModified());
                        image = ArchiveLoader.readThumbnail(cacheFile, new PageSource.ImageItem());

                        // Applies the same staleness test as above to whatever the disk cache
                        // returned.
                        if(image == null || image.bitmap == null && mode == 32
                            || mode == 512 && !t.getName().equals(image.sourceName)) {
                            // Decoder choice: 4 renders through ArchiveThumbnailer, 8 and 32 use
                            // PdfDocumentCache, 512 decodes the cover image, 16 takes a book
                            // cover, and anything else decodes t as an image.
                            if(mode == 4) {
                                ArchiveThumbnailer t2 = new ArchiveThumbnailer(t, 0, fragment.activity, false);
                                try {
                                    image = t2.createThumbnail(fragment.itemWidth, fragment.itemHeight);
                                    image.label = t2.getTitle(fragment.activity);
                                } finally {
                                    t2.close();
                                }
                            } else if(mode == 8) {
                                // Mode 8 tells the loader whether t lies on USB storage.
                                image = PdfDocumentCache.loadThumbnail(t, fragment.itemWidth, fragment.itemHeight, fragment.activity, UsbStorage.isUsbPath(t.getAbsolutePath()));
                            } else if(mode == 32) {
                                // Mode 32 always passes false and yields an empty ImageItem when t
                                // cannot be read.
                                image = t.canRead() ? PdfDocumentCache.loadThumbnail(t, fragment.itemWidth, fragment.itemHeight, fragment.activity, false) : new PageSource.ImageItem();
                            } else if(mode == 512) {
                                // A null cover gives an empty ImageItem, which still receives the
                                // archive title as its label.
                                image = t != null ? BitmapUtils.loadThumbnail(t, fragment.itemWidth, fragment.itemHeight, false, fragment.activity) : new PageSource.ImageItem();
                                image.label = ti;
                            } else if(mode == 16) {
                                image = BookPageSource.getCoverThumbnail(t, fragment.itemWidth, fragment.itemHeight, fragment.activity);
                            } else {
                                boolean rl;
                                // The decoder's boolean argument is true only when viewMode is 1.
                                rl = (fragment.viewMode == 1);
                                image = BitmapUtils.loadThumbnail(t, fragment.itemWidth, fragment.itemHeight, rl, fragment.activity);
                                // The caption is the reslvl string, a colon and the size,
                                // lowercased as a whole; an 800 by 600 image ends in :800x600.
                                image.label = (fragment.activity.getString(StringIds.reslvl) + ":" + image.width + "x" + image.height).toLowerCase();
                            }
                            synchronized (MainActivity.thumbnailCache) {
                                MainActivity.thumbnailCache.put(_f, new SoftReference<>(image));
                           	}
                            // The memory entry is replaced before the disk copy is written, both
                            // under the same key file.
                            ArchiveLoader.writeThumbnail(cacheFile, image);
                        } else if(mode == 512) {
                            final String s1 = (String)MainActivity.titleCache.get(_f);
                            if(s1 != null) {
                                // titleCache values are tab-separated and only the part before the
                                // first tab is used, so A\tB gives A.
                                final String u = s1.split("\t")[0];
                                image.label = u;
                           	    cacheFile = ArchiveLoader.getThumbnailCacheFile(fragment.activity, _f, _f.length() + "_" + _f.lastModified());
                                ArchiveLoader.writeThumbnail(cacheFile, image);
                            }
                        }
                    } else {
                        // Without the disk cache, or in mode 1, every mode uses the generic image
                        // decoder and only the memory cache is updated.
                        image = BitmapUtils.loadThumbnail(t, fragment.itemWidth, fragment.itemHeight,
                                (fragment.viewMode == 1), fragment.activity);
                        image.label = (fragment.activity.getString(StringIds.reslvl) + ":" + image.width + "x" + image.height).toLowerCase();
                        synchronized (MainActivity.thumbnailCache) {
                            MainActivity.thumbnailCache.put(_f, new SoftReference<>(image));
                        }
                    }
                } catch (Throwable ignored) {
                }
            } else if(mode == 512) {
                // refresh the caption of a cached document thumbnail
                final String s1 = (String)MainActivity.titleCache.get(_f);
                if(s1 != null) {
                    final String u = s1.split("\t")[0];
                    image.label = u;
               	    // The disk entry is rewritten so that the refreshed caption persists with the
               	    // image.
               	    File cacheFile = ArchiveLoader.getThumbnailCacheFile(fragment.activity, _f, _f.length() + "_" + _f.lastModified());
                    ArchiveLoader.writeThumbnail(cacheFile, image);
                }
            }
            // This is posted even after a swallowed failure, and the apply step then leaves the
            // view's old drawable when no bitmap is present.
            fragment.activity.runOnUiThread(new ThumbnailApplyRunnable(this));
	    }
    }
}
