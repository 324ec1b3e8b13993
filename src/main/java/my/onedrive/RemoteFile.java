/*
 * Exposes one SFTP file or directory through the StorageFile interface using JSch. this.path packs
 * connection fields separated by StorageUris.RECORD_SEPARATOR: 0 host[:port], 1 user, 2 password,
 * 3 passive, 4 options and 5 the remote path. Each remote operation calls ensureConnected, which
 * borrows a session from one static pool shared by all instances and opens an sftp channel; most
 * operations then end in disconnect2, which closes the channel and returns the session. Stat,
 * delete and list calls made on the Android main thread run on a worker thread with a bounded
 * wait. Outcomes are kept as StorageUris flag bits in status and read back through getSize2.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.storage.FileFilter2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.MainActivity;
import my.download.StringIds;

/**
 * SFTP file whose path holds the connection fields joined by the record separator;
 * the sixth field is the remote path.
 */
public class RemoteFile implements StorageFile {

    private String path;
    /**
     * True once stats have loaded; refreshStat uses it together with lastAccessTime to decide
     * whether it can skip the server.
     */
    private boolean valid;
    private Boolean directory;
    private Long lastModified;
    private Long size;
    /**
     * Uptime in ms of the last connect or access, compared against timeoutSeconds in refreshStat.
     */
    private long lastAccessTime;
    private final int timeoutSeconds = 120;
    private ChannelSftp channel;
    /**
     * Outcome bits from StorageUris; stays FLAG_1073741824 until an operation or a full-stat
     * constructor changes it.
     */
    private int status = StorageUris.FLAG_1073741824;
    private Session session;
    /**
     * One JSch instance shared by every session and used for fingerprints in getServerInfo.
     */
    private static final JSch jsch = new JSch();

    /**
     * Keeps connected sessions for a single host, port and user. All RemoteFile instances share
     * the one pool below, and callers hold its monitor around connect, release and closeAll.
     */
    private static class SessionPool {
        private String userName;
        private String hostName;
        private int port;
        private int error;

        private static int maxSessions = 5;
        /**
         * Capacity is fixed from maxSessions when the class initialises (5); later changes to
         * maxSessions only change how many sessions connect tries to open.
         */
        private final BlockingQueue sessions = new LinkedBlockingQueue(maxSessions);


        /**
         * Opens a password-authenticated session with a 3 s connect timeout, then sets a 30 s
         * socket timeout.
         */
        private Session newSession(String user, String host, String pass, int port) throws JSchException {
            Session session = jsch.getSession(user, host, port);
            session.setPassword(pass);
            java.util.Properties config = new java.util.Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect(3000);
            session.setTimeout(30000);
            return session;
        }



        /**
         * Blocks until a pooled session is free; returns null when no target is registered, as
         * after a failed connect or closeAll.
         */
        Session acquire() throws InterruptedException {
            return hostName == null ? null : (Session)sessions.take();
        }


        /**
         * Only queued sessions are disconnected here; borrowed ones stay open, and release later
         * disconnects them because hostName no longer matches.
         */
        void closeAll() {
            Iterator it = sessions.iterator();
            while (it.hasNext()) {
                Session s = (Session) it.next();
                s.disconnect();
            }
            sessions.clear();
            hostName = null;
        }

        int getError() {
            return error;
        }

        void connect(String user, String pass, String host, int port) {
            // Bit 0x200 of the settings chooses 5 sessions, otherwise 2.
            maxSessions = (MainActivity.settingFlags & 0x200) != 0 ? 5 : 2;
            int maxConn;
            // Same target as before: dead sessions are dropped and counted so that only that many
            // are reopened.
            if (this.hostName != null && this.hostName.equals(host) && this.port == port && this.userName.equals(user)) {
                synchronized (sessions) {
                    maxConn = 0;
                    Iterator it = sessions.iterator();
                    while (it.hasNext()) {
                        Session session = (Session) it.next();
                        if (!session.isConnected()) {
                            it.remove();
                            maxConn++;
                        }
                    }
                }
            } else {
                // Different target: old sessions are closed and a full set is opened.
                if (sessions.size() > 0) {
                    Iterator it = sessions.iterator();
                    while (it.hasNext()) {
                        Session s = (Session) it.next();
                        s.disconnect();
                    }
                    sessions.clear();
                }
                maxConn = maxSessions;
            }
            for (int i = 0; i < maxConn; ++i) {
                try {
                    // offer returns false without storing anything when the queue is full.
                    sessions.offer(newSession(user, host, pass, port));
                } catch (Exception e) {
                    // Stops at the first failure; a message containing "Auth fail" maps to
                    // FLAG_16, anything else to FLAG_32. error keeps this value through later
                    // successful calls.
                    error = e.getMessage().indexOf("Auth fail") >= 0 ? StorageUris.FLAG_16 : StorageUris.FLAG_32;
                    break;
                }
            }
            // The target is remembered only while at least one session is queued, so acquire
            // returns null after a total failure.
            if (sessions.size() > 0) {
                this.userName = user;
                this.hostName = host;
                this.port = port;
            } else {
                this.userName = null;
                this.hostName = null;
                this.port = 0;
            }
        }

