/*
 * Tests of MainActivity.loadSettings and of settings that survive a restart. The first group
 * writes keys into the cleared "guelga-pref" preferences and calls loadSettings directly, then
 * checks the MainActivity statics it fills: defaults on an empty file, older keys and values
 * mapped to newer ones, and upgrades keyed on a stored version. The last three tests change a
 * setting on the settings screens, end the main screen, clear its statics in restart and start
 * again, then check that the reader follows the setting.
 */
package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Defaults of the settings and the migration of older values in MainActivity.loadSettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private SharedPreferences prefs;

    @Before
    public void emptyPrefs() {
        // commit clears the file before the test writes, so every test loads only the keys it
        // puts.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    private void load() {
        // Some tests load twice; keys from the first edit stay in the file, so the second load
        // sees both edits together.
        MainActivity.loadSettings(prefs);
    }

    @Test
    public void emptySettingsGiveTheDefaults() {
        load();
        assertEquals(1, MainActivity.adMode);
        assertEquals(2, MainActivity.resolution);
        assertEquals(1, MainActivity.fullscreenMode);
        assertEquals(1, MainActivity.cacheMode);
        assertEquals(2, MainActivity.nextAlgorithm);
        assertEquals(0, MainActivity.searchType);
        assertEquals(-1, MainActivity.lastTab);
        // The open-popup options always keep one of the start-page choices (0x20, 0x40, 0x80).
        assertEquals(0x124, MainActivity.viewMode);
        assertEquals("4:0:0:1", MainActivity.speechInfo);
    }

    @Test
    public void adSettingMinusOneTurnsAdsOffAndBackClosesTheApp() {
        // backspace 2 loads as 1 while ad is -1, but as 2 once ad is 2, so the backspace mapping
        // depends on the ad value.
        prefs.edit().putInt("ad", -1).putInt("backspace", 2).commit();
        load();
        assertEquals(0, MainActivity.adMode);
        assertEquals(0, MainActivity.adMode2);
        assertEquals(1, MainActivity.backspaceMode);

        prefs.edit().putInt("ad", 2).commit();
        load();
        assertEquals(1, MainActivity.adMode);
        assertEquals(2, MainActivity.backspaceMode);
    }

    @Test
    public void legacyBooleansWinOverTheirNewerKeys() {
        // Each older boolean is stored together with its newer int key; none of the newer values
        // 40, 2, 2 or 3 shows up in the loaded fields.
        prefs.edit().putInt("lockbright2", 40).putBoolean("lockbright", false)
                .putInt("fullscreen2", 2).putBoolean("fullscreen", false)
                .putInt("longclickT", 2).putBoolean("bookmark", true)
                .putInt("showdelete2", 3).putBoolean("showdelete", true).commit();
        load();
        assertEquals(0, MainActivity.lastTab);
        assertEquals(0, MainActivity.fullscreenMode);
        assertEquals(0, MainActivity.fullscreenMode2);
        assertEquals(1, MainActivity.bookmarkMode);
        assertEquals(1, MainActivity.endAction);
    }

    @Test
    public void storedLongTapEightMeansTheFirstChoice() {
        // A stored 8 loads as 0 for both long-tap keys.
        prefs.edit().putInt("longclickT", 8).putInt("longclickM", 8).commit();
        load();
        assertEquals(0, MainActivity.bookmarkMode);
        assertEquals(0, MainActivity.listStyle);
    }

    @Test
    public void legacyTextScrollAndInvertValuesAreMigrated() {
        // 0x305 becomes 0x301, with 0x4 cleared. A plain invert of 5 loads as 2, but 0x105 passes
        // through unchanged.
        prefs.edit().putInt("tscroll2", 0x305).putBoolean("tscroll", true).putInt("invert", 5).commit();
        load();
        assertEquals(0x301, MainActivity.textLayoutFlags);
        assertEquals(2, MainActivity.invertMode);

        prefs.edit().putInt("invert", 0x105).commit();
        load();
        assertEquals(0x105, MainActivity.invertMode);
    }

    @Test
    public void imagePageModeCorrectsTheMinimumSize() {
        // The loaded minimum size depends on ani2: imagemin 2 with ani2 1 gives 3, imagemin 1 with
        // ani2 2 gives 0.
        prefs.edit().putInt("ani2", 1).putInt("imagemin", 2).commit();
        load();
        assertEquals(3, MainActivity.imageMinMode);

        prefs.edit().putInt("ani2", 2).putInt("imagemin", 1).commit();
        load();
        assertEquals(0, MainActivity.imageMinMode);
    }

    @Test
    public void settingsOfAnOlderVersionAreUpgraded() {
        // A stored currver below the current version makes loadSettings rewrite older values:
        // speechinfo "3:1" becomes "6:1:0:1".
        prefs.edit().putString("currver", "4.7.0").putString("speechinfo", "3:1").commit();
        load();
        assertEquals("6:1:0:1", MainActivity.speechInfo);

        // An older currver of 3.0.0 also rewrites paging3 1 into 0xb and sets actionFlags to
        // 0x2400401.
        prefs.edit().putString("currver", "3.0.0").putInt("ani2", 3).putInt("paging3", 1).putInt("fileopt", 1).commit();
        load();
        assertEquals(0xb, MainActivity.paging3Mode);
        assertEquals(0x2400401, MainActivity.actionFlags);
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    /** A restart: the main screen goes, a new process starts with empty statics and reads the settings. */
    private static MainActivity restart(ActivityController<MainActivity> old) throws Exception {
        // The old main screen is fully destroyed before the new one starts.
        old.pause().stop().destroy();
        MainActivity.askFlags = MainActivity.fontIndex = MainActivity.viewMode = 0;
        // startMain waits for browser to be non-null, so it has to be cleared here or that wait
        // would end before the new main screen is ready.
        MainActivity.browser = null;
        MainActivity.currentItem = null;
        // Both flags go back to false, as a new process has them.
        MainActivity.initialized = MainActivity.firstLaunch = false;
        return SettingsTest.startMain().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScrollingReaderChosenInTheSettingsOpensTextsAfterARestart() throws Exception {
        SettingsTest.freshStart(tmp.newFolder("home"));
        ActivityController<MainActivity> main = SettingsTest.startMain();
        ActivityController<PrefActivity> settings = SettingsTest.openSettings(main.get());
        SettingsTest.choose(settings.get(), "dorvitra_ani", "scroll");
        // The settings screen is closed before the restart, as the user would leave it.
        settings.pause().stop().destroy();

        MainActivity again = restart(main);
        again.openFileEntry(SettingsTest.textFile(tmp.getRoot(), "story.txt", 200), null, false, 0, 0, null);
        // started fails unless the text was opened in TextRecycleViewActivity.
        SettingsTest.started(again, TextRecycleViewActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hidingTheScreenInTheSettingsStillHidesTheReaderAfterARestart() throws Exception {
        SettingsTest.freshStart(tmp.newFolder("home"));
        ActivityController<MainActivity> main = SettingsTest.startMain();
        ActivityController<PrefActivity> settings = SettingsTest.openSettings(main.get());
        SettingsTest.toggle(settings.get(), "dorvitra_hidescreen");
        settings.pause().stop().destroy();

        MainActivity again = restart(main);
        TextViewActivity reader = SettingsTest.openReader(again, SettingsTest.textFile(tmp.getRoot(), "note.txt", 40));
        // The reader's window must carry FLAG_SECURE, which keeps the screen out of screenshots
        // and the recent-apps preview.
        assertTrue((reader.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void askingForTheOrientationOnOpeningStillAsksAfterARestart() throws Exception {
        SettingsTest.freshStart(tmp.newFolder("home"));
        ActivityController<MainActivity> main = SettingsTest.startMain();
        ActivityController<PrefActivity> settings = SettingsTest.openSettings(main.get());
        // The click listener is called directly; follow then takes the OpenPopupActivity start it
        // queued.
        settings.get().findPreference("dorvitra_openpopup").getOnPreferenceClickListener()
                .onPreferenceClick(settings.get().findPreference("dorvitra_openpopup"));
        ActivityController<OpenPopupActivity> popup = SettingsTest.follow(settings.get(), OpenPopupActivity.class);
        SettingsTest.toggle(popup.get(), "dorvitra_openpopup_orient");
        // The popup closes before the settings screen, child first.
        popup.pause().stop().destroy();
        settings.pause().stop().destroy();

        MainActivity again = restart(main);
        TextViewActivity reader = SettingsTest.openReader(again, SettingsTest.textFile(tmp.getRoot(), "tale.txt", 40));
        String title = reader.getString(StringIds.orientation);
        // A focus gain is where the reader asks; no assert follows, because the wait for a shown
        // dialog with the orientation title is the check.
        reader.onWindowFocusChanged(true);
        StorageTestSupport.waitFor(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && MainScreenTest.find(d.getWindow().getDecorView(), title) != null;
        });
    }
}
