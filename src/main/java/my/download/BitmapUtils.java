package my.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import app.archive.AlzEntry;
import app.archive.ArchiveHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipException;

import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

/**
 * The image page source of a local folder (the images beside the opened file) or of a local
 * archive (zip/cbz, rar/cbr, 7z/cb7, alz, egg), and the bitmap toolkit the viewers share.
 *
 * Archive types: 1 zip, 2 rar, 3 7z, 4 alz/egg, 0 folder. Status (getWidth2): 0 ready, 2 a password
 * is needed, 17 unlocked with a password, 18 wrong password.
 */
public class BitmapUtils implements PageSource {
	public interface ImageSource {
		String getName();

		/** A File, a byte[], or an ImageItem carrying an error; null when it cannot be read. */
		Object get();

		String getExtension();

		/** 1 served from memory, 3 from a file. */
		int getType();

		Object getOwner();

		int size();
	}

	/** Buffers handed back by readers, reused by the next read. */
	public static final List bufferPool = Collections.synchronizedList(new ArrayList());
	/** Decode generation; a decode started under an older id may be dropped. */
	public static volatile int currentDecodeId;
	/** Natural name order, as used for folder and archive pages. */
	public static final Comparator SORT_ORDER = nameComparator(6);

	private final File file;
	private final Activity activity;
	private TextView statusView;
	private final int sortOrder;
	private int archiveType;
	private int status;
	private String password;
	private List pages = new ArrayList();
	private int startIndex;
	private int rangeStart, rangeEnd;
	private HashMap pageMap;
	private int lastWidth, lastHeight;
	private ZipFile zipFile;
	private net.lingala.zip4j.ZipFile zip4jFile;
	private RarFile rarFile;
	private Zip7Archive sevenZip;
	private ArchiveHandler compressed;
	private boolean closed;

	public BitmapUtils(File file, Activity activity, TextView statusView, boolean useFolderCache, int sort) throws IOException {
		this.file = file;
		this.activity = activity;
		this.statusView = statusView;
		this.sortOrder = sort;
		String ext = AppUtils.getExtension(file.getName());
		if ("zip".equals(ext) || "cbz".equals(ext)) openZip();
		else if ("rar".equals(ext) || "cbr".equals(ext)) openRar();
		else if ("7z".equals(ext) || "cb7".equals(ext)) openSevenZip();
		else if ("alz".equals(ext) || "egg".equals(ext)) openCompressed(ext);
		else {
			archiveType = 0;
			listPages(file, pages, true, sort, activity);
			startIndex = Math.max(0, pages.indexOf(file));
		}
	}

	private void sortEntries(List list) {
		try {
			Collections.sort(list, sortOrder == 255 ? randomComparator() : nameComparator(sortOrder));
		} catch (Exception ignored) {
		}
	}

	private static boolean isPageEntry(ArchiveEntry entry) {
		return isListedEntry(entry) && AppUtils.isImageExtension(AppUtils.getExtension(entry.getName()));
	}

	/** An entry that can be a page or a document: a file, outside the metadata trees. */
	static boolean isListedEntry(ArchiveEntry entry) {
		String name = entry.getName();
		if (entry.isDirectory() || name == null) return false;
		// Skips the resource-fork and folder-metadata trees that some archivers add.
		return !name.startsWith("__MACOSX/") && !name.startsWith(".DS_Store/");
	}

	/** Opens a 7z archive; a damaged one is an IOException. */
	static Zip7Archive openZip7(File file) throws IOException {
		try {
			return new Zip7Archive(file, null, true);
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}

	/** Closes the readers an archive was opened with (null where there is none). */
	static void closeArchives(ZipFile zipFile, net.lingala.zip4j.ZipFile zip4jFile, RarFile rarFile, Zip7Archive sevenZip,
			ArchiveHandler compressed) {
		try {
			if (zipFile != null) zipFile.close();
			if (zip4jFile != null) zip4jFile.close();
		} catch (IOException ignored) {
		}
		if (rarFile != null) rarFile.close();
		if (sevenZip != null) sevenZip.close();
		if (compressed != null) compressed.close();
	}

	private void openZip() throws IOException {
		archiveType = 1;
		logStatus(activity != null ? activity.getString(StringIds.first_level) : null);
		try {
			zipFile = new ZipFile(file);
		} catch (IOException e) {
			// commons-compress wraps the ZipException of a damaged archive; the callers tell it by
			// that type.
			if (e.getCause() instanceof ZipException) throw (ZipException) e.getCause();
			throw e;
		}
		for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
			if (!isPageEntry(entry)) continue;
			if (entry.getGeneralPurposeBit().usesEncryption()) status = 2;
			pages.add(entry);
		}
		sortEntries(pages);
	}

