/*
 * Implements StorageFile over SMB shares through the smbj library, for paths made of
 * StorageUris.RECORD_SEPARATOR-joined fields: the first two select the connection and the fourth,
 * when present, is the path inside the share. Each instance gets its DiskShare through isConnected
 * and connectWithUi, which either reuse a share from the static connectionCache or build a new
 * static SMBClient and call connect to log in and cache the share. Listing, attribute refresh,
 * deletion and range reads then work on that share and record their outcome as StorageUris status
 * bits, which getSize2 returns. listChildren, delete and the lazy refresh behind size and
 * getModified run on a worker thread when called from the Android main thread, and wait at most
 * StorageUris.DELAY_LONG. closeAll closes every cached share and the client.
 */
package my.ixmetra;

import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.mssmb2.SMB2ShareAccess;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import app.storage.FileFilter2;
import app.storage.StorageFile;
import app.storage.StorageUris;

import com.hierynomus.smbj.server.Server;

import com.hierynomus.protocol.commons.EnumWithValue.EnumUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.StringIds;

import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.SMBClient;

import com.hierynomus.smbj.auth.AuthenticationContext;

import com.hierynomus.smbj.common.SMBRuntimeException;

import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.connection.ConnectionContext;

import com.hierynomus.msdtyp.AccessMask;

import com.hierynomus.mserref.NtStatus;

import com.hierynomus.smbj.session.Session;

import com.hierynomus.msfscc.FileAttributes;

import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.DiskEntry;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;

import com.hierynomus.mssmb.SMB1NotSupportedException;
import my.onedrive.ConnectionSpec;

public class SmbStorageFile implements StorageFile {
    /**
     * Maps the text before the second separator of a path (the first two fields) to the DiskShare
     * opened for it, and is shared by all instances. Reads and writes happen under the
     * SmbStorageFile.class lock; connect writes to it only from inside connectWithUi's
     * class-locked block.
     */
    private static HashMap connectionCache = new HashMap();
    /**
     * The single client used by every instance. connectWithUi replaces it whenever no connected
     * cached share exists, and closeAll sets it to null.
     */
    private static SMBClient client;
    private final int timeoutSeconds;
    private final int writeTimeoutSeconds;
    private final int readTimeoutSeconds;
    /**
     * Fields split by RECORD_SEPARATOR. Index 3, when present, is the path inside the share; fewer
     * than four fields means the share root.
     */
    private String path;
    private Boolean isDirectory;
    /**
     * Time of the last network use. Most writers take it from SystemClock.uptimeMillis, and
     * refreshIfStale compares against it.
     */
    private long lastAccess;
    /**
     * Null, as after the two-argument constructor, means not yet known. size() and getModified()
     * then call refreshIfStale, and the same holds for size.
     */
    private Long lastModified;
    private Long size;
    /**
     * Set only by connect, so it stays null in an instance whose share came from the cache.
     */
    private Session session;
    private DiskShare share;
    /**
     * Bit flags from StorageUris, combined with | (for example CONNECTED | NOT_FOUND). Each
     * operation overwrites them.
     */
    private int status = StorageUris.STATUS_NONE;
    /**
     * False forces refreshIfStale to fetch attributes again. It is also false after the
     * two-argument constructor.
     */
    private boolean valid;

    /**
     * Describes a known file, with size and time already filled, so size() and getModified() need
     * no network call.
     */
    public SmbStorageFile(String path, long size, long lastModified) {
        this.timeoutSeconds = 120;
        this.writeTimeoutSeconds = 10;
        this.readTimeoutSeconds = 5;
        this.path = path;
        this.size = Long.valueOf(size);
        this.lastModified = Long.valueOf(lastModified);
        this.lastAccess = System.currentTimeMillis();
        this.isDirectory = false;
        this.valid = true;
        this.status = 0;
    }

    /**
     * Leaves size, lastModified and valid unset, so the first size() or getModified() call
     * refreshes from the server.
     */
    public SmbStorageFile(String path, boolean isDirectory) {
        this.timeoutSeconds = 120;
        this.writeTimeoutSeconds = 10;
        this.readTimeoutSeconds = 5;
        this.path = path;
        this.isDirectory = isDirectory;
    }

