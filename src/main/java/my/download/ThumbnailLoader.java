/*
 * Produces the thumbnail and label for one StorageFile on a worker thread and hands the result to
 * a ThumbnailApplier on the UI thread. run() looks first in the shared soft-reference map
 * MainActivity.thumbnailCache, then in a tile file on disk. Only then does it copy the source into
 * a local cache file, resuming partial copies, and render that file according to kind. Status and
 * progress text go through a TextSetRunnable that shares a one-element label array. The state
 * field is polled throughout run(), so stop() can cut the work short, and failed reads are
 * re-queued through fragment.loadThumbnail.
 */
package my.download;

import android.net.Uri;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.utils.IOUtils;
import my.dorvitra.FileUtils3;
import my.dorvitra.PdfDocumentCache;
import my.dorvitra.TextSetRunnable;
import my.dorvitra.FilesystemFragmentV21;

public class ThumbnailLoader implements FilesystemFragmentV21.ThumbnailTask {
    /**
     * Result read by ThumbnailApplier once run() ends; null until a cache hit or a render fills
     * it.
     */
    PageSource.ImageItem entry;

    final FilesystemFragmentV21 fragment;
    final StorageFile item;
    final ImageView thumbView;

    public final TextView labelView;

    /**
     * 150994944 selects labels that start with prefix; other values show blank text, or progress
     * followed by the formatted size.
     */
    final int labelStyle;
    /**
     * Tag value the image view must still carry for any UI update from this loader to apply.
     */
    final int viewTag;
    final int kind;
    final String prefix;
    final int colorIndex;
    final long lastModified;
    /**
     * Number of re-queues so far; each retry passes retryCount + 1.
     */
    final int retryCount;

    /**
     * 0 before run, 1 once started, 2 while copying or while an archive task exists, -1 when
     * stopped or finished, -2 after a failed read; any negative value makes run() bail out at its
     * next check.
     */
    private int state;
    private long stamp;

    public ThumbnailLoader(FilesystemFragmentV21 fragment, StorageFile item, ImageView imageView, TextView textView,
            int labelStyle, int viewTag, int kind, String prefix, int colorIndex, long lastModified, int retryCount) {
        this.fragment = fragment;
        this.item = item;
        this.thumbView = imageView;
        this.labelView = textView;
        this.labelStyle = labelStyle;
        this.viewTag = viewTag;
        this.kind = kind;
        this.prefix = prefix;
        this.colorIndex = colorIndex;
        this.lastModified = lastModified;
        this.retryCount = retryCount;
    }

    /**
     * Every UI update in this class and in ThumbnailApplier is gated on this, so a loader whose
     * view now carries a different tag writes nothing to it. A null tag counts as not current.
     */
    final boolean isTagCurrent() {
        Integer tag = (Integer) thumbView.getTag();
        return tag != null && tag == viewTag;
    }

    @Override
    public boolean matches(ImageView imageView, TextView textView, int style, String path) {
        return imageView == this.thumbView && textView == this.labelView && style == this.labelStyle
                && item.getAbsolutePath().equals(path);
    }

    @Override
    public void setStamp(long stamp) {
        // Stored only to be returned by id().
        this.stamp = stamp;
    }

