package my.download;

import static my.download.StorageTestSupport.press;
import static my.download.StorageTestSupport.start;
import static my.download.StorageTestSupport.text;
import static my.download.StorageTestSupport.type;
import static my.download.StorageTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import my.onedrive.AddFtpActivity;
import my.onedrive.AddSftpActivity;
import my.onedrive.AddSmbActivity;
import my.onedrive.AddWebDavActivity;

/**
 * The FTP, SFTP, SMB and WebDAV jobs from the main screen's add-storage menu, against real
 * servers on loopback (LocalServers): add an account in its screen (test, save; a blank name, a
 * wrong password and a taken name are refused), then browse it, open a text file and an image
 * from it and delete a file on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageNetworkTest {
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();
    static File root, work;
    static int ftp, sftp, dav, smb;

    ActivityController<MainActivity> controller;
    MainActivity main;

    @BeforeClass
    public static void servers() throws Exception {
        root = Files.createTempDirectory("net-root").toFile();
        work = Files.createTempDirectory("net-work").toFile();
        for (String p : new String[]{"ftp", "sftp", "dav", "smb"}) StorageTestSupport.makeFiles(new File(root, p));
        // the FTP server sends at most 2 MiB a second, as over a slow line, so a large file takes
        // a while to download
        ftp = LocalServers.startFtp(new File(root, "ftp"), work, 2 << 20);
        sftp = LocalServers.startSftp(new File(root, "sftp"), work);
        dav = LocalServers.startWebDav(new File(root, "dav"), work);
        smb = LocalServers.startSmb(new File(root, "smb"), new File(work, "smb"));
    }

    @AfterClass
    public static void stop() {
        LocalServers.stopAll();
    }

    @Before
    public void launch() {
        StorageTestSupport.grantAllFilesAccess();
        StorageTestSupport.pastFirstRun();
        MainActivity.remoteInfo = null;
        MainActivity.firstLaunch = false;
        MainActivity.initialized = false;
        MainActivity.multiSelect = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the first resume starts the lock screen, which closes at once without a PIN; the main
        // screen then resumes and finishes its start
        controller.pause().resume();
    }

    /** The app starts again with these accounts saved ("name\turl" lines). */
    void restartWith(String remoteInfo) {
        MainActivity.currentItem = null;
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
                .putString("remoteinfo", remoteInfo).commit();
        launch();
    }

    /** Taps the account's chip in the storage row. */
    void tapChip(String name) {
        android.view.View chip = MainScreenTest.find(main.findViewById(ViewIds.storages), name);
        assertNotNull(name, chip);
        chip.performClick();
    }

    static final String RS = app.storage.StorageUris.RECORD_SEPARATOR;

    static String ftpRecord(int port, String password) {
        return "ftp://127.0.0.1:" + port + "/" + RS + LocalServers.USER + RS + password + RS + "true" + RS + "UTF-8" + RS + "/";
    }

    /** One kind of account: the menu handler that opens its screen, and how the form is filled. */
    static class Kind {
        final Consumer<MainActivity> menu;
        final Class<? extends Activity> screen;
        final String host, user;
        final File dir;

        Kind(Consumer<MainActivity> menu, Class<? extends Activity> screen, String host, String user, File dir) {
            this.menu = menu;
            this.screen = screen;
            this.host = host;
            this.user = user;
            this.dir = dir;
        }
    }

    Kind ftpKind() {
        return new Kind(m -> m.addFtp(null), AddFtpActivity.class, "127.0.0.1:" + ftp, LocalServers.USER, new File(root, "ftp"));
    }

    Kind sftpKind() {
        return new Kind(m -> m.addSftp(null), AddSftpActivity.class, "127.0.0.1:" + sftp, LocalServers.USER, new File(root, "sftp"));
    }

    Kind smbKind() {
        return new Kind(m -> m.addSmb(null), AddSmbActivity.class, "127.0.0.1:" + smb + "/" + LocalServers.SMB_SHARE, LocalServers.smbUser(), new File(root, "smb"));
    }

    Kind davKind() {
        return new Kind(m -> m.addDav(null), AddWebDavActivity.class, "127.0.0.1:" + dav, LocalServers.USER, new File(root, "dav"));
    }

    Intent started;

    /** Opens the kind's screen from the main screen and fills the form. */
    Activity openForm(Kind k, String name, String password) {
        k.menu.accept(main);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        started = next == null ? null : next.intent;
        assertNotNull(started);
        assertEquals(k.screen.getName(), started.getComponent().getClassName());
        Activity a = start(k.screen, started);
        type(a, ViewIds.name, name);
        type(a, ViewIds.host, k.host);
        type(a, ViewIds.username, k.user);
        type(a, ViewIds.passwd, password);
        return a;
    }

    /** Presses "test connection" and returns the message it ends with. */
    String test(Activity a) {
        press(a, ViewIds.bg4);
        String connecting = a.getString(StringIds.connecting);
        waitUntil(() -> !text(a, ViewIds.log).isEmpty() && !text(a, ViewIds.log).startsWith(connecting)
                && !text(a, ViewIds.log).startsWith(a.getString(StringIds.connecting2)));
        return text(a, ViewIds.log);
    }

    /** The whole add job; returns the saved record. */
    String addAccount(Kind k, String name) {
        Activity a = openForm(k, "", LocalServers.PASSWORD);
        press(a, ViewIds.bg3);
        assertEquals(a.getString(StringIds.isempty2).replace("{0}", a.getString(StringIds.storage_name)), text(a, ViewIds.log));

        type(a, ViewIds.name, name);
        type(a, ViewIds.passwd, "wrong");
        assertEquals(a.getString(StringIds.cannotconnect_anonym2), test(a));

        type(a, ViewIds.passwd, LocalServers.PASSWORD);
        assertTrue(test(a).startsWith(a.getString(StringIds.connect_read)));

        press(a, ViewIds.bg3);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String url = shadowOf(a).getResultIntent().getStringExtra("url");
        assertEquals(url, ArchiveLoader.getStorageUrl(name));
        // back on the main screen, the new storage's folder is shown
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        StorageTestSupport.waitShown(url);
        // the path line shows the account's name and folder, no password
        assertEquals(name + ":/", text(main, ViewIds.path));
        // the main screen resumes with the new account's chip in the storage row
        controller.pause().resume();
        assertNotNull(MainScreenTest.find(main.findViewById(ViewIds.storages), name));

        // the same name again is refused
        Activity again = openForm(k, name, LocalServers.PASSWORD);
        press(again, ViewIds.bg3);
        assertEquals(again.getString(StringIds.samestorage), text(again, ViewIds.log));
        assertFalse(again.isFinishing());
        return url;
    }

    /** Browse the account shown on the main screen, open the text and the image, delete old.txt. */
    void browseOpenDelete(Kind k, String url) throws Exception {
        List<String> topNames = StorageTestSupport.names(ArchiveLoader.getStorageFile(main, url, true).listChildren(null));
        assertTrue(topNames.toString(), topNames.contains("docs") && topNames.contains("pics") && topNames.contains("old.txt"));
        StorageTestSupport.browseOpenDelete(main, url, k.dir);
    }

    @Test
    public void ftpAccount() throws Exception {
        Kind k = ftpKind();
        String url = addAccount(k, "myftp");
        // the app starts again: the saved account is in the storage list and opens from there
        MainActivity.remoteInfo = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.View button = MainScreenTest.find(main.findViewById(ViewIds.storages), "myftp");
        assertNotNull(button);
        button.performClick();
        StorageTestSupport.waitShown(url);
        browseOpenDelete(k, url);
    }

    @Test
    public void sftpAccount() throws Exception {
        Kind k = sftpKind();
        browseOpenDelete(k, addAccount(k, "mysftp"));
    }

    @Test
    public void smbAccount() throws Exception {
        Kind k = smbKind();
        browseOpenDelete(k, addAccount(k, "mysmb"));
    }

    @Test
    public void webDavAccount() throws Exception {
        Kind k = davKind();
        browseOpenDelete(k, addAccount(k, "mydav"));
    }

    @Test
    public void refusedLoginSaysSo() {
        restartWith("badftp\t" + ftpRecord(ftp, "wrong"));
        tapChip("badftp");
        assertTrue(waitUntil(() -> main.getString(StringIds.cannotconnect_anonym2).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertFalse(MainActivity.currentItem instanceof my.onedrive.FtpRemoteFile);
    }

    @Test
    public void eachFtpAccountListsItsOwnServer() throws Exception {
        File other = StorageTestSupport.makeFiles(Files.createTempDirectory("net-other").toFile());
        Files.write(new File(other, "only-here.txt").toPath(), new byte[]{1});
        String a = ftpRecord(ftp, LocalServers.PASSWORD), b = ftpRecord(LocalServers.startFtp(other, Files.createTempDirectory("net-other-work").toFile()), LocalServers.PASSWORD);
        restartWith("ftpa\t" + a + "\nftpb\t" + b);
        tapChip("ftpa");
        StorageTestSupport.waitShown(a);
        tapChip("ftpb");
        StorageTestSupport.waitShown(b);
        assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), "only-here.txt") != null));

        // a wrong password is refused again after a right one
        Activity form = openForm(ftpKind(), "ftpc", "wrong");
        assertEquals(form.getString(StringIds.cannotconnect_anonym2), test(form));
        type(form, ViewIds.passwd, LocalServers.PASSWORD);
        assertTrue(test(form).startsWith(form.getString(StringIds.connect_read)));
        type(form, ViewIds.passwd, "wrong");
        assertEquals(form.getString(StringIds.cannotconnect_anonym2), test(form));
    }

    /** In the account's list, long-presses the row name, takes "Delete folder" and confirms. */
    void deleteFromMenu(String name) throws Exception {
        assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), name) != null));
        MainScreenTest.row(main, name).performLongClick();
        Dialog menu = FileOpsJobsTest.dialog();
        FileOpsJobsTest.choose(menu, 0); // with several-file selection on, the row is ticked
        main.findViewById(R.id.deleteall).performClick();
        FileOpsJobsTest.tap(FileOpsJobsTest.nextDialog(menu, ViewIds.bg3), ViewIds.bg3);
    }

    @Test
    public void remoteFolderIsDeletedFromItsMenu() throws Exception {
        String[][] accounts = {
                {"delftp", ftpRecord(ftp, LocalServers.PASSWORD), "ftp"},
                {"delsftp", "ssh://127.0.0.1:" + sftp + RS + LocalServers.USER + RS + LocalServers.PASSWORD + RS + "-" + RS + "-" + RS + "/", "sftp"},
                {"delsmb", "smb://127.0.0.1:" + smb + "/" + LocalServers.SMB_SHARE + RS + LocalServers.smbUser() + RS + LocalServers.PASSWORD, "smb"},
                {"deldav", "dav://127.0.0.1:" + dav + RS + LocalServers.USER + RS + LocalServers.PASSWORD + RS + "0" + RS + "-" + RS + "-" + RS + "/", "dav"}};
        StringBuilder saved = new StringBuilder();
        for (String[] account : accounts) {
            File gone = new File(root, account[2] + "/gone");
            gone.mkdirs();
            Files.write(new File(gone, "a.txt").toPath(), new byte[]{1});
            Files.write(new File(gone, "b.txt").toPath(), new byte[]{2});
            saved.append(account[0]).append('\t').append(account[1]).append('\n');
        }
        restartWith(saved.toString().trim());
        for (String[] account : accounts) {
            tapChip(account[0]);
            StorageTestSupport.waitShown(account[1]);
            deleteFromMenu("gone");
            File gone = new File(root, account[2] + "/gone");
            assertTrue(account[0], waitUntil(() -> !gone.exists()));
        }
    }

    /** Ticks the FTP account's get.txt, copies it and pastes it into folder; gives the dialog the paste shows. */
    Dialog pasteRemoteFile(File folder) throws Exception {
        tapChip("getftp");
        assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), "get.txt") != null));
        MainScreenTest.row(main, "get.txt").performLongClick();
        Dialog menu = FileOpsJobsTest.dialog();
        FileOpsJobsTest.choose(menu, 1); // copy: the row is ticked
        main.findViewById(R.id.copyall).performClick();
        Dialog confirm = FileOpsJobsTest.nextDialog(menu, ViewIds.bg3);
        FileOpsJobsTest.tap(confirm, ViewIds.bg3); // into the clipboard
        FileOpsJobsTest.open(folder);
        main.findViewById(R.id.pasteall).performClick();
        return FileOpsJobsTest.nextDialog(confirm, ViewIds.bg3);
    }

    @Test
    public void remoteFileTickedAndCopiedIsPastedIntoALocalFolder() throws Exception {
        Files.write(new File(root, "ftp/get.txt").toPath(), "got".getBytes());
        restartWith("getftp\t" + ftpRecord(ftp, LocalServers.PASSWORD));
        File down = new File(work, "down");
        down.mkdirs();
        FileOpsJobsTest.tap(pasteRemoteFile(down), ViewIds.bg3);
        assertTrue(waitUntil(() -> new File(down, "get.txt").length() == 3));
        // copied and pasted again: the name conflict's "open when done" box, once ticked, is kept
        File away = new File(work, "away");
        away.mkdirs();
        FileOpsJobsTest.open(away);
        Dialog conflict = pasteRemoteFile(down);
        ((android.widget.CheckBox) conflict.findViewById(ViewIds.showagain)).setChecked(true);
        FileOpsJobsTest.tap(conflict, ViewIds.bg3);
        assertTrue((main.getSharedPreferences("guelga-pref", 0).getInt("fileopt2", 0) & 0x40000) != 0);
    }

    @Test
    public void remoteFolderSyncCancelledLetsTheScreenSleepAgain() throws Exception {
        showFtpFolderBigHolding("syncftp", "big.bin", 64 << 20);
        MainScreenTest.row(main, "big").performLongClick();
        Dialog menu = FileOpsJobsTest.dialog();
        FileOpsJobsTest.choose(menu, 3); // sync with the server
        Dialog ask = FileOpsJobsTest.nextDialog(menu, ViewIds.bg3);
        FileOpsJobsTest.tap(ask, ViewIds.bg3);
        // the copy's progress dialog keeps the screen on; it is cancelled at once
        Dialog progress = FileOpsJobsTest.nextDialog(ask, ViewIds.cnl);
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((main.getWindow().getAttributes().flags & keepOn) != 0);
        FileOpsJobsTest.tap(progress, ViewIds.cnl);
        assertTrue(waitUntil(() -> !progress.isShowing()));
        assertTrue(waitUntil(() -> (main.getWindow().getAttributes().flags & keepOn) == 0));
    }

    @Test
    public void largeRemoteFileCancelledWhileItDownloadsLetsTheScreenTurnOffAgain() throws Exception {
        showFtpFolderBigHolding("bigftp", "large.txt", 6 << 20);
        MainScreenTest.row(main, "big").performClick();
        assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), "large.txt") != null));
        MainScreenTest.row(main, "large.txt").performClick();
        // it downloads under the progress dialog, with the screen kept on
        assertTrue(waitUntil(() -> {
            Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(ViewIds.desc) != null
                    && ((android.widget.TextView) d.findViewById(ViewIds.desc)).getText().length() > 0;
        }));
        Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((main.getWindow().getAttributes().flags & keepOn) != 0);
        // cancelled: the dialog closes and the screen may turn off again
        progress.findViewById(ViewIds.cnl).performClick();
        assertTrue(waitUntil(() -> !progress.isShowing()));
        assertTrue(waitUntil(() -> (main.getWindow().getAttributes().flags & keepOn) == 0));
    }

    @Test
    public void sftpFolderSyncWithAFileGoneSaysItFailed() throws Exception {
        File linked = new File(root, "sftp/linked");
        linked.mkdirs();
        Files.write(new File(linked, "here.txt").toPath(), "here".getBytes());
        // a link whose file was moved away: listed, but it cannot be read
        Files.createSymbolicLink(new File(linked, "moved.txt").toPath(), new File(linked, "away.txt").toPath());
        String url = sftpRecord();
        restartWith("syncsftp\t" + url);
        try {
            tapChip("syncsftp");
            StorageTestSupport.waitShown(url);
            assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), "linked") != null));
            MainScreenTest.row(main, "linked").performLongClick();
            Dialog menu = FileOpsJobsTest.dialog();
            FileOpsJobsTest.choose(menu, 3); // sync with the server
            FileOpsJobsTest.tap(FileOpsJobsTest.nextDialog(menu, ViewIds.bg3), ViewIds.bg3);
            File copy = new File(ArchiveLoader.getStorageFile(main, url + "linked", true).getCacheFile(main), "here.txt");
            assertTrue(waitUntil(() -> copy.length() == 4));
            // the failure shows for a second before the dialog closes
            for (int i = 0; i < 100 && org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == null; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertEquals(main.getString(StringIds.syncserver_fail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } finally {
            // the app keeps its SFTP sessions for the next use of the account; the other tests start without them
            my.onedrive.RemoteFile.closeAllSessions();
        }
    }

    // the FTP account, saved under chip, lists its folder "big" holding one file of size bytes
    void showFtpFolderBigHolding(String chip, String name, int size) throws Exception {
        File big = new File(root, "ftp/big");
        big.mkdirs();
        Files.write(new File(big, name).toPath(), new byte[size]);
        String url = ftpRecord(ftp, LocalServers.PASSWORD);
        restartWith(chip + "\t" + url);
        tapChip(chip);
        StorageTestSupport.waitShown(url);
        assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), "big") != null));
    }

    static String sftpRecord() {
        return "ssh://127.0.0.1:" + sftp + RS + LocalServers.USER + RS + LocalServers.PASSWORD + RS + "-" + RS + "-" + RS + "/";
    }

    static String davRecord(String flags) {
        return "dav://127.0.0.1:" + dav + RS + LocalServers.USER + RS + LocalServers.PASSWORD + RS + flags + RS + "-" + RS + "-" + RS + "/";
    }

    @Test
    public void sftpFilesGoneFromTheServerLeaveTheAccountUsable() throws Exception {
        // the server lets a user hold four connections at a time, as many hosts do
        LocalServers.limitSftpSessions(4);
        try {
            String url = sftpRecord();
            restartWith("lostsftp\t" + url);
            tapChip("lostsftp");
            StorageTestSupport.waitShown(url);
            assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), "docs") != null));
            // files removed from the server meanwhile: four are opened, four have their size asked
            for (int i = 0; i < 4; i++) assertNull(ArchiveLoader.getStorageFile(main, url + "gone" + i + ".txt", false).openRange(0, -1));
            for (int i = 0; i < 4; i++) assertEquals(0, ArchiveLoader.getStorageFile(main, url + "lost" + i + ".txt", false).size());
            // the account still lists its folder and opens its files
            List<String> names = StorageTestSupport.names(ArchiveLoader.getStorageFile(main, url, true).listChildren(null));
            assertTrue(names.toString(), names.contains("docs") && names.contains("pics"));
            StorageTestSupport.openTextAndImage(main);
        } finally {
            LocalServers.limitSftpSessions(0);
        }
    }

    @Test
    public void webDavWithUrlEncodingOpensAFileInAFolderWithAQuestionMark() throws Exception {
        File folder = new File(root, "dav/notes?");
        folder.mkdirs();
        Files.write(new File(folder, "q?.txt").toPath(), StorageTestSupport.TEXT.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String url = davRecord("2");
        restartWith("qdav\t" + url);
        tapChip("qdav");
        StorageTestSupport.waitShown(url);
        assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), "notes?") != null));
        File copy = StorageTestSupport.openFromList(main, "notes?", "q?.txt", TextViewActivity.class);
        assertEquals(StorageTestSupport.TEXT, StorageTestSupport.read(new java.io.FileInputStream(copy)));
    }

    @Test
    public void webDavFileInTheRootKnowsItsSizeAndTime() throws Exception {
        File top = new File(root, "dav/top.txt");
        Files.write(top.toPath(), "top file".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String url = davRecord("0");
        restartWith("rootdav\t" + url);
        tapChip("rootdav");
        StorageTestSupport.waitShown(url);
        // the file as a recent-file record names it, with its size and time not known yet
        app.storage.StorageFile file = ArchiveLoader.getStorageFile(main, url + "top.txt", false);
        assertEquals(8, file.size());
        assertEquals(top.lastModified() / 1000, file.getModified() / 1000);
    }

    @Test
    public void removedAccountIsGone() {
        restartWith("keep\t" + ftpRecord(ftp, LocalServers.PASSWORD) + "\nremoved\t" + ftpRecord(ftp, "other"));
        MainScreenTest.find(main.findViewById(ViewIds.storages), "removed").performLongClick();
        FileOpsJobsTest.choose(FileOpsJobsTest.dialog(), 1); // remove storage
        FileOpsJobsTest.tap(FileOpsJobsTest.dialog(), ViewIds.bg3);
        assertNull(MainScreenTest.find(main.findViewById(ViewIds.storages), "removed"));
        // the app starts again once the removal's background work (its data, shortcuts) is done:
        // the account is gone, the other one stays
        assertTrue(waitUntil(() -> AppUtils.executor.getActiveCount() == 0 && AppUtils.executor.getQueue().isEmpty()));
        launch();
        assertNull(MainScreenTest.find(main.findViewById(ViewIds.storages), "removed"));
        assertNotNull(MainScreenTest.find(main.findViewById(ViewIds.storages), "keep"));
    }
}