    /**
     * Used by listChildren for each entry, with the values taken from the directory listing.
     */
    public SmbStorageFile(String path, boolean isDirectory, long size, long lastModified) {
        this.timeoutSeconds = 120;
        this.writeTimeoutSeconds = 10;
        this.readTimeoutSeconds = 5;
        this.path = path;
        this.isDirectory = isDirectory;
        this.lastModified = lastModified;
        this.size = size;
        this.valid = true;
        this.status = 0;
    }

    /**
     * Fills list with one SmbStorageFile per accepted entry and records the outcome in status. It
     * retries the listing once on a new connection when the cached one fails at the transport
     * level.
     */
    private void listChildren(ArrayList list, FileFilter2 fileFilter) {
        String childPath;
        List<FileIdBothDirectoryInformation> listDirectory;
        String[] split = this.path.split(StorageUris.RECORD_SEPARATOR);
        if (!isConnected()) {
            return;
        }
        try {
            this.status = StorageUris.STATUS_CONNECTED;
            // A cached DiskShare can be held by several instances, so calls on it are serialized
            // on the share object.
            synchronized (this.share) {
                try {
                    if (split.length < 4) {
                        listDirectory = this.share.list((String) null);
                    } else {
                        listDirectory = this.share.list(toSharePath(split[3]));
                    }
                } catch (SMBApiException e) {
                    // In smbj, SMBApiException extends SMBRuntimeException. Rethrowing it here
                    // sends server errors such as name-not-found to the outer handler and not into
                    // the reconnect path below.
                    throw e;
                } catch (SMBRuntimeException unused) {
                    // the cached connection is broken: drop all cached shares and reconnect once
                    synchronized (SmbStorageFile.class) {
                        connectionCache.clear();
                    }
                    // With the cache now empty, isConnected builds a new client and share, and
                    // this.share is replaced.
                    if (isConnected()) {
                        this.status = StorageUris.STATUS_CONNECTED;
                        if (split.length < 4) {
                            listDirectory = this.share.list((String) null);
                        } else {
                            listDirectory = this.share.list(toSharePath(split[3]));
                        }
                    } else {
                        this.status = StorageUris.STATUS_CONNECT_FAILED;
                        return;
                    }
                }
            }
            // A null or empty listing yields no children.
            if (listDirectory != null && listDirectory.size() != 0) {
                for (FileIdBothDirectoryInformation directoryEntry : listDirectory) {
                    String name = directoryEntry.getFileName();
                    // Skips the "." and ".." entries the server returns.
                    if (!".".equals(name) && !"..".equals(name)) {
                        boolean hasAttribute = EnumUtils.isSet(directoryEntry.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
                        // The third argument is true for non-directories.
                        if (fileFilter == null || fileFilter.accept(name, true, !hasAttribute)) {
                            // At the share root the child path is "/" + name, for example "/docs".
                            // Deeper down it is the parent's fourth field + "/" + name, for
                            // example "/docs/a.txt".
                            if (split.length < 4) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("/");
                                sb.append(directoryEntry.getFileName());
                                childPath = sb.toString();
                            } else {
                                StringBuilder sb2 = new StringBuilder();
                                sb2.append(split[3]);
                                sb2.append("/");
                                sb2.append(directoryEntry.getFileName());
                                childPath = sb2.toString();
                            }
                            // The child keeps the first two fields, puts "-" in the third and uses
                            // the child path as the fourth. The time is cut to whole seconds, so
                            // 1700000000789 ms becomes 1700000000000.
                            list.add(new SmbStorageFile(split[0] + StorageUris.RECORD_SEPARATOR + split[1] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + childPath, hasAttribute, directoryEntry.getEndOfFile(), (directoryEntry.getLastWriteTime().toEpochMillis() / 1000) * 1000));
                        }
                    }
                }
            } else if (split.length >= 4 && !this.share.folderExists(split[3])) {
                this.status = StorageUris.STATUS_NOT_FOUND;
            }
            return;
        } catch (SMBApiException e) {
            // A missing path is reported as CONNECTED | NOT_FOUND and returns without the IO_ERROR
            // status below.
            if (e.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
                this.status = StorageUris.STATUS_CONNECTED | StorageUris.STATUS_NOT_FOUND;
                return;
            }
        } catch (Exception unused2) {
        }
        // Reached by any SMBApiException other than name-not-found and by every other exception.
        this.status = StorageUris.STATUS_CONNECTED | StorageUris.STATUS_IO_ERROR;
    }

