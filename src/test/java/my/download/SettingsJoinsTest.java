/*
 * Drives the app's own screens under Robolectric with native graphics to check that a setting
 * changed on its preference screen reaches the code that reads it. The screens checked are the
 * recent-files page, the browser's copy and paste, the text and image readers and the fast-seek
 * panel. Screens are driven through helpers shared with other test classes (startMain,
 * openSettings, choose, toggle, waitFor). MainActivity keeps its settings in static fields that
 * outlive an activity, so restart clears them to force a reload from stored preferences alone.
 */
package my.download;

import static my.download.FileOpsJobsTest.longPress;
import static my.download.FileOpsJobsTest.nextDialog;
import static my.download.FileOpsJobsTest.tap;
import static my.download.FileOpsJobsTest.write;
import static my.download.MainScreenTest.texts;
import static my.download.SettingsTest.choose;
import static my.download.SettingsTest.follow;
import static my.download.SettingsTest.openSettings;
import static my.download.SettingsTest.startMain;
import static my.download.SettingsTest.toggle;
import static my.download.StorageTestSupport.idle;
import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings kept under one name and read under another, joined: each setting is changed as its
 * screen does and then seen where the app reads it, from the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJoinsTest {
    /**
     * Gives each test its own temporary folder; home, src and dst are all made under it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * order = 1 puts this rule inside tmp, which has the default order, so it wraps the test after
     * the folder exists and ends before the folder is removed.
     */
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();
    File home;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new home folder, and it is handed to freshStart before any screen
        // starts.
        home = tmp.newFolder("home");
        FileOpsJobsTest.freshStart(home);
    }

    /** Settings, then the options screen that the given row of the settings opens. */
    static <T extends PreferenceActivity> T optionsScreen(MainActivity main, String row, Class<T> type) throws Exception {
        PrefActivity pref = openSettings(main).get();
        // Clicking the row fires its intent from the settings activity, and follow builds the
        // started activity as the requested type, so the row must open an activity of type T.
        pref.findPreference(row).performClick(pref.getPreferenceScreen());
        return follow(pref, type).get();
    }

    static android.view.View recent() {
        // recentFragment is a static field cast to a Fragment; getView returns null until that
        // fragment's view has been made, which is why callers poll through waitFor.
        return ((androidx.fragment.app.Fragment) MainActivity.recentFragment).getView();
    }

    /** The process ends and starts again: the settings come back only from what was saved. */
    static MainActivity restart() throws Exception {
        // Static fields survive the activity in the same JVM, so they are zeroed or nulled here;
        // otherwise values kept from the first start would hide whether the settings came back
        // from storage.
        MainActivity.fabFlags = MainActivity.miscFlags = MainActivity.viewerFlags = MainActivity.textFlags = 0;
        MainActivity.fsType = MainActivity.paging1Mode = 0;
        MainActivity.browser = null;
        MainActivity.currentItem = null;
        MainActivity.initialized = false;
        MainActivity.firstLaunch = false;
        return startMain().get();
    }

    @Test
    public void recentPagePathAndBookmarksButtonsShowFoldersAndMarks() throws Exception {
        File notes = SettingsTest.textFile(home, "notes.txt", 200);
        MainActivity main = startMain().get();
        TextViewActivity reader = SettingsTest.openReader(main, notes);
        reader.openFileInfo(); // the file panel, its bookmark list, then "add"
        // openFileInfo starts FSTextActivity by intent, and the panel is built from that same
        // intent so it sees its extras.
        org.robolectric.android.controller.ActivityController<FSTextActivity> shown =
                Robolectric.buildActivity(FSTextActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        FSTextActivity panel = shown.get();
        // Unless panelMode's 0xFF00 bits equal 0x100, collaps is clicked first so that addbook can
        // be reached.
        if ((MainActivity.panelMode & 0xFF00) != 0x100) panel.findViewById(ViewIds.collaps).performClick();
        panel.findViewById(ViewIds.addbook).performClick();
        AddBookActivity pick = Robolectric.buildActivity(AddBookActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        // Item 2 of the pick list is chosen, and nameIt gives the new mark the name start, the
        // prefix the checks below look for.
        shadowOf((android.widget.ListView) pick.findViewById(ViewIds.list)).performItemClick(2);
        TextReaderJobsTest.nameIt("start");
        // The panel is destroyed and the reader finished, ending the reading session before the
        // main screen is looked at.
        shown.pause().stop().destroy();
        reader.finish();
        // lastFiles is set straight to the file's path so the recent page has this file to list.
        MainActivity.lastFiles = notes.getPath();

        // Page 1 of the pager holds the recent list that recent() reads.
        MainActivity.viewPager.setCurrentItem(1);
        main.findViewById(R.id.showpath).performClick(); // the list is made again, each file over its folder
        // With paths shown, the list must carry both the file name and the name of its folder.
        waitFor(() -> texts(recent()).contains("notes.txt") && texts(recent()).toString().contains(home.getName()));
        // Before the bookmark button is pressed, no row may start with the mark's name.
        assertFalse(texts(recent()).stream().anyMatch(t -> t.startsWith("start")));
        main.findViewById(R.id.showbookmark).performClick();
        // The same list, after showbookmark, must gain a row that starts with start.
        waitFor(() -> texts(recent()).stream().anyMatch(t -> t.startsWith("start")));
    }

    @Test
    public void copyFromTheItemMenuTicksTheRowAndCopiesEveryTickedFile() throws Exception {
        MainActivity main = startMain().get();
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        File a = write(new File(src, "a.txt"), "a"), b = write(new File(src, "b.txt"), "b");
        FileOpsJobsTest.open(src);
        longPress(main, a);
        Dialog menu = FileOpsJobsTest.dialog();
        // The menu ticks a's row; b is ticked below by a plain click, so both files end up in the
        // selection.
        FileOpsJobsTest.choose(menu, 3); // copy: several-file selection is on, so the row is ticked
        androidx.recyclerview.widget.RecyclerView list = ((androidx.fragment.app.Fragment) MainActivity.browser).getView().findViewById(R.id.recycleview);
        MainScreenTest.row(list, "b.txt").performClick();
        // idle runs the click's queued work before copyall reads which rows are ticked.
        idle();
        main.findViewById(R.id.copyall).performClick();
        Dialog confirm = nextDialog(menu, R.id.bg3);
        tap(confirm, R.id.bg3); // into the clipboard
        FileOpsJobsTest.open(dst);
        main.findViewById(R.id.pasteall).performClick();
        tap(nextDialog(confirm, R.id.bg3), R.id.bg3); // the size summary: run
        // The paste runs in the background, so both copies are polled for.
        waitFor(() -> new File(dst, "a.txt").exists() && new File(dst, "b.txt").exists());
        // Copying keeps the sources; a move would remove them and fail here.
        assertTrue(a.exists() && b.exists());
    }

    @Test
    public void anImageFromAnotherAppOpensInTheChosenViewerStyle() throws Exception {
        MainActivity main = startMain().get();
        choose(openSettings(main).get(), "dorvitra_ani2", "1"); // vertical scrolling
        File png = ImageFixtures.write(new File(home, "shared.png"), ImageFixtures.page(1));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png");
        ImageViewLauncher launcher = Robolectric.buildActivity(ImageViewLauncher.class, view).setup().get();
        // ImageViewLauncher hands the image on by starting another activity, and nextStarted
        // checks it is ImageRecycleViewActivity, the viewer for style 1.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        StorageTestSupport.nextStarted(launcher, ImageRecycleViewActivity.class);
    }

    @Test
    public void aFileOptionSurvivesARestartAndTakesEffect() throws Exception {
        File longName = write(new File(home, "a rather long file name that will not fit.txt"), "x");
        MainActivity main = startMain().get();
        // choose and toggle each act on the screen they are given, so a new options screen is
        // opened for each change.
        choose(optionsScreen(main, "dorvitra_fileopt", FileOptActivity.class), "dorvitra_fileopt_trimend", "1");
        toggle(optionsScreen(main, "dorvitra_fileopt", FileOptActivity.class), "dorvitra_fileopt_scrollbar");
        // lastfiles is written straight into the stored preferences; commit writes it
        // synchronously, so it is saved before restart.
        MainScreenTest.prefs().edit().putString("lastfiles", longName.getPath()).commit();

        main = restart();
        FileOptActivity again = optionsScreen(main, "dorvitra_fileopt", FileOptActivity.class);
        assertEquals("1", ((android.preference.ListPreference) again.findPreference("dorvitra_fileopt_trimend")).getValue());
        // One toggle must read as unchecked after the restart, so the option must have started
        // checked.
        assertFalse(((android.preference.TwoStatePreference) again.findPreference("dorvitra_fileopt_scrollbar")).isChecked());
        MainActivity.viewPager.setCurrentItem(1);
        waitFor(() -> MainScreenTest.find(recent(), longName.getName()) != null);
        TextView name = (TextView) MainScreenTest.find(recent(), longName.getName());
        assertEquals(TextUtils.TruncateAt.START, name.getEllipsize()); // "1": a long name loses its start
    }

    /** A tap (or a drag when from and to differ) on the view, as a finger gives it. */
    static void touch(android.view.View v, float x, float y, float toX, float toY) {
        // All three events share the down time t; the move and the up are stamped 50 and 60 ms
        // later.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // When the start and end points are equal no move is sent, so the view sees a plain tap.
        if (toX != x || toY != y)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, toX, toY, 0));
        // The up is sent at the end point whether or not a move went before it.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aTapOnThePagesRightPartTurnsToTheNextPage() throws Exception {
        TextViewActivity reader = SettingsTest.openReader(startMain().get(), SettingsTest.textFile(home, "turn.txt", 300));
        int page = reader.textView.getCurrentPage();
        ReaderView v = reader.textView;
        // x at 90% of the width lies in the right part of the page; start and end are the same
        // point, so this is a tap.
        touch(v, v.getWidth() * 0.9f, v.getHeight() * 0.2f, v.getWidth() * 0.9f, v.getHeight() * 0.2f);
        // showFrames keeps drawing frames until the page number has gone up by exactly one.
        TextReaderJobsTest.showFrames(reader, () -> reader.textView.getCurrentPage() == page + 1);
    }

    @Test
    public void dragForBrightnessFromTheTextOptionsChangesTheReadersBrightness() throws Exception {
        MainActivity main = startMain().get();
        toggle(optionsScreen(main, "dorvitra_textopt", TextOptActivity.class), "dorvitra_textopt_dragbright");
        TextViewActivity reader = SettingsTest.openReader(main, SettingsTest.textFile(home, "bright.txt", 300));
        // The window's brightness is read before the drag so that the change can be compared.
        float before = reader.getWindow().getAttributes().screenBrightness;
        ReaderView v = reader.textView;
        // Going from 70% to 30% of the height is an upward drag across 40% of the view, and the
        // brightness must then rise above its starting value.
        touch(v, v.getWidth() / 2f, v.getHeight() * 0.7f, v.getWidth() / 2f, v.getHeight() * 0.3f); // a drag upwards
        assertTrue(reader.getWindow().getAttributes().screenBrightness > before);
    }

    @Test
    public void twoColumnsFromTheTextOptionsSplitTheRecyclerReadersPage() throws Exception {
        BookJobsTest.readerChoice(0x100000); // texts in the recycler reader
        MainActivity main = startMain().get();
        choose(optionsScreen(main, "dorvitra_textopt", TextOptActivity.class), "dorvitra_textopt_2column2", "1");
        Intent started = BookJobsTest.open(main, BookFixtures.text(home, "columns.txt", 300), 0, 0, TextRecycleViewActivity.class);
        TextRecycleViewActivity reader = Robolectric.buildActivity(TextRecycleViewActivity.class, started).setup().get();
        // The reader loads asynchronously, so the split is polled rather than read once.
        waitFor(() -> reader.loadState == 3 && reader.isSplitMode);
    }

    @Test
    public void hidingTheScreenFromOtherAppsCoversTheStyledReader() throws Exception {
        MainActivity main = startMain().get();
        toggle(openSettings(main).get(), "dorvitra_hidescreen");
        BookJobsTest.readerChoice(0x200000); // EPUB with its styles
        Intent started = BookJobsTest.open(main, BookFixtures.epub(home, "styled.epub"), 16, 8, StyleRecycleViewActivity.class);
        StyleRecycleViewActivity reader = Robolectric.buildActivity(StyleRecycleViewActivity.class, started).setup().get();
        waitFor(() -> reader.viewState == 3);
        // FLAG_SECURE on the reader's window keeps its content out of screenshots and other apps'
        // screen captures.
        assertTrue((reader.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void theFastSeekStyleChosenInTheSettingsShowsOverThePageViewer() throws Exception {
        MainActivity main = startMain().get();
        choose(openSettings(main).get(), "dorvitra_fstype", "2"); // the keypad
        MainActivity.actionFlags &= ~0x180; // archives open in the image viewer without asking
        main.openFile(ImageFixtures.zip(new File(home, "book.zip")), null, false, false);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, StorageTestSupport.nextStarted(main, ImageViewActivity.class)).setup().get();
        waitFor(() -> a.viewer.pageList != null && a.viewer.ready);
        // The fast-seek panel is started by hand, with the page list's uri under file, rather than
        // through the viewer's own control.
        Intent seek = new Intent(a, FSImageActivity.class).putExtra("file", a.viewer.pageList.getUri());
        FSImageActivity fs = Robolectric.buildActivity(FSImageActivity.class, seek).setup().get();
        // Seeing gridview2 shown is how the test tells that style 2 was picked up.
        assertTrue(fs.findViewById(ViewIds.gridview2).isShown());
    }

    /** The image viewer of the given style on a zip of three pages, with "tap to enlarge" on. */
    static android.app.Activity enlargingViewer(MainActivity main, File home, String style, Class<? extends android.app.Activity> type) throws Exception {
        // The enlarge option is turned on first and the style chosen next, each on its own
        // settings screen opened from main.
        toggle(optionsScreen(main, "dorvitra_imageopt", ImageOptActivity.class), "dorvitra_imageopt_enlargeani");
        choose(openSettings(main).get(), "dorvitra_ani2", style);
        MainActivity.actionFlags &= ~0x180; // archives open in the image viewer without asking
        main.openFile(ImageFixtures.zip(new File(home, "book.zip")), null, false, false);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // nextStarted checks that the started activity is of type before it is built.
        return Robolectric.buildActivity(type, StorageTestSupport.nextStarted(main, type)).setup().get();
    }

    /** A tap in the middle of the viewer's list opens its zoom. */
    static void tapOpensZoom(android.app.Activity viewer) throws Exception {
        androidx.recyclerview.widget.RecyclerView list = viewer.findViewById(ViewIds.recycleview);
        // The test waits until at least one page is laid out, so the middle tap lands on a page.
        waitFor(() -> list.getChildCount() > 0);
        touch(list, list.getWidth() / 2f, list.getHeight() / 2f, list.getWidth() / 2f, list.getHeight() / 2f);
        waitFor(() -> viewer.findViewById(ViewIds.zoom).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void withTapToEnlargeATapInTheVerticalViewerOpensItsZoom() throws Exception {
        // Style 1 must open ImageRecycleViewActivity, and its adapter must reach the three pages
        // of the zip before the tap.
        ImageRecycleViewActivity v = (ImageRecycleViewActivity) enlargingViewer(startMain().get(), home, "1", ImageRecycleViewActivity.class);
        waitFor(() -> v.adapter != null && v.adapter.getItemCount() == 3);
        tapOpensZoom(v);
    }

    @Test
    public void withTapToEnlargeATapInTheHorizontalViewerOpensItsZoom() throws Exception {
        // Style 2 opens ImageRecycleViewHorizontal, which is checked through fileSource rather
        // than an adapter.
        ImageRecycleViewHorizontal h = (ImageRecycleViewHorizontal) enlargingViewer(startMain().get(), home, "2", ImageRecycleViewHorizontal.class);
        waitFor(() -> h.fileSource != null && h.fileSource.size() == 3);
        tapOpensZoom(h);
    }

    @Test
    public void moreHistoryFromTheFileOptionsKeepsMoreRecentFiles() throws Exception {
        MainActivity main = startMain().get();
        choose(optionsScreen(main, "dorvitra_fileopt", FileOptActivity.class), "dorvitra_fileopt_morehistory2", "4");
        // The activity returned by restart is not kept; the page is reached through the static
        // viewPager and recentFragment.
        restart();
        MainActivity.viewPager.setCurrentItem(1);
        // The recent page must show 400 in its text once value 4 has been read back after the
        // restart.
        waitFor(() -> texts(recent()).toString().contains("400"));
    }
}
