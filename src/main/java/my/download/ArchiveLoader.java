package my.download;

import my.dorvitra.FilesystemFragmentV21;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import app.storage.FileFilter2;
import app.storage.Location;
import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.dorvitra.FileUtils3;
import my.dorvitra.RecentFiles;
import my.dorvitra.ext.AppInfo;
import my.ixmetra.SmbStorageFile;
import my.onedrive.DavResource;
import my.onedrive.DriveFile;
import my.onedrive.DropboxFile;
import my.onedrive.FtpRemoteFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;

/**
 * Archive, cache and storage helpers shared by the browser, the viewers and the storage screens:
 * the account store (MainActivity.remoteInfo, one "name\turl" line per storage, fields of the
 * url split by StorageUris.RECORD_SEPARATOR), the path-to-StorageFile factory, the local cache of
 * remote files (cache/maru_remote/<account key>/<remote path>), the thumbnail cache, the app
 * shortcuts of the storage bar and the codes of the page and copy tasks.
 */
public abstract class ArchiveLoader {
    /**
     * States of one page transfer in ArchivePageSource.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_CANCELLED = -1;
    public static final int STATUS_FAILED = -2;
    public static final int STATUS_SKIPPED = -3;

    /**
     * Open modes handed to FilesystemFragmentV21.runWithPermission and on to ExtractRunnable.
     * MODE_ASK lets the user choose which sibling images are copied, MODE_PREVIEW opens at once.
     * The presets and the fallback are also the first status of the copy that ExtractRunnable
     * starts.
     */
    public static final int MODE_ASK = 1;
    public static final int MODE_PREVIEW = 2;
    public static final int PRESET_CODE_PRIMARY = 3;
    public static final int PRESET_CODE_SECONDARY = 4;
    public static final int MODE_SKIP_EXISTING_CHECK = 5;
    public static final int FALLBACK_CODE = 6;
    /** Extra open flags of a plain open (none). */
    public static final int MODE_DEFAULT = 0;
    /** Open mode of a folder opened from an archive check. */
    public static int defaultMode = 0;
    /** A copy started by extract ended with every byte in place. */
    public static final int RESULT_COMPLETE = FileUtils3.STATUS_DONE;

    public static final Comparator NAME_COMPARATOR = new NameComparator(null);

    /** Installed apps for the chooser, kept until a reload is asked for. */
    private static List appList;
    /** Remote records whose local copy was looked up, with that copy. */
    private static final HashMap cachedFiles = new HashMap();

    // ---- account store ----------------------------------------------------------------------

    private static String[] storedLines() {
        String saved = MainActivity.remoteInfo;
        if (saved == null || saved.length() == 0) return new String[0];
        return saved.split("\n");
    }

    /** The stored accounts as {name, url}, in their order; a line without a name is left out. */
    public static List<String[]> storedAccounts() {
        List<String[]> accounts = new ArrayList<>();
        for (String line : storedLines()) {
            int tab = line.indexOf('\t');
            if (tab > 0) accounts.add(new String[]{line.substring(0, tab), line.substring(tab + 1)});
        }
        return accounts;
    }

    /** The url stored under name, or null. */
    public static String getStorageUrl(String name) {
        for (String[] account : storedAccounts()) {
            if (account[0].equals(name)) return account[1];
        }
        return null;
    }

    /** Drops the account stored under name from the stored list; returns its url, or null. */
    public static String getSourceUrl(String name) {
        String url = getStorageUrl(name);
        StringBuilder sb = new StringBuilder();
        for (String line : storedLines()) {
            int tab = line.indexOf('\t');
            if (tab <= 0 || !line.substring(0, tab).equals(name)) sb.append('\n').append(line);
        }
        MainActivity.remoteInfo = sb.length() == 0 ? null : sb.substring(1);
        return url;
    }

    /** The name of the storage saved with exactly this url, or null. */
    public static String findStorageName(String url) {
        for (String[] account : storedAccounts()) {
            if (account[1].equals(url)) return account[0];
        }
        return null;
    }

