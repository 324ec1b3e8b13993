package my.download;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import app.storage.StorageFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Thumbnail of an archive for the file lists: a page rendered small, the page count as label,
 * the entry list, and the first image extracted as a cover file.
 */
public class ArchiveThumbnailer {
	private final File file;
	private final int page;
	private final Context context;
	private final boolean extractCover;
	private BitmapUtils source;

	/** page is the page to render (0 the first, -1 none); extractCover prepares getCoverFile. */
	public ArchiveThumbnailer(File file, int page, Context context, boolean extractCover) {
		this.file = file;
		this.page = page;
		this.context = context;
		this.extractCover = extractCover;
	}

	private BitmapUtils source() throws IOException {
		if (source == null) source = new BitmapUtils(file, context instanceof Activity ? (Activity) context : null, null, false, 0);
		return source;
	}

	/** The page rendered to fit width x height; an empty item when the archive has none. */
	public PageSource.ImageItem render(int width, int height) {
		try {
			if (page < 0) return new PageSource.ImageItem();
			BitmapUtils s = source();
			if (s.size() == 0) return new PageSource.ImageItem();
			return s.loadPageAt(Math.max(0, Math.min(page, s.size() - 1)), width, height);
		} catch (Exception e) {
			return new PageSource.ImageItem(3);
		}
	}

	public PageSource.ImageItem createThumbnail(int width, int height) {
		return render(width, height);
	}

	public PageSource.ImageItem renderTile(int width, int height) {
		return render(width, height);
	}

	/** The caption: the page count, e.g. "Pages:12". */
	public String getTitle(Context context) {
		try {
			return context.getString(StringIds.pagecount) + ":" + source().size();
		} catch (Exception e) {
			return null;
		}
	}

	public String buildLabel(Context context) {
		return getTitle(context);
	}

	/** The first page extracted into the cache, or null. */
	public File getCoverFile() {
		try {
			BitmapUtils s = source();
			if (s.size() == 0) return null;
			return s.savePage(0, context.getCacheDir(), ".cover-" + ArchiveLoader.hashName(file.getAbsolutePath()) + "-");
		} catch (Exception e) {
			return null;
		}
	}

	/** Every entry of the archive (images and others), in archive order. */
	public List getEntries() {
		List list = new ArrayList();
		String ext = AppUtils.getExtension(file.getName());
		try {
			if ("zip".equals(ext) || "cbz".equals(ext)) {
				ZipFile zip = new ZipFile(file);
				try {
					for (ZipArchiveEntry e : java.util.Collections.list(zip.getEntries())) list.add(e);
				} finally {
					zip.close();
				}
			} else if ("rar".equals(ext) || "cbr".equals(ext)) {
				RarFile rar = new RarFile(file.getAbsolutePath(), null);
				try {
					list.addAll(rar.getEntries(null));
				} finally {
					rar.close();
				}
			} else if ("7z".equals(ext) || "cb7".equals(ext)) {
				Zip7Archive sevenZip = new Zip7Archive(file, null, false);
				try {
					list.addAll(sevenZip.getList());
				} finally {
					sevenZip.close();
				}
			} else if ("alz".equals(ext) || "egg".equals(ext)) {
				app.archive.ArchiveHandler h = app.archive.ArchiveHandler.open(file, ext, false);
				try {
					list.addAll(h.listEntries());
				} finally {
					h.close();
				}
			}
		} catch (Exception ignored) {
		}
		return list;
	}

	public void close() {
		if (source != null) source.close();
		source = null;
	}

	public void finish() {
		close();
	}

	/**
	 * The label of a folder's contents from the counts of FileTypeCounter: images, texts, archives,
	 * PDF, EPUB, office, audio, others; e.g. "Images 3, Texts 1".
	 */
	public static String buildCountLabel(Context context, int[] counts) {
		String[] names = {context.getString(StringIds.images), context.getString(StringIds.texts), context.getString(StringIds.archive), "PDF", "EPUB", "DOC", context.getString(StringIds.music), context.getString(StringIds.etc)};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length && i < counts.length; i++) {
			if (counts[i] == 0) continue;
			if (sb.length() > 0) sb.append(", ");
			sb.append(names[i]).append(' ').append(counts[i]);
		}
		return sb.toString();
	}

	public static String getLabelText(Context context, int[] counts) {
		return buildCountLabel(context, counts);
	}

	/**
	 * A thumbnailer for a zip on remote storage read without downloading it whole. There is no
	 * ranged zip reader for thumbnails here, so it gives none and the caller downloads the file.
	 */
	public static ArchiveThumbnailer createZipTask(StorageFile item, Activity activity, TextView labelView, String prefix, int viewTag) {
		return null;
	}
}