    @Override
    public StorageFile getItem() {
        return item;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long id() {
        return stamp;
    }

    @Override
    public void run() {
        // A loader stopped before it started does nothing and posts no applier.
        if (state < 0) {
            return;
        }

        state = 1;
        // One-element array shared with textSetRunnable; each status update writes slot 0 and then
        // posts that runnable with runOnUiThread.
        String[] labelText = new String[1];

        TextSetRunnable textSetRunnable = new TextSetRunnable(this, labelText);
        ArchiveThumbnailer archive = null;
        File cacheFile = item.getCacheFile(fragment.activity);

        SoftReference<PageSource.ImageItem> thumbnail;
        HashMap<File, SoftReference<PageSource.ImageItem>> map = MainActivity.thumbnailCache;
        // Every access to the shared map in this class holds its lock.
        synchronized (map) {
            thumbnail = map.get(cacheFile);
        }
        if (thumbnail != null) {
            // The soft reference may already be cleared, which leaves entry null.
            entry = thumbnail.get();
        }

        // Rebuilding is needed when there is no entry, when kind 32 has no bitmap, or when kind is
        // 512 and the fragment reports the entry as outdated for the cache file.
        if ((entry == null || (entry.bitmap == null && kind == 32))
                || (kind == 512 && fragment.isOutdated(cacheFile, entry))) {
            // The tile name carries the size and the modification time, so a changed source maps
            // to a new tile; size 2048 with modified 5 gives the key "2048_5".
            File tileFile = ArchiveLoader.getThumbnailCacheFile(fragment.activity, cacheFile,
                    item.size() + "_" + item.getModified());
            entry = ArchiveLoader.readThumbnail(tileFile, new PageSource.ImageItem());
            if (entry == null || (entry.bitmap == null && kind == 32)
                    || (kind == 512 && fragment.isOutdated(cacheFile, entry))) {
                // While bit 0x800 of batteryStyle (Wi-Fi only) is set and networkType is not 1 (Wi-Fi), nothing is fetched
                // and only the prefix is shown.
                if ((MainActivity.batteryStyle & 0x800) != 0 && MainActivity.networkType != 1) {
                    if (isTagCurrent()) {
                        labelText[0] = prefix;
                        fragment.activity.runOnUiThread(textSetRunnable);
                    }
                    return;
                }

                StorageFile sf = null;
                String label = null;

                // For kind 512 the picture comes from one child of item: either the child named in
                // MainActivity.titleCache, or the first by name among the children the
                // FileTypeCounter accepts.
                if (kind == 512) {
                    String entryNames = (String) MainActivity.titleCache.get(cacheFile);
                    if (entryNames == null) {
                        int[] fileTypeCounts = new int[8];
                        List<StorageFile> children = item.listChildren(new FileTypeCounter(this, fileTypeCounts));
                        // The per-type counts become the label stored with the entry.
                        label = ArchiveThumbnailer.buildCountLabel(fragment.activity, fileTypeCounts);

                        // With no accepted children, a label-only entry is cached in memory and on
                        // disk, so later runs skip the listing.
                        if (children.size() == 0) {
                            entry = new PageSource.ImageItem();
                            entry.label = label;
                            synchronized (map) {
                                map.put(cacheFile, new SoftReference<>(entry));
                            }
                            ArchiveLoader.writeThumbnail(tileFile, entry);
                            if (isTagCurrent()) {
                                if (labelStyle == 150994944) {
                                    labelText[0] = prefix + label;
                                } else {
                                    labelText[0] = prefix;
                                }
                                fragment.activity.runOnUiThread(textSetRunnable);
                            }
                            return;
                        }

                        children.sort(new NameComparator(this));
                        sf = children.get(0);
                    } else {
                        // The titleCache value is tab-separated: field 0 is the label and field 1
                        // is the child's name under cacheFile, so "A\tb.png" gives label "A" and
                        // the child at cacheFile + "/b.png". A value with no tab yields a
                        // label-only entry.
                        String[] parts = entryNames.split("\t");

                        if (parts.length > 1) {
                            label = parts[0];
                            sf = ArchiveLoader.getStorageFile(fragment.activity,
                                    cacheFile.getAbsolutePath() + "/" + parts[1], false);
                        } else {
                            entry = new PageSource.ImageItem();
                            entry.label = parts[0];
                            synchronized (map) {
                                map.put(cacheFile, new SoftReference<>(entry));
                            }
                            ArchiveLoader.writeThumbnail(tileFile, entry);

                            if (isTagCurrent()) {
                                if (labelStyle == 150994944) {
                                    labelText[0] = prefix + parts[0];
                                } else {
                                    labelText[0] = prefix;
                                }
                                fragment.activity.runOnUiThread(textSetRunnable);
                            }
                            return;
                        }
                    }

                    // A stop() that arrived during the listing or lookup is honoured here, and the
                    // label falls back to the bare prefix.
                    if (state < 0) {
                        if (isTagCurrent()) {
                            labelText[0] = prefix;
                            fragment.activity.runOnUiThread(textSetRunnable);
                        }
                        return;
                    }
                } else {
                    sf = item;
                }

                // A missing child or an empty source is cached as an empty entry, in memory and on
                // disk, so it is not fetched again.
                long size = (sf == null) ? 0 : sf.size();

                if (size == 0) {
                    synchronized (map) {
                        map.put(cacheFile, new SoftReference<>(new PageSource.ImageItem()));
                    }
                    ArchiveLoader.writeThumbnail(tileFile, new PageSource.ImageItem());
                    if (isTagCurrent()) {
                        labelText[0] = prefix;
                        fragment.activity.runOnUiThread(textSetRunnable);
                    }
                    return;
                } else {
                    boolean shouldDownload = false;
                    File file = null;
                    String format = null;
                    long cachedLength = 0;

                    // Kind 32 reads a converted local file obtained from ArchiveLoader and never
                    // downloads.
                    if (kind == 32) {
                        String ext = AppUtils.getExtension(sf.name());
                        file = ArchiveLoader.getConvertedFile(fragment.activity,
                                Uri.fromFile(sf.getCacheFile(fragment.activity)),
                                ext, sf.size(), sf.getModified());
                        shouldDownload = false;
                    } else {
                        file = sf.getCacheFile(fragment.activity);
                        format = AppUtils.formatBytes(size);
                        cachedLength = file.length();

                        // The local copy is reused only if it exists with the source's exact
                        // length and modification time; an incomplete copy is stamped with
                        // modification time 0 instead of the source's time.
                        if (file.exists() && size == cachedLength
                                && sf.getModified() == file.lastModified()) {
                            shouldDownload = false;
                        } else {
                            // A zip of kind 4 whose item type is not FLAG_V256 is tried as an
                            // archive task first; if one is created, no copy is made, and state 2
                            // marks that work as under way.
                            if (kind == 4 && item.type() != StorageUris.FLAG_V256 && "zip".equals(AppUtils.getExtension(item.name()))) {
                                archive = ArchiveThumbnailer.createZipTask(item, fragment.activity, labelView, labelStyle == 150994944 ? prefix : "", viewTag);
                                shouldDownload = false;
                                if (state < 0) {
                                    if (isTagCurrent()) {
                                        labelText[0] = prefix;
                                        fragment.activity.runOnUiThread(textSetRunnable);
                                    }
                                    return;
                                }
                                state = 2;
                            }
                            if (archive == null) {
                                shouldDownload = true;
                            } else {
                                shouldDownload = false;
                            }
                        }
                    }

                    if (shouldDownload) {
                        if (isTagCurrent()) {
                            // Percentages keep one decimal by integer-dividing a thousandfold
                            // ratio and then dividing by 10.0f: 512 of 2048 bytes gives 512000 /
                            // 2048 = 250, shown as 25.0, and 1 of 3 gives 333, shown as 33.3.
                            if (cachedLength > 0) {
                                if (labelStyle == 150994944) {
                                    labelText[0] = prefix + (((cachedLength * 1000) / size) / 10.0f) + "%";
                                } else {
                                    labelText[0] = (((cachedLength * 1000) / size) / 10.0f) + "% " + format;
                                }
                            } else if (labelStyle == 150994944) {
                                labelText[0] = prefix + "0.0%";
                            } else {
                                labelText[0] = "0.0% " + format;
                            }
                            fragment.activity.runOnUiThread(textSetRunnable);
                        }

                        // Data goes into a sibling file named with the current uptime, and that
                        // file replaces the cache file only after the copy ends.
                        File tmpFile = new File(file.getAbsolutePath() + "." + SystemClock.uptimeMillis());
                        File tmpDir = tmpFile.getParentFile();

                        if (tmpDir != null && !tmpDir.exists()) {
                            tmpDir.mkdirs();
                        }

                        InputStream ins = null;
                        RandomAccessFile fos = null;

                        try {
                            // resume an interrupted download
                            if ((int) cachedLength > 0 && file.lastModified() == 0) {
                                ins = sf.openRange((int) cachedLength, size - (int) cachedLength);
                                if (ins != null) {
                                    file.renameTo(tmpFile);
                                    fos = new RandomAccessFile(tmpFile, "rw");
                                    fos.skipBytes((int) cachedLength);
                                } else {
                                    // When the source cannot be opened, the run is marked failed
                                    // and, after a two-second pause, re-queued with retryCount +
                                    // 1, but only while the fragment is added and resumed.
                                    state = -2;
                                    AppUtils.sleepQuietly(2000L);
                                    if (fragment.isAdded() && fragment.isResumed()) {
                                        fragment.loadThumbnail(thumbView, item, colorIndex, viewTag, kind, labelView, lastModified, retryCount + 1);
                                    }
                                    return;
                                }
                            } else {
                                ins = sf.openRange(0, -1);
                                if (ins != null) {
                                    fos = new RandomAccessFile(tmpFile, "rw");
                                } else {
                                    state = -2;
                                    AppUtils.sleepQuietly(2000L);
                                    if (fragment.isAdded() && fragment.isResumed()) {
                                        fragment.loadThumbnail(thumbView, item, colorIndex, viewTag, kind, labelView, lastModified, retryCount + 1);
                                    }
                                    return;
                                }
                            }

                            // If stopped while opening, whatever bytes the temporary file holds
                            // become the cache file, stamped with time 0 so a later run resumes
                            // them.
                            if (state < 0) {
                                IOUtils.closeQuietly(ins);
                                IOUtils.closeQuietly(fos);
                                if (tmpFile.length() > 0) {
                                    tmpFile.renameTo(file);
                                }
                                file.setLastModified(0);
                                return;
                            }

                            long sst = SystemClock.uptimeMillis();
                            int fdx = 0;
                            byte[] buffer = new byte[1024];
                            state = 2;
                            // state is checked before every 1024-byte read, so stop() or a failure
                            // ends the copy within one chunk; the Wi-Fi-only setting is rechecked
                            // after each write.
                            while (true) {
                                if (state <= 0) {
                                    break;
                                }
                                int readLen = ins.read(buffer);
                                if (readLen <= 0) {
                                    break;
                                }
                                fos.write(buffer, 0, readLen);
                                fdx += readLen;
                                if ((MainActivity.batteryStyle & 0x800) != 0 && MainActivity.networkType != 1) {
                                    state = -2;
                                    break;
                                }
                                if (isTagCurrent()) {
                                    long cst = SystemClock.uptimeMillis();
                                    // Progress is posted once more than 300 ms have passed, or
                                    // more than 1048576 bytes have been written, since the last
                                    // update; the file pointer includes any resumed bytes.
                                    if (cst - sst > 300 || fdx > 1048576) {
                                        if (labelStyle == 150994944) {
                                            labelText[0] = prefix + (((fos.getFilePointer() * 1000) / size) / 10.0f) + "%";
                                        } else {
                                            labelText[0] = (((fos
                                                    .getFilePointer() * 1000) / size) / 10.0f) + "% " + format;
                                        }
                                        fragment.activity.runOnUiThread(textSetRunnable);
                                        sst = cst;
                                        fdx = 0;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any error during the copy marks the run as failed; the partial data
                            // still goes through the rename below.
                            state = -2;
                        } finally {
                            IOUtils.closeQuietly(ins);
                            try {
                                sf.write(ins);
                            } catch (IOException ignored) {
                            }
                            IOUtils.closeQuietly(fos);
                        }

                        // The temporary file replaces the cache file whether or not the copy
                        // finished, so partial data stays available for resuming.
                        if (file.exists()) {
                            file.delete();
                        }
                        tmpFile.renameTo(file);
                        if (isTagCurrent()) {
                            if (labelStyle == 150994944) {
                                labelText[0] = prefix + (((file.length() * 1000) / size) / 10.0f) + "%";
                            } else {
                                labelText[0] = (((file.length() * 1000) / size) / 10.0f) + "% " + format;
                            }
                            fragment.activity.runOnUiThread(textSetRunnable);
                        }
                        // A short copy is stamped with time 0 for resuming, and only a failure
                        // (state -2), not a stop, triggers the delayed retry; either way nothing
                        // is rendered.
                        if (size != file.length()) {
                            file.setLastModified(0);
                            if (state == -2) {
                                AppUtils.sleepQuietly(2000L);
                                if (fragment.isAdded() && fragment.isResumed()) {
                                    fragment.loadThumbnail(thumbView, item, colorIndex, viewTag, kind, labelView, lastModified, retryCount + 1);
                                }
                            }
                            return;
                        }
                        // Stamping the source's modification time lets the reuse test above pass
                        // on later runs.
                        file.setLastModified(sf.getModified());
                    }

                    // A stop during the copy or the archive setup ends here after releasing the
                    // archive task; kind 32 is rendered regardless of state.
                    if (kind != 32 && state < 0) {
                        if (archive != null) {
                            archive.finish();
                        }
                        if (isTagCurrent()) {
                            labelText[0] = prefix;
                            fragment.activity.runOnUiThread(textSetRunnable);
                        }
                        return;
                    }

                    // If rendering throws, nothing is cached and the applier posted below shows
                    // whatever entry then holds.
                    try {
                        // Each kind is rendered by its own loader only when the masked field of
                        // sortMode is at least 0x2000000; otherwise every file is decoded as an
                        // image.
                        if ((MainActivity.sortMode & 0xf000000) >= 33554432) {
                            if (kind == 4) {
                                if (archive == null) {
                                    // Reuses the zip task created above when there is one;
                                    // otherwise an archive task is opened on the local copy.
                                    archive = new ArchiveThumbnailer(file, 0, fragment.activity, false);
                                }
                                if (state < 0) {
                                    archive.finish();
                                    if (isTagCurrent()) {
                                        labelText[0] = prefix;
                                        fragment.activity.runOnUiThread(textSetRunnable);
                                    }
                                    return;
                                }

                                // finish() runs even when rendering or label building throws.
                                try {
                                    entry = archive.renderTile(fragment.itemWidth, fragment.itemHeight);
                                    entry.label = archive.buildLabel(fragment.activity);
                                } finally {
                                    archive.finish();
                                }
                            } else if (kind == 8) {
                                // The last argument tells the PDF loader whether the file lies on
                                // a USB path.
                                entry = PdfDocumentCache.loadThumbnail(file, fragment.itemWidth,
                                        fragment.itemHeight, fragment.activity,
                                        UsbStorage.isUsbPath(file.getAbsolutePath()));
                            } else if (kind == 32) {
                                // An unreadable converted file yields an empty entry, which is
                                // still cached below.
                                if (!file.canRead()) {
                                    entry = new PageSource.ImageItem();
                                } else {
                                    entry = PdfDocumentCache.loadThumbnail(file, fragment.itemWidth,
                                            fragment.itemHeight, fragment.activity, false);
                                }
                            } else if (kind == 512) {
                                entry = BitmapUtils.decodeTile(file, fragment.itemWidth, fragment.itemHeight, false,
                                        fragment.activity);
                                // Kind 512 shows the chosen child's image with the label taken
                                // from the counts or from titleCache.
                                entry.label = label;
                            } else if (kind == 16) {
                                entry = BookPageSource.getCoverThumbnail(file, fragment.itemWidth, fragment.itemHeight,
                                        fragment.activity);
                            } else {
                                entry = BitmapUtils.decodeTile(file, fragment.itemWidth, fragment.itemHeight,
                                        fragment.viewMode == 1, fragment.activity);
                                // The label is the lowercased StringIds.reslvl text followed by
                                // the pixel size, for example ":640x480", or by ": -" when
                                // decoding gave no bitmap.
                                if (entry.bitmap != null) {
                                    entry.label = fragment.activity.getString(StringIds.reslvl)
                                            .toLowerCase() + ":" + entry.width + "x" + entry.height;
                                } else {
                                    entry.label = fragment.activity.getString(StringIds.reslvl)
                                            .toLowerCase() + ": -";
                                }
                            }
                        } else {
                            // The archive task is not used on this path, so it is finished before
                            // the plain decode.
                            if (archive != null) {
                                archive.finish();
                            }
                            entry = BitmapUtils.decodeTile(file, fragment.itemWidth, fragment.itemHeight,
                                    fragment.viewMode == 1, fragment.activity);
                            if (entry.bitmap != null) {
                                entry.label = fragment.activity.getString(StringIds.reslvl).toLowerCase()
                                        + ":" + entry.width + "x" + entry.height;
                            } else {
                                entry.label = fragment.activity.getString(StringIds.reslvl).toLowerCase()
                                        + ": -";
                            }
                        }

                        // A freshly rendered entry is cached both in memory and as a tile file.
                        HashMap<File, SoftReference<PageSource.ImageItem>> cache = MainActivity.thumbnailCache;
                        synchronized (cache) {
                            cache.put(cacheFile, new SoftReference<>(entry));
                        }
                        ArchiveLoader.writeThumbnail(tileFile, entry);
                    } catch (Throwable ignored) {
                    }
                }
            } else if (kind == 512) {
                // The disk tile was usable; for kind 512 its label is refreshed from titleCache
                // field 0 and the tile is rewritten.
                String entryNames = (String) MainActivity.titleCache.get(cacheFile);
                if (entryNames != null) {
                    entry.label = entryNames.split("\t")[0];
                    ArchiveLoader.writeThumbnail(tileFile, entry);
                }
            }
        } else if (kind == 512) {
            // On a memory hit for kind 512 the label is refreshed in the same way and written to
            // the tile named by size and modification time.
            String entryNames = (String) MainActivity.titleCache.get(cacheFile);
            if (entryNames != null) {
                entry.label = entryNames.split("\t")[0];
                ArchiveLoader.writeThumbnail(ArchiveLoader.getThumbnailCacheFile(fragment.activity, cacheFile,
                        item.size() + "_" + item.getModified()), entry);
            }
        }
        // Marking the run as finished makes a later stop() return -1 and a rerun exit at once;
        // every path that reaches here posts the applier.
        state = -1;
        fragment.activity.runOnUiThread(new ThumbnailApplier(this));
    }

    @Override
    public int stop() {
        // The returned previous state tells started (1), copying (2), finished (-1) and failed
        // (-2) apart.
        int previousState = state;
        state = -1;
        return previousState;
    }
}