    /**
     * For an item's record, the name of the stored account with the same scheme and account field
     * (field 2); urlOut[0] gets the stored url. Returns null and leaves urlOut alone when none
     * matches.
     */
    public static String getRecordNameAndUrl(String record, String[] urlOut) {
        String[] fields = record.split(StorageUris.RECORD_SEPARATOR);
        for (String[] account : storedAccounts()) {
            String url = account[1];
            String[] stored = url.split(StorageUris.RECORD_SEPARATOR);
            if (stored.length > 2 && fields.length > 2 && schemeOf(url).equals(schemeOf(record))
                    && stored[2].equals(fields[2])) {
                urlOut[0] = url;
                return account[0];
            }
        }
        return null;
    }

    public static void addStorage(String name, String url) {
        String line = name + "\t" + url;
        String saved = MainActivity.remoteInfo;
        MainActivity.remoteInfo = saved == null || saved.length() == 0 ? line : saved + "\n" + line;
    }

    /** Stores url under name in place of the old one; an unknown name is added. */
    public static void replaceStorage(String name, String url) {
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (String line : storedLines()) {
            int tab = line.indexOf('\t');
            if (tab > 0 && line.substring(0, tab).equals(name)) {
                line = name + "\t" + url;
                found = true;
            }
            sb.append('\n').append(line);
        }
        if (!found) sb.append('\n').append(name).append('\t').append(url);
        MainActivity.remoteInfo = sb.substring(1);
    }

    /**
     * The record with the secret (field 2) of the stored account it belongs to, for paths that
     * carry "-" there. Null when no stored account matches.
     */
    public static String withCredentials(String record) {
        for (String[] account : storedAccounts()) {
            String url = account[1];
            if (sameAccount(url, record)) {
                String[] fields = record.split(StorageUris.RECORD_SEPARATOR, -1);
                String[] stored = url.split(StorageUris.RECORD_SEPARATOR, -1);
                if (fields.length > 2 && stored.length > 2) fields[2] = stored[2];
                return join(fields, 0, fields.length);
            }
        }
        return null;
    }

    /** Scheme and host of field 0 and the user of field 1 are equal. */
    static boolean sameAccount(String url, String record) {
        if (url == null || record == null) return false;
        String[] a = url.split(StorageUris.RECORD_SEPARATOR, -1);
        String[] b = record.split(StorageUris.RECORD_SEPARATOR, -1);
        if (!hostOf(a[0]).equals(hostOf(b[0]))) return false;
        return a.length < 2 || b.length < 2 || a[1].equals(b[1]) || "-".equals(a[1]) || "-".equals(b[1]);
    }

    private static String schemeOf(String url) {
        int i = url.indexOf("://");
        return i < 0 ? "" : url.substring(0, i + 3);
    }

    private static String hostOf(String field0) {
        int i = field0.indexOf("://");
        if (i < 0) return field0;
        int slash = field0.indexOf('/', i + 3);
        return slash < 0 ? field0 : field0.substring(0, slash);
    }

