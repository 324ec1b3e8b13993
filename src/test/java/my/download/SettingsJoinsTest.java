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
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File home;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        MainActivity.recentFragment = null;
        MainActivity.searchFragment = null;
        FileOpsJobsTest.freshStart(home);
    }

    /** Settings, then the options screen that the given row of the settings opens. */
    static <T extends PreferenceActivity> T optionsScreen(MainActivity main, String row, Class<T> type) throws Exception {
        PrefActivity pref = openSettings(main).get();
        pref.findPreference(row).performClick(pref.getPreferenceScreen());
        return follow(pref, type).get();
    }

    static android.view.View recent() {
        return ((androidx.fragment.app.Fragment) MainActivity.recentFragment).getView();
    }

    /** The process ends and starts again: the settings come back only from what was saved. */
    static MainActivity restart() throws Exception {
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
        FSTextActivity panel = TextReaderJobsTest.bookmarkPanel(reader);
        panel.findViewById(ViewIds.addbook).performClick();
        AddBookActivity pick = Robolectric.buildActivity(AddBookActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        shadowOf((android.widget.ListView) pick.findViewById(ViewIds.list)).performItemClick(2);
        TextReaderJobsTest.nameIt("start");
        reader.finish();
        MainActivity.lastFiles = notes.getPath();

        MainActivity.viewPager.setCurrentItem(1);
        main.findViewById(R.id.showpath).performClick(); // the list is made again, each file over its folder
        waitFor(() -> texts(recent()).contains("notes.txt") && texts(recent()).toString().contains(home.getName()));
        assertFalse(texts(recent()).stream().anyMatch(t -> t.startsWith("start")));
        main.findViewById(R.id.showbookmark).performClick();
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
        FileOpsJobsTest.choose(menu, 3); // copy: several-file selection is on, so the row is ticked
        androidx.recyclerview.widget.RecyclerView list = ((androidx.fragment.app.Fragment) MainActivity.browser).getView().findViewById(R.id.recycleview);
        MainScreenTest.row(list, "b.txt").performClick();
        idle();
        main.findViewById(R.id.copyall).performClick();
        Dialog confirm = nextDialog(menu, R.id.bg3);
        tap(confirm, R.id.bg3); // into the clipboard
        FileOpsJobsTest.open(dst);
        main.findViewById(R.id.pasteall).performClick();
        tap(nextDialog(confirm, R.id.bg3), R.id.bg3); // the size summary: run
        waitFor(() -> new File(dst, "a.txt").exists() && new File(dst, "b.txt").exists());
        assertTrue(a.exists() && b.exists());
    }

    @Test
    public void anImageFromAnotherAppOpensInTheChosenViewerStyle() throws Exception {
        MainActivity main = startMain().get();
        choose(openSettings(main).get(), "dorvitra_ani2", "1"); // vertical scrolling
        File png = ImageFixtures.write(new File(home, "shared.png"), ImageFixtures.page(1));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png");
        ImageViewLauncher launcher = Robolectric.buildActivity(ImageViewLauncher.class, view).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        StorageTestSupport.nextStarted(launcher, ImageRecycleViewActivity.class);
    }

    @Test
    public void aFileOptionSurvivesARestartAndTakesEffect() throws Exception {
        File longName = write(new File(home, "a rather long file name that will not fit.txt"), "x");
        MainActivity main = startMain().get();
        choose(optionsScreen(main, "dorvitra_fileopt", FileOptActivity.class), "dorvitra_fileopt_trimend", "1");
        toggle(optionsScreen(main, "dorvitra_fileopt", FileOptActivity.class), "dorvitra_fileopt_scrollbar");
        MainScreenTest.prefs().edit().putString("lastfiles", longName.getPath()).commit();

        main = restart();
        FileOptActivity again = optionsScreen(main, "dorvitra_fileopt", FileOptActivity.class);
        assertEquals("1", ((android.preference.ListPreference) again.findPreference("dorvitra_fileopt_trimend")).getValue());
        assertFalse(((android.preference.TwoStatePreference) again.findPreference("dorvitra_fileopt_scrollbar")).isChecked());
        MainActivity.viewPager.setCurrentItem(1);
        waitFor(() -> MainScreenTest.find(recent(), longName.getName()) != null);
        TextView name = (TextView) MainScreenTest.find(recent(), longName.getName());
        assertEquals(TextUtils.TruncateAt.START, name.getEllipsize()); // "1": a long name loses its start
    }
}
