/*
 * Robolectric tests for static helpers of ArchiveLoader, NativeStrings, AppUtils, D0 and
 * ArchiveDocument. Storage records are strings whose fields are joined with
 * StorageUris.RECORD_SEPARATOR, and the tests check that they round-trip through the account
 * store, local cache paths and a zip reader. The @After method resets the static state some tests
 * change, MainActivity.remoteInfo and the endpoints.file system property, so one test's settings
 * cannot leak into the next. OwnWork has order 1, so it runs inside the TemporaryFolder rule and
 * the folder exists for all of its work.
 */
package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.onedrive.FtpRemoteFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the storage screens and viewers rest on: the account store, remote copies, hidden values. */
@RunWith(RobolectricTestRunner.class)
public class CoreHubsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    /**
     * Every record in these tests is six fields joined by this separator, with the remote path in
     * the last field.
     */
    static final String S = StorageUris.RECORD_SEPARATOR;

    @After
    public void clear() {
        MainActivity.remoteInfo = null;
        // hiddenValuesComeFromTheSettingsFileOrStayEmpty sets this property, and clearing it makes
        // NativeStrings fall back to its empty answers again.
        System.clearProperty("endpoints.file");
    }

    @Test
    public void accountStoreKeepsOneRecordPerNameAndGivesSecretsBack() {
        String url = "ftp://127.0.0.1:2121/" + S + "user" + S + "pw" + S + "1" + S + "UTF-8" + S + "/books";
        ArchiveLoader.addStorage("home", url);
        String changed = url.replace("/books", "/comics");
        // The record is replaced under the same name, so the lookups below must see only the
        // "/comics" record.
        ArchiveLoader.replaceStorage("home", changed);

        assertEquals(changed, ArchiveLoader.getStorageUrl("home"));
        // The reverse lookup takes the whole record string, password field included, and returns
        // the name it was stored under.
        assertEquals("home", ArchiveLoader.findStorageName(changed));
        assertNull(ArchiveLoader.getStorageUrl("other"));
        // a file below the storage carries "-" for the password; the stored one is put back
        String child = "ftp://127.0.0.1:2121/" + S + "user" + S + "-" + S + "1" + S + "UTF-8" + S + "/comics/a.zip";
        // The record's third field, "-", is swapped for the stored "pw". The other fields and the
        // deeper path are left as given.
        assertEquals(child.replace(S + "-" + S, S + "pw" + S), ArchiveLoader.withCredentials(child));
    }

    @Test
    public void localCopyOfARemoteFileLeadsBackToIt() {
        Context context = RuntimeEnvironment.getApplication();
        String record = "ftp://127.0.0.1:2121/" + S + "user" + S + "-" + S + "1" + S + "UTF-8" + S + "/comics/a.zip";
        // getCacheFile takes the record already split into its fields.
        File copy = ArchiveLoader.getCacheFile(context, record.split(S));

        assertTrue(copy.getAbsolutePath().endsWith("/comics/a.zip"));
        assertTrue(ArchiveLoader.isRemotePath(context, copy.getAbsolutePath()));
        StorageFile file = ArchiveLoader.getStorageFile(context, copy.getAbsolutePath(), false);
        assertTrue(file instanceof FtpRemoteFile);
        // Mapping the cache path back gives the record that went in, with its "-" password field.
        assertEquals(record, file.getAbsolutePath());
    }

    @Test
    public void hiddenValuesComeFromTheSettingsFileOrStayEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No endpoints.file is set yet, so the value is empty rather than an error.
        assertEquals("", NativeStrings.resolveN(context));
        File settings = tmp.newFile("endpoints.properties");
        try (FileWriter w = new FileWriter(settings)) {
            w.write("resolveN=http://127.0.0.1:8080/font.zip\nsplitCsvH=a,b\n");
        }
        System.setProperty("endpoints.file", settings.getAbsolutePath());

        assertEquals("http://127.0.0.1:8080/font.zip", NativeStrings.resolveN(context));
        // The comma list "a,b" splits into two values.
        assertEquals(2, NativeStrings.splitCsvH().length);
        // A key missing from the settings file also yields the empty string.
        assertEquals("", NativeStrings.resolveAltY());
        // the native library is not here: its values answer "not configured"
        assertEquals("", D0.get4("/sdcard/a.txt", 0));
        // and hidden text is handed back as it came, undecoded
        assertEquals("abc", AppUtils.decryptData("abc", true));
    }

    @Test
    public void archiveOfTextsReadsItsEntriesInNameOrderAndLeadsBackFromItsCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File zip = tmp.newFile("novel.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries are written out of name order, and one is not a .txt file, to test both
            // sorting and filtering.
            for (String[] e : new String[][]{{"2.txt", "second part"}, {"1.txt", "first part"}, {"notes.bin", "x"}}) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes("UTF-8"));
            }
        }
        ArchiveDocument doc = new ArchiveDocument(zip, context);
        // getFiles gives the text entries sorted by name and leaves notes.bin out.
        assertEquals(Arrays.asList("1.txt", "2.txt"), doc.getFiles());
        assertEquals(2, doc.getContentKinds());
        // select and init must run before readLine. After next() moves on, init is called again
        // before reading the next entry.
        doc.select(null);
        doc.init();
        assertEquals("first part", doc.readLine());
        assertTrue(doc.next());
        doc.init();
        assertEquals("second part", doc.readLine());
        assertEquals("2.txt", doc.getTitle());
        // 2.txt is the last entry, so next() reports false.
        assertFalse(doc.next());

        // an entry extracted to the cache leads back to its archive and on to the next entry
        File first = doc.getEntryFile("1.txt");
        assertEquals(zip.getAbsolutePath(), ArchiveDocument.getArchivePath(context, first.getAbsolutePath()));
        // An entry record is seven tab-separated fields, starting with the archive path and
        // holding the entry name in the fifth.
        String record = zip.getAbsolutePath() + "\t0\t-\t0\t2.txt\t-\t0";
        assertEquals(record, ArchiveDocument.entryPath(zip.getAbsolutePath(), "2.txt", false));
        // The answer is the archive path, a newline, then the record of the entry after 1.txt.
        assertEquals(zip.getAbsolutePath() + "\n" + record,
                ArchiveDocument.findNextFile(context, android.net.Uri.fromFile(first), true, null));
        doc.release();
        // deleteFileData removes the entries extracted for this archive, so the cached copy of
        // 1.txt disappears.
        ArchiveDocument.deleteFileData(zip, context);
        assertFalse(first.exists());
    }
}