	private void openRar() throws IOException {
		archiveType = 2;
		rarFile = new RarFile(file.getAbsolutePath(), null);
		boolean listed = false;
		try {
			if (rarFile.isHeaderEncrypted()) status = 2;
			for (RarEntry entry : rarFile.getEntries(null)) {
				if (!isPageEntry(entry)) continue;
				if (entry.isEncrypted()) status = 2;
				pages.add(entry);
			}
			listed = true;
		} finally {
			if (!listed) rarFile.close();
		}
		sortEntries(pages);
	}

	private void openSevenZip() throws IOException {
		archiveType = 3;
		sevenZip = openZip7(file);
		if (sevenZip.isHeaderEncrypted()) status = 2;
		listSevenZip();
	}

	private void listSevenZip() {
		pages.clear();
		for (ArchiveEntry entry : sevenZip.getList()) {
			if (!isPageEntry(entry)) continue;
			if (((my.dorvitra.z7.Zip7Entry) entry).isEncrypted()) status = 2;
			pages.add(entry);
		}
		sortEntries(pages);
	}

	private void openCompressed(String ext) throws IOException {
		archiveType = 4;
		compressed = ArchiveHandler.open(file, ext, false);
		for (Object o : compressed.listEntries()) {
			AlzEntry entry = (AlzEntry) o;
			if (!isPageEntry(entry)) continue;
			if (entry.isEncrypted()) status = 2;
			pages.add(entry);
		}
		sortEntries(pages);
	}