        /**
         * Returns a session to the queue only while it matches the current target; sessions from a
         * replaced or cleared target are disconnected.
         */
        void release(Session session) {
            if (session != null) {
                if (session.getHost().equals(this.hostName) && session.getPort() == this.port && session.getUserName().equals(this.userName)) {
                    sessions.offer(session);
                } else {
                    session.disconnect();
                }
            }
        }
    }

    private static final SessionPool pool = new SessionPool();

    /**
     * Used for listing results; because size and lastModified are set, size() and getModified()
     * answer without contacting the server.
     */
    public RemoteFile(String path, boolean directory, long size, long lastModified) {
        this.path = path;
        this.directory = directory;
        this.lastModified = lastModified;
        this.size = size;
        this.valid = true;
        this.status = 0;
    }

    /**
     * Leaves size and lastModified null and valid false, so the first size() or getModified() call
     * loads stats from the server.
     */
    public RemoteFile(String path, boolean directory) {
        this.path = path;
        this.directory = directory;
    }

    /**
     * Regular file with known stats; records the access time.
     */
    public RemoteFile(String path, long size, long lastModified) {
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
        this.lastAccessTime = SystemClock.uptimeMillis();
        this.directory = Boolean.FALSE;
        this.valid = true;
        this.status = 0;
    }