    private static String join(String[] fields, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) sb.append(StorageUris.RECORD_SEPARATOR);
            sb.append(fields[i]);
        }
        return sb.toString();
    }

    /** Drops the scheme of a Dropbox link path ("db3://<link>"), leaving the encoded link. */
    public static String unescapeName(String field0) {
        int i = field0.indexOf("://");
        String s = i < 0 ? field0 : field0.substring(i + 3);
        while (s.startsWith("/") && s.length() > 1) s = s.substring(1);
        return s;
    }

    /** True when the item at currentItem belongs to the storage saved as url. */
    public static boolean matchesLocation(Location currentItem, String url) {
        return url != null && currentItem instanceof StorageFile
                && currentItem.type() > StorageUris.FLAG_U32
                && sameAccount(url, ((StorageFile) currentItem).getAbsolutePath());
    }

    /** True when a remote item of this type and path belongs to the storage saved as url. */
    public static boolean matchesSource(int type, String url, String path) {
        return type > StorageUris.FLAG_U32 && sameAccount(url, path);
    }

    // ---- path to StorageFile ----------------------------------------------------------------

    /**
     * The StorageFile for a path: a remote record (or the local copy of one under the remote
     * cache) by its scheme, a path of the granted USB volume as its document, anything else as a
     * local file.
     */
    public static StorageFile getStorageFile(Context context, String path, boolean directory) {
        if (path.indexOf("://") < 0 && isRemotePath(context, path)) {
            String record = getCloudPath(context, path);
            if (record != null) path = record;
        }
        if (path.startsWith("ftp://")) return new FtpRemoteFile(path, directory);
        if (path.startsWith("ssh://")) return new RemoteFile(path, directory);
        if (path.startsWith("smb://")) return new SmbStorageFile(path, directory);
        if (path.startsWith("dav://")) return new DavResource(path, directory, context);
        if (path.startsWith("dbx://") || path.startsWith("db2://") || path.startsWith("db3://"))
            return new DropboxFile(path, directory);
        if (path.startsWith("gdrv://") || path.startsWith("gdr2://") || path.startsWith("gdr3://"))
            return new DriveFile(path, directory, context);
        if (path.startsWith("mso://") || path.startsWith("ms2://") || path.startsWith("ms3://")
                || path.startsWith("ms5://") || path.startsWith("ms6://") || path.startsWith("odrv://"))
            return new OneDriveFile(path, directory, context);
        if (UsbStorage.isUsbPath(path) && UsbStorage.getRoot() != null)
            return UsbStorage.findDocument(new File(path), directory);
        return new SafFile(path);
    }

    /** A storage-bar entry: "app://<package>" is an app, anything else a storage location. */
    public static Location parseLocation(String path, Context context) {
        if (path.startsWith("app://")) return new Location.NamedLocation(path.substring(6));
        return getStorageFile(context, path, true);
    }

    // ---- remote cache -----------------------------------------------------------------------

    /** Where local copies of remote files are kept. */
    public static File getBookCacheDir(Context context) {
        return new File(context.getCacheDir(), "maru_remote");
    }

    /**
     * The remote path is the last field for ftp, ssh and dav; the other schemes' items carry it as
     * field 3, their account tops (three fields) keep it in field 0.
     */
    private static boolean pathInLastField(String record) {
        return record.startsWith("ftp://") || record.startsWith("ssh://") || record.startsWith("dav://")
                || record.split(StorageUris.RECORD_SEPARATOR, -1).length > 3;
    }

    /**
     * The local copy of a remote item, from its record fields (secret field already "-"):
     * <cache>/maru_remote/<key of the account part>/<remote path>.
     */
    public static File getCacheFile(Context context, String[] fields) {
        String record = join(fields, 0, fields.length);
        String account;
        String path;
        if (pathInLastField(record) && fields.length > 1) {
            account = join(fields, 0, fields.length - 1);
            path = fields[fields.length - 1];
        } else {
            account = record;
            path = "";
        }
        File file = new File(new File(getBookCacheDir(context), encodeKey(account)), path.length() == 0 ? "/" : path);
        synchronized (cachedFiles) {
            cachedFiles.put(record, file);
        }
        return file;
    }

    /** The record of a local copy under the remote cache, or null for other paths. */
    public static String getCloudPath(Context context, String path) {
        return recordOf(getBookCacheDir(context).getAbsolutePath(), path);
    }

    /** Same as getCloudPath, from the cache path that MainActivity keeps. */
    public static String getRemotePath(String path) {
        if (MainActivity.cacheDirPath == null) return null;
        return recordOf(MainActivity.cacheDirPath + "/maru_remote", path);
    }

    private static String recordOf(String root, String path) {
        if (path == null || !path.startsWith(root + "/")) return null;
        String rest = path.substring(root.length() + 1);
        int slash = rest.indexOf('/');
        String key = slash < 0 ? rest : rest.substring(0, slash);
        String remote = slash < 0 ? "/" : rest.substring(slash);
        String account;
        try {
            account = decodeKey(key);
        } catch (Exception e) {
            return null;
        }
        return account + StorageUris.RECORD_SEPARATOR + remote;
    }

    public static boolean isRemotePath(Context context, String path) {
        return path != null && path.startsWith(getBookCacheDir(context).getAbsolutePath() + "/");
    }

    public static boolean isLocalPath(Context context, String path) {
        return !isRemotePath(context, path);
    }

    /** The local copy looked up for this record in this process, or null. */
    public static File findCached(String record) {
        synchronized (cachedFiles) {
            return (File) cachedFiles.get(record);
        }
    }

    /** "storage name:/remote path" for a local copy of a remote file, or null. */
    public static String getDisplayPath(Context context, String path) {
        String record = getCloudPath(context, path);
        if (record == null) return null;
        for (String line : storedLines()) {
            int tab = line.indexOf('\t');
            if (tab > 0 && sameAccount(line.substring(tab + 1), record)) {
                String[] fields = record.split(StorageUris.RECORD_SEPARATOR, -1);
                String remote = pathInLastField(record) ? fields[fields.length - 1]
                        : fields[0].substring(hostOf(fields[0]).length());
                return line.substring(0, tab) + ":" + remote;
            }
        }
        return null;
    }

    /** The storage name a path of the remote cache belongs to, or null. */
    public static String getRoot(Context context, String path) {
        String display = getDisplayPath(context, path);
        return display == null ? null : display.substring(0, display.indexOf(':'));
    }

    /** The folder the file search leaves out: the local copies of remote files. */
    public static String getExcludedPath(Context context) {
        return getBookCacheDir(context).getAbsolutePath();
    }

    public static boolean isAppCacheFile(Context context, String path) {
        return path != null && path.startsWith(context.getCacheDir().getAbsolutePath());
    }

    /** Another app can't read files of this app's cache, so they need a copy first. */
    public static boolean needsLocalCopy(Context context, String path) {
        return isAppCacheFile(context, path);
    }

    /** The cache name of a stored record: its key with the secret field set to "-". */
    public static String toCacheName(String record) {
        String[] fields = record.split(StorageUris.RECORD_SEPARATOR, -1);
        if (fields.length > 2) fields[2] = "-";
        return encodeKey(join(fields, 0, fields.length));
    }

    public static File getDataDir(Context context, String name) {
        return new File(getBookCacheDir(context), name);
    }

    /** Removes the data kept for a stored record under files/maru_remote, "$"-suffixed ones too. */
    public static void removeBook(Activity activity, String record) {
        String name = toCacheName(record);
        File[] files = new File(activity.getFilesDir(), "maru_remote").listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().equals(name) || file.getName().startsWith(name + "$"))
                AppUtils.deleteRecursively(file);
        }
    }

    /** Moves every preference keyed by a path under from to the same path under to. */
    public static void movePreferences(SharedPreferences pref, String from, String to) {
        SharedPreferences.Editor editor = pref.edit();
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(from)) continue;
            String newKey = to + key.substring(from.length());
            Object value = entry.getValue();
            if (value instanceof String) editor.putString(newKey, (String) value);
            else if (value instanceof Integer) editor.putInt(newKey, (Integer) value);
            else if (value instanceof Long) editor.putLong(newKey, (Long) value);
            else if (value instanceof Float) editor.putFloat(newKey, (Float) value);
            else if (value instanceof Boolean) editor.putBoolean(newKey, (Boolean) value);
            else continue;
            editor.remove(key);
        }
        editor.apply();
    }

    /** The row and column data of an image folder, or null when it does not exist and create is false. */
    public static File getFolderDataFile(Context context, String folder, boolean create) {
        File dir = new File(context.getFilesDir(), ".rowcolor");
        File file = new File(dir, encodeKey(folder));
        if (!create && !file.exists()) return null;
        if (create) dir.mkdirs();
        return file;
    }

    /**
     * Where the converted copy (e.g. the PDF of an office file) of uri is kept; size, time and
     * extension are part of the name, so a changed source gets a new copy.
     */
    public static File getConvertedFile(Context context, Uri uri, String ext, long size, long modified) {
        File dir = new File(context.getCacheDir(), ".conv");
        dir.mkdirs();
        return new File(dir, hashName(uri.toString() + "\t" + ext + "\t" + size + "\t" + modified) + ".pdf");
    }

    /** Copies the remote item into its local copy unless that already has the item's size. */
    public static void downloadToCache(File file, StorageFile source, long size) {
        if (file.isFile() && file.length() == size) return;
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = source.openRange(0, size);
            if (in == null) return;
            out = new FileOutputStream(file);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.close();
            out = null;
            if (source.getModified() > 0) file.setLastModified(source.getModified());
        } catch (Exception e) {
            file.delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** The local copy is complete: a file of the item's size. */
    public static boolean isAlreadyExtracted(File file, StorageFile entry, long size) {
        return file.isFile() && file.length() == size;
    }

    /** A non-empty image, or an archive that may hold image pages. */
    public static boolean canOpenAsImage(File file, StorageFile source, long size) {
        String ext = AppUtils.getExtension(file.getName());
        return size > 0 && (AppUtils.isImageExtension(ext) || AppUtils.isArchiveExtension(ext));
    }

    /** The file lies in the extracted copy of an archive (".comp-" cache folders). */
    public static boolean isInArchive(File file, StorageFile source, long size) {
        return file.getAbsolutePath().contains("/.comp-");
    }

    // ---- names and keys ---------------------------------------------------------------------

    /** A file-name-safe, reversible key of str (URL-safe Base64 of its UTF-8 bytes). */
    public static String encodeKey(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static String decodeKey(String key) {
        return new String(Base64.decode(key, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                StandardCharsets.UTF_8);
    }

    /** A fixed-length hex name for str (MD5). */
    public static String hashName(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(str.hashCode());
        }
    }

    /** The folder name for a path: its key. */
    public static String folderName(String path) {
        return encodeKey(path);
    }

    /** The file name without its extension: "a.7z" gives "a". */
    public static String getBaseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The cache folder name for a file: prefix plus the key of its path. */
    public static String cacheDirName(String path, String prefix) {
        return prefix + encodeKey(path);
    }

    /** The cache folder of an extracted archive or document (".comp-" folders). */
    public static String getCacheDirName(String path) {
        return cacheDirName(path, ".comp-");
    }

    // ---- thumbnails -------------------------------------------------------------------------

    public static File getThumbnailCacheFile(Context context, File file, String key) {
        File dir = new File(context.getCacheDir(), "maru_thumbnail");
        dir.mkdirs();
        return new File(dir, hashName(file.getAbsolutePath()) + "_" + key);
    }

    /** The thumbnail saved by writeThumbnail into item, or null when there is none. */
    public static PageSource.ImageItem readThumbnail(File file, PageSource.ImageItem item) {
        if (!file.isFile()) return null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            item.label = in.readBoolean() ? in.readUTF() : null;
            item.sourceName = in.readBoolean() ? in.readUTF() : null;
            item.width = in.readInt();
            item.height = in.readInt();
            if (in.readBoolean()) item.bitmap = BitmapFactory.decodeStream(in);
            return item;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Saves caption, source name, size and bitmap (PNG) of a thumbnail. */
    public static void writeThumbnail(File file, PageSource.ImageItem item) {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeBoolean(item.label != null);
            if (item.label != null) out.writeUTF(item.label);
            out.writeBoolean(item.sourceName != null);
            if (item.sourceName != null) out.writeUTF(item.sourceName);
            out.writeInt(item.width);
            out.writeInt(item.height);
            out.writeBoolean(item.bitmap != null);
            if (item.bitmap != null) item.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            file.delete();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ---- listing ----------------------------------------------------------------------------

    /** The files beside f in its folder. */
    public static ArrayList listSiblings(File f) {
        ArrayList files = new ArrayList();
        File[] list = f.getParentFile() == null ? null : f.getParentFile().listFiles();
        if (list != null)
            for (File file : list)
                if (file.isFile()) files.add(file);
        return files;
    }

    /** Lists the files beside item into nodes; the low byte of the result reports a failed listing. */
    public static int listSiblings(StorageFile item, ArrayList nodes) {
        StorageFile parent = item.getParent2();
        if (parent == null) return 1;
        List children = parent.listChildren(FILES_ONLY);
        if (children != null) nodes.addAll(children);
        return parent.getSize2() & 0xffff;
    }

    private static final FileFilter2 FILES_ONLY = new FileFilter2() {
        @Override
        public boolean accept(String name, boolean isDirectory, boolean isFile) {
            return isFile;
        }
    };

    /** The first file of the folder by name, of the extension's kind when one is given. */
    public static StorageFile findFirstChild(StorageFile parent, String ext) {
        List children = parent.listChildren(FILES_ONLY);
        if (children == null) return null;
        Collections.sort(children, NAME_COMPARATOR);
        for (Object child : children) {
            String childExt = AppUtils.getExtension(((StorageFile) child).name());
            if (ext == null ? AppUtils.isImageExtension(childExt) : AppUtils.isSameFileType(ext, childExt))
                return (StorageFile) child;
        }
        return null;
    }

    /** The file after current by name with an extension of the same kind, or null. */
    public static StorageFile findNextSibling(List nodes, StorageFile current, String ext) {
        Collections.sort(nodes, NAME_COMPARATOR);
        boolean passed = false;
        for (Object node : nodes) {
            StorageFile file = (StorageFile) node;
            if (passed && AppUtils.isSameFileType(ext, AppUtils.getExtension(file.name())))
                return file;
            if (file.getAbsolutePath().equals(current.getAbsolutePath())) passed = true;
        }
        return null;
    }

    /** The files of a local or remote folder. */
    public static List listFiles(File dir, Context context) {
        List children = getStorageFile(context, dir.getAbsolutePath(), true).listChildren(FILES_ONLY);
        return children == null ? new ArrayList() : children;
    }

    /** Deletes a remote folder with its contents, or a file; true when it is gone. */
    public static boolean isDeletable(StorageFile file) {
        if (file.isDirectory2()) {
            List children = file.listChildren(null);
            if (children != null)
                for (Object child : children)
                    if (!isDeletable((StorageFile) child)) return false;
        }
        return file.delete();
    }

    /** Drops the deleted entries from the browser's items. */
    public static void removeItems(List items, List deleted) {
        if (items != null) items.removeAll(deleted);
    }

    // ---- storage bar: apps and icons ----------------------------------------------------------

    /** Adds an app shortcut to the storage bar; false when the path is there already. */
    public static boolean addShortcut(String name, String path) {
        for (String line : storedLines()) {
            if (line.endsWith("\t" + path)) return false;
        }
        addStorage(name, path);
        return true;
    }

    /** Swaps two entries of the storage bar. */
    public static void swapPositions(int a, int b) {
        String[] lines = storedLines();
        if (a < 0 || b < 0 || a >= lines.length || b >= lines.length) return;
        String t = lines[a];
        lines[a] = lines[b];
        lines[b] = t;
        StringBuilder sb = new StringBuilder();
        for (String line : lines) sb.append('\n').append(line);
        MainActivity.remoteInfo = sb.substring(1);
    }

    /** The launchable installed apps other than this one, by label; kept until reload. */
    public static List loadArchiveEntries(Activity activity, boolean reload) {
        if (appList != null && !reload) return appList;
        PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList list = new ArrayList();
        for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(activity.getPackageName())) continue;
            list.add(new AppInfo(String.valueOf(ri.loadLabel(pm)), pkg, ri.loadIcon(pm)));
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return AppUtils.compareNames(((AppInfo) a).name, ((AppInfo) b).name);
            }
        });
        appList = list;
        return list;
    }

    /** The app's icon scaled to height, or null when the app is not installed. */
    public static Bitmap loadAppIcon(Context context, String pkg, int height) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(pkg);
            Bitmap bitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, height, height);
            icon.draw(canvas);
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void launchApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            Toast.makeText(context, StringIds.cannotload, Toast.LENGTH_SHORT).show();
            return;
        }
        context.startActivity(intent);
    }

    public static Bitmap scaleIcon(Bitmap bitmap, int height) {
        if (bitmap == null || bitmap.getHeight() == height) return bitmap;
        int width = Math.max(1, bitmap.getWidth() * height / Math.max(1, bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Bitmap icon(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    public static Bitmap internalStorageIcon(Resources res) { return icon(res, DrawableIds.mainstorage); }
    public static Bitmap usbStorageIcon(Resources res) { return icon(res, DrawableIds.minusb); }
    public static Bitmap sdCardIcon(Resources res) { return icon(res, DrawableIds.sdcard); }
    public static Bitmap cloudDriveIcon(Resources res) { return icon(res, DrawableIds.drive); }
    public static Bitmap onlineStorageIcon(Resources res) { return icon(res, DrawableIds.dav); }
    public static Bitmap networkShareIcon(Resources res) { return icon(res, DrawableIds.smb3); }
    public static Bitmap fileServerIcon(Resources res) { return icon(res, DrawableIds.ftp3); }
    public static Bitmap ftpIcon(Resources res) { return icon(res, DrawableIds.ftp3); }
    public static Bitmap sftpIcon(Resources res) { return icon(res, DrawableIds.sftp3); }
    public static Bitmap smbIcon(Resources res) { return icon(res, DrawableIds.smb3); }
    public static Bitmap davIcon(Resources res) { return icon(res, DrawableIds.dav); }
    public static Bitmap dropboxIcon(Resources res) { return icon(res, DrawableIds.dropbox3); }
    public static Bitmap gdriveIcon(Resources res) { return icon(res, DrawableIds.gdrive3); }
    public static Bitmap oneDriveIcon(Resources res) { return icon(res, DrawableIds.onedrive3); }
    public static Bitmap appIcon(Resources res) { return icon(res, DrawableIds.apps); }

    // ---- opening and copying ----------------------------------------------------------------

    /** Keys are ignored while the activity is closing. */
    public static boolean isBusy(Activity activity) {
        return activity.isFinishing();
    }

    /** Records that the file was opened. */
    public static void markOpened(File file, Activity activity) {
        if (file != null) RecentFiles.recordReadSafely(file.getAbsolutePath(), activity);
    }

    /** A saved page position (from history) opens the image at once. */
    public static boolean isSupportedMode(int mode) {
        return mode > 0;
    }

    /** Page modes above 2 split pages and need the page information first. */
    public static boolean isSplitMode(int pageMode) {
        return pageMode > 2;
    }

    /**
     * Copies the opened remote image and some of its neighbours into dir in the background, then
     * runs onDone (FileUtils3.OpenRunnable).
     */
    public static void convertAsync(Activity activity, StorageFile entry, Integer selectedIndex, File dir,
                                    int[] status, int offset, Runnable onDone) {
        AppUtils.runInBackground(new FileUtils3.OpenRunnable(entry, activity, dir, status, onDone, offset,
                selectedIndex), activity);
    }

    /** Copies the files of a remote folder into dir, one after another. */
    public static void syncDirectory(final Activity activity, final StorageFile folder, final File dir,
                                     final int[] status, final Runnable onDone) {
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List children = folder.listChildren(FILES_ONLY);
                if (children == null || (folder.getSize2() & 0xffff) > 0) {
                    status[0] = FileUtils3.STATUS_ERROR;
                    activity.runOnUiThread(onDone);
                    return;
                }
                long total = 0;
                for (Object child : children) total += ((StorageFile) child).size();
                final long size = total;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils3.copyInSequence(activity, status, size, new ArrayList(children), dir, onDone, 1);
                    }
                });
            }
        }, activity);
    }

    public static void notifyExtractFailure(Activity activity, String ext) {
        Toast.makeText(activity, StringIds.cannotdownload2, Toast.LENGTH_SHORT).show();
    }

    public static ThreadPoolExecutor createExecutor(int threads, int max) {
        return createExecutor(threads, max, 10);
    }

    /** A pool of core threads with an unbounded queue; idle threads end after keepAliveSeconds. */
    public static ThreadPoolExecutor createExecutor(int threads, int max, int keepAliveSeconds) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, Math.max(threads, max), keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** Forgets what this class keeps for the process (app list, looked-up copies). */
    public static void releaseAll() {
        appList = null;
        synchronized (cachedFiles) {
            cachedFiles.clear();
        }
    }
}
