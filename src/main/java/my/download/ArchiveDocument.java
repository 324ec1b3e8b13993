package my.download;

import android.content.Context;
import android.net.Uri;

import app.archive.AlzEntry;
import app.archive.ArchiveHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import my.dorvitra.BrowserUtils;
import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

/**
 * An archive of texts (zip, rar, 7z, alz, egg) read as a book: its text and image entries are its
 * pages, in name order; its epub and Kindle entries are extracted for the book viewers. Entries
 * are extracted into the archive's cache folder, cache/".comp-" + key of the archive path
 * (ArchiveLoader.getCacheDirName), so a path inside that folder leads back to its archive.
 *
 * Archive types: 1 zip, 2 rar, 3 7z, 4 alz/egg. Status: 0 ready, 2 a password is needed, 12 an
 * entry uses a compression method that can't be read, 17 unlocked with a password, 18 wrong
 * password.
 */
public class ArchiveDocument implements BookSource {
	/** Readable entry names of each archive opened in this process, by archive path. */
	private static final HashMap entryLists = new HashMap();

	private final File file;
	private final Context context;
	private final File extractDir;
	private int archiveType;
	private int status;
	private String password;
	private ZipFile zipFile;
	private net.lingala.zip4j.ZipFile zip4jFile;
	private RarFile rarFile;
	private Zip7Archive sevenZip;
	private ArchiveHandler compressed;
	private String charsetName;
	/** Readable entries (texts, images, books) and their names, in name order. */
	private final List entries = new ArrayList();
	private final List names = new ArrayList();
	/** Names of the entries shown as pages (texts and images). */
	private final List pages = new ArrayList();
	private int index;
	private TextDocument text;