    /**
     * Deletes one file by opening it with delete-on-close. FILE_OPEN and FILE_NON_DIRECTORY_FILE
     * make the open fail when the path is missing or is a directory.
     */
    private void deleteFile(String sharePath) {
        DiskEntry openFile = this.share.open(sharePath, EnumSet.of(AccessMask.MAXIMUM_ALLOWED), EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), EnumSet.of(SMB2ShareAccess.FILE_SHARE_DELETE, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
        // This try/catch does what try-with-resources would: on failure the handle is closed, a
        // close error is attached as suppressed, and the first error is rethrown.
        try {
            openFile.deleteOnClose();
        } catch (Throwable th) {
            if (openFile != null) {
                try {
                    openFile.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        // The server deletes the file when this last handle closes.
        openFile.close();
    }

    /**
     * With recursive true, children are removed first, depth first, and then the now empty directory
     * itself through the recursive false branch. Recursion depth equals tree depth.
     */
    private void deleteTree(String sharePath, boolean recursive) {
        if (recursive) {
            for (FileIdBothDirectoryInformation directoryEntry : this.share.list(sharePath)) {
                if (!directoryEntry.getFileName().equals(".") && !directoryEntry.getFileName().equals("..")) {
                    // Child paths passed to the server here are joined with a backslash.
                    String childPath = sharePath + "\\" + directoryEntry.getFileName();
                    if (!EnumUtils.isSet(directoryEntry.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                        deleteFile(childPath);
                    } else {
                        deleteTree(childPath, true);
                    }
                }
            }
            deleteTree(sharePath, false);
            return;
        }
        // FILE_DIRECTORY_FILE makes this open fail on a non-directory. The directory is removed
        // when the handle below closes, after its children are gone.
        DiskEntry openPath = this.share.open(sharePath, EnumSet.of(AccessMask.MAXIMUM_ALLOWED), EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY), EnumSet.of(SMB2ShareAccess.FILE_SHARE_DELETE, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE));
        try {
            openPath.deleteOnClose();
        } catch (Throwable th) {
            if (openPath != null) {
                try {
                    openPath.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        openPath.close();
    }

    /**
     * Close errors are ignored, so callers can discard a broken share without handling them.
     */
    private static void closeShare(DiskShare diskShare) {
        if (diskShare != null) {
            try {
                diskShare.close();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Holds the class lock, like every cache access. All cached shares are closed and forgotten
     * before the client itself is closed.
     */
    public static synchronized void closeAll() {
        for (DiskShare diskShare : (Collection<DiskShare>) connectionCache.values()) {
            closeShare(diskShare);
        }
        connectionCache.clear();
        try {
            client.close();
        } catch (Exception unused) {
        }
        // With the cache empty, the next connectWithUi finds no share and creates a new client.
        client = null;
    }

    /**
     * Opens a connection, session and share for this path, caches the share, and sets status to
     * show which step failed. usePathAsIs skips the credential lookup.
     */
    private boolean connect(boolean usePathAsIs) {
        String path;
        if (usePathAsIs) {
            path = this.path;
        } else {
            // ArchiveLoader.withCredentials supplies the path passed to ConnectionSpec.parse. A
            // null result ends the attempt with status unchanged.
            path = ArchiveLoader.withCredentials(this.path);
            if (path == null) {
                return false;
            }
        }
        ConnectionSpec parse = ConnectionSpec.parse(path);
        this.status = StorageUris.STATUS_NONE;
        // Locks the static client that connectWithUi created just before this call.
        synchronized (client) {
            boolean connected = false;
            boolean authenticated = false;
            Exception failure;
            try {
                Connection openConnection = client.connect(parse.host, parse.port);
                connected = true;
                this.session = openConnection.authenticate(!parse.anonymous ? new AuthenticationContext(parse.user, parse.password.toCharArray(), null) : AuthenticationContext.anonymous());
                authenticated = true;
                this.share = (DiskShare) this.session.connectShare(toSharePath(parse.path));
                // The cache key is the path up to its second separator, the same key connectWithUi
                // looks up. A share already cached under it is closed after being replaced.
                closeShare((DiskShare) connectionCache.put(this.path.substring(0, this.path.indexOf(StorageUris.RECORD_SEPARATOR, this.path.indexOf(StorageUris.RECORD_SEPARATOR) + 1)), this.share));
                this.lastAccess = SystemClock.uptimeMillis();
                this.status = StorageUris.STATUS_CONNECTED;
                return true;
            } catch (Exception e) {
                failure = e;
            }
            // the status tells which step failed: connecting, logging in or opening the share
            Throwable rootCause = rootCause(failure);
            // Connected but not authenticated gives LOGIN_FAILED. Authenticated but the share not
            // opened gives CONNECT_FAILED. Never connected gives AUTH_ERROR only when the
            // innermost cause is exactly SMB1NotSupportedException.
            this.status = connected ? (!authenticated ? StorageUris.STATUS_LOGIN_FAILED : StorageUris.STATUS_CONNECT_FAILED) : rootCause.getClass().equals(SMB1NotSupportedException.class) ? StorageUris.STATUS_AUTH_ERROR : StorageUris.STATUS_CONNECT_FAILED;
            // On any failure the shared client is closed, which also ends connections other
            // instances may use.
            try {
                client.close();
            } catch (Exception unused) {
            }
            return false;
        }
    }

    /**
     * Deletes this entry, recursively for directories, and returns true on success or when the
     * path is already gone.
     */
    private boolean removeEntry() {
        if (!isConnected()) {
            return false;
        }
        this.status = StorageUris.STATUS_CONNECTED;
        try {
            String[] split = this.path.split(StorageUris.RECORD_SEPARATOR);
            // The share root (fewer than four fields) is never deleted.
            if (split.length < 4) {
                return false;
            }
            if (this.isDirectory.booleanValue()) {
                deleteTree(toSharePath(split[3]), true);
                return true;
            }
            deleteFile(toSharePath(split[3]));
            return true;
        } catch (SMBApiException e) {
            // A path that no longer exists counts as deleted, and status stays CONNECTED.
            if (e.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
                return true;
            }
        } catch (Exception unused) {
        }
        this.status = StorageUris.STATUS_CONNECTED | StorageUris.STATUS_IO_ERROR;
        return false;
    }

    /**
     * Turns a fourth field into a share-relative path. "." gives null, meaning the share root, and
     * "/docs/a.txt" gives "docs/a.txt". subpath must be non-empty, because charAt(0) throws on an
     * empty string.
     */
    private String toSharePath(String subpath) {
        return ".".equals(subpath) ? null : subpath.charAt(0) == '/' ? subpath.substring(1) : subpath;
    }

    /**
     * Reloads lastModified, size and valid from the server. When no connection can be made it
     * changes nothing, so valid keeps its old value.
     */
    private void refreshAttributes() {
        Long modified;
        String[] split = this.path.split(StorageUris.RECORD_SEPARATOR);
        if (isConnected()) {
            try {
                // The share root is always treated as a directory, with size 0.
                if (split.length < 4) {
                    this.isDirectory = true;
                    // Opens with attribute and extended-attribute read access only, and FILE_OPEN
                    // fails when the entry is missing.
                    DiskEntry openDirectory = this.share.openDirectory((String) null, EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
                    if (openDirectory != null) {
                        try {
                            FileBasicInformation fileBasicInfo = openDirectory.getFileInformation(FileBasicInformation.class);
                            // The time is cut to whole seconds, matching the values listChildren
                            // stores.
                            modified = Long.valueOf((fileBasicInfo.getLastWriteTime().toEpochMillis() / 1000) * 1000);
                        } finally {
                            openDirectory.close();
                        }
                    } else {
                        modified = 0L;
                    }
                    this.size = 0L;
                } else {
                    synchronized (this.share) {
                        String sharePath = toSharePath(split[3]);
                        // The stored isDirectory flag decides between openDirectory and openFile.
                        // The server's view of the entry is not consulted.
                        if (this.isDirectory.booleanValue()) {
                            DiskEntry openDirectory2 = this.share.openDirectory(sharePath, EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
                            if (openDirectory2 != null) {
                                try {
                                    FileBasicInformation fileBasicInfo2 = openDirectory2.getFileInformation(FileBasicInformation.class);
                                    modified = Long.valueOf((fileBasicInfo2.getLastWriteTime().toEpochMillis() / 1000) * 1000);
                                } finally {
                                    openDirectory2.close();
                                }
                            } else {
                                modified = 0L;
                                this.status = StorageUris.STATUS_NOT_FOUND;
                            }
                            this.size = 0L;
                        } else {
                            com.hierynomus.smbj.share.File openFile = this.share.openFile(sharePath, EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
                            if (openFile != null) {
                                try {
                                    FileBasicInformation fileBasicInfo3 = openFile.getFileInformation(FileBasicInformation.class);
                                    modified = Long.valueOf((fileBasicInfo3.getLastWriteTime().toEpochMillis() / 1000) * 1000);
                                    // The size is the end-of-file position from the standard
                                    // information.
                                    this.size = openFile.getFileInformation(FileStandardInformation.class).getEndOfFile();
                                } finally {
                                    openFile.close();
                                }
                            } else {
                                modified = 0L;
                                this.size = 0L;
                                this.status = StorageUris.STATUS_CONNECTED | StorageUris.STATUS_NOT_FOUND;
                            }
                        }
                    }
                }
                // Reached also when an open returned null, so valid is true then, even though
                // status says NOT_FOUND.
                this.lastModified = modified;
                this.valid = true;
            } catch (SMBApiException e) {
                // Server errors invalidate the entry and set NOT_FOUND or IO_ERROR, each with the
                // CONNECTED bit.
                this.status = StorageUris.STATUS_CONNECTED | (NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.equals(e.getStatus()) ? StorageUris.STATUS_NOT_FOUND : StorageUris.STATUS_IO_ERROR);
                this.valid = false;
                this.lastModified = 0L;
                this.size = 0L;
            } catch (Exception unused) {
                this.lastModified = 0L;
                this.size = 0L;
                this.status = StorageUris.STATUS_CONNECTED | StorageUris.STATUS_IO_ERROR;
                this.valid = false;
            }
        }
    }

    // share.File streams only from the start; a later start reads by position
    private static InputStream getInputStream(final com.hierynomus.smbj.share.File file, final long offset) {
        // Reads the file by explicit offset. pos starts at offset and advances by each positive
        // count read.
        return new InputStream() {
            long pos = offset;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                // Masking keeps a 0xFF byte as 255, so it is not taken for end of stream (-1).
                return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                // A count of zero or less leaves pos unchanged.
                int n = file.read(buffer, pos, off, len);
                if (n > 0) pos += n;
                return n;
            }
        };
    }

    /**
     * Follows getCause links until a throwable without a cause, and returns that one.
     */
    private Throwable rootCause(Throwable th) {
        Throwable cause = th.getCause();
        return cause == null ? th : rootCause(cause);
    }

    private boolean refreshIfStale() {
        // Stale means invalid, or more than 118 ms since lastAccess. For example, lastAccess 10000
        // and now 10119 gives 119 > 118, so the entry is refreshed.
        if (!this.valid || SystemClock.uptimeMillis() - this.lastAccess > 118L) {
            // Network calls are not allowed on the Android main thread, so the refresh runs on a
            // worker thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SmbStorageFile.this.refreshAttributes();
                        }
                    });
                    thread.start();
                    // After DELAY_LONG the caller goes on while the worker may still be updating
                    // the fields.
                    thread.join(StorageUris.DELAY_LONG);
                } catch (Exception unused) {
                }
            } else {
                refreshAttributes();
            }
        }
        // May return a value the still-running worker has not updated yet.
        return this.valid;
    }

    /**
     * Returns the raw share-root listing, or null when no connection can be made. Exceptions from
     * the listing are not caught.
     */
    public List listRoot() {
        if (!isConnected()) {
            return null;
        }
        synchronized (this.share) {
            return this.share.list((String) null);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean delete() {
        this.lastAccess = SystemClock.uptimeMillis();
        // The worker stores its result through this one-element array, because the anonymous
        // Runnable can only capture effectively final locals.
        final boolean[] result = new boolean[1];
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        result[0] = SmbStorageFile.this.removeEntry();
                    }
                });
                thread.start();
                // If removeEntry has not finished within DELAY_LONG, false is returned while the
                // deletion may still go on.
                thread.join(StorageUris.DELAY_LONG);
            } catch (Exception unused) {
            }
        } else {
            result[0] = removeEntry();
        }
        return result[0];
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SmbStorageFile)) {
            return false;
        }
        return this.path.equals(((SmbStorageFile) obj).path);
    }

    @Override
    public boolean exists() {
        // Returns true without asking the server. Missing entries show up as NOT_FOUND in status
        // after other calls.
        return true;
    }

    @Override
    public String getAbsolutePath() {
        return this.path;
    }

    @Override
    public int getSize2() {
        // Returns the status bits of the last operation, not a size.
        return this.status;
    }

    @Override
    public File getCacheFile(Context context) {
        String[] split = this.path.split(StorageUris.RECORD_SEPARATOR);
        // The third field is set to "-", the value listChildren puts in child paths, before the
        // fields go to ArchiveLoader.getCacheFile.
        split[2] = "-";
        return ArchiveLoader.getCacheFile(context, split);
    }

    @Override
    public boolean write(InputStream inputStream) {
        return true;
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    @Override
    public List listChildren(final FileFilter2 fileFilter) {
        this.lastAccess = SystemClock.uptimeMillis();
        final ArrayList results = new ArrayList();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SmbStorageFile.this.listChildren(results, fileFilter);
                    }
                });
                thread.start();
                thread.join(StorageUris.DELAY_LONG);
                // A listing still running after DELAY_LONG is abandoned. The caller gets a fresh
                // empty list and never the one the worker keeps filling.
                if (thread.isAlive()) {
                    return new ArrayList();
                }
            } catch (InterruptedException unused) {
            }
        } else {
            listChildren(results, fileFilter);
        }
        return results;
    }

    @Override
    public String name() {
        String[] split = this.path.split(StorageUris.RECORD_SEPARATOR);
        // The share root has an empty name.
        return split.length < 4 ? "" : BrowserUtils.getFileName(split[3]);
    }

    @Override
    public StorageFile getParent2() {
        String separator = StorageUris.RECORD_SEPARATOR;
        String[] split = this.path.split(separator);
        if (split.length < 4) {
            return this;
        }
        int lastIndexOf = split[3].lastIndexOf('/');
        // A single-level path such as "/docs" has the slash at index 0, so its parent is the share
        // root with no fourth field.
        if (lastIndexOf == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(split[0]);
            sb.append(separator);
            sb.append(split[1]);
            sb.append(separator);
            sb.append(split[2]);
            return new SmbStorageFile(sb.toString(), true);
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(split[0]);
        sb2.append(separator);
        sb2.append(split[1]);
        sb2.append(separator);
        sb2.append(split[2]);
        sb2.append(separator);
        // "/docs/a.txt" gives "/docs". A fourth field with no '/' gives index -1, and substring
        // then throws.
        sb2.append(split[3].substring(0, lastIndexOf));
        return new SmbStorageFile(sb2.toString(), true);
    }

    @Override
    public void setSize(long size) {
        this.size = Long.valueOf(size);
    }

    @Override
    public long size() {
        // A known size is returned without a network call. Otherwise one refresh is tried, and 0
        // is returned if the size is still unknown.
        Long l = this.size;
        if (l != null) {
            return l.longValue();
        }
        refreshIfStale();
        Long l2 = this.size;
        if (l2 != null) {
            return l2.longValue();
        }
        return 0;
    }

    @Override
    public long getModified() {
        // Follows the same rule as size(): the cached value, else one refresh, else 0.
        Long l = this.lastModified;
        if (l != null) {
            return l.longValue();
        }
        refreshIfStale();
        Long l2 = this.lastModified;
        if (l2 != null) {
            return l2.longValue();
        }
        return 0;
    }

    @Override
    public InputStream openRange(long start, long length) {
        this.lastAccess = SystemClock.uptimeMillis();
        if (!isConnected()) {
            return null;
        }
        DiskShare diskShare = this.share;
        if (diskShare == null) {
            return null;
        }
        this.status = StorageUris.STATUS_CONNECTED;
        try {
            // A path without a fourth field makes the index throw, and the catch below turns that
            // into CONNECTED | IO_ERROR.
            final com.hierynomus.smbj.share.File openFile = diskShare.openFile(toSharePath(this.path.split(StorageUris.RECORD_SEPARATOR)[3]), EnumSet.of(AccessMask.FILE_READ_DATA), null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null);
            if (openFile != null) {
                // The start offset is used only when both start and length are positive. Otherwise
                // reading starts at 0.
                final InputStream inputStream = (start <= 0 || length <= 0) ? openFile.getInputStream() : getInputStream(openFile, start);
                // length is only checked for being positive. The returned stream is not cut off at
                // start + length and reads to end of file.
                return new InputStream() {
                    @Override
                    public void close() throws IOException {
                        // Closing the wrapper closes the stream first and then the file handle it
                        // reads from.
                        inputStream.close();
                        openFile.close();
                    }

                    @Override
                    public int read() throws IOException {
                        return inputStream.read();
                    }

                    @Override
                    public int read(byte[] buffer, int off, int len) throws IOException {
                        return inputStream.read(buffer, off, len);
                    }
                };
            }
            return null;
        } catch (SMBApiException e) {
            if (e.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
                this.status = StorageUris.STATUS_CONNECTED | StorageUris.STATUS_NOT_FOUND;
                return null;
            }
        } catch (Exception unused) {
        }
        this.status = StorageUris.STATUS_CONNECTED | StorageUris.STATUS_IO_ERROR;
        return null;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return this.isDirectory;
    }

    @Override
    public int type() {
        return StorageUris.TYPE_SMB;
    }

    @Override
    public void setModified(long time) {
        this.lastModified = Long.valueOf(time);
    }

    boolean isConnected() {
        // Connects without a progress view. The credentials then come from
        // ArchiveLoader.withCredentials.
        return connectWithUi(null, null, false);
    }

    /**
     * Returns true when a connected share for this path is ready in this.share. If the cached
     * share is missing or disconnected, it builds a new client and tries connect up to twice.
     */
    public synchronized boolean connectWithUi(final TextView textView, Activity activity, boolean signingRequired) {
        String separator = StorageUris.RECORD_SEPARATOR;
        synchronized (SmbStorageFile.class) {
            // Always reloads the share from the cache, so a share replaced by another instance is
            // picked up.
            this.share = (DiskShare) connectionCache.get(this.path.substring(0, this.path.indexOf(separator, this.path.indexOf(separator) + 1)));
        }
        boolean shareConnected = false;
        if (this.share != null) {
            synchronized (this.share) {
                // Only a share that still reports itself connected is reused.
                if (this.share.isConnected()) {
                    shareConnected = true;
                }
            }
        }
        if (!shareConnected) {
            synchronized (SmbStorageFile.class) {
            // The stale share is closed before anything else. closeShare ignores null and close
            // errors.
            closeShare(this.share);
            // Timeouts: 120 s general, 10 s write, 5 s read and 10 s transact.
            SmbConfig.Builder transactTimeout = SmbConfig.builder().withTimeout(120, TimeUnit.SECONDS).withWriteTimeout(10, TimeUnit.SECONDS).withReadTimeout(5, TimeUnit.SECONDS).withTransactTimeout(10, TimeUnit.SECONDS);
            // Read and write buffers are 131072 bytes, which is 128 KiB each.
            SmbConfig.Builder readBufferSize = transactTimeout.withReadBufferSize(131072);
            SmbConfig.Builder writeBufferSize = readBufferSize.withWriteBufferSize(131072);
            if (signingRequired) {
                writeBufferSize.withSigningRequired(true);
            }
            // The previous static client is replaced, so instances that connect later use this
            // one.
            client = new SMBClient(writeBufferSize.build());
            // A non-null textView makes connect() use this.path as given. Without one, as from
            // isConnected(), it asks ArchiveLoader.withCredentials and fails when that returns
            // null.
            boolean connect = connect(textView != null);
            if (!connect) {
                // tell the user and try once more
                if (textView != null && activity != null) {
                    // The text view may only be changed on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(StringIds.connecting2);
                        }
                    });
                }
                // The second attempt uses the same credential source as the first.
                connect = connect(textView != null);
            }
            return connect;
            }
        }
        // A reused share still sets status to CONNECTED, wiping any error bits from earlier calls.
        this.status = StorageUris.STATUS_CONNECTED;
        return true;
    }

    /**
     * Returns the remote host name, followed by the server name on a second line when the server
     * is known. Any exception gives null, for example when this instance has no session because
     * its share came from the cache.
     */
    public String getInfo() {
        try {
            Connection connection = this.session.getConnection();
            ConnectionContext connectionInfo = connection.getConnectionContext();
            Server serverInfo = connectionInfo.getServer();
            if (serverInfo == null) {
                return connection.getRemoteHostname();
            }
            StringBuilder sb = new StringBuilder();
            sb.append(connection.getRemoteHostname());
            sb.append("\n");
            sb.append(serverInfo.getServerName());
            return sb.toString();
        } catch (Exception unused) {
            return null;
        }
    }
}
