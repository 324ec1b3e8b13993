/*
 * Checks how ConnectionSpec.parse splits a saved account record (a URL followed by fields joined
 * with RS) into host, port, path, user and password, and how the FTP, SSH, WebDAV and SMB file
 * classes report failure. A WebDAV server and an SMB server are started once for the class on
 * temporary folders filled by makeFiles, and all servers are stopped after the last test. The
 * error-path tests read the outcome from the low 16 bits of getSize2, most of them after
 * registering the account with ArchiveLoader.addStorage.
 */
package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.storage.StorageUris;
import my.ixmetra.SmbStorageFile;
import my.onedrive.ConnectionSpec;
import my.onedrive.DavResource;
import my.onedrive.FtpRemoteFile;
import my.onedrive.RemoteFile;

/**
 * The saved account records (ConnectionSpec) and the error paths of the network storages: a server
 * that does not answer, a missing file, a missing share or start folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageRecordTest {
    /**
     * After each test this rule closes the screens the test left open and waits for the background
     * threads it started to end.
     */
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();
    static final String RS = StorageUris.RECORD_SEPARATOR;
    /**
     * These are static because the class-level setup fills them; dav and smb hold the ports the
     * servers listen on, used in the account URLs below.
     */
    static File root, work;
    static int dav, smb;

    @BeforeClass
    public static void servers() throws Exception {
        root = StorageTestSupport.makeFiles(Files.createTempDirectory("rec-root").toFile());
        work = Files.createTempDirectory("rec-work").toFile();
        dav = LocalServers.startWebDav(root, work);
        // The SMB server gets its own subfolder of work.
        smb = LocalServers.startSmb(root, new File(work, "smb"));
    }

    @AfterClass
    public static void stop() {
        LocalServers.stopAll();
    }

    @Test
    public void ftpAndSftpRecords() {
        // The fields after the URL are user, password, "true", "UTF-8" and path; the path comes
        // from the last field "/pub", not from the URL's "/", while port 2121 comes from the URL.
        ConnectionSpec ftp = ConnectionSpec.parse("ftp://nas.local:2121/" + RS + "ann" + RS + "pw" + RS + "true" + RS + "UTF-8" + RS + "/pub");
        assertEquals("nas.local", ftp.host);
        assertEquals(2121, ftp.port);
        assertEquals("/pub", ftp.path);
        assertEquals("ann", ftp.user);
        assertEquals("pw", ftp.password);
        assertFalse(ftp.anonymous);

        // "-" as user and password yields an anonymous spec with a null user, and a URL without a
        // port gets 21.
        ConnectionSpec anon = ConnectionSpec.parse("ftp://nas.local/" + RS + "-" + RS + "-" + RS + "false" + RS + "UTF-8" + RS + "/");
        assertEquals(21, anon.port);
        assertEquals("nas.local", anon.host);
        assertTrue(anon.anonymous);
        assertNull(anon.user);

        // An ssh URL without a port gets 22, and the path again comes from the last field.
        ConnectionSpec ssh = ConnectionSpec.parse("ssh://10.0.0.2" + RS + "bob" + RS + "pw" + RS + "-" + RS + "-" + RS + "/home/bob");
        assertEquals(22, ssh.port);
        assertEquals("10.0.0.2", ssh.host);
        assertEquals("/home/bob", ssh.path);
    }

    @Test
    public void smbAndDavRecords() {
        // An SMB record has no path field, so the path is the URL's "/share/books" after host and
        // port.
        ConnectionSpec smb = ConnectionSpec.parse("smb://nas:4450/share/books" + RS + "ann" + RS + "pw");
        assertEquals("nas", smb.host);
        assertEquals(4450, smb.port);
        assertEquals("/share/books", smb.path);
        ConnectionSpec anon = ConnectionSpec.parse("smb://nas/share" + RS + "-" + RS + "-");
        assertEquals(445, anon.port);
        assertTrue(anon.anonymous);

        // a WebDAV record carries the pinned certificate's host and key where the others have
        // options and path
        ConnectionSpec dav = ConnectionSpec.parse("dav://cloud.example/dav" + RS + "ann" + RS + "pw" + RS + "3" + RS + "cloud.example" + RS + "cert-1" + RS + "/dav");
        // The host keeps the URL's path part, and the path is the sixth field "cert-1", not the
        // last field "/dav".
        assertEquals("cloud.example/dav", dav.host);
        assertEquals("ann", dav.user);
        assertEquals("cert-1", dav.path);
        assertFalse(dav.anonymous);
    }

    @Test(expected = RuntimeException.class)
    public void recordWithTwoPortsIsRefused() {
        // Two colons after the host make the port part "1:2", which parse rejects with a
        // RuntimeException.
        ConnectionSpec.parse("smb://nas:1:2/share" + RS + "-" + RS + "-");
    }

    @Test
    public void serverThatDoesNotAnswer() throws Exception {
        // No server is started on this port in this test, so both connections below fail.
        int port = LocalServers.freePort();
        String ftpUrl = "ftp://127.0.0.1:" + port + "/" + RS + "a" + RS + "b" + RS + "true" + RS + "UTF-8" + RS + "/";
        ArchiveLoader.addStorage("goneftp", ftpUrl);
        FtpRemoteFile ftp = new FtpRemoteFile(ftpUrl, true);
        // An unreachable server yields an empty listing rather than an exception, and the FTP
        // file's status is FLAG_32.
        assertTrue(ftp.listChildren(null).isEmpty());
        assertEquals(StorageUris.FLAG_32, ftp.getSize2() & 0xffff);

        String sshUrl = "ssh://127.0.0.1:" + port + RS + "a" + RS + "b" + RS + "-" + RS + "-" + RS + "/";
        ArchiveLoader.addStorage("gonessh", sshUrl);
        RemoteFile ssh = new RemoteFile(sshUrl, true);
        assertTrue(ssh.listChildren(null).isEmpty());
        // For SSH the test requires only a nonzero status.
        assertTrue((ssh.getSize2() & 0xffff) != 0);
    }

    @Test
    public void missingDavStartFolderAndFile() {
        // base ends with RS, so whatever is appended becomes the path field; base + "/nothere"
        // makes the path "/nothere".
        String base = "dav://127.0.0.1:" + dav + RS + LocalServers.USER + RS + LocalServers.PASSWORD + RS + "0" + RS + "-" + RS + "-" + RS;
        ArchiveLoader.addStorage("davrec", base + "/");
        DavResource missing = new DavResource(base + "/nothere", true, RuntimeEnvironment.getApplication());
        java.util.List<?> none = missing.listChildren(null);
        assertTrue(String.valueOf(none), none.isEmpty());
        // A missing start folder gives an empty listing and the same FLAG_32 status as an
        // unreachable FTP server.
        assertEquals(StorageUris.FLAG_32, missing.getSize2() & 0xffff);
        DavResource file = new DavResource(base + "/docs/none.txt", false, RuntimeEnvironment.getApplication());
        // openRange on a file the server lacks returns null instead of throwing.
        assertNull(file.openRange(-1, -1));
    }

    @Test
    public void missingSmbShareAndFile() {
        String user = LocalServers.smbUser(), pw = LocalServers.PASSWORD;
        // "noshare" is not the share the server has (that is SMB_SHARE), so connectWithUi returns
        // false and the status becomes STATUS_CONNECT_FAILED.
        SmbStorageFile noShare = new SmbStorageFile("smb://127.0.0.1:" + smb + "/noshare" + RS + user + RS + pw, true);
        assertFalse(noShare.connectWithUi(new android.widget.TextView(RuntimeEnvironment.getApplication()), null, false));
        assertEquals(StorageUris.STATUS_CONNECT_FAILED, noShare.getSize2() & 0xffff);
        SmbStorageFile.closeAll();

        String share = "smb://127.0.0.1:" + smb + "/" + LocalServers.SMB_SHARE + RS + user + RS + pw;
        ArchiveLoader.addStorage("smbrec", share);
        // The file's record is the share record plus a path field; a missing file makes openRange
        // return null and sets STATUS_NOT_FOUND.
        SmbStorageFile none = new SmbStorageFile(share + RS + "/docs/none.txt", false);
        assertNull(none.openRange(-1, -1));
        assertEquals(StorageUris.STATUS_NOT_FOUND, none.getSize2() & 0xffff);
        SmbStorageFile.closeAll();
    }
}