	public ArchiveDocument(File file, Context context) throws IOException {
		this.file = file;
		this.context = context;
		this.extractDir = getExtractDir(context, file.getAbsolutePath());
		String ext = AppUtils.getExtension(file.getName());
		if ("zip".equals(ext) || "cbz".equals(ext)) {
			archiveType = 1;
			charsetName = AppUtils.getCharsetForLocale();
			zipFile = new ZipFile(file, charsetName);
			for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
				if (addEntry(entry) && entry.getGeneralPurposeBit().usesEncryption()) status = 2;
			}
		} else if ("rar".equals(ext) || "cbr".equals(ext)) {
			archiveType = 2;
			rarFile = new RarFile(file.getAbsolutePath(), null);
			if (rarFile.isHeaderEncrypted()) status = 2;
			listRar();
		} else if ("7z".equals(ext) || "cb7".equals(ext)) {
			archiveType = 3;
			sevenZip = BitmapUtils.openZip7(file);
			if (sevenZip.isHeaderEncrypted()) status = 2;
			listSevenZip();
		} else {
			archiveType = 4;
			compressed = ArchiveHandler.open(file, ext, false);
			for (Object o : compressed.listEntries()) {
				AlzEntry entry = (AlzEntry) o;
				if (!addEntry(entry)) continue;
				if (entry.isEncrypted()) status = 2;
				else if (entry.canExtract() != null && status == 0) status = 12;
			}
		}
		sortEntries();
		extractBooks();
	}

	private void listRar() {
		entries.clear();
		names.clear();
		for (RarEntry entry : rarFile.getEntries(null)) {
			if (addEntry(entry) && entry.isEncrypted()) status = 2;
		}
	}

	private void listSevenZip() {
		entries.clear();
		names.clear();
		for (ArchiveEntry entry : sevenZip.getList()) {
			if (addEntry(entry) && ((Zip7Entry) entry).isEncrypted() && status == 0) status = 2;
		}
	}

	/** Keeps the text, image and book entries; false for the others. */
	private boolean addEntry(ArchiveEntry entry) {
		if (!BitmapUtils.isListedEntry(entry)) return false;
		String name = entry.getName();
		String ext = AppUtils.getExtension(name);
		if (!AppUtils.isPlainTextExtension(ext) && !AppUtils.isImageExtension(ext) && !isBook(ext)) return false;
		entries.add(entry);
		names.add(name);
		return true;
	}

	private static boolean isBook(String ext) {
		return "epub".equals(ext) || AppUtils.isKindleExtension(ext);
	}

	private void sortEntries() {
		ArrayList order = new ArrayList();
		for (int i = 0; i < names.size(); i++) order.add(i);
		Collections.sort(order, (a, b) -> AppUtils.compareNames((String) names.get((Integer) a), (String) names.get((Integer) b)));
		ArrayList sortedEntries = new ArrayList();
		ArrayList sortedNames = new ArrayList();
		for (Object i : order) {
			sortedEntries.add(entries.get((Integer) i));
			sortedNames.add(names.get((Integer) i));
		}
		entries.clear();
		entries.addAll(sortedEntries);
		names.clear();
		names.addAll(sortedNames);
		pages.clear();
		for (Object name : names) {
			if (!isBook(AppUtils.getExtension((String) name))) pages.add(name);
		}
		synchronized (entryLists) {
			entryLists.put(file.getAbsolutePath(), new ArrayList(names));
		}
	}

	/** Extracts the book entries that are not in the cache folder yet. */
	private void extractBooks() {
		if (status == 2) return;
		for (Object name : names) {
			if (isBook(AppUtils.getExtension((String) name))) getEntryFile((String) name);
		}
	}

	/** Writes the entry to out; false when it can't be read. */
	private boolean extract(Object entry, File out) {
		try {
			out.getParentFile().mkdirs();
			if (entry instanceof RarEntry) return rarFile.extract(((RarEntry) entry).getName(), out, null);
			if (entry instanceof Zip7Entry) {
				sevenZip.extract(new String[]{out.getAbsolutePath()}, Collections.singletonList((ArchiveEntry) entry), null);
				return out.isFile();
			}
			OutputStream os = new FileOutputStream(out);
			try {
				if (entry instanceof AlzEntry) {
					compressed.extract((AlzEntry) entry, os, null);
					return true;
				}
				ZipArchiveEntry zipEntry = (ZipArchiveEntry) entry;
				InputStream in;
				// Stock commons-compress reads no encrypted entry: zip4j does, with the password.
				if (zipEntry.getGeneralPurposeBit().usesEncryption()) {
					if (zip4jFile == null) throw new IOException("password needed");
					in = zip4jFile.getInputStream(zip4jFile.getFileHeader(zipEntry.getName()));
				} else in = zipFile.getInputStream(zipEntry);
				try {
					IOUtils.copy(in, os);
				} finally {
					in.close();
				}
				return true;
			} finally {
				os.close();
			}
		} catch (Exception e) {
			out.delete();
			return false;
		}
	}

	// ---- the archive --------------------------------------------------------------------------

	/** 2 while a password is needed, 12, 17 or 18; see the class comment. */
	public int getStatus() {
		return status;
	}

	/** The archive type while a password is needed, else 0. */
	public int getEncryption() {
		return status == 2 ? archiveType : 0;
	}

	/** The handle of a rar, 7z, alz or egg archive (for its header state); null for zip. */
	public FileHandle getHeader() {
		if (rarFile != null) return rarFile;
		if (sevenZip != null) return sevenZip;
		return compressed;
	}

	/** The name shown with the password prompt and the decompression error. */
	public String getHeaderName() {
		return file.getName();
	}

	public String getArchiveExtension() {
		return AppUtils.getExtension(file.getName());
	}

	/**
	 * Tries the password on the first encrypted entry (rar and 7z list their entries again).
	 * Status becomes 17 when it opens, 18 when it does not.
	 */
	public boolean unlock(String pass) {
		password = pass;
		boolean ok;
		try {
			if (archiveType == 1) {
				zip4jFile = new net.lingala.zip4j.ZipFile(file, pass.toCharArray());
				zip4jFile.setCharset(Charset.forName(charsetName));
				int i = firstEncrypted();
				ok = extract(entries.get(i), getEntryPath((String) names.get(i)));
			} else if (archiveType == 2) {
				rarFile.setPassword(pass);
				listRar();
				sortEntries();
				ok = !entries.isEmpty() && extract(entries.get(0), getEntryPath((String) names.get(0)));
			} else if (archiveType == 3) {
				ok = sevenZip.init(pass);
				if (ok) {
					listSevenZip();
					sortEntries();
					ok = !entries.isEmpty() && extract(entries.get(0), getEntryPath((String) names.get(0)));
				}
			} else ok = false;
		} catch (Exception e) {
			ok = false;
		}
		status = ok ? 17 : 18;
		if (ok) {
			closeText();
			extractBooks();
		}
		return ok;
	}

	private int firstEncrypted() {
		for (int i = 0; i < entries.size(); i++) {
			if (((ZipArchiveEntry) entries.get(i)).getGeneralPurposeBit().usesEncryption()) return i;
		}
		return 0;
	}

	/** Names of the text, image and book entries. */
	public List getEntryNames() {
		return names;
	}

	/** Bits of what the archive holds: 1 images, 2 texts, 4 books. */
	public int getContentKinds() {
		int kinds = 0;
		for (Object name : names) {
			String ext = AppUtils.getExtension((String) name);
			if (AppUtils.isImageExtension(ext)) kinds |= 1;
			else if (AppUtils.isPlainTextExtension(ext)) kinds |= 2;
			else kinds |= 4;
		}
		return kinds;
	}

	private File getEntryPath(String name) {
		return new File(extractDir, AppUtils.sanitizeFileName(name));
	}

	/** The entry extracted into the cache folder (extracted now when it is not there yet). */
	public File getEntryFile(String name) {
		File out = getEntryPath(name);
		int i = names.indexOf(name);
		if (i >= 0 && !out.isFile()) extract(entries.get(i), out);
		return out;
	}

	/** The book to open in place of the archive when it holds books only, else null. */
	public File getEntryFile() {
		if (!pages.isEmpty()) return null;
		for (Object name : names) {
			if (isBook(AppUtils.getExtension((String) name))) return getEntryFile((String) name);
		}
		return null;
	}

	/** Closes the archive's readers. */
	public void release() {
		closeText();
		BitmapUtils.closeArchives(zipFile, zip4jFile, rarFile, sevenZip, compressed);
	}

	// ---- the page shown -----------------------------------------------------------------------

	private String currentName() {
		return index < pages.size() ? (String) pages.get(index) : null;
	}

	/** The text of the current page, read from its extracted file. */
	private TextDocument currentText() {
		if (text == null) {
			String name = currentName();
			if (name == null || !AppUtils.isPlainTextExtension(AppUtils.getExtension(name))) return null;
			text = new TextDocument(getEntryFile(name));
			text.select(null);
		}
		return text;
	}

	private void closeText() {
		if (text != null) text.close();
		text = null;
	}

	private boolean moveTo(int i) {
		if (i < 0 || i >= pages.size()) return false;
		closeText();
		index = i;
		return true;
	}

	@Override
	public void init() throws IOException {
		TextDocument current = currentText();
		if (current != null) current.init();
	}

	@Override
	public String readLine() {
		TextDocument current = currentText();
		return current == null ? null : current.readLine();
	}

	@Override
	public void close() {
		if (text != null) text.close();
	}

	@Override
	public void select(String charset) {
		TextDocument current = currentText();
		if (current != null) current.select(charset);
	}

	@Override
	public String getCharset() {
		TextDocument current = currentText();
		return current == null ? null : current.getCharset();
	}

	@Override
	public int getIndex() {
		TextDocument current = currentText();
		return current == null ? 0 : current.getIndex();
	}

	@Override
	public byte[] readBytes() {
		TextDocument current = currentText();
		return current == null ? null : current.readBytes();
	}

	@Override
	public int getProgress() {
		TextDocument current = currentText();
		return current == null ? -1 : current.getProgress();
	}

	/** 1 while the page is an image, 2 for a text. */
	@Override
	public int getLineCount() {
		String name = currentName();
		return name != null && AppUtils.isImageExtension(AppUtils.getExtension(name)) ? 1 : 2;
	}

	@Override
	public PageSource.ImageItem getFontStyle() {
		String name = currentName();
		if (name == null) return null;
		return BitmapUtils.decode(BitmapUtils.fileSource(getEntryFile(name)), 0, 0, 0, 0);
	}

	@Override
	public boolean previous() {
		return moveTo(index - 1);
	}

	@Override
	public boolean next() {
		return moveTo(index + 1);
	}

	/** Goes to the page of that name; false when there is none. */
	@Override
	public boolean exists(String name) {
		return moveTo(pages.indexOf(name));
	}

	@Override
	public boolean hasEntry(String name) {
		return moveTo(pages.indexOf(name));
	}

	/** Chapter rows of the pages: "-", the name and the name to open, tab-separated. */
	@Override
	public List getEntries() {
		ArrayList rows = new ArrayList();
		for (Object name : pages) rows.add("-\t" + name + "\t" + name);
		return rows;
	}

	@Override
	public List getFiles() {
		return pages;
	}

	/**
	 * The page's percent mapped onto the whole archive, truncated to 0.1: 50 on page 2 of 4 gives
	 * 62.5.
	 */
	@Override
	public float scale(float pct) {
		if (pages.isEmpty()) return pct;
		return (int) ((pct * 10.0f + index * 1000) / pages.size()) / 10.0f;
	}

	@Override
	public long size2() {
		return file.length();
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public String getName() {
		return file.getName();
	}

	/** The name of the page shown. */
	@Override
	public String getTitle() {
		return currentName();
	}

	@Override
	public int getPosition() {
		return 4;
	}

	// ---- the cache folder of an archive ---------------------------------------------------------

	/** The folder the archive's entries are extracted to (cache/".comp-" + key of its path). */
	public static File getExtractDir(Context context, String archivePath) {
		return new File(context.getCacheDir(), ArchiveLoader.getCacheDirName(archivePath));
	}

	/** The extraction folder of an archive file; null for other files. */
	public static File getExtractedDir(File file, Context context) {
		if (!AppUtils.isArchiveExtension(AppUtils.getExtension(file.getName()))) return null;
		return getExtractDir(context, file.getAbsolutePath());
	}

	/**
	 * The archive a path extracted from it came from, or null for a path outside a ".comp-"
	 * folder. The path may name the cache of another package of the app.
	 */
	public static String getArchivePath(Context context, String path) {
		int start = path == null ? -1 : path.indexOf("/.comp-");
		if (start < 0) return null;
		int end = path.indexOf('/', start + 7);
		try {
			return ArchiveLoader.decodeKey(path.substring(start + 7, end < 0 ? path.length() : end));
		} catch (Exception e) {
			return null;
		}
	}

	/** True for a path extracted from an archive, which can be extracted again. */
	public static boolean isKnownPath(Context context, String path) {
		return getArchivePath(context, path) != null;
	}

	/** The archive named by a cache path "/.comp-key[/entry]", for display. */
	public static String getArchiveName(String path) {
		String archive = getArchivePath(null, path);
		return archive != null ? archive : path;
	}

	/** Deletes what was extracted from the file. */
	public static void deleteFileData(File file, Context context) {
		File dir = getExtractDir(context, file.getAbsolutePath());
		if (dir.exists()) AppUtils.deleteRecursively(dir);
		synchronized (entryLists) {
			entryLists.remove(file.getAbsolutePath());
		}
	}

	/** Adds every file below dir to files. */
	public static void collectFiles(File dir, Context context, List files) {
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File child : children) {
			if (child.isDirectory()) collectFiles(child, context, files);
			else files.add(child);
		}
	}

	/**
	 * The history record that opens the archive at the entry: the archive's own record with the
	 * entry in field 4 when it is on that entry (or keepPosition is set), else a new record at the
	 * start of the entry.
	 */
	public static String entryPath(String archivePath, String entryName, boolean keepPosition) {
		String line = MainActivity.findHistoryEntry(archivePath, null);
		if (line != null) {
			String[] fields = line.split("\t");
			if (fields.length > 4 && (keepPosition || entryName.equals(fields[4]))) {
				fields[4] = entryName;
				return BrowserUtils.join(fields, '\t');
			}
		}
		return archivePath + "\t0\t-\t0\t" + entryName + "\t-\t0";
	}

	/** The readable entry names of the archive, listed again when reload is set or not known. */
	private static List listEntries(Context context, String archivePath, boolean reload) {
		List list;
		synchronized (entryLists) {
			list = reload ? null : (List) entryLists.get(archivePath);
		}
		if (list != null) return list;
		try {
			ArchiveDocument archive = new ArchiveDocument(new File(archivePath), context);
			archive.release();
			return archive.names;
		} catch (Exception e) {
			return null;
		}
	}

	private static int indexOfFile(List names, String fileName) {
		for (int i = 0; i < names.size(); i++) {
			if (AppUtils.sanitizeFileName((String) names.get(i)).equals(fileName)) return i;
		}
		return -1;
	}

	/**
	 * For a file extracted from an archive: the entry after it (before it when forward is not set).
	 * A book is given as its extracted path, any other entry as the archive path and the record that
	 * opens it, joined by "\n". holder[0] gets the archive path. Null at either end or outside an
	 * archive.
	 */
	public static String findNextFile(Context context, Uri uri, boolean forward, String[] holder) {
		String archive = getArchivePath(context, uri.getPath());
		if (archive == null) return null;
		if (holder != null) holder[0] = archive;
		List names = listEntries(context, archive, false);
		if (names == null) return null;
		int i = indexOfFile(names, new File(uri.getPath()).getName());
		if (i < 0) return null;
		i += forward ? 1 : -1;
		if (i < 0 || i >= names.size()) return null;
		String next = (String) names.get(i);
		if (isBook(AppUtils.getExtension(next)))
			return new File(getExtractDir(context, archive), AppUtils.sanitizeFileName(next)).getAbsolutePath();
		return archive + "\n" + entryPath(archive, next, false);
	}

	/**
	 * The file chapters of a book extracted from an archive: a row per entry of the archive ("-",
	 * the entry name and the name to open: a book's extracted file name). Null outside an archive.
	 */
	public static List loadFileChapters(Context context, Uri uri, boolean reload) {
		String archive = getArchivePath(context, uri.getPath());
		if (archive == null) return null;
		List names = listEntries(context, archive, reload);
		if (names == null) return null;
		ArrayList rows = new ArrayList();
		for (Object o : names) {
			String name = (String) o;
			rows.add("-\t" + name + "\t" + (isBook(AppUtils.getExtension(name)) ? AppUtils.sanitizeFileName(name) : name));
		}
		return rows;
	}

	/**
	 * Field 3 of the archive's record while one of its books is read: the book's percent mapped
	 * onto the archive's entries, as "n%".
	 */
	public static String buildPosition(Uri uri, int rate) {
		String archive = getArchivePath(null, uri.getPath());
		List names;
		synchronized (entryLists) {
			names = archive == null ? null : (List) entryLists.get(archive);
		}
		int i = names == null ? -1 : indexOfFile(names, new File(uri.getPath()).getName());
		if (i < 0) return rate + "%";
		return (i * 100 + rate) / names.size() + "%";
	}
}