    /**
     * Cached stats are reused while valid and no older than (120 - 2) * 1000 = 118000 ms after
     * lastAccessTime. On the main thread, where Android forbids network I/O, loadStat runs on a
     * worker and the wait is capped at StorageUris.DELAY_LONG. If the worker is still running, the
     * current valid flag is returned.
     */
    private boolean refreshStat() {
        if (this.valid  && SystemClock.uptimeMillis() - lastAccessTime <= (timeoutSeconds - 2) * 1000L)
            return true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadStat();
                        return;
                    }
                });
                thread.start();
                thread.join(StorageUris.DELAY_LONG);
            } catch (Exception ignored) {
            }
        } else {
            loadStat();
        }
        return this.valid;
    }

    /**
     * Fills children with the entries of the directory in field 5, skipping "." and ".." and
     * anything the filter rejects.
     */
    private void listChildren(ArrayList children, FileFilter2 filter) {
        String[] parts = this.path.split(StorageUris.RECORD_SEPARATOR);
        if (!this.ensureConnected()) {
            return;
        }
        try {
            // FLAG_MIN_VALUE on its own marks a request that reached the server; error bits are
            // ORed onto it below.
            this.status = StorageUris.FLAG_MIN_VALUE;
            List files = this.channel.ls(this.toRemotePath(parts[5]));
            if (files != null && files.size() != 0) {
                for (ChannelSftp.LsEntry f : (List<ChannelSftp.LsEntry>) files) {
                    String name = f.getFilename();
                    if (".".equals(name) || "..".equals(name)) continue;
                    SftpATTRS attrs = f.getAttrs();
                    boolean isDir = attrs.isDir();
                    if (filter != null && !filter.accept(name, true, !isDir)) continue;
                    // Each child path copies fields 0, 1, 3 and 4, puts "-" in the password field
                    // and appends the name after exactly one '/'. For example, "/home" plus
                    // "a.txt" gives "/home/a.txt", and "/" plus "a" gives "/a". MTime is in
                    // seconds and is scaled to ms.
                    children.add(new RemoteFile(parts[0] + StorageUris.RECORD_SEPARATOR + parts[1] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR  + parts[3] + StorageUris.RECORD_SEPARATOR  + parts[4] + StorageUris.RECORD_SEPARATOR  + (parts[5].endsWith("/") ? parts[5] : parts[5] + "/") + name, isDir, attrs.getSize(), (long)attrs.getMTime() * 1000L));
                }
            } else {
                // empty listing: mark as missing if the path itself can't be found
                try { channel.stat(parts[5]); } catch (SftpException e) { status = StorageUris.FLAG_2; }

            }
        } catch (Exception e) {
            // Entries added before a failure stay in children.
            this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64;
        }
        // The session is released whether or not the listing worked.
        this.disconnect2();
    }

    /**
     * Closes the sftp channel and gives the session back under the pool's monitor; nulling both
     * makes the next ensureConnected reconnect.
     */
    private void disconnect2() {
        if (channel != null) {
            try { channel.disconnect(); } catch (Exception e) {}
            channel = null;
        }
        if (session != null) {
            synchronized (pool) {
                pool.release(session);
            }
            session = null;

        }
    }


    /**
     * Clears the pool; sessions held by instances are disconnected when they are released.
     */
    public static void closeAllSessions() {
        synchronized (pool) {
            pool.closeAll();
        }
    }

    /**
     * With usePathAsIs false, the path first passes through ArchiveLoader.withCredentials, and a
     * null result fails at once. An open channel is reused, and an open session only gets a new
     * channel. Otherwise the pool is filled for the parsed user, password, host and port, and one
     * session is borrowed.
     */
    private boolean connect(boolean usePathAsIs) {
        String path = usePathAsIs ? this.path : ArchiveLoader.withCredentials(this.path);
        if (!usePathAsIs && path == null) return false;
        ConnectionSpec spec = ConnectionSpec.parse(path);
        status = StorageUris.FLAG_1073741824;
        try {
            if (channel == null || !channel.isConnected()) {
                if (session == null || !session.isConnected()) {
                    synchronized (pool) {
                        pool.connect(spec.user, spec.password, spec.host, spec.port);
                        // Carries a pool failure into status for the case where no session can be
                        // borrowed.
                        status = pool.getError();
                    }
                    // Taken outside the monitor, so other threads can still release sessions while
                    // this one waits in acquire.
                    session = pool.acquire();
                    if (session == null) return false;
                }
                channel = (ChannelSftp) session.openChannel("sftp");
                channel.connect();
            }
            lastAccessTime = SystemClock.uptimeMillis();
            status = StorageUris.FLAG_MIN_VALUE;
            return true;
        } catch (JSchException ex) {
            // "Auth fail" maps to FLAG_16 and other JSch errors to FLAG_32, as in the pool.
            status = ex.getMessage().indexOf("Auth fail") >= 0 ? StorageUris.FLAG_16 : StorageUris.FLAG_32;
            try {
                if (session != null) session.disconnect();
            } catch (Exception e) {
            }
            disconnect2();
            return false;
        } catch (Exception e) {
            status = StorageUris.FLAG_32;
            try {
                if (session != null) session.disconnect();
            } catch (Exception ex) {
            }
            disconnect2();
            return false;
        }
    }


    /**
     * Files go through rm, and a subdirectory whose rmdir fails is emptied by recursion. The path
     * itself is removed last, and an SftpException from that final rmdir propagates to the caller.
     */
    private static void deleteRecursive(ChannelSftp channel, String path) throws SftpException {
        Vector files = channel.ls(path);
        for (ChannelSftp.LsEntry f : (Vector<ChannelSftp.LsEntry>) files) {
            if (!f.getAttrs().isDir()) {
                channel.rm(path + "/" + f.getFilename());
            } else {
                if (".".equals(f.getFilename()) || "..".equals(f.getFilename())) continue;
                try {
                    // a directory can't be removed while it still has entries
                    channel.rmdir(path + "/" + f.getFilename());
                } catch (Exception e) {
                    deleteRecursive(channel, path + "/" + f.getFilename());
                }
            }
        }
        channel.rmdir(path);
    }

    /**
     * The directory flag chooses recursive or single-file removal. Any failure sets FLAG_64 and
     * returns false, and the session is released in every case.
     */
    private boolean deleteRemote() {
        if (!this.ensureConnected()) {
            return false;
        }
        this.status = StorageUris.FLAG_MIN_VALUE;
        try {
            String[] parts = this.path.split(StorageUris.RECORD_SEPARATOR);
            if (this.directory.booleanValue()) {
                deleteRecursive(channel, this.toRemotePath(parts[5]));
            } else {
                this.channel.rm(this.toRemotePath(parts[5]));
            }
            return true;
        } catch (Exception e) {
            this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64;
        } finally {
            this.disconnect2();
        }
        return false;
    }

    /** Maps a path to the path used on the server; currently returned unchanged. */
    private String toRemotePath(String path) {
        return path;
    }

    /**
     * Fetches mtime and size for field 5 and marks the stats valid. A missing file sets FLAG_2 and
     * other errors set FLAG_64; both clear valid and zero the cached values, so size() and
     * getModified() then report 0.
     */
    private void loadStat() {

        String[] parts = this.path.split(StorageUris.RECORD_SEPARATOR);
        if (!this.ensureConnected()) {
            return;
        }
        try {
            String remoteAbsPath = this.toRemotePath(parts[5]);
            SftpATTRS attrs = this.channel.stat(remoteAbsPath);
            if (remoteAbsPath != null) {
                this.lastModified = (long) attrs.getMTime() * 1000L;
                // Directories report size 0 whatever the server returns.
                this.size = this.directory ? 0L : attrs.getSize();
            } else {
                this.lastModified = 0L;
                this.size = 0L;
                this.status = StorageUris.FLAG_2;
            }
            this.valid = true;
            this.disconnect2();
            return;
        } catch (SftpException ex) {
            this.status = StorageUris.FLAG_MIN_VALUE | (ChannelSftp.SSH_FX_NO_SUCH_FILE == ex.id ? StorageUris.FLAG_2 : StorageUris.FLAG_64);
            this.valid = false;
            this.lastModified = 0L;
            this.size = 0L;
            this.disconnect2();
            return;
        } catch (Exception e2) {
            this.lastModified = 0L;
            this.size = 0L;
            this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64;
            this.valid = false;
            this.disconnect2();
        }
    }

    /**
     * Returns the raw JSch entries of "/", or null when no connection is made or the listing
     * throws.
     */
    List listRoot() {
        List files = null;
        if (!this.ensureConnected()) {
            return null;
        }
        try {
            files = this.channel.ls("/");
        } catch (Throwable e) {
            files = null;
        }
        this.disconnect2();
        return files;
    }

    // StorageFile methods
    @Override
    public void close() {
        // Releases any channel and session still held, such as those left open by openRange.
        this.disconnect2();
    }

    /**
     * On the main thread the removal runs on a worker with a DELAY_LONG wait; if it hasn't
     * finished by then, false is returned even though the worker may still delete the file.
     */
    @Override
    public boolean delete() {
        this.lastAccessTime = SystemClock.uptimeMillis();
        final boolean[] success = new boolean[]{false};
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        success[0] = deleteRemote();
                    }
                });
                thread.start();
                thread.join(StorageUris.DELAY_LONG);
            } catch (Exception e) {
            }
        } else {
            success[0] = this.deleteRemote();
        }
        return success[0];
    }

    /**
     * Equality and hash cover the whole packed path, credentials field included; children carry
     * "-" there while getParent2 keeps the stored value.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof RemoteFile)) {
            return false;
        }
        RemoteFile lfile = (RemoteFile) obj;
        return this.path.equals(lfile.path);
    }

    @Override
    public boolean exists() {
        // Answers without asking the server.
        return true;
    }

    @Override
    public String getAbsolutePath() {
        return this.path;
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    @Override
    public String name() {
        // The root "/" has an empty name; any other path yields the last segment of field 5.
        String[] parts = this.path.split(StorageUris.RECORD_SEPARATOR);
        return parts[5].equals("/") ? "" : BrowserUtils.getFileName(parts[5]);
    }

    /**
     * Returns the status bits, not a size.
     */
    @Override
    public int getSize2() { return status; }

    @Override
    public long size() {
        // Does a stat round trip only when no size is cached, and returns 0 when that fails.
        if (this.size != null) {
            return this.size;
        }
        this.refreshStat();
        if (this.size != null) {
            return this.size;
        }
        return 0L;
    }

    @Override
    public int type() {
        return StorageUris.FLAG_A8192;
    }

    @Override
    public File getCacheFile(Context context) {
        // split returns a new array, so the change made to it leaves this.path untouched.
        String[] parts = this.path.split(StorageUris.RECORD_SEPARATOR);
        parts[2] = "-"; // reset password
        return ArchiveLoader.getCacheFile(context, parts);
    }

    @Override
    public boolean write(InputStream input) {
        try {
            return true;
        } finally {
            disconnect2();
        }
    }

    /**
     * On the main thread this waits DELAY_LONG for a worker; if the worker is still alive, a new
     * empty list is returned while the worker keeps filling the abandoned one. An interrupted wait
     * returns whatever was collected so far.
     */
    @Override
    public List listChildren(final FileFilter2 filter) {
        this.lastAccessTime = SystemClock.uptimeMillis();
        final ArrayList children = new ArrayList();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listChildren(children, filter);
                    }
                });
                thread.start();
                thread.join(StorageUris.DELAY_LONG);
                if (thread.isAlive()) {
                    return new ArrayList();
                }
            } catch (InterruptedException e) {
            }
        } else {
            this.listChildren(children, filter);
        }
        return children;
    }

    @Override
    public StorageFile getParent2() {
        String[] parts = this.path.split(StorageUris.RECORD_SEPARATOR);
        if (parts[5].equals("/")) {
            return this;
        }
        // Searching from length - 2 skips a trailing '/'. For example, "/home/user/" finds index 5
        // and gives "/home", and "/home" finds index 0 and gives "/".
        int i = parts[5].lastIndexOf('/', parts[5].length() - 2);
        String parentPath = i == 0 ? "/" : parts[5].substring(0, i);
        // Built as a directory with no stats, so its stats are fetched on demand.
        return new RemoteFile(parts[0] + StorageUris.RECORD_SEPARATOR + parts[1] + StorageUris.RECORD_SEPARATOR + parts[2] + StorageUris.RECORD_SEPARATOR + parts[3] + StorageUris.RECORD_SEPARATOR + parts[4] + StorageUris.RECORD_SEPARATOR + parentPath, true);
    }

    @Override
    public void setModified(long time) {
        this.lastModified = Long.valueOf(time);
    }

    @Override
    public long getModified() {
        if (this.lastModified != null) {
            return this.lastModified.longValue();
        }
        this.refreshStat();
        if (this.lastModified != null) {
            return this.lastModified.longValue();
        }
        return 0L;
    }

    /**
     * Returns a stream over field 5 on the open channel, which stays held until close() or another
     * call to disconnect2. length only decides, together with a positive start, whether the
     * download resumes at start.
     */
    @Override
    public InputStream openRange(long start, long length) {
        this.lastAccessTime = SystemClock.uptimeMillis();
        if (!this.ensureConnected()) {
            return null;
        }
        if (session == null) return null;
        this.status = StorageUris.FLAG_MIN_VALUE;
        try {
            return start > 0L && length > 0L ? channel.get(toRemotePath(this.path.split(StorageUris.RECORD_SEPARATOR)[5]), null, start) : channel.get(toRemotePath(this.path.split(StorageUris.RECORD_SEPARATOR)[5]));
        } catch (SftpException e) {
            // A missing file sets FLAG_2; any other failure falls through to FLAG_64.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_2;
                this.disconnect2();
                return null;
            }
        } catch (Exception e) {
        }
        this.status = StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_64;
        this.disconnect2();
        return null;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return directory;
    }

    @Override
    public void setSize(long size) {
        this.size = Long.valueOf(size);
    }

    /**
     * Uses connect(false), so credentials come from ArchiveLoader.withCredentials.
     */
    boolean ensureConnected() {
        return this.connectWithStatus(null, null);
    }

    /**
     * Returns at once while the channel is open. Otherwise it tries once, shows
     * StringIds.connecting2 on the UI thread when both a label and an activity are given, and
     * tries a second time. A non-null label makes both attempts use the stored path as it is.
     */
    boolean connectWithStatus(final TextView label, final Activity activity) {
        boolean disconnected = (this.channel == null || !this.channel.isConnected());
        if (disconnected) {
            boolean connected = this.connect(label != null);
            if (!connected) {
                if (label != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            label.setText(StringIds.connecting2);
                        }
                    });
                }
                connected = this.connect(label != null);
            }
            return connected;
        }
        return true;
    }

    /**
     * Server version plus the host key fingerprint computed with the shared JSch; null when there
     * is no session or the lookup throws.
     */
    public String getServerInfo() {
        try {
            return session.getServerVersion() + "\nmd5: " + session.getHostKey().getFingerPrint(jsch);
        } catch (Exception e) {
            return null;
        }

    }


}