	/** Shows a progress line in the status view given to the constructor. */
	public void logStatus(final String message) {
		final TextView view = statusView;
		if (view == null || message == null || activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(message);
			}
		});
	}

	/** 2 while a password is needed, 18 after a wrong one; see the class comment. */
	public int getProtection() {
		return status;
	}

	public int getArchiveType() {
		return archiveType;
	}

	/** The handle of a rar, 7z, alz or egg archive (for its header state); null for zip and folders. */
	public FileHandle getArchiveInfo() {
		if (rarFile != null) return rarFile;
		if (sevenZip != null) return sevenZip;
		return compressed;
	}

	/** Unlocking a rar, alz or egg archive lists it again, so it shows progress. */
	public boolean needsProgress() {
		return archiveType == 2 || archiveType == 4;
	}

	/** The archive type while a password is needed, else 0. */
	public int getEncryption() {
		return status == 2 ? archiveType : 0;
	}

	/**
	 * Tries the password on the first encrypted page. Status becomes 17 when it opens the page, 18
	 * when it does not.
	 */
	public boolean unlock(String pass, TextView label) {
		if (label != null) statusView = label;
		password = pass;
		boolean ok;
		try {
			if (archiveType == 1) {
				zip4jFile = new net.lingala.zip4j.ZipFile(file, pass.toCharArray());
				ok = readPage(firstEncrypted()) != null;
			} else if (archiveType == 2) {
				rarFile.setPassword(pass);
				pages.clear();
				for (RarEntry entry : rarFile.getEntries(null)) if (isPageEntry(entry)) pages.add(entry);
				sortEntries(pages);
				ok = !pages.isEmpty() && readPage(0) != null;
			} else if (archiveType == 3) {
				ok = sevenZip.init(pass);
				if (ok) {
					listSevenZip();
					ok = !pages.isEmpty() && readPage(0) != null;
				}
			} else ok = compressed.init(pass) && readPage(0) != null;
		} catch (Exception e) {
			ok = false;
		}
		status = ok ? 17 : 18;
		if (ok) pageMap = null;
		return ok;
	}

	private int firstEncrypted() {
		for (int i = 0; i < pages.size(); i++) {
			Object o = pages.get(i);
			if (o instanceof ZipArchiveEntry && ((ZipArchiveEntry) o).getGeneralPurposeBit().usesEncryption()) return i;
		}
		return 0;
	}

	/** The bytes of page index, or null when it cannot be read. */
	public byte[] readPage(int index) throws IOException {
		if (index < 0 || index >= pages.size()) return null;
		Object page = pages.get(index);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (page instanceof File) {
			InputStream in = new FileInputStream((File) page);
			try {
				IOUtils.copy(in, out);
			} finally {
				in.close();
			}
		} else if (page instanceof ZipArchiveEntry) {
			ZipArchiveEntry entry = (ZipArchiveEntry) page;
			InputStream in;
			if (entry.getGeneralPurposeBit().usesEncryption()) {
				// Stock commons-compress reads no encrypted entry: zip4j does, with the password.
				if (zip4jFile == null) return null;
				synchronized (this) {
					in = zip4jFile.getInputStream(zip4jFile.getFileHeader(entry.getName()));
					try {
						IOUtils.copy(in, out);
					} finally {
						in.close();
					}
				}
				return out.toByteArray();
			}
			synchronized (this) {
				in = zipFile.getInputStream(entry);
				try {
					IOUtils.copy(in, out);
				} finally {
					in.close();
				}
			}
		} else if (page instanceof RarEntry) {
			synchronized (this) {
				if (!rarFile.extract(((RarEntry) page).getName(), out, null)) return null;
			}
		} else if (page instanceof AlzEntry) {
			synchronized (this) {
				compressed.extract((AlzEntry) page, out, null);
			}
		} else if (page instanceof ArchiveEntry) {
			synchronized (this) {
				File cached = sevenZip.getFile((ArchiveEntry) page, activity);
				if (!(cached.isFile() && cached.length() == ((ArchiveEntry) page).getSize())) {
					cached.getParentFile().mkdirs();
					sevenZip.extract(new String[]{cached.getAbsolutePath()}, Collections.singletonList((ArchiveEntry) page), null);
				}
				if (!cached.isFile()) return null;
				InputStream in = new FileInputStream(cached);
				try {
					IOUtils.copy(in, out);
				} finally {
					in.close();
				}
			}
		}
		byte[] data = out.toByteArray();
		return data.length > 0 ? data : null;
	}

	private String pageName(Object page) {
		if (page instanceof File) return ((File) page).getName();
		if (page instanceof ArchiveEntry) return ((ArchiveEntry) page).getName();
		return String.valueOf(page);
	}

	/** Decodes page index to fit maxWidth x maxHeight (0 for the bitmap limit). */
	public ImageItem loadPageAt(int index, int maxWidth, int maxHeight) {
		return loadPageAt(index, maxWidth, maxHeight, 0);
	}

	/** As above; cropMode 1 trims the crop screen's margins, as the viewers show their pages. */
	public ImageItem loadPageAt(int index, int maxWidth, int maxHeight, int cropMode) {
		if (status == 2 || status == 18) return new ImageItem(status);
		if (index < 0 || index >= pages.size()) return new ImageItem(15);
		final Object page = pages.get(index);
		final String name = pageName(page);
		byte[] data;
		try {
			data = readPage(index);
		} catch (Exception e) {
			// A wrong or missing password shows up as a read failure of an encrypted page.
			return new ImageItem(password != null ? 18 : 3);
		} catch (OutOfMemoryError e) {
			return new ImageItem(5);
		}
		if (data == null) return new ImageItem(password == null && status != 0 ? 2 : 3);
		final byte[] bytes = data;
		return decode(new ImageSource() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public Object get() {
				return bytes;
			}

			@Override
			public String getExtension() {
				return AppUtils.getExtension(name);
			}

			@Override
			public int getType() {
				return 1;
			}

			@Override
			public Object getOwner() {
				return BitmapUtils.this;
			}

			@Override
			public int size() {
				return bytes.length;
			}
		}, maxWidth, maxHeight, cropMode, 0);
	}

	public ImageItem loadTileBitmap(PageLocation location, int width, int height) {
		return loadTile(location, width, height, 0);
	}

	@Override
	public ImageItem loadTile(PageLocation loc, int width, int height, int orientation) {
		lastWidth = width;
		lastHeight = height;
		return loadPageAt(loc == null ? 0 : loc.major, width, height, 1);
	}

	@Override
	public ImageItem loadPlaceholder(PageLocation loc, int orientation) {
		return loadPageAt(loc == null ? 0 : loc.major, lastWidth, lastHeight, 1);
	}

	@Override
	public ImageItem getTileInfo(PageLocation loc) {
		int index = loc == null ? 0 : loc.major;
		if (index < 0 || index >= pages.size()) return new ImageItem();
		if (status == 2 || status == 18) return new ImageItem(status);
		try {
			byte[] data = readPage(index);
			if (data == null) return new ImageItem(3);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			return new ImageItem(Math.max(0, options.outWidth), Math.max(0, options.outHeight), pageName(pages.get(index)));
		} catch (Exception e) {
			return new ImageItem(3);
		}
	}

	@Override
	public void preload(ImagePair pair, int width, int height, int orientation) {
		lastWidth = width;
		lastHeight = height;
		if (orientation == -1) turnPage(this, pair, true);
		else if (orientation == -2) turnPage(this, pair, false);
		else if (orientation == -3) turnSpread(this, pair, true);
		else if (orientation == -4) turnSpread(this, pair, false);
		else if (orientation == -5) turnToEdge(this, pair, true);
		else if (orientation == -6) turnToEdge(this, pair, false);
		else pair.update(loadPlaceholder(pair.pending, orientation), pair.nextPage, pair.pending, pair.reusable);
	}

	@Override
	public boolean isReady() {
		return !closed;
	}

	@Override
	public int size() {
		return pages.size();
	}

	@Override
	public String getName() {
		if (archiveType == 0 && file.getParentFile() != null) return file.getParentFile().getName();
		return file.getName();
	}

	/** For a folder, the position of the opened file. */
	@Override
	public int getSplitCount() {
		return startIndex;
	}

	@Override
	public int getWidth2() {
		return status;
	}

	/** 0 archive, 1 folder. */
	@Override
	public int getHeight2() {
		return archiveType == 0 ? 1 : 0;
	}

	@Override
	public int getPageIndex(PageLocation loc) {
		return loc == null ? 0 : loc.major;
	}

	@Override
	public String getSourcePath() {
		return rangeStart + "/" + rangeEnd;
	}

	@Override
	public int getOrientation() {
		return 0;
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public String getPageName(PageLocation loc) {
		if (loc == null || loc.major < 0 || loc.major >= pages.size()) return null;
		return pageName(pages.get(loc.major));
	}

	/**
	 * The folder of a page inside the source, used as its chapter: "vol1" for the entry
	 * "vol1/001.jpg", "" for a page at the top or in a folder source.
	 */
	public String getPagePath(PageLocation loc) {
		if (loc == null || loc.major < 0 || loc.major >= pages.size()) return null;
		Object page = pages.get(loc.major);
		if (page instanceof File) return "";
		String name = pageName(page);
		int slash = name.lastIndexOf('/');
		return slash < 0 ? "" : name.substring(0, slash);
	}

	@Override
	public PageSource unwrap() {
		return null;
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public void setRange(int topPage, int bottomPage) {
		rangeStart = topPage;
		rangeEnd = bottomPage;
	}

	@Override
	public void close() {
		closed = true;
		closeArchives(zipFile, zip4jFile, rarFile, sevenZip, compressed);
	}

	@Override
	public long getDataSize() {
		return file.length();
	}

	public long length() {
		return file.length();
	}

	@Override
	public int getBytesPerPixel() {
		return 0;
	}

	@Override
	public PageLocation getPage(int pageIndex) {
		PageLocation location = new PageLocation();
		location.major = pageIndex;
		location.index = pages.size();
		return location;
	}

	@Override
	public PageLocation getPageAt(int pageIndex) {
		return null;
	}

	@Override
	public HashMap getPageMap() {
		if (pageMap == null) {
			HashMap map = new HashMap();
			for (int i = 0; i < pages.size(); i++) map.put(i, getTileInfo(getPage(i)));
			pageMap = map;
		}
		return pageMap;
	}

	/** Saves the page's original bytes into dir; null when it cannot be read or written. */
	public File savePage(PageLocation loc, File dir, int[] cancel) {
		return savePage(loc.major, dir, "");
	}

	/** Saves page index's original bytes into dir as prefix + its name; null when it cannot be read or written. */
	public File savePage(int index, File dir, String prefix) {
		try {
			byte[] data = readPage(index);
			if (data == null) return null;
			dir.mkdirs();
			File out = new File(dir, prefix + new File(pageName(pages.get(index))).getName());
			OutputStream os = new FileOutputStream(out);
			try {
				os.write(data);
			} finally {
				os.close();
			}
			return out;
		} catch (IOException e) {
			return null;
		}
	}

	// ---- bitmap toolkit ----

	/**
	 * Decodes an image source to fit maxWidth x maxHeight, sampling by powers of two. A negative
	 * or zero size keeps the full size within the bitmap limit. Errors come back as an ImageItem
	 * with errorCode 3 (unreadable) or 5 (out of memory).
	 */
	public static ImageItem decode(ImageSource source, int maxWidth, int maxHeight, int cropMode, int flags) {
		Object data = source.get();
		if (data instanceof ImageItem) return (ImageItem) data;
		if (data == null) return new ImageItem(3);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeWith(data, options);
			int width = options.outWidth, height = options.outHeight;
			if (width <= 0 || height <= 0) return new ImageItem(3);
			int limitW = maxWidth > 0 ? maxWidth : ImageViewView.getBitmapMax();
			int limitH = maxHeight > 0 ? maxHeight : ImageViewView.getBitmapMax();
			int sample = 1;
			while (width / (sample * 2) >= limitW && height / (sample * 2) >= limitH) sample *= 2;
			while (Math.max(width, height) / sample > ImageViewView.getBitmapMax()) sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = decodeWith(data, options);
			if (bitmap == null) return new ImageItem(3);
			// The crop screen's margins, unless its "turn this off" box is checked.
			if (cropMode != 0 && (MainActivity.keepRatio & 0x20) == 0) bitmap = cropMargins(bitmap);
			ImageItem item = new ImageItem(bitmap, 99, width, height, source.getName());
			item.sampleSize = sample;
			item.mimeType = options.outMimeType;
			item.byteSize = source.size();
			if (data instanceof File) item.sourceName = ((File) data).getName();
			if ("gif".equals(source.getExtension()) && data instanceof byte[]) {
				my.dorvitra.gif.GifDrawable gif = new my.dorvitra.gif.GifDrawable((byte[]) data);
				if (gif.getNumberOfFrames() > 1) {
					item.drawable = gif;
					item.animated = true;
					item.frameCount = gif.getNumberOfFrames();
					item.totalDuration = item.frameCount * 100;
				} else gif.recycle();
			}
			return item;
		} catch (OutOfMemoryError e) {
			return new ImageItem(5);
		} catch (Exception e) {
			return new ImageItem(3);
		}
	}

	private static Bitmap decodeWith(Object data, BitmapFactory.Options options) {
		if (data instanceof byte[]) return BitmapFactory.decodeByteArray((byte[]) data, 0, ((byte[]) data).length, options);
		return BitmapFactory.decodeFile(((File) data).getAbsolutePath(), options);
	}

	public static ImageItem decodeSource(ImageSource source, int maxWidth, int maxHeight, int cropMode, int flags) throws IOException {
		return decode(source, maxWidth, maxHeight, cropMode, flags);
	}

	/** An ImageSource over a file on disk. */
	public static ImageSource fileSource(final File file) {
		return new ImageSource() {
			@Override
			public String getName() {
				return file.getName();
			}

			@Override
			public Object get() {
				return file.canRead() ? file : null;
			}

			@Override
			public String getExtension() {
				return AppUtils.getExtension(file.getName());
			}

			@Override
			public int getType() {
				return 3;
			}

			@Override
			public Object getOwner() {
				return null;
			}

			@Override
			public int size() {
				return (int) file.length();
			}
		};
	}

	/**
	 * The thumbnail of an image file, or of the first page of an archive. rl picks the last page
	 * instead (right-to-left reading).
	 */
	public static ImageItem loadThumbnail(File file, int width, int height, boolean rl, Context context) {
		String ext = AppUtils.getExtension(file.getName());
		if (AppUtils.isArchiveExtension(ext)) {
			BitmapUtils source = null;
			try {
				source = new BitmapUtils(file, context instanceof Activity ? (Activity) context : null, null, false, 0);
				if (source.size() == 0) return new ImageItem();
				ImageItem item = source.loadPageAt(rl ? source.size() - 1 : 0, width, height);
				item.label = source.size() + "";
				return item;
			} catch (Exception e) {
				return new ImageItem(3);
			} finally {
				if (source != null) source.close();
			}
		}
		return decode(fileSource(file), width, height, 0, 0);
	}

	public static ImageItem decodeTile(File file, int width, int height, boolean rl, Context context) {
		return loadThumbnail(file, width, height, rl, context);
	}

	public static ImageItem loadImageThumbnail(File file, int width, int height, boolean useFolderCache, Context context) {
		return loadThumbnail(file, width, height, false, context);
	}

	/**
	 * The image files of file's folder, sorted by sort into pages; returns file's index there, or
	 * -1.
	 */
	public static int listPages(File file, List pages, boolean imagesOnly, int sort, Context context) {
		File dir = file.getParentFile();
		File[] files = dir != null ? dir.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && (!imagesOnly || AppUtils.isImageExtension(AppUtils.getExtension(f.getName())))) pages.add(f);
			}
		}
		try {
			Collections.sort(pages, sort == 255 ? randomComparator() : nameComparator(sort));
		} catch (Exception ignored) {
		}
		return pages.indexOf(file);
	}

	public static int listUsbPages(File file, List pages) {
		return listPages(file, pages, true, 0, null);
	}

	/**
	 * For an image in a folder: "index:0:count" of its position and the reading progress, e.g.
	 * {"4:0:10", "50%"}.
	 */
	public static String[] readArchiveInfo(File file, Context context) {
		List pages = new ArrayList();
		int index = Math.max(0, listPages(file, pages, true, 0, context));
		int count = Math.max(1, pages.size());
		return new String[]{index + ":0:" + pages.size(), ((index + 1) * 100 / count) + "%"};
	}

	private static String nameOf(Object o) {
		if (o instanceof ArchiveEntry) return ((ArchiveEntry) o).getName();
		if (o instanceof File) return ((File) o).getName();
		if (o instanceof app.storage.StorageFile) return ((app.storage.StorageFile) o).name();
		return String.valueOf(o);
	}

	/**
	 * Name order of files and archive entries. Order 7 is descending; every other order, 0 and 6
	 * included, ascending.
	 */
	public static Comparator nameComparator(final int order) {
		return new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				int c = AppUtils.compareNames(nameOf(a), nameOf(b));
				return order == 7 ? -c : c;
			}
		};
	}

	/** A shuffle: a fixed random key per object for the comparator's lifetime. */
	public static Comparator randomComparator() {
		final HashMap keys = new HashMap();
		final Random random = new Random();
		return new Comparator() {
			private Integer key(Object o) {
				Integer k = (Integer) keys.get(o);
				if (k == null) keys.put(o, k = random.nextInt());
				return k;
			}

			@Override
			public int compare(Object a, Object b) {
				return key(a).compareTo(key(b));
			}
		};
	}

	/**
	 * The crop of a page by the crop settings (CropImageActivity percentages), and the strip
	 * masked in the merge modes.
	 */
	public static SizeResult computeCropSize(int width, int height, int mode, boolean keepMask) {
		SizeResult size = new SizeResult();
		size.offsetX = width * CropImageActivity.leftPercent / 100;
		size.offsetY = height * CropImageActivity.topPercent / 100;
		size.cropWidth = Math.max(1, width - size.offsetX - width * CropImageActivity.rightPercent / 100);
		size.cropHeight = Math.max(1, height - size.offsetY - height * CropImageActivity.bottomPercent / 100);
		return size;
	}

	/** The bitmap less the crop margins; a negative (added) margin trims nothing on its side. */
	static Bitmap cropMargins(Bitmap bitmap) {
		SizeResult size = computeCropSize(bitmap.getWidth(), bitmap.getHeight(), 0, false);
		int left = Math.max(0, size.offsetX), top = Math.max(0, size.offsetY);
		int right = Math.min(bitmap.getWidth(), size.offsetX + size.cropWidth), bottom = Math.min(bitmap.getHeight(), size.offsetY + size.cropHeight);
		if (right <= left || bottom <= top || right - left == bitmap.getWidth() && bottom - top == bitmap.getHeight()) return bitmap;
		return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
	}

	/** The page as loaded; an empty item for none. */
	public static ImageItem wrapTile(ImageItem item, int kind, int orientation) {
		return item != null ? item : new ImageItem();
	}


	/** The page turned clockwise by quarterTurns quarter turns (the crop screen's rotation). */
	public static ImageItem rotateItem(ImageItem item, int kind, int quarterTurns) {
		item = wrapTile(item, kind, quarterTurns);
		if (item.bitmap != null && quarterTurns % 4 != 0) {
			android.graphics.Matrix matrix = new android.graphics.Matrix();
			matrix.postRotate(quarterTurns % 4 * 90);
			item.bitmap = Bitmap.createBitmap(item.bitmap, 0, 0, item.bitmap.getWidth(), item.bitmap.getHeight(), matrix, true);
		}
		return item;
	}

	/** Puts two pages into the pair as a spread. */
	public static void combinePages(PageSource source, ImagePair pair, ImageItem first, ImageItem second, PageLocation next, PageLocation pending, PageLocation previous) {
		pair.set(first, second, next, pending, previous);
	}


	/** Loads the page after (or before) the pair's page into the pair. */
	public static void turnPage(PageSource source, ImagePair pair, boolean forward) {
		int index = source.getPageIndex(pair.page) + (forward ? 1 : -1);
		if (index < 0 || index >= source.size()) return;
		PageLocation at = source.getPage(index);
		pair.update(source.loadPlaceholder(at, 0), at, at, false);
		pair.page = at;
	}

	/** Loads the next (or previous) two pages into the pair. */
	public static void turnSpread(PageSource source, ImagePair pair, boolean forward) {
		int index = source.getPageIndex(pair.page) + (forward ? 2 : -2);
		if (index < 0 || index >= source.size()) return;
		PageLocation first = source.getPage(index);
		PageLocation second = index + 1 < source.size() ? source.getPage(index + 1) : null;
		pair.set(source.loadPlaceholder(first, 0), second != null ? source.loadPlaceholder(second, 0) : null, first, first, second);
		pair.page = first;
	}

	/** Loads the first (or last) page into the pair. */
	public static void turnToEdge(PageSource source, ImagePair pair, boolean toStart) {
		if (source.size() == 0) return;
		PageLocation at = source.getPage(toStart ? 0 : source.size() - 1);
		pair.update(source.loadPlaceholder(at, 0), at, at, false);
		pair.page = at;
	}




	/** A bitmap of the given size, ARGB_8888 (kind 2: RGB_565). */
	public static Bitmap obtainBitmap(int width, int height) {
		return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
	}

	public static Bitmap obtainBitmap(int width, int height, int kind) {
		return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), kind == 2 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
	}

	public static Bitmap obtainBitmap(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config != null ? config : Bitmap.Config.ARGB_8888);
	}

	public static Bitmap obtainBitmapWithConfig(int width, int height, Bitmap.Config config) {
		return obtainBitmap(width, height, config);
	}

	public static Bitmap obtainReusableBitmap(int width, int height, int kind) {
		return obtainBitmap(width, height, kind);
	}

	public static Bitmap obtainReusableBitmapOfConfig(int width, int height, Bitmap.Config config) {
		return obtainBitmap(width, height, config);
	}

	public static Bitmap obtainPooledBitmap(int width, int height, Bitmap.Config config) {
		return obtainBitmap(width, height, config);
	}

	public static Bitmap obtain(int width, int height) {
		return obtainBitmap(width, height);
	}

	/** A bitmap for a decoder: RGB_565 when opaque is false, else ARGB_8888. */
	public static Bitmap createBitmap(int width, int height, boolean alpha) {
		return obtainBitmap(width, height, alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	}

	public static Bitmap createDefaultBitmap(int width, int height, int kind) {
		return obtainBitmap(width, height, kind);
	}

	/**
	 * Hands a bitmap back. The tag says where it came from (99 for a fresh tile); the bitmap is left
	 * to the garbage collector, since a view may still draw it.
	 */
	public static void releaseBitmap(Bitmap bitmap, int tag) {
	}

	public static void recycle(Bitmap bitmap, int tag) {
		releaseBitmap(bitmap, tag);
	}

	public static void recycleBitmap(Bitmap bitmap, int tag) {
		releaseBitmap(bitmap, tag);
	}

	public static void release(Bitmap bitmap, int tag) {
		releaseBitmap(bitmap, tag);
	}

	public static void releaseToPool(Bitmap bitmap, int tag) {
		releaseBitmap(bitmap, tag);
	}

	/** The status line of a progress dialog. */
	public static TextView findStatusText(Dialog dialog) {
		return dialog == null ? null : (TextView) dialog.findViewById(R.id.txt);
	}

	public static TextView findStatusView(Dialog dialog) {
		return findStatusText(dialog);
	}

	public static TextView findMessageView(Dialog dialog) {
		return findStatusText(dialog);
	}

	public static TextView getMessageView(Dialog dialog) {
		return findStatusText(dialog);
	}
}
