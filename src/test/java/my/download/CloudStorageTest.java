/*
 * Drives the add-storage flows for three cloud services from MainActivity against local HTTP
 * servers started once per class on free ports, whose base URLs are written into the "guelga-pref"
 * preferences before each launch so the app's requests reach them. Each account test follows one
 * path: a menu call on the main screen, started() to catch the add screen it launches, start() to
 * run it, save() to check refusals and store the record, shown() to hand the result back, then a
 * shared browse, open and delete check against that account's server folder. Later tests call the
 * file classes and record parser directly, convert documents to PDF through OneDrive, once via a
 * proxy that drops reply lengths, and run backup and restore through Google Drive. Static
 * MainActivity fields such as stateFlags, backupAccount and favorites stay shared between tests;
 * launch() resets only remoteInfo.
 */
package my.download;

import static my.download.StorageTestSupport.child;
import static my.download.StorageTestSupport.press;
import static my.download.StorageTestSupport.read;
import static my.download.StorageTestSupport.start;
import static my.download.StorageTestSupport.text;
import static my.download.StorageTestSupport.tick;
import static my.download.StorageTestSupport.type;
import static my.download.StorageTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.storage.StorageFile;
import app.storage.StorageUris;
import localserver.DriveServer;
import localserver.DropboxServer;
import localserver.GraphServer;
import my.onedrive.AddDropActivity;
import my.onedrive.AddGDriveActivity;
import my.onedrive.AddMSOnedriveActivity;
import my.onedrive.ConnectionSpec;
import my.onedrive.OneDriveFile;

