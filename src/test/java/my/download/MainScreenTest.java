package my.download;

import static my.download.FileOpsJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.storage.StorageFile;

/**
 * The start and the main screen, each job started as a user starts the program: the files page on
 * the home folder, folders, sort and view mode, the recent and search pages, the menu, help, the
 * "open the last file?" question, the first-run settings and the PIN lock; then the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();
    File home;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        write(new File(home, "notes.txt"), "first line\n");
        write(new File(home, "story.txt"), "once upon a time\n");
        new File(home, "Pictures").mkdir();
        write(new File(home, "Pictures/trip.txt"), "trip\n");
        new File(home, ".hidden").mkdir();
        // A fresh process: nothing shown yet, the first-run setup and help already done, all-files
        // access granted, as on a phone where the user allowed it.
        SettingsTest.freshStart(home);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0);
    }

    /** Lets the clock and background work run, 20 ms a step, until done holds; fails after 300 steps. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** The row of the files page whose name is text. */
    static View row(MainActivity main, String text) {
        return row(main.getWindow().getDecorView(), text);
    }

    /** The row of a list below root that shows text. */
    static View row(View root, String text) {
        View name = find(root, text);
        assertNotNull("no row " + text, name);
        View row = name;
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        return row;
    }

    static List<String> names(MainActivity main) {
        return StorageTestSupport.names(MainActivity.browser.getItems());
    }

    static String shownPath() {
        return ((StorageFile) MainActivity.currentItem).getAbsolutePath();
    }

    /**
     * Starts MainActivity as the launcher does. Its first resume starts the lock screen, which
     * closes at once without a PIN; the main screen then resumes and finishes its start.
     */
    MainActivity startMain() throws Exception {
        ActivityController<MainActivity> c = controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        Intent lock = StorageTestSupport.nextStarted(main, LockScreenActivity.class);
        assertTrue(Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get().isFinishing());
        c.pause().resume();
        waitFor(() -> MainActivity.browser != null && MainActivity.currentItem != null);
        idle();
        return main;
    }

    static void press(Activity lock, String digits) throws Exception {
        GridView pad = (GridView) lock.findViewById(ViewIds.gridview);
        for (char d : digits.toCharArray()) {
            Button key = null;
            for (int i = 0; i < pad.getChildCount(); i++) {
                View v = pad.getChildAt(i);
                if (v instanceof Button && String.valueOf(d).equals(((Button) v).getText().toString())) key = (Button) v;
            }
            assertNotNull("no key " + d, key);
            key.performClick();
        }
        idle();
    }

    // ------------------------------------------------------------------------------------- jobs

    @Test
    public void theMainScreenOpensOnTheHomeFolderAndListsItsFilesAndFolders() throws Exception {
        MainActivity main = startMain();
        assertEquals(home.getPath(), shownPath());
        List<String> shown = texts(main.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("notes.txt"));
        assertTrue(shown.contains("story.txt"));
        assertTrue(shown.contains("Pictures"));
        // the tab strip names the three pages
        assertTrue(shown.contains(main.getString(StringIds.filesystem)));
        assertTrue(shown.contains(main.getString(StringIds.recentopen)));
    }

    @Test
    public void aFolderOpensAndTheUpAndHomeButtonsGoBack() throws Exception {
        MainActivity main = startMain();
        row(main, "Pictures").performClick();
        waitFor(() -> shownPath().endsWith("Pictures"));
        waitFor(() -> names(main).contains("trip.txt"));
        main.findViewById(ViewIds.goparent).performClick();
        waitFor(() -> shownPath().equals(home.getPath()));
        row(main, "Pictures").performClick();
        waitFor(() -> shownPath().endsWith("Pictures"));
        MainActivity.stateFlags |= 0x10000; // the shortcut guide was seen before
        main.findViewById(ViewIds.home).performClick();
        waitFor(() -> shownPath().equals(home.getPath()));
    }

    @Test
    public void theSortOrderAndTheViewModeChangeTheList() throws Exception {
        MainActivity main = startMain();
        // names ascending after the folders? sort 6 keeps folders first
        assertEquals("Pictures", names(main).get(0));
        main.applyViewMode(1, MainActivity.batteryStyle); // names descending, as the sort dialog does
        waitFor(() -> names(main).indexOf("story.txt") < names(main).indexOf("notes.txt"));
        assertEquals(1, MainActivity.sortMode & 0xff);
        assertEquals(1, prefs().getInt("sort", 0) & 0xff);
        // preview mode 0 is the simple list, 9 the detailed list (PreviewChoiceDialog)
        MainActivity.sortMode &= 0xffffff;
        MainActivity.browser.reloadList(true);
        idle();
        assertTrue(((my.dorvitra.FilesystemFragmentV21) MainActivity.browser).adapter instanceof my.dorvitra.FilesystemFragmentV21.ListFileAdapter);
        MainActivity.sortMode = MainActivity.sortMode & 0xffffff | 0x9000000;
        MainActivity.browser.reloadList(true);
        idle();
        assertTrue(((my.dorvitra.FilesystemFragmentV21) MainActivity.browser).adapter instanceof my.dorvitra.FilesystemFragmentV21.DetailFileAdapter);
        assertTrue(texts(main.getWindow().getDecorView()).contains("notes.txt"));
    }

    @Test
    public void theRecentPageListsFilesOpenedBeforeAndOpensOneAgain() throws Exception {
        File notes = new File(home, "notes.txt");
        prefs().edit().putString("lastfiles", notes.getPath()).commit();
        MainActivity main = startMain();
        MainActivity.viewPager.setCurrentItem(1);
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("notes.txt"));
        row(main, "notes.txt").performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = StorageTestSupport.nextStarted(main, TextViewActivity.class);
    }

    @Test
    public void theSearchPageFindsFilesByNameUnderAFolder() throws Exception {
        write(new File(home, "Pictures/trip plan.docx"), "plan\n");
        prefs().edit().putString("searchfolder", home.getPath()).commit();
        search(startMain(), "trip");
        waitFor(() -> texts(MainActivity.searchFragment.getView()).contains("trip.txt"));
        assertFalse(texts(MainActivity.searchFragment.getView()).contains("story.txt"));
        // the office group opens like the others, below the text files
        ((androidx.recyclerview.widget.RecyclerView) MainActivity.searchFragment.getView().findViewById(R.id.list)).scrollToPosition(3);
        waitFor(() -> texts(MainActivity.searchFragment.getView()).contains("trip plan.docx"));
    }

    @Test
    public void aOneLetterSearchIsRefusedAndTheSearchFolderCanStillBeChanged() throws Exception {
        MainActivity main = startMain();
        search(main, "t");
        idle();
        main.findViewById(ViewIds.folder).performClick();
        idle();
        assertNotEquals(main.getString(StringIds.pleasestopsearch), ShadowToast.getTextOfLatestToast());
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertTrue(texts(chooser.getWindow().getDecorView()).contains(main.getString(StringIds.allfolder)));
    }

    /** Opens the search page and searches the search folder for names with text. */
    static void search(MainActivity main, String text) throws Exception {
        MainActivity.viewPager.setCurrentItem(2);
        waitFor(() -> MainActivity.searchFragment != null && main.findViewById(ViewIds.searchtext) != null);
        // the page's first layout reports the condition spinner's selection, which clears results
        idle();
        ((EditText) main.findViewById(ViewIds.searchtext)).setText(text);
        main.findViewById(ViewIds.research).performClick();
    }

    @Test
    public void aFileDeletedFromTheSearchPageLeavesTheResults() throws Exception {
        prefs().edit().putString("searchfolder", home.getPath()).commit();
        search(startMain(), "trip");
        waitFor(() -> texts(MainActivity.searchFragment.getView()).contains("trip.txt"));
        row(MainActivity.searchFragment.getView(), "trip.txt").performLongClick();
        Dialog menu = FileOpsJobsTest.dialog();
        FileOpsJobsTest.choose(menu, 0); // delete: with several-file selection on, the row is ticked
        MainActivity.instance.findViewById(R.id.deleteall).performClick();
        FileOpsJobsTest.tap(FileOpsJobsTest.nextDialog(menu, R.id.bg3), R.id.bg3);
        waitFor(() -> !texts(MainActivity.searchFragment.getView()).contains("trip.txt"));
        assertFalse(new File(home, "Pictures/trip.txt").exists());
    }

    @Test
    public void onTheSearchPageADeleteAndThenACopyEachActOnTheHitChosen() throws Exception {
        prefs().edit().putString("searchfolder", home.getPath()).commit();
        search(startMain(), "txt");
        View page = MainActivity.searchFragment.getView();
        waitFor(() -> texts(page).contains("notes.txt"));
        row(page, "notes.txt").performLongClick();
        Dialog menu = FileOpsJobsTest.dialog();
        FileOpsJobsTest.choose(menu, 0); // delete
        page.findViewById(R.id.deleteall).performClick();
        Dialog sure = FileOpsJobsTest.nextDialog(menu, R.id.bg3);
        FileOpsJobsTest.tap(sure, R.id.bg3);
        waitFor(() -> !texts(page).contains("notes.txt") && texts(page).contains("story.txt"));
        row(page, "story.txt").performLongClick();
        menu = FileOpsJobsTest.nextDialog(sure, R.id.mylist);
        FileOpsJobsTest.choose(menu, 2); // copy
        page.findViewById(R.id.copyall).performClick();
        FileOpsJobsTest.tap(FileOpsJobsTest.nextDialog(menu, R.id.bg3), R.id.bg3); // run: into the clipboard
        assertEquals(1, MainActivity.fileTreeCache.items.size());
        assertEquals(new File(home, "story.txt").getPath(), ((File) MainActivity.fileTreeCache.items.get(0)).getPath());
    }

    @Test
    public void aBookmarkRowOnTheRecentPageShowsTheBookmarkAlone() throws Exception {
        File notes = new File(home, "notes.txt"), story = new File(home, "story.txt");
        prefs().edit().putString("lastfiles", notes.getPath() + "\n" + story.getPath())
                .putString("bm-txt-" + notes.getPath(), "start,0,0 first line").commit();
        MainActivity main = startMain();
        MainActivity.viewPager.setCurrentItem(1);
        View recent = ((androidx.fragment.app.Fragment) MainActivity.recentFragment).getView();
        main.findViewById(R.id.showpath).performClick(); // each file over its folder
        waitFor(() -> texts(recent).contains("story.txt") && texts(recent).toString().contains(home.getName()));
        main.findViewById(R.id.showbookmark).performClick();
        waitFor(() -> texts(recent).contains("start,0,0 "));
        List<String> shown = texts(row(recent, "start,0,0 "));
        assertEquals(shown.toString(), 2, shown.size()); // the bookmark's place and its text
        assertTrue(texts(row(recent, "story.txt")).toString().contains(home.getName()));
    }

    @Test
    public void theMenuOpensAndItsHelpButtonShowsHelp() throws Exception {
        MainActivity main = startMain();
        main.findViewById(ViewIds.menubtn).performClick();
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(V14MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup().get();
        menu.findViewById(ViewIds.helpId).performClick();
        assertTrue(menu.isFinishing());
        shadowOf(main).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        Intent help = StorageTestSupport.nextStarted(main, HelpActivity.class);
        HelpActivity shown = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        shown.findViewById(ViewIds.close).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void theMenuTakesTheFocusBackAfterSomethingCoveredIt() throws Exception {
        MainActivity main = startMain();
        main.findViewById(ViewIds.menubtn).performClick();
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<V14MenuActivity> menu = Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup();
        menu.windowFocusChanged(false).windowFocusChanged(true); // e.g. the notification shade
        assertFalse(menu.get().isFinishing());
    }

    @Test
    public void closeOnTheMenuClosesTheApp() throws Exception {
        prefs().edit().putInt("batterstype", 0x80001 | 0x400000).commit(); // the menu shows Close
        MainActivity main = startMain();
        main.findViewById(ViewIds.menubtn).performClick();
        Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup().get();
        menu.findViewById(ViewIds.closeId).performClick();
        shadowOf(main).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLaterStartAsksToOpenTheLastFileAgain() throws Exception {
        File notes = new File(home, "notes.txt");
        prefs().edit().putString("lastfiles", notes.getPath() + "\t0:0").commit();
        MainActivity main = startMain();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent question = StorageTestSupport.nextStarted(main, QuestionActivity.class);
        QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class, question).setup().get();
        assertTrue(texts(q.getWindow().getDecorView()).contains("notes.txt"));
        q.findViewById(ViewIds.yes).performClick();
        assertEquals(notes.getPath(), shadowOf(q).getResultIntent().getStringExtra("file"));
    }

    @Test
    public void theFirstRunShowsTheFirstSettings() throws Exception {
        prefs().edit().remove("guide").commit();
        MainActivity main = startMain();
        Intent init = StorageTestSupport.nextStarted(main, InitSettings.class);
        InitSettings settings = Robolectric.buildActivity(InitSettings.class, init).setup().get();
        settings.findViewById(ViewIds.yes).performClick();
        assertTrue(settings.isFinishing());
        assertTrue((prefs().getInt("guide", 0) & 0x1000000) != 0);
    }

    @Test
    public void aSetPinIsAskedAtTheStartAndAWrongPinIsRefused() throws Exception {
        // set the PIN as the settings' lock switch does
        Intent set = new Intent(RuntimeEnvironment.getApplication(), LockScreenActivity.class).putExtra("setting", 1);
        LockScreenActivity setting = Robolectric.buildActivity(LockScreenActivity.class, set).setup().get();
        press(setting, "1234");
        press(setting, "1234");
        assertTrue(setting.isFinishing());
        assertEquals("1234", MainActivity.ftpTarget);
        MainActivity.saveSettings(setting);
        MainActivity.ftpTarget = null;
        // the start asks for it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = StorageTestSupport.nextStarted(main, LockScreenActivity.class);
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, ask).setup().get();
        press(lock, "9999");
        assertFalse(lock.isFinishing());
        press(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void theMainScreenComesBackOnTheRecentPageWithPreviewsOnWiFiOnly() throws Exception {
        prefs().edit().putInt("viewflags", 0x1000000).putInt("batterstype", 0x80001 | 0x200 | 0x800).commit();
        MainActivity main = startMain();
        MainActivity.viewPager.setCurrentItem(1);
        controller.pause().resume();
        idle();
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertFalse(main.isFinishing());
    }

    // ------------------------------------------------------------------------------------ rules

    @Test
    public void hiddenFoldersAreListedOnlyWhenTheFilterShowsThem() throws Exception {
        MainActivity main = startMain();
        assertFalse(names(main).contains(".hidden"));
        MainActivity.fileFilter |= 0x200000;
        MainActivity.browser.refresh(null);
        waitFor(() -> names(main).contains(".hidden"));
        MainActivity.fileFilter &= ~0x200000;
    }

    @Test
    public void withoutAPinTheLockScreenClosesAtOnce() throws Exception {
        // startMain checks that the lock screen closes at once
        MainActivity main = startMain();
        assertNull(MainActivity.ftpTarget);
        assertTrue(texts(main.getWindow().getDecorView()).contains("notes.txt"));
    }

    @Test
    public void upStopsAtTheTopOfTheFilesystem() throws Exception {
        MainActivity main = startMain();
        MainActivity.browser.openFolder(new File("/"));
        waitFor(() -> shownPath().equals("/"));
        main.goParent(null);
        idle();
        assertEquals("/", shownPath());
    }

    @Test
    public void theSettingsLoadedAtTheStartAreWrittenBackUnchanged() throws Exception {
        prefs().edit().putInt("fileopt", 0x1bc10705).putInt("sort", 0x1000002).putString("favorites", "Docs\t" + home).commit();
        MainActivity main = startMain();
        MainActivity.saveSettings(main);
        assertEquals(0x1bc10705, prefs().getInt("fileopt", 0));
        assertEquals(0x1000002, prefs().getInt("sort", 0));
        assertEquals("Docs\t" + home, prefs().getString("favorites", null));
        assertEquals(home.getPath(), prefs().getString("homedir", null));
    }
}
