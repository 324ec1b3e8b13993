/*
 * Robolectric UI tests that drive MainActivity's file operations through real clicks on its
 * buttons, row menus and dialogs, then check the files on disk. Many steps show their dialog from
 * background work. dialog() idles the main looper and takes the latest dialog, while nextDialog
 * polls until a different dialog holding a given view is showing. Disk results are awaited with
 * waitFor, not fixed sleeps. MainActivity keeps its state in static fields that outlive one test
 * in the same process, so setUp resets them through freshStart, and tests that change others put
 * them back.
 */
package my.download;

import static my.download.StorageTestSupport.idle;
import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The file operations of the main screen, each started from MainActivity's buttons, item menus
 * and menu, on folders and files made for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOpsJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Order 1 puts OwnWork inside the TemporaryFolder rule, so the temporary folders exist for all
     * of its work.
     */
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    static File write(File f, String text) throws Exception {
        // The text is stored as UTF-8 bytes and the written file is returned, so a test can create
        // and keep a file in one line.
        return ImageFixtures.write(f, text.getBytes("UTF-8"));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Idling first lets posted work that opens a dialog run. The latest dialog may be an older one
     * still on record, which is why nextDialog checks identity.
     */
    static Dialog dialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    /** Waits for a new dialog holding view id, other than previous. */
    static Dialog nextDialog(Dialog previous, int id) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Without the d != previous check, the dialog just tapped could match at once, since
            // it can stay the latest one after opening the next.
            return d != null && d != previous && d.isShowing() && d.findViewById(id) != null;
        });
        // The latest dialog is read again after the wait, so it is the one checked unless yet
        // another dialog opens in between.
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog d, int id) {
        // A missing id here fails with a NullPointerException rather than an assertion.
        d.findViewById(id).performClick();
        idle();
    }

    /** Picks row pos of the list dialog on top. */
    static void choose(Dialog d, int pos) {
        ListView list = d.findViewById(R.id.mylist);
        // The row view is passed as null and the id equals the position, so this only works with
        // listeners that read the position.
        list.performItemClick(null, pos, pos);
        idle();
    }

    /**
     * A fresh process on a phone where all-files access was allowed and the first-run setup and
     * help were done; home is the home folder.
     */
    static void freshStart(File home) {
        MainActivity.fileTreeCache = null;
        MainActivity.hasFilesTab = false;
        MainActivity.cutMode = false;
        MainActivity.hasSearchTab = false;
        MainActivity.lastTitle = null; // the day's first start of the process runs the daily work
        // Resetting lastTitle before the shared fresh start makes each test's first MainActivity
        // run its start-of-day work as a new process would.
        StorageTestSupport.freshStart(home);
    }

    @org.junit.Before
    public void setUp() throws Exception {
        // Each test gets its own new home folder, so no files carry over between tests.
        freshStart(tmp.newFolder("home"));
    }

    MainActivity main() throws Exception {
        // setup() takes the activity through create, start and resume, and idle() then runs the
        // work those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void open(File dir) throws Exception {
        MainActivity.browser.openFolder(dir);
        // The folder counts as open only when currentItem is dir and the list has one item per
        // entry on disk. A null dir.list() counts as zero, and currentItem must be a File or the
        // cast throws.
        waitFor(() -> MainActivity.currentItem != null
                && dir.getAbsolutePath().equals(((java.io.File) MainActivity.currentItem).getAbsolutePath())
                && MainActivity.browser.getItems().size() == (dir.list() == null ? 0 : dir.list().length));
    }

    /** Long-presses the row of the main list that shows file. */
    static void longPress(MainActivity main, File file) throws Exception {
        // The browser is a Fragment, and its RecyclerView is looked up in the fragment's view.
        RecyclerView list = ((androidx.fragment.app.Fragment) MainActivity.browser).getView().findViewById(R.id.recycleview);
        waitFor(() -> {
            // Robolectric does not lay out views alone, so the list is measured and laid out on a
            // 1080 by 1920 screen on each poll until rows are bound.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The adapter position maps the on-screen row to its item in the browser's list.
            int pos = list.getChildAdapterPosition(row);
            if (((app.storage.StorageFile) MainActivity.browser.getItems().get(pos)).getAbsolutePath().equals(file.getAbsolutePath())) {
                row.performLongClick();
                idle();
                return;
            }
        }
        // Only rows laid out within the 1920 pixel height are searched, so files further down the
        // list are not found.
        throw new AssertionError("no row for " + file);
    }

    @Test
    public void newFolderIsMadeWhileEmptyOrTakenNamesAreRefused() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        new File(dir, "taken").mkdir();
        open(dir);

        main.findViewById(R.id.createf).performClick();
        Dialog d = dialog();
        EditText name = d.findViewById(R.id.newname);
        TextView warn = d.findViewById(R.id.warntext);
        name.setText("");
        // An empty name leaves the dialog open with the invalidfolder warning.
        tap(d, R.id.bg3);
        assertEquals(main.getString(R.string.invalidfolder), warn.getText().toString());
        name.setText("taken");
        tap(d, R.id.bg3);
        // A name already in the folder gives a separate warning, and the dialog stays up.
        assertEquals(main.getString(R.string.invalidfolder3), warn.getText().toString());
        assertTrue(d.isShowing());

        name.setText("new one");
        // The name contains a space and is still accepted, so the dialog closes and the folder is
        // made.
        tap(d, R.id.bg3);
        assertFalse(d.isShowing());
        assertTrue(new File(dir, "new one").isDirectory());
        assertEquals(main.getString(R.string.foldercreated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileIsRenamedFromItsItemMenu() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        File f = write(new File(dir, "notes.txt"), "hello");
        write(new File(dir, "taken.txt"), "x");
        open(dir);

        longPress(main, f);
        Dialog menu = dialog();
        choose(menu, 1); // rename
        Dialog d = nextDialog(menu, R.id.newname);
        EditText name = d.findViewById(R.id.newname);
        // The typed name keeps the old extension, so "taken" collides with taken.txt. The next
        // name, "memo", becomes memo.txt.
        name.setText("taken");
        tap(d, R.id.bg3);
        assertEquals(main.getString(R.string.invalidfile3), ((TextView) d.findViewById(R.id.warntext)).getText().toString());
        name.setText("memo");
        tap(d, R.id.bg3);
        File renamed = new File(dir, "memo.txt");
        // The rename runs in the background, so the test waits for both the new and the old name.
        waitFor(() -> renamed.exists() && !f.exists());
        assertEquals("hello", read(renamed));
    }

    @Test
    public void selectedFilesAreCopiedAndANameConflictAsksToOverwrite() throws Exception {
        MainActivity main = main();
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        File a = write(new File(src, "a.txt"), "new a"), b = write(new File(src, "b.txt"), "b");
        write(new File(dst, "a.txt"), "old a");
        open(src);
        // The third argument picks the operation for the selection. The cut test shows 3 reaching
        // fileTreeCache.mode, and this test uses 2 for copy.
        MainActivity.browser.onItemAction(0, null, 2);
        MainActivity.browser.selectFiles(Arrays.asList(a, b));

        main.findViewById(R.id.copyall).performClick();
        Dialog confirm = dialog();
        tap(confirm, R.id.bg3); // into the clipboard
        // Confirming puts both ticked files into the static fileTreeCache, which paste reads
        // later.
        assertNotNull(MainActivity.fileTreeCache);
        assertEquals(2, MainActivity.fileTreeCache.items.size());

        open(dst);
        main.findViewById(R.id.pasteall).performClick();
        // confirm is passed as the previous dialog because it may still be the latest one
        // recorded.
        Dialog conflict = nextDialog(confirm, R.id.bg3);
        // The conflict dialog's description names the clashing file, a.txt.
        assertTrue(((TextView) conflict.findViewById(R.id.desc)).getText().toString().contains("a.txt"));
        tap(conflict, R.id.bg3); // overwrite
        // a.txt in dst now has the source text, and b.txt, which had no conflict, was copied too.
        waitFor(() -> "new a".equals(read(new File(dst, "a.txt"))) && new File(dst, "b.txt").exists());
        // A copy leaves both source files in place.
        assertTrue(a.exists() && b.exists());
    }

    @Test
    public void cutFilesMoveIntoAnotherFolder() throws Exception {
        MainActivity main = main();
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        File a = write(new File(src, "a.txt"), "a");
        open(src);
        MainActivity.browser.onItemAction(0, null, 3);
        MainActivity.browser.selectFiles(Arrays.asList(a));

        main.findViewById(R.id.cutall).performClick();
        Dialog confirm = dialog();
        tap(confirm, R.id.bg3);
        // Cut is stored as mode 3 in the clipboard, which makes paste move the files instead of
        // copying them.
        assertEquals(3, MainActivity.fileTreeCache.mode);
        open(dst);
        main.findViewById(R.id.pasteall).performClick();
        tap(nextDialog(confirm, R.id.bg3), R.id.bg3); // the size summary: run
        // Moving means the file appears in dst and leaves src.
        waitFor(() -> new File(dst, "a.txt").exists() && !a.exists());
        assertEquals("a", read(new File(dst, "a.txt")));
    }

    @Test
    public void selectedFilesAreDeletedForGood() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        File a = write(new File(dir, "a.txt"), "a"), b = write(new File(dir, "b.txt"), "b"), c = write(new File(dir, "c.txt"), "c");
        open(dir);
        // Operation 0 starts a selection that ends in delete.
        MainActivity.browser.onItemAction(0, null, 0);
        MainActivity.browser.selectFiles(Arrays.asList(a, b));

        main.findViewById(R.id.deleteall).performClick();
        tap(dialog(), R.id.bg3);
        // The test also waits for hasFilesTab to turn false before it checks the rest.
        waitFor(() -> !a.exists() && !b.exists() && !MainActivity.hasFilesTab);
        assertTrue(c.exists());
        // The recycle folder must be missing or empty, since this delete skips the bin.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".maru_recycle/" ).exists()
                && new File(Environment.getExternalStorageDirectory(), ".maru_recycle").list().length > 0);
        main.findViewById(R.id.goparent).performClick(); // the selection ended with the delete: Up works
        // The parent folder opening shows that Up works again after the delete.
        waitFor(() -> dir.getParent().equals(((File) MainActivity.currentItem).getPath()));
    }

    @Test
    public void afterCopyIsRunTheTargetFolderOpensFromItsRowAndPasteCopiesEveryTickedFile() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs"), dst = new File(dir, "dst");
        dst.mkdir();
        File a = write(new File(dir, "a.txt"), "a"), b = write(new File(dir, "b.txt"), "b");
        open(dir);
        longPress(main, a);
        Dialog menu = dialog();
        choose(menu, 3); // copy: the row is ticked
        View list = ((androidx.fragment.app.Fragment) MainActivity.browser).getView();
        // While a selection is active, tapping b.txt's row ticks it instead of opening it.
        MainScreenTest.row(list, "b.txt").performClick(); // and b's too
        idle();
        main.findViewById(R.id.copyall).performClick();
        // menu is the previous dialog here because the confirm dialog is the first to open after
        // it.
        Dialog confirm = nextDialog(menu, R.id.bg3);
        tap(confirm, R.id.bg3); // run
        MainScreenTest.row(list, "dst").performClick(); // a tap opens the folder, as the selection ended
        waitFor(() -> dst.getPath().equals(((File) MainActivity.currentItem).getPath()));
        main.findViewById(R.id.pasteall).performClick();
        // The paste works on both ticked files, even though the folder was changed by a row tap.
        tap(nextDialog(confirm, R.id.bg3), R.id.bg3); // the size summary: run
        waitFor(() -> new File(dst, "a.txt").exists() && new File(dst, "b.txt").exists());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the reader measures its text
    public void aFileClosedAtItsEndGoesToTheRecycleBinWhenItsBoxIsTicked() throws Exception {
        MainActivity main = main();
        File f = write(new File(tmp.newFolder("docs"), "short.txt"), "one line\n");
        // This file lists what was moved to the recycle bin. It is deleted first so a record left
        // by an earlier run cannot pass the check below.
        File list = new File(Environment.getExternalStorageDirectory(), ".maru_recycle.txt");
        list.delete();
        // openFileEntry starts TextViewActivity through an intent. The test takes that intent and
        // builds the reader from it.
        main.openFileEntry(f, null, false, 0, 0, null);
        TextViewActivity reader = TextReaderJobsTest.showReader(
                Robolectric.buildActivity(TextViewActivity.class, shadowOf(main).getNextStartedActivity()));

        reader.nextButton.performClick(); // past the last page: close, or set up what the end does
        Dialog ask = dialog();
        // bg5 leads to the list of end actions rather than closing the reader.
        tap(ask, R.id.bg5);
        Dialog actions = nextDialog(ask, R.id.mylist);
        choose(actions, 3); // delete and close
        Dialog prompt = nextDialog(actions, R.id.bg4);
        tap(prompt, R.id.bg4); // delete
        Dialog sure = nextDialog(prompt, R.id.showagain);
        ((CheckBox) sure.findViewById(R.id.showagain)).setChecked(true); // keep it in the recycle bin
        tap(sure, R.id.bg3);
        // The file is gone and the bin's list file has been written.
        waitFor(() -> !f.exists() && list.exists());
        // The list stores the original path as a tab-delimited field.
        assertTrue(read(list).contains("\t" + f.getAbsolutePath() + "\t"));
        // Ticking the box is saved as showdelete2 = 1 in the preferences.
        assertEquals(1, main.getSharedPreferences("guelga-pref", 0).getInt("showdelete2", 0));
        MainActivity.endAction = 0; // as a fresh process has it
    }

    @Test
    public void recycleBinListsTrashRestoresOneAndPurgesTheRest() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        File a = write(new File(dir, "a.txt"), "a"), b = write(new File(dir, "b.txt"), "b");
        // The bin list is removed first so only the two files trashed here are listed.
        new File(Environment.getExternalStorageDirectory(), ".maru_recycle.txt").delete();
        // Trashing moves each file into the bin at once, as the check after the second call shows.
        RecyclerBinActivity.trashInBackground(main, a, null);
        Thread.sleep(5); // distinct deletion times
        RecyclerBinActivity.trashInBackground(main, b, null);
        assertFalse(a.exists() || b.exists());

        RecyclerBinActivity bin = openBin(main, 2);
        RecyclerView list = bin.findViewById(R.id.list);
        // newest first: b, then a; restore b
        ((CheckBox) list.getChildAt(0).findViewById(R.id.chk)).setChecked(true);
        // bg3 restores the ticked rows, here only b.
        bin.findViewById(R.id.bg3).performClick();
        waitFor(() -> b.exists());
        assertEquals("b", read(b));
        // The restored row leaves the bin's list, leaving a.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // The list is laid out again after its adapter changed, so the check-all click reaches
        // rows that are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ((CheckBox) bin.findViewById(R.id.chkall)).performClick();
        // bg4 with every row ticked purges them once the dialog below is confirmed.
        bin.findViewById(R.id.bg4).performClick();
        tap(dialog(), R.id.bg3);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(a.exists());
        // Purging deletes the trash copies, so the recycle folder ends up empty and a is not
        // restored.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), ".maru_recycle").list().length);
    }

    /** Opens the recycle bin from the menu (cache and trash, then trash) once it lists count files, its list laid out. */
    private static RecyclerBinActivity openBin(MainActivity main, int count) throws Exception {
        // The menu's choice comes back through onActivityResult with request 11, and action 14 is
        // the cache-and-trash entry.
        main.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("action", 14));
        tap(dialog(), R.id.bg5);
        // The intent MainActivity started for the bin is taken and used to build the activity.
        Intent started = StorageTestSupport.nextStarted(main, RecyclerBinActivity.class);
        RecyclerBinActivity bin = Robolectric.buildActivity(RecyclerBinActivity.class, started).setup().get();
        RecyclerView list = bin.findViewById(R.id.list);
        // The adapter is filled in the background, so the test waits until it reports count rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return bin;
    }

    @Test
    public void aRestorePausedAfterAFailureLeavesNoUnchosenRowTicked() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        File[] f = new File[4];
        new File(Environment.getExternalStorageDirectory(), ".maru_recycle.txt").delete();
        for (int i = 0; i < 4; i++) {
            f[i] = write(new File(dir, "f" + i + ".txt"), "f" + i);
            RecyclerBinActivity.trashInBackground(main, f[i], null);
            Thread.sleep(5); // distinct deletion times
        }
        RecyclerBinActivity bin = openBin(main, 4);
        RecyclerView list = bin.findViewById(R.id.list);
        Dialog choice = ShadowDialog.getLatestDialog();
        // newest first: f3, f2, f1, f0; tick f3, f2 and f1, and f2's trash copy is gone
        for (int i = 0; i < 3; i++) ((CheckBox) list.getChildAt(i).findViewById(R.id.chk)).setChecked(true);
        // The test takes the third record of the bin list as f2's, which holds when records follow
        // trash order. The record's second field is the trash copy, and deleting it makes f2's
        // restore fail.
        new File(read(new File(Environment.getExternalStorageDirectory(), ".maru_recycle.txt")).split("\n")[2].split("\t")[1]).delete();
        bin.findViewById(R.id.bg3).performClick();
        // Restoring f3 works and f2 fails, which opens a dialog whose bg5 button pauses the
        // restore.
        Dialog failed = nextDialog(choice, R.id.bg5);
        tap(failed, R.id.bg5); // pause: f3 was restored
        // Only f3 came back, so three rows remain: f2, f1 and f0.
        waitFor(() -> f[3].exists() && list.getAdapter().getItemCount() == 3);

        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // After re-layout, row 2 is f0. Its box must stay clear even though the paused run moved
        // rows around.
        assertFalse(((CheckBox) list.getChildAt(2).findViewById(R.id.chk)).isChecked()); // f0 was never chosen
    }

    @Test
    public void aFolderIsPickedInSelectDirActivity() throws Exception {
        File root = tmp.newFolder("root");
        File target = new File(root, "target");
        target.mkdirs();
        // The "file" extra gives the picker its starting folder, which holds only target.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SelectDirActivity.class).putExtra("file", root.getAbsolutePath());
        SelectDirActivity picker = Robolectric.buildActivity(SelectDirActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.list);
        // The folder is listed in the background, so the test waits for its single row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Tapping the row enters target, and the path label shows it.
        list.getChildAt(0).performClick();
        idle();
        assertEquals(target.getAbsolutePath(), ((TextView) picker.findViewById(R.id.currpath_name2)).getText().toString());
        // bg30 confirms the shown folder and returns it under the "home" extra.
        picker.findViewById(R.id.bg30).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(target.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("home"));
    }

    @Test
    public void theExtensionFilterHidesOtherFiles() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("mixed");
        write(new File(dir, "a.txt"), "a");
        write(new File(dir, "b.zip"), "b");
        open(dir);
        // fileFilter is static and would hide files in later tests, so the finally block restores
        // it.
        int saved = MainActivity.fileFilter;
        try {
            main.findViewById(R.id.options).performClick();
            Dialog view = dialog();
            choose(view, 1); // extension filter
            Dialog filter = nextDialog(view, R.id.mylist);
            ListView rows = filter.findViewById(R.id.mylist);
            for (int i = 0; i < rows.getCount(); i++) { // text only
                // Each row is built fresh from the adapter, so its box shows the current state. A
                // row is toggled only when its state differs from "row 0 alone ticked".
                View row = rows.getAdapter().getView(i, null, rows);
                if (((CheckBox) row.findViewById(R.id.chk)).isChecked() != (i == 0)) rows.performItemClick(row, i, i);
            }
            tap(filter, R.id.bg3);
            // With only the first filter row ticked, b.zip is hidden and a.txt alone is listed.
            waitFor(() -> MainActivity.browser.getItems().size() == 1);
            assertEquals("a.txt", ((app.storage.StorageFile) MainActivity.browser.getItems().get(0)).name());
        } finally {
            MainActivity.fileFilter = saved;
        }
    }

    /** The folder's item menu, Add a bookmark, the name typed and OK: the name dialog. */
    private static Dialog nameBookmark(MainActivity main, File folder, String text) throws Exception {
        longPress(main, folder);
        Dialog menu = dialog();
        choose(menu, 2); // add a bookmark
        Dialog name = nextDialog(menu, R.id.newname);
        ((EditText) name.findViewById(R.id.newname)).setText(text);
        tap(name, R.id.bg3);
        // The name dialog is returned so callers can check whether it closed or shows a warning.
        return name;
    }

    @Test
    public void aFolderBookmarkIsAddedFromItsItemMenuAndOpensFromHome() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        File books = new File(dir, "books");
        books.mkdirs();
        write(new File(books, "a.txt"), "a");
        // Clearing favorites makes the string checked below hold only this bookmark.
        MainActivity.favorites = null;
        open(dir);

        Dialog name = nameBookmark(main, books, "Books");
        // A bookmark is stored as its name, a tab and the folder's absolute path.
        assertEquals("Books\t" + books.getAbsolutePath(), MainActivity.favorites);
        // The same string is also saved to the preferences right away.
        assertEquals(MainActivity.favorites, main.getSharedPreferences("guelga-pref", 0).getString("favorites", null));

        main.findViewById(R.id.home).performClick();
        Dialog guide = dialog();
        if (guide.findViewById(R.id.mylist) == null) tap(guide, R.id.bg3); // the one-time guide
        Dialog list = nextDialog(name, R.id.mylist);
        // The home list has two rows, and the new bookmark is at position 1.
        assertEquals(2, ((ListView) list.findViewById(R.id.mylist)).getCount());
        choose(list, 1);
        waitFor(() -> books.getAbsolutePath().equals(((File) MainActivity.currentItem).getAbsolutePath()));
    }

    @Test
    public void homeIsRefusedAsTheFirstShortcutName() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        File books = new File(dir, "books");
        books.mkdirs();
        MainActivity.favorites = null;
        open(dir);

        Dialog name = nameBookmark(main, books, main.getString(R.string.gohome));
        // The home label's own text is refused as a bookmark name with invalidname4. The dialog
        // stays open and favorites stays empty.
        assertEquals(main.getString(R.string.invalidname4), ((TextView) name.findViewById(R.id.warntext)).getText().toString());
        assertTrue(name.isShowing());
        assertEquals(null, MainActivity.favorites);
    }

    @Test
    public void aFolderAZipAndAPictureAreDeletedFromTheirItemMenus() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        File books = new File(dir, "books");
        write(new File(books, "a.txt"), "a");
        write(new File(books, "b.txt"), "b");
        // A folder with files, a zip and a picture each go through the same menu steps, so each
        // kind is checked for deletion.
        File zip = ImageFixtures.zip(new File(dir, "pages.zip"));
        File png = ImageFixtures.write(new File(dir, "p.png"), ImageFixtures.page(0));
        open(dir);

        for (File f : new File[]{books, zip, png}) {
            longPress(main, f);
            Dialog menu = dialog();
            choose(menu, 0); // delete: with several-file selection on, the row is ticked
            main.findViewById(R.id.deleteall).performClick();
            // Confirming the delete removes the item from the disk and its row from the list, and
            // the loop waits for both.
            tap(nextDialog(menu, R.id.bg3), R.id.bg3);
            waitFor(() -> !f.exists() && !StorageTestSupport.names(MainActivity.browser.getItems()).contains(f.getName()));
        }
    }

    @Test
    public void anotherAppIsAddedToTheStorageBar() throws Exception {
        android.content.pm.PackageInfo notes = new android.content.pm.PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // The app is installed with a label and an icon in the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(notes.packageName, new android.graphics.drawable.ColorDrawable(0xff3366cc));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(notes.packageName);
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = notes.packageName;
        ri.activityInfo.name = "org.example.notes.Main";
        // A launcher match is registered for the app, so it shows up among the apps the storage
        // bar can add.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, ri);
        MainActivity main = main();
        // remoteInfo is cleared after startup, so the value checked later comes from this addition
        // alone.
        MainActivity.remoteInfo = null;

        main.findViewById(R.id.storagebtn).performClick();
        Dialog ask = dialog();
        tap(ask, R.id.bg4); // downloaded apps
        Dialog apps = nextDialog(ask, R.id.dlist);
        ListView rows = apps.findViewById(R.id.dlist);
        int pos = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by their label, and pos stays -1 if no row reads Notes.
            if ("Notes".equals(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.label)).getText().toString())) pos = i;
        }
        rows.performItemClick(null, pos, pos);
        idle();
        // The toast is the addotherapp2 text with {0} replaced by the app's label.
        assertEquals(main.getString(R.string.addotherapp2).replace("{0}", "Notes"), ShadowToast.getTextOfLatestToast());
        assertEquals("Notes\tapp://org.example.notes", MainActivity.remoteInfo);
        android.view.ViewGroup bar = main.findViewById(R.id.storages);
        boolean shown = false;
        // The app's label must appear as one of the storage bar's buttons.
        for (int i = 0; i < bar.getChildCount(); i++) shown |= "Notes".equals(((TextView) bar.getChildAt(i)).getText().toString());
        assertTrue(shown);
        assertFalse(apps.isShowing());
    }

    @Test
    public void aTextIsDividedIntoTwoFilesFromItsItemMenu() throws Exception {
        MainActivity main = main();
        File dir = tmp.newFolder("docs");
        StringBuilder text = new StringBuilder();
        // Four hundred numbered lines make a text long enough to split, with a known content to
        // check against.
        for (int i = 1; i <= 400; i++) text.append("Line ").append(i).append(" of the long text.\n");
        File f = write(new File(dir, "long.txt"), text.toString());
        open(dir);

        longPress(main, f);
        Dialog menu = dialog();
        choose(menu, 4); // divide
        Dialog parts = nextDialog(menu, R.id.mylist);
        choose(parts, 0); // in two
        Dialog task = nextDialog(parts, R.id.pro);
        tap(task, R.id.bg3); // run
        // The job is done when its yes button changes to the openfile text.
        waitFor(() -> main.getString(R.string.openfile).equals(((TextView) task.findViewById(R.id.yes)).getText().toString()));
        // Every file in the folder other than the source is one of the parts.
        File[] made = dir.listFiles((d, n) -> !n.equals("long.txt"));
        // The parts are sorted by path, so the first part is read first.
        Arrays.sort(made);
        assertEquals(2, made.length);
        assertEquals(text.toString(), read(made[0]) + "\n" + read(made[1]) + "\n"); // parts end without a line break
        assertTrue(f.exists());
        assertEquals(0, main.getCacheDir().list((d, n) -> n.matches("\\.\\d+")).length); // the UTF-8 copy made for the split is gone
    }

    @Test
    public void settingsAreBackedUpToALocalFileAndRestored() throws Exception {
        MainActivity main = main();
        File books = tmp.newFolder("books");
        // A known bookmark is set so the backup holds a value that can be checked after the
        // restore.
        MainActivity.favorites = "Books\t" + books.getAbsolutePath();
        File backup = new File(Environment.getExternalStorageDirectory(), ActivityTracker.backupFileName);
        // The backup file is deleted so the existence check below can only pass through this run's
        // backup.
        backup.delete();

        // menu: backup and restore, then back up
        main.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("action", 6));
        Dialog menu = dialog();
        choose(menu, 0);
        Dialog confirm = nextDialog(menu, R.id.bg3);
        tap(confirm, R.id.bg3);
        waitFor(() -> backup.exists());
        assertTrue(backup.length() > 0);

        MainActivity.favorites = null;
        // Saving with favorites cleared removes the bookmark from the preferences, so only the
        // restore can bring it back.
        MainActivity.saveSettings(main);
        assertEquals(null, main.getSharedPreferences("guelga-pref", 0).getString("favorites", null));

        main.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("action", 6));
        Dialog menu2 = dialog();
        choose(menu2, 1); // restore
        Dialog kinds = nextDialog(menu2, R.id.mylist);
        choose(kinds, 5); // everything
        Dialog start = nextDialog(kinds, R.id.bg3);
        tap(start, R.id.bg3);
        // The restore writes the backed-up bookmark into the preferences, and that happens in the
        // background.
        waitFor(() -> ("Books\t" + books.getAbsolutePath()).equals(main.getSharedPreferences("guelga-pref", 0).getString("favorites", null)));
    }

    @Test
    public void theCacheIsClearedFromTheMenu() throws Exception {
        MainActivity main = main();
        // A file placed in the app's cache folder must be gone once the menu's clear-cache steps
        // run.
        File cached = write(new File(main.getCacheDir(), "old-page.tmp"), "cached");

        // Action 14 opens the cache-and-trash choice. Its bg3 leads to the cache, unlike openBin,
        // which takes bg5.
        main.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("action", 14));
        Dialog choice = dialog();
        tap(choice, R.id.bg3); // cache
        Dialog temp = nextDialog(choice, R.id.bg3);
        tap(temp, R.id.bg3); // run
        Dialog sure = nextDialog(temp, R.id.bg3);
        tap(sure, R.id.bg3); // delete all
        waitFor(() -> !cached.exists());
    }
}
