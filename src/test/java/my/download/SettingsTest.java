package my.download;

import static my.download.StorageTestSupport.idle;
import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screens and the appearance setup, from the main screen's options menu on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /** Follows the activity the given one started, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup();
    }

    /** The screen that the given one started last of the given class, without starting it. */
    static Intent started(Activity from, Class<?> type) {
        // Earlier screens' starts are still queued: the newest start of that screen counts.
        Intent found = null;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) found = next;
        }
        assertNotNull(type.getSimpleName() + " not started from " + from, found);
        return found;
    }

    /**
     * Starts MainActivity as the launcher does: its first resume runs the lock-screen check, which
     * closes at once without a PIN, and the main screen then comes back and finishes its start.
     */
    static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        follow(c.get(), LockScreenActivity.class);
        c.pause().resume();
        waitFor(() -> MainActivity.browser != null);
        idle();
        return c;
    }

    /** The menu that the screen's menu button opens. */
    static V14MenuActivity openMenu(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Intent menuIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(V14MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        return Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup().get();
    }

    /** Main screen, options menu, "Settings". */
    static ActivityController<PrefActivity> openSettings(MainActivity main) throws Exception {
        V14MenuActivity menu = openMenu(main, ViewIds.menubtn);
        menu.findViewById(ViewIds.settingId).performClick();
        return follow(menu, PrefActivity.class);
    }


    /** A text of numbered lines in the home folder. */
    static java.io.File textFile(java.io.File dir, String name, int lines) throws Exception {
        java.io.File f = new java.io.File(dir, name);
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= lines; i++) b.append("Line ").append(i).append(" of a plain text file.\n");
        java.nio.file.Files.write(f.toPath(), b.toString().getBytes("UTF-8"));
        return f;
    }

    /** Opens f from the main screen as a tap on its row does, and waits for the first page. */
    static TextViewActivity openReader(MainActivity main, java.io.File f) throws Exception {
        // The reader's status line is off (status bar setting "hide").
        MainActivity.statusBarFlags &= ~0xff;
        app().getSharedPreferences("guelga-pref", 0).edit().putInt("statusbar", MainActivity.statusBarFlags).commit();
        main.openFileEntry(f, null, false, 0, 0, null);
        TextViewActivity reader = follow(main, TextViewActivity.class).get();
        waitFor(() -> reader.textView != null && reader.textView.linesPerPage > 0);
        return reader;
    }

    /** The reader's menu button, then the menu entry with the given id. */
    static void readerMenu(TextViewActivity reader, int entry) {
        openMenu(reader, ViewIds.menub).findViewById(entry).performClick();
        idle();
    }

    /** Taps the list preference and picks the entry with the given value in its dialog. */
    static void choose(PreferenceActivity screen, String key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        list.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) list.getDialog();
        shadowOf(dialog).clickOnItem(list.findIndexOfValue(value));
        // The list closes its dialog through a post to the dialog's window, which the test
        // window does not run: close it as that post would.
        if (dialog.isShowing()) dialog.dismiss();
        idle();
    }

    /** Taps the switch preference. */
    static void toggle(PreferenceActivity screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** The list row that shows the preference with the given key. */
    static View row(PreferenceActivity screen, String key) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + key);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    @Before
    public void setUp() throws Exception {
        freshStart(tmp.newFolder("home"));
    }

    /**
     * A fresh process on a phone where the user gave the app all-files access and has done the
     * first-run setup: empty settings but for the home folder and the guide flags.
     */
    static void freshStart(java.io.File home) {
        MainActivity.lastFiles = null;
        MainActivity.ftpTarget = null;
        StorageTestSupport.freshStart(home);
    }

    @Test
    public void mainSettingsKeepAListASwitchAndTheBrightnessAfterLeaving() throws Exception {
        MainActivity main = startMain().get();
        ActivityController<PrefActivity> first = openSettings(main);
        PrefActivity pref = first.get();
        choose(pref, "dorvitra_textsearch", "1");
        toggle(pref, "dorvitra_hidescreen");
        // The brightness row: leave "follow the system", then drag the bar to 40 %.
        View row = row(pref, "dorvitra_bright");
        CheckBox sync = find(row, CheckBox.class);
        SeekBar bar = find(row, SeekBar.class);
        if (sync.isChecked()) sync.performClick();
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        first.pause().stop().destroy();

        assertEquals(1, app().getSharedPreferences("guelga-pref", 0).getInt("searchtype", -1));
        assertEquals(40, app().getSharedPreferences("guelga-pref", 0).getInt("lockbright2", -1));

        PrefActivity again = openSettings(main).get();
        assertEquals("1", ((ListPreference) again.findPreference("dorvitra_textsearch")).getValue());
        assertTrue(((TwoStatePreference) again.findPreference("dorvitra_hidescreen")).isChecked());
        assertEquals(40, find(row(again, "dorvitra_bright"), SeekBar.class).getProgress());
        assertEquals(0.4f, again.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void eachOptionsScreenKeepsItsValuesAfterLeaving() throws Exception {
        PrefActivity pref = openSettings(startMain().get()).get();
        String[][] screens = {
            // screen key in the main settings, its activity, a switch on it
            {"dorvitra_textopt", "dorvitra_textopt_overlapping"},
            {"dorvitra_imageopt", "dorvitra_imageopt_keepratio"},
            {"dorvitra_fileopt", "dorvitra_fileopt_newfile"},
            {"dorvitra_fileopt2", "dorvitra_fileopt2_fastdown"},
            {"dorvitra_openpopup", "dorvitra_openpopup_charset"},
        };
        Class<?>[] types = {TextOptActivity.class, ImageOptActivity.class, FileOptActivity.class,
                FileOpt2Activity.class, OpenPopupActivity.class};
        for (int i = 0; i < screens.length; i++) {
            pref.findPreference(screens[i][0]).performClick(pref.getPreferenceScreen());
            @SuppressWarnings("unchecked")
            ActivityController<? extends PreferenceActivity> c =
                    follow(pref, (Class<? extends PreferenceActivity>) types[i]);
            PreferenceActivity screen = c.get();
            boolean before = ((TwoStatePreference) screen.findPreference(screens[i][1])).isChecked();
            toggle(screen, screens[i][1]);
            c.pause().stop().destroy();
            pref.findPreference(screens[i][0]).performClick(pref.getPreferenceScreen());
            @SuppressWarnings("unchecked")
            PreferenceActivity again = follow(pref, (Class<? extends PreferenceActivity>) types[i]).get();
            assertEquals(screens[i][1], !before,
                    ((TwoStatePreference) again.findPreference(screens[i][1])).isChecked());
        }
        // A list on a sub-screen: the image viewer's double tap.
        pref.findPreference("dorvitra_imageopt").performClick(pref.getPreferenceScreen());
        ActivityController<ImageOptActivity> image = follow(pref, ImageOptActivity.class);
        choose(image.get(), "dorvitra_imageopt_office", "2");
        image.pause().stop().destroy();
        pref.findPreference("dorvitra_imageopt").performClick(pref.getPreferenceScreen());
        assertEquals("2", ((ListPreference) follow(pref, ImageOptActivity.class).get()
                .findPreference("dorvitra_imageopt_office")).getValue());
    }

    @Test
    public void textAndBackgroundColoursAndAPaperImageShowInTheReader() throws Exception {
        MainActivity main = startMain().get();
        TextViewActivity reader = openReader(main, textFile(tmp.getRoot(), "colours.txt", 80));
        readerMenu(reader, ViewIds.colorsId);
        ColorSetupActivity colours = follow(reader, ColorSetupActivity.class).get();
        // The fourth preset: light grey text on black.
        android.widget.GridView presets = colours.findViewById(ViewIds.gridview);
        presets.getAdapter().getView(3, null, presets).performClick();
        idle();
        assertEquals(0xffcccccc, reader.textView.textPaint.getColor());
        assertEquals("#ff000000", reader.textView.colorSpec);
        assertEquals(0, reader.textView.drawableId);

        // Next page: background, with the paper images behind its check box.
        colours.findViewById(ViewIds.move).performClick();
        colours.findViewById(ViewIds.paperck).performClick();
        android.widget.GridView papers = colours.findViewById(ViewIds.imagebg);
        assertEquals(View.VISIBLE, papers.getVisibility());
        ViewGroup first = (ViewGroup) papers.getAdapter().getView(0, null, papers);
        first.getChildAt(0).performClick();
        idle();
        // A first choice of paper may ask about page turning; either answer keeps the paper.
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (ask != null && ask.isShowing()) {
            ask.findViewById(ViewIds.bg3).performClick();
            idle();
        }
        assertTrue((MainActivity.fontIndex & 0x10) != 0);
        assertEquals(DrawableIds.imagebg1, reader.textView.drawableId);
    }

    @Test
    public void aFontAndASizePickedInTheFontSetupShowInTheReader() throws Exception {
        MainActivity main = startMain().get();
        TextViewActivity reader = openReader(main, textFile(tmp.getRoot(), "fonts.txt", 80));
        float size = reader.textView.textPaint.getTextSize();
        readerMenu(reader, ViewIds.fontId);
        FontSetupActivity fonts = follow(reader, FontSetupActivity.class).get();
        fonts.findViewById(ViewIds.sserif).performClick();
        idle();
        assertEquals(ReaderView.sansTypeface, reader.textView.textPaint.getTypeface());
        // The "+" beside the font size.
        ViewGroup sizeRow = (ViewGroup) fonts.findViewById(ViewIds.fontSize).getParent();
        sizeRow.getChildAt(sizeRow.getChildCount() - 1).performClick();
        idle();
        assertTrue(reader.textView.textPaint.getTextSize() > size);
        assertEquals("sans-serif", app().getSharedPreferences("guelga-pref", 0).getString("font", null));
    }

    /**
     * Serves the fonts folder of a font server on this machine: any requested name is answered
     * with a copy of a font the machine has. Returns the endpoints file that points the app at it.
     */
    java.io.File fontServer(com.sun.net.httpserver.HttpServer[] server) throws Exception {
        byte[] font = java.nio.file.Files.readAllBytes(
                new java.io.File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath());
        server[0] = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server[0].createContext("/fonts/", ex -> {
            ex.sendResponseHeaders(200, font.length);
            try (java.io.OutputStream out = ex.getResponseBody()) { out.write(font); }
        });
        server[0].start();
        return endpoints("http://127.0.0.1:" + server[0].getAddress().getPort() + "/fonts/");
    }

    /** The setting that names the font download folder (one key per mirror the code picks from). */
    java.io.File endpoints(String base) throws Exception {
        java.io.File file = tmp.newFile("endpoints.properties");
        StringBuilder b = new StringBuilder();
        for (char c = 'M'; c <= 'X'; c++) b.append("resolve").append(c).append('=').append(base).append('\n');
        java.nio.file.Files.write(file.toPath(), b.toString().getBytes("UTF-8"));
        System.setProperty("endpoints.file", file.getPath());
        return file;
    }

    /** The list of the dialog on top, clicked at the given row. */
    static void clickRow(int row) {
        android.app.Dialog top = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView list = find(top.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** The "Close" button of the rewarded placeholder ad on top, or null while none shows. */
    static android.widget.Button adCloseButton() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Button b = d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), android.widget.Button.class);
        return b != null && "Close".contentEquals(b.getText()) ? b : null;
    }

    /** The first button of the message dialog on top. */
    static void confirm() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
        idle();
    }

    /** Font setup: pen fonts, English, the first downloadable pen font; its file is missing. */
    FontSetupActivity pickEnglishPenFont(TextViewActivity reader) throws Exception {
        readerMenu(reader, ViewIds.fontId);
        FontSetupActivity fonts = follow(reader, FontSetupActivity.class).get();
        fonts.findViewById(ViewIds.pen).performClick();
        idle();
        clickRow(2);            // English
        confirm();              // the note about the language's fonts
        android.app.Dialog top = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView pens = find(top.getWindow().getDecorView(), ListView.class);
        int[] codes = ((ListPickerDialog) pens.getOnItemClickListener()).values;
        int row = 0;
        while (codes[row] != 206) row++;
        clickRow(row);
        assertFalse(FontSetupActivity.getFontFile(fonts, FontSetupActivity.getFontFilePath(206)).exists());
        return fonts;
    }

    @Test
    public void aFontDownloadedAfterTheRewardedAdIsUsedByTheReader() throws Exception {
        com.sun.net.httpserver.HttpServer[] server = new com.sun.net.httpserver.HttpServer[1];
        fontServer(server);
        try {
            MainActivity main = startMain().get();
            TextViewActivity reader = openReader(main, textFile(tmp.getRoot(), "pen.txt", 80));
            FontSetupActivity fonts = pickEnglishPenFont(reader);
            confirm();          // "Install font": download
            // The rewarded placeholder opens; nothing is downloaded before it was closed.
            java.io.File font = FontSetupActivity.getFontFile(fonts, FontSetupActivity.getFontFilePath(206));
            waitFor(() -> adCloseButton() != null);
            assertFalse(font.exists());
            adCloseButton().performClick();
            waitFor(() -> font.length() > 0 && ReaderView.boldTypeface != null
                    && reader.textView.textPaint.getTypeface() == ReaderView.boldTypeface);
            assertEquals(206, MainActivity.backspaceMode >>> 24);
        } finally {
            server[0].stop(0);
            System.clearProperty("endpoints.file");
        }
    }

    @Test
    public void anUnreachableFontDownloadSaysSo() throws Exception {
        endpoints("http://127.0.0.1:" + LocalServers.freePort() + "/fonts/");
        try {
            MainActivity main = startMain().get();
            TextViewActivity reader = openReader(main, textFile(tmp.getRoot(), "pen.txt", 80));
            FontSetupActivity fonts = pickEnglishPenFont(reader);
            confirm();
            waitFor(() -> adCloseButton() != null);
            adCloseButton().performClick();
            waitFor(() -> fonts.getString(StringIds.cannotload).equals(
                    org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertFalse(FontSetupActivity.getFontFile(fonts, FontSetupActivity.getFontFilePath(206)).exists());
        } finally {
            System.clearProperty("endpoints.file");
        }
    }

    @Test
    public void aPresetOverAPaperImageAsksAndResetsTheColours() throws Exception {
        MainActivity main = startMain().get();
        MainActivity.askFlags |= 0x100000; // the recycler text reader
        try {
            main.openFileEntry(textFile(tmp.getRoot(), "paper.txt", 120), null, false, 0, 0, null);
            TextRecycleViewActivity reader = follow(main, TextRecycleViewActivity.class).get();
            waitFor(() -> reader.loadState == 3 && reader.hasLayout && reader.pageCount > 0);
            reader.showOpt(reader.getWindow().getDecorView());
            Intent menuIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
            V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup().get();
            menu.findViewById(ViewIds.colorsId).performClick();
            idle();
            ColorSetupActivity3 colours = follow(reader, ColorSetupActivity3.class).get();

            // A paper image first: next page, the paper check box, the first image.
            colours.findViewById(ViewIds.move).performClick();
            colours.findViewById(ViewIds.paperck).performClick();
            android.widget.GridView papers = colours.findViewById(ViewIds.imagebg);
            ((ViewGroup) papers.getAdapter().getView(0, null, papers)).getChildAt(0).performClick();
            idle();
            android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (ask != null && ask.isShowing()) confirm();
            assertTrue((MainActivity.fontIndex & 0x70) != 0);

            // Back to the presets: one of them replaces the paper only after the question.
            colours.findViewById(ViewIds.move2).performClick();
            android.widget.GridView presets = colours.findViewById(ViewIds.gridview);
            presets.getAdapter().getView(1, null, presets).performClick();
            idle();
            assertTrue((MainActivity.fontIndex & 0x70) != 0);
            confirm();
            assertEquals(0, MainActivity.fontIndex & 0x70);
            assertFalse(((CheckBox) colours.findViewById(ViewIds.paperck)).isChecked());
        } finally {
            MainActivity.askFlags &= ~0x100000;
        }
    }

    @Test
    public void aThemeChosenFromTheMenuComesBackOnTheMainScreenAfterTheRestart() throws Exception {
        MainActivity main = startMain().get();
        V14MenuActivity menu = openMenu(main, ViewIds.menubtn);
        menu.findViewById(ViewIds.themeId).performClick();
        main.onActivityResult(11, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        Intent initIntent = started(main, InitSettings.class);
        InitSettings init = Robolectric.buildActivity(InitSettings.class, initIntent).setup().get();
        ((android.widget.Spinner) init.findViewById(ViewIds.theme)).setSelection(1); // Dark
        idle();
        shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0); // its first colour
        init.findViewById(ViewIds.yes).performClick();
        shadowOf(main).receiveResult(initIntent, Activity.RESULT_OK, shadowOf(init).getResultIntent());
        assertTrue(main.isFinishing());
        MainScreenTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null); // the restart, 300 ms on

        // The app comes back as the launcher starts it, its main screen in the dark theme's colours.
        MainActivity back = Robolectric.buildActivity(MainActivity.class, started(main, MainActivity.class)).setup().get();
        idle();
        View screen = back.getWindow().getDecorView();
        int ground = TextsTest.paintedAt(screen, screen.getWidth() / 2, screen.getHeight() * 2 / 3); // the files page
        assertTrue(Integer.toHexString(ground), android.graphics.Color.alpha(ground) == 255 && TextsTest.luminance(ground) < 0.05);
        for (String label : new String[] {"Files", "No content."}) {
            int text = ((android.widget.TextView) MainScreenTest.find(screen, label)).getCurrentTextColor();
            assertTrue(label + " " + Integer.toHexString(text), TextsTest.contrast(text, ground) >= 4.5);
        }
        MainActivity.themeFlags = 1; // as a fresh process has them
        MainActivity.displayFlags = 0;
    }

    @Test
    public void theFirstRunsNavigationBarBoxIsKeptOverARestart() throws Exception {
        app().getSharedPreferences("guelga-pref", 0).edit().remove("guide").commit(); // the first run
        MainActivity main = startMain().get();
        Intent initIntent = started(main, InitSettings.class);
        InitSettings init = Robolectric.buildActivity(InitSettings.class, initIntent).setup().get();
        CheckBox navi = init.findViewById(ViewIds.navi);
        assertEquals(main.getString(StringIds.navigationbar), navi.getText().toString());
        navi.performClick();
        init.findViewById(ViewIds.yes).performClick();
        shadowOf(main).receiveResult(initIntent, Activity.RESULT_OK, shadowOf(init).getResultIntent());
        MainScreenTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null); // the restart

        MainActivity.uiFlags = MainActivity.displayFlags = 0; // the process ends
        MainActivity again = SettingsJoinsTest.restart();
        V14MenuActivity menu = openMenu(again, ViewIds.menubtn);
        menu.findViewById(ViewIds.themeId).performClick();
        again.onActivityResult(11, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        InitSettings shown = follow(again, InitSettings.class).get();
        assertTrue(((CheckBox) shown.findViewById(ViewIds.navi)).isChecked());
        MainActivity.displayFlags = 0;
    }
}