/**
 * The OneDrive, Google Drive and Dropbox jobs from the main screen's add-storage menu, signed in
 * through the stand-ins and served by the local replacements (stubs/localserver): add an account
 * (a blank name and a link of another service are refused), browse it, read a text file and an
 * image, delete a file; then the record formats and the error paths (expired token, missing item).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();
    /**
     * The account name all three servers report; saved Drive and Dropbox records carry it as their
     * third field.
     */
    static final String ACCOUNT = "tester@example.com";
    /**
     * Temporary root holding the endpoints file and the folders each server serves, one subfolder
     * per account, group, shared folder or link.
     */
    static File root;
    static GraphServer graph;
    static DriveServer drive;
    static DropboxServer dropbox;
    /**
     * Ports chosen by the system, since each server is started with port 0.
     */
    static int graphPort, drivePort, dropboxPort;

    ActivityController<MainActivity> controller;
    MainActivity main;

    @BeforeClass
    public static void servers() throws Exception {
        root = Files.createTempDirectory("cloud").toFile();
        // the Google sign-in's server client id, entry 6 of a hidden string list (NativeStrings)
        File endpoints = new File(root, "endpoints.properties");
        // The file is found through the endpoints.file system property, set here before any
        // activity is built so the app's lookup sees it.
        Files.write(endpoints.toPath(), "loadStringArray=,,,,,,local-client-id\n".getBytes("UTF-8"));
        System.setProperty("endpoints.file", endpoints.getAbsolutePath());
        // Each folder gets the sample files makeFiles writes, including docs/readme.txt read later
        // through the shared and link kinds.
        StorageTestSupport.makeFiles(new File(root, "onedrive/me"));
        StorageTestSupport.makeFiles(new File(root, "onedrive/groups/teamA"));
        StorageTestSupport.makeFiles(new File(root, "gdrive/me"));
        StorageTestSupport.makeFiles(new File(root, "dropbox/me"));
        StorageTestSupport.makeFiles(new File(root, "dropbox/shared/team"));
        StorageTestSupport.makeFiles(new File(root, "dropbox/links/pub"));
        // Each server is given its folder, the one token it accepts and the account name; the
        // OneDrive token is reused in addStorage records and restored after the expired-token
        // test.
        graph = new GraphServer(new File(root, "onedrive"), "local-onedrive-token", ACCOUNT);
        drive = new DriveServer(new File(root, "gdrive"), "local-drive-token", ACCOUNT);
        dropbox = new DropboxServer(new File(root, "dropbox"), "local-dropbox-token", ACCOUNT);
        graphPort = graph.start(0);
        drivePort = drive.start(0);
        dropboxPort = dropbox.start(0);
    }

    @AfterClass
    public static void stop() {
        graph.stop();
        drive.stop();
        dropbox.stop();
    }

    @Before
    public void launch() {
        // Both helpers run before buildActivity, because setup() takes the main screen through
        // create, start and resume at once.
        StorageTestSupport.grantAllFilesAccess();
        StorageTestSupport.pastFirstRun();
        // commit writes synchronously, so the three base URLs are stored before the activity
        // starts making requests.
        RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
                .putString("graph_url", "http://127.0.0.1:" + graphPort + "/v1.0")
                .putString("drive_url", "http://127.0.0.1:" + drivePort + "/")
                .putString("dropbox_url", "http://127.0.0.1:" + dropboxPort)
                .commit();
        // remoteInfo is static and would otherwise carry over from the previous test's activity.
        MainActivity.remoteInfo = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** The started screen, checked to be of the given class. */
    Intent started(Class<?> screen) {
        ShadowActivity.IntentForResult s = null;
        // Polls up to 200 times with a 50 ms sleep, about ten seconds in all; each pass first
        // calls waitUntil with an always-true condition before checking for a started screen.
        for (int i = 0; i < 200 && s == null; i++) {
            waitUntil(() -> true);
            s = shadowOf(main).getNextStartedActivityForResult();
            if (s == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }
        }
        assertNotNull("a screen was started", s);
        // Compares by class name because the intent only names its component.
        assertEquals(screen.getName(), s.intent.getComponent().getClassName());
        return s.intent;
    }

    /** Blank name and a link of another service are refused; then the private kind is saved. */
    String save(Activity a, String name) {
        // The save button is usable only once it has a click listener.
        waitUntil(() -> a.findViewById(ViewIds.bg3).hasOnClickListeners());
        type(a, ViewIds.name, "");
        press(a, ViewIds.bg3);
        // The expected message is the isempty2 template with "{0}" replaced by the storage_name
        // label.
        assertEquals(a.getString(StringIds.isempty2).replace("{0}", a.getString(StringIds.storage_name)), text(a, ViewIds.log));
        type(a, ViewIds.name, name);
        tick(a, ViewIds.pub, true);
        // With the public kind chosen, a link to another host is refused with the folderid message
        // and the screen stays open.
        type(a, ViewIds.pubaddr, "https://example.com/not-this-service");
        press(a, ViewIds.bg3);
        assertEquals(a.getString(StringIds.isempty2).replace("{0}", a.getString(StringIds.folderid)), text(a, ViewIds.log));
        assertFalse(a.isFinishing());
        // Switching to the private kind makes the same press succeed, and the returned "url"
        // equals the record stored under the name.
        tick(a, ViewIds.prv, true);
        press(a, ViewIds.bg3);
        assertTrue(text(a, ViewIds.log), a.isFinishing());
        String url = shadowOf(a).getResultIntent().getStringExtra("url");
        assertEquals(url, ArchiveLoader.getStorageUrl(name));
        return url;
    }

    /** Back on the main screen, the new storage's folder is shown. */
    void shown(Intent started, Activity a, String url) {
        // Hands the add screen's result intent back to the main screen as if it had returned from
        // startActivityForResult.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        StorageTestSupport.waitShown(url);
        // the path line shows the account's name and folder, no token
        assertEquals(ArchiveLoader.findStorageName(url) + ":/", text(main, ViewIds.path));
    }

    @Test
    public void oneDriveAccount() throws Exception {
        // addOneDrive shows a dialog with one button per account kind: bg3 for personal, bg5 for a
        // group.
        main.addOneDrive(null);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(d);
        // the personal account button
        d.findViewById(ViewIds.bg3).performClick();
        Intent intent = started(AddMSOnedriveActivity.class);
        Activity a = start(AddMSOnedriveActivity.class, intent);
        String url = save(a, "myone");
        // Record schemes seen here: mso personal OneDrive, ms6 group, gdrv Google Drive, dbx
        // private Dropbox, db2 shared and db3 link.
        assertTrue(url, url.startsWith("mso://"));
        shown(intent, a, url);
        // The shared check works against the server's folder for this account, so a delete through
        // the app must remove the file there.
        StorageTestSupport.browseOpenDelete(main, url, new File(root, "onedrive/me"));
    }

    @Test
    public void oneDriveGroupAccount() throws Exception {
        main.addOneDrive(null);
        // the group account button
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.bg5).performClick();
        Intent intent = started(my.onedrive.AddMSOnedriveGroup.class);
        Activity a = start(my.onedrive.AddMSOnedriveGroup.class, intent);
        android.widget.Spinner groups = a.findViewById(ViewIds.group);
        // The spinner fills asynchronously from the server, which offers exactly the one group
        // folder created above.
        assertTrue(waitUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1));
        assertEquals("teamA", groups.getAdapter().getItem(0).toString());
        type(a, ViewIds.name, "myteam");
        // The group screen is saved directly with the shared kind; save() and its refusals are not
        // used here.
        tick(a, ViewIds.shared, true);
        press(a, ViewIds.bg3);
        assertTrue(text(a, ViewIds.log), a.isFinishing());
        String url = shadowOf(a).getResultIntent().getStringExtra("url");
        assertTrue(url, url.startsWith("ms6://"));
        shown(intent, a, url);
        StorageTestSupport.browseOpenDelete(main, url, new File(root, "onedrive/groups/teamA"));
    }

    @Test
    public void googleDriveAccount() throws Exception {
        main.addGDrive(null);
        Intent intent = started(AddGDriveActivity.class);
        Activity a = start(AddGDriveActivity.class, intent);
        String url = save(a, "mydrive");
        assertTrue(url, url.startsWith("gdrv://"));
        shown(intent, a, url);
        // Splitting on the record separator puts the account at index 2.
        assertEquals(ACCOUNT, url.split(StorageUris.RECORD_SEPARATOR)[2]);
        StorageTestSupport.browseOpenDelete(main, url, new File(root, "gdrive/me"));
    }

    @Test
    public void dropboxAccount() throws Exception {
        // back on the main screen from its start screens (the lock screen)
        controller.pause().resume();
        main.addDrop(null);
        // back from the sign-in
        controller.pause().resume();
        Intent intent = started(AddDropActivity.class);
        Activity a = start(AddDropActivity.class, intent);
        String url = save(a, "mybox");
        assertTrue(url, url.startsWith("dbx://"));
        shown(intent, a, url);
        assertEquals(ACCOUNT, url.split(StorageUris.RECORD_SEPARATOR)[2]);
        StorageTestSupport.browseOpenDelete(main, url, new File(root, "dropbox/me"));
    }

    /** Opens the Dropbox screen after the sign-in, as dropboxAccount does. */
    Activity dropboxScreen() {
        // Same opening as dropboxAccount but without save(), leaving the caller to type the name
        // and choose the kind.
        controller.pause().resume();
        main.addDrop(null);
        controller.pause().resume();
        Activity a = start(AddDropActivity.class, started(AddDropActivity.class));
        waitUntil(() -> a.findViewById(ViewIds.bg3).hasOnClickListeners());
        return a;
    }

    @Test
    public void dropboxSharedAndLinkKinds() throws Exception {
        Activity a = dropboxScreen();
        type(a, ViewIds.name, "boxshare");
        tick(a, ViewIds.shared, true);
        press(a, ViewIds.bg3);
        String shared = shadowOf(a).getResultIntent().getStringExtra("url");
        assertTrue(shared, shared.startsWith("db2://"));
        // getStorageFile opens the saved record's top folder, and child steps down by name to the
        // server's shared/team files.
        StorageFile team = child(ArchiveLoader.getStorageFile(main, shared, true), "team");
        assertEquals(StorageTestSupport.TEXT, read(child(child(team, "docs"), "readme.txt").openRange(-1, -1)));

        Activity b = dropboxScreen();
        type(b, ViewIds.name, "boxlink");
        tick(b, ViewIds.pub, true);
        // A Dropbox link is accepted for the link kind; its root lists "pub", matching links/pub
        // on the server.
        type(b, ViewIds.pubaddr, "https://www.dropbox.com/scl/fo/pub");
        press(b, ViewIds.bg3);
        String link = shadowOf(b).getResultIntent().getStringExtra("url");
        assertTrue(link, link.startsWith("db3://"));
        StorageFile pub = child(ArchiveLoader.getStorageFile(main, link, true), "pub");
        assertEquals(StorageTestSupport.TEXT, read(child(child(pub, "docs"), "readme.txt").openRange(-1, -1)));
    }

    @Test
    public void oneDriveConvertsToPdf() throws Exception {
        OneDriveAuthHolder.signIn(main);
        // Record fields joined by the separator: the host part, "-" where later records put the
        // token, the user id, then the item path.
        OneDriveFile readme = new OneDriveFile("mso:///" + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR
                + OneDriveAuthHolder.UID + StorageUris.RECORD_SEPARATOR + "/docs/readme.txt", false, main);
        // The returned stream must be a PDF whose text operator draws the file's contents.
        content.ContentSource pdf = readme.createSource(1);
        String body = read(pdf.getInputStream());
        assertTrue(body.startsWith("%PDF-"));
        assertTrue(body.contains("(Hello from the server.) Tj"));
    }

    @Test
    public void recordFormats() {
        String rs = StorageUris.RECORD_SEPARATOR;
        // parse takes the third field as user and the second as password, kept verbatim even with
        // a colon and braces.
        ConnectionSpec box = ConnectionSpec.parse("db3://" + "link" + rs + "v2:{}" + rs + ACCOUNT);
        assertEquals(ACCOUNT, box.user);
        assertEquals("v2:{}", box.password);
        ConnectionSpec gd = ConnectionSpec.parse("gdr2:///" + rs + "tok" + rs + ACCOUNT);
        assertEquals(ACCOUNT, gd.user);
        assertEquals("tok", gd.password);
        // The unit separator inside the host part does not move the user, which stays the third
        // field.
        ConnectionSpec ms = ConnectionSpec.parse("ms6:///" + StorageUris.UNIT_SEPARATOR + "team" + rs + "-" + rs + "uid-1");
        assertEquals("uid-1", ms.user);
    }

    @Test
    public void expiredTokenAndMissingItem() throws Exception {
        OneDriveAuthHolder.signIn(main);
        String rs = StorageUris.RECORD_SEPARATOR;
        OneDriveFile missing = new OneDriveFile("mso:///" + rs + "-" + rs + OneDriveAuthHolder.UID + rs + "/nothing.txt", false, main);
        // A missing item reports size 0, and the low 16 bits of getSize2 equal FLAG_2.
        assertEquals(0L, missing.size());
        assertEquals(StorageUris.FLAG_2, missing.getSize2() & 0xffff);

        // The server now accepts only "renewed", so the app's stored token is refused; listing
        // returns nothing and the low bits of getSize2 are set. finally restores the token for
        // later tests.
        graph.setToken("renewed");
        try {
            OneDriveFile top = new OneDriveFile("mso:///" + rs + "-" + rs + OneDriveAuthHolder.UID, true, main);
            List<?> none = top.listChildren(null);
            assertTrue(none.isEmpty());
            assertTrue((top.getSize2() & 0xffff) != 0);
        } finally {
            graph.setToken("local-onedrive-token");
        }
    }

    @Test
    public void documentConvertsToPdfThroughOneDrive() throws Exception {
        OneDriveAuthHolder.signIn(main);
        String rs = StorageUris.RECORD_SEPARATOR;
        // Registers a OneDrive record that carries the token, giving the conversion an account to
        // upload through.
        ArchiveLoader.addStorage("conv", "mso:///" + rs + "local-onedrive-token" + rs + OneDriveAuthHolder.UID);
        File doc = new File(main.getFilesDir(), "letter.txt");
        Files.write(doc.toPath(), StorageTestSupport.TEXT.getBytes("UTF-8"));
        // the setting "convert office documents to PDF"
        MainActivity.stateFlags |= 0x100000;
        main.openItem(doc, null, doc.length(), doc.lastModified());
        // Fetched before waiting: it names where the PDF for this file, extension, length and time
        // is kept, and the background job fills it.
        File pdf = ArchiveLoader.getConvertedFile(main, android.net.Uri.fromFile(doc), "txt", doc.length(), doc.lastModified());
        // done once the copy uploaded for the conversion is removed again
        assertTrue(waitUntil(() -> pdf.length() > 0 && new File(root, "onedrive/me").list((d, n) -> n.startsWith("convert-")).length == 0));
        assertTrue(read(new java.io.FileInputStream(pdf)).startsWith("%PDF-"));
    }

    /** The converted PDF streamed without a length (a chunked reply) is kept, not deleted. */
    @Test
    public void documentConvertsToPdfWhenTheReplyHasNoLength() throws Exception {
        // Forwards each request to the Graph server with the same method, Authorization header and
        // body.
        com.sun.net.httpserver.HttpServer proxy = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + graphPort + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            c.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            // Codes of 400 and above have their body on the error stream.
            java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] reply = in == null ? new byte[0] : in.readAllBytes();
            // With HttpServer, length 0 means a chunked reply and -1 means no body, so non-empty
            // replies reach the app without a length.
            ex.sendResponseHeaders(code, reply.length == 0 ? -1 : 0);
            if (reply.length > 0) ex.getResponseBody().write(reply);
            ex.close();
        });
        proxy.start();
        try {
            // Points the app at the proxy before signing in, so every Graph call goes through it.
            main.getSharedPreferences("guelga-pref", 0).edit().putString("graph_url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/v1.0").commit();
            OneDriveAuthHolder.signIn(main);
            String rs = StorageUris.RECORD_SEPARATOR;
            ArchiveLoader.addStorage("conv", "mso:///" + rs + "local-onedrive-token" + rs + OneDriveAuthHolder.UID);
            File doc = new File(main.getFilesDir(), "note.txt");
            Files.write(doc.toPath(), StorageTestSupport.TEXT.getBytes("UTF-8"));
            MainActivity.stateFlags |= 0x100000; // "convert office documents to PDF"
            main.openItem(doc, null, doc.length(), doc.lastModified());
            File pdf = ArchiveLoader.getConvertedFile(main, android.net.Uri.fromFile(doc), "txt", doc.length(), doc.lastModified());
            assertTrue(waitUntil(() -> new File(root, "onedrive/me").list((d, n) -> n.startsWith("convert-")).length == 0 && pdf.length() > 0));
            assertTrue(read(new java.io.FileInputStream(pdf)).startsWith("%PDF-"));
        } finally {
            proxy.stop(0);
        }
    }

    /** Settings → Manage backups (the menu screen's action 6). */
    android.app.Dialog backupMenu() {
        // Request code 11 with action 6 is how the menu screen's result opens the backups menu;
        // the dialog is then read from the latest shown.
        main.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("action", 6));
        return FileOpsJobsTest.dialog();
    }

    @Test
    public void settingsBackUpToDriveAndRestore() throws Exception {
        // Sets the Drive account and token so runBackup uploads without asking to sign in.
        MainActivity.updateBackupAccount(main, ACCOUNT, "local-drive-token");
        assertNotNull(MainActivity.backupAccount);
        MainActivity.favorites = "Books\t/books";
        main.runBackup(true, null);
        // The backup lands in the account's folder under a subfolder named after the app.
        File backup = new File(root, "gdrive/me/" + main.getString(StringIds.app_name) + "/" + ActivityTracker.backupFileName);
        // the upload ends with its message
        assertTrue(waitUntil(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                    && MainScreenTest.texts(d.getWindow().getDecorView()).contains(main.getString(StringIds.backup_suc2));
        }));
        assertTrue(backup.length() > 0);
        // Reading the remote file back through the app must give the same bytes the server stored.
        assertEquals(new String(Files.readAllBytes(backup.toPath()), "UTF-8"),
                read(ActivityTracker.openRemoteStream(main, ActivityTracker.backupFileName)));

        // a setting changed after the backup returns to its backed-up value: Remote restore → Settings
        MainActivity.favorites = null;
        // Saves the cleared favourites, so the restore has to bring "Books\t/books" back into the
        // preferences.
        MainActivity.saveSettings(main);
        android.app.Dialog menu = backupMenu();
        // Item 3 is remote restore; in the next list item 0 picks settings, and the start dialog's
        // description begins with restorestart.
        FileOpsJobsTest.choose(menu, 3);
        android.app.Dialog kinds = FileOpsJobsTest.nextDialog(menu, R.id.mylist);
        FileOpsJobsTest.choose(kinds, 0);
        android.app.Dialog start = FileOpsJobsTest.nextDialog(kinds, R.id.bg3);
        assertTrue(((android.widget.TextView) start.findViewById(R.id.desc)).getText().toString().startsWith(main.getString(StringIds.restorestart)));
        FileOpsJobsTest.tap(start, R.id.bg3);
        assertTrue(waitUntil(() -> "Books\t/books".equals(main.getSharedPreferences("guelga-pref", 0).getString("favorites", null))));
    }

    @Test
    public void remoteRestoreSignInAsksToRestoreAndKeepsTheBackup() throws Exception {
        File backup = new File(root, "gdrive/me/" + main.getString(StringIds.app_name) + "/" + ActivityTracker.backupFileName);
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), "the backup to restore".getBytes("UTF-8"));
        // No account yet, so remote restore first shows the sign-in information dialog.
        MainActivity.backupAccount = null;
        android.app.Dialog menu = backupMenu();
        FileOpsJobsTest.choose(menu, 3); // remote restore, no account yet
        android.app.Dialog info = FileOpsJobsTest.nextDialog(menu, R.id.bg3);
        FileOpsJobsTest.tap(info, R.id.bg3); // sign in
        android.app.Dialog ask = FileOpsJobsTest.nextDialog(info, R.id.bg3);
        assertTrue(((android.widget.TextView) ask.findViewById(R.id.desc)).getText().toString().startsWith(main.getString(StringIds.will_restore)));
        FileOpsJobsTest.tap(ask, R.id.bg3);
        FileOpsJobsTest.nextDialog(ask, R.id.mylist); // the restore types
        // After sign-in and the restore prompt, the existing backup file is still unchanged.
        assertEquals("the backup to restore", new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
    }

    @Test
    public void backupFolderKeepsItsNameFromSignInToSignIn() throws Exception {
        // Signs in twice with the account cleared each time; the second sign-in must reuse the
        // backup folder, not add another.
        for (int i = 0; i < 2; i++) {
            MainActivity.backupAccount = null;
            android.app.Dialog menu = backupMenu();
            FileOpsJobsTest.choose(menu, 2); // remote backup, no account yet
            FileOpsJobsTest.tap(FileOpsJobsTest.nextDialog(menu, R.id.bg3), R.id.bg3); // sign in
            assertTrue(waitUntil(() -> MainActivity.backupAccount != null));
        }
        java.util.List<String> folders = java.util.Arrays.asList(new File(root, "gdrive/me").list((d, n) -> new File(d, n).isDirectory()));
        assertTrue(folders.toString(), folders.contains(main.getString(StringIds.app_name)));
        assertEquals(folders.toString(), 3, folders.size()); // docs, pics and the backup folder
    }

    @Test
    public void officeDocumentConvertsToPdfThroughOneDrive() throws Exception {
        OneDriveAuthHolder.signIn(main);
        String rs = StorageUris.RECORD_SEPARATOR;
        ArchiveLoader.addStorage("conv", "mso:///" + rs + "local-onedrive-token" + rs + OneDriveAuthHolder.UID);
        File doc = new File(main.getFilesDir(), "letter.docx");
        // Apache POI writes a two-paragraph docx; try-with-resources closes both before the file
        // is opened.
        try (org.apache.poi.xwpf.usermodel.XWPFDocument letter = new org.apache.poi.xwpf.usermodel.XWPFDocument();
             java.io.OutputStream out = new java.io.FileOutputStream(doc)) {
            letter.createParagraph().createRun().setText("Dear reader,");
            letter.createParagraph().createRun().setText("the second paragraph.");
            letter.write(out);
        }
        MainActivity.stateFlags |= 0x100000; // "convert office documents to PDF"
        main.openItem(doc, null, doc.length(), doc.lastModified());
        File pdf = ArchiveLoader.getConvertedFile(main, android.net.Uri.fromFile(doc), "docx", doc.length(), doc.lastModified());
        assertTrue(waitUntil(() -> pdf.length() > 0 && new File(root, "onedrive/me").list((d, n) -> n.startsWith("convert-")).length == 0));
        String body = read(new java.io.FileInputStream(pdf));
        // Each paragraph is drawn by its own text operator in the PDF.
        assertTrue(body, body.startsWith("%PDF-") && body.contains("(Dear reader,) Tj") && body.contains("(the second paragraph.) Tj"));
    }

    /** Signs the stand-in OneDrive account in, as the add flow does. */
    static class OneDriveAuthHolder {
        /**
         * The fixed user id placed as the user field of the OneDrive records built above.
         */
        static final String UID = "00000000-0000-0000-1234-56789abcdef0";

        static void signIn(MainActivity main) {
            my.onedrive.OneDriveAuth.acquireTokenAsync(main, false);
            // Waiting pops the started sign-in screen from the queue, so a later started() call
            // does not see it.
            waitUntil(() -> shadowOf(main).getNextStartedActivityForResult() != null);
        }
    }
}
