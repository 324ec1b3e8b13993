/*
 * Drives the classic text reader through Robolectric the way a user would. Each test writes a
 * numbered text into a temporary folder with book, then opens it through
 * MainActivity.openFileEntry or through a TextViewLauncher view request. The TextViewActivity is
 * built from the intent that was queued as started, and helpers press its controls and build each
 * screen or dialog it opens the same way. Robolectric runs the main looper only when told, so most
 * steps idle it or poll with waitFor before checking page, top line, painted text or file bytes.
 * The static shown controller holds the latest reader so that a test can close it, and some tests
 * restore the static app state they change in finally.
 */
package my.download;

import static my.download.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs of the classic text reader, each started the way a user would: a file opened from the
 * main screen (or handed over by another app), then the reader's own controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextReaderJobsTest {
    /**
     * Gives every test its own folder for the books, zips and property files it writes; left at
     * the default rule order, it wraps ownWork, whose order of 1 places it inside.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    @Before
    public void setUp() {
        // Runs before each test, so every reader starts from the same storage access and first-run
        // state that the StorageTestSupport helpers set.
        StorageTestSupport.grantAllFilesAccess();
        StorageTestSupport.pastFirstRun();
    }

    /**
     * Each book line ends with this Hangul sentence, so the text needs more than ASCII and UTF-8,
     * UTF-16 and EUC-KR encode it to different bytes.
     */
    static final String KOREAN = "\ud55c\uae00 \ubb38\uc11c\ub97c \uc77d\ub294\ub2e4. \uc774 \uc904\uc740 \ud55c\uad6d\uc5b4 \ubb38\uc7a5\uc774\ub2e4.";

    /** A text of numbered lines, long enough for several pages. */
    File book(String name, String charset, int lines) throws Exception {
        File f = new File(tmp.getRoot(), name);
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= lines; i++) b.append("Line ").append(i).append(' ').append(KOREAN).append('\n');
        // The whole text is encoded at once with the named charset; for "UTF-16" Java writes a
        // big-endian byte-order mark first, while UTF-8 and EUC-KR get no mark.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.toString().getBytes(charset)); }
        return f;
    }

    /** Opens f from the main screen as a tap on it would, and the reader that it starts. */
    static TextViewActivity openFromMain(File f) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens f as a tap on its list entry would, with the remaining arguments left at null,
        // false and zeros.
        main.openFileEntry(f, null, false, 0, 0, null);
        // Robolectric does not start the reader by itself: the intent that MainActivity asked to
        // start is taken from the started queue and used to build the reader.
        Intent started = StorageTestSupport.nextStarted(main, TextViewActivity.class);
        return showReader(Robolectric.buildActivity(TextViewActivity.class, started));
    }

    /** The reader on screen, to close it as the user does. */
    static ActivityController<TextViewActivity> shown;

    static TextViewActivity showReader(ActivityController<TextViewActivity> c) throws Exception {
        // The controller is stored in shown before setup, so a test can later pause, stop and
        // destroy this same reader.
        final TextViewActivity reader = (shown = c).setup().get();
        // Setup returns before the text is paged; the reader is usable only once textView exists,
        // its page layout has indexed at least one line and linesPerPage is known, which every
        // later page and line check depends on.
        waitFor(() -> reader.textView != null && reader.textView.pageLayout.getIndexCount() > 0 && reader.textView.linesPerPage > 0);
        return reader;
    }

    /** Paints the reader's page as the screen would, and returns the texts painted. */
    static java.util.List<String> drawnTexts(TextViewActivity reader) {
        java.util.List<String> drawn = new java.util.ArrayList<>();
        // A bitmap the size of the view backs the canvas so that drawing runs as on screen;
        // createBitmap throws if the view still has a width or height of 0.
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(reader.textView.getWidth(), reader.textView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Only this drawText overload is recorded, so text painted through the other Canvas text
        // methods does not appear in the list.
        reader.textView.draw(new android.graphics.Canvas(screen) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                drawn.add(text);
                // The text is still painted after recording it, so the bitmap holds the real page.
                super.drawText(text, x, y, paint);
            }
        });
        return drawn;
    }

    /** Lets time pass and paints the page frame by frame, until done holds. */
    static void showFrames(TextViewActivity reader, Callable<Boolean> done) throws Exception {
        // Each poll paints one frame before checking done, so an animation that advances as the
        // view draws keeps moving while the test waits.
        waitFor(() -> {
            drawnTexts(reader);
            return done.call();
        });
    }

    static String topLine(TextViewActivity reader) {
        return reader.textView.pageLayout.getLineText(reader.textView.charStart);
    }

    @Test
    public void aUtf8TextOpensFromTheMainScreenAtItsFirstPage() throws Exception {
        TextViewActivity reader = openFromMain(book("utf8.txt", "UTF-8", 200));
        assertEquals("UTF-8", reader.textView.textSource.getCharset());
        assertEquals(0, reader.textView.getCurrentPage());
        // The first two Hangul characters are checked as well, so the line must have been decoded
        // with the right charset and not just its ASCII prefix.
        assertTrue(topLine(reader), topLine(reader).startsWith("Line 1 " + KOREAN.substring(0, 2)));
        assertTrue(reader.textView.getPageCount() > 1);
        // the screen shows the first lines, and the page number in the corner
        java.util.List<String> drawn = drawnTexts(reader);
        // The top line's exact text must be among the strings painted on the page.
        assertTrue(drawn.toString(), drawn.contains(topLine(reader)));
        // The corner shows the 1-based page number over the count, for example "1/12" on the first
        // of twelve pages.
        assertTrue(drawn.toString(), drawn.contains("1/" + reader.textView.getPageCount()));
    }

    @Test
    public void aTextInAnotherEncodingIsRecognisedByItsMarkOrGuessed() throws Exception {
        File marked = book("utf16.txt", "UTF-16", 50); // Java writes a big-endian mark first
        TextViewActivity reader = openFromMain(marked);
        // The mark decides the charset, which is reported as UTF-16BE rather than the generic
        // UTF-16 that the file was written with.
        assertEquals("UTF-16BE", reader.textView.textSource.getCharset());
        assertTrue(topLine(reader).startsWith("Line 1"));

        // EUC-KR text has no mark, so its charset has to come from the reader's guess; five
        // characters of the sentence confirm the decode.
        TextViewActivity guessed = openFromMain(book("euckr.txt", "EUC-KR", 50));
        assertEquals("EUC-KR", guessed.textView.textSource.getCharset());
        assertTrue(topLine(guessed).contains(KOREAN.substring(0, 5)));
    }

    @Test
    public void pagesTurnForwardAndBack() throws Exception {
        TextViewActivity reader = openFromMain(book("pages.txt", "UTF-8", 200));
        // Taken before the turn, because after one page charStart must equal exactly this many
        // lines.
        int perPage = reader.textView.linesPerPage;
        reader.nextButton.performClick();
        // The click starts a turn that may animate; frames are painted until animating clears, and
        // only then are the page and its start checked.
        showFrames(reader, () -> !reader.textView.animating);
        assertEquals(1, reader.textView.getCurrentPage());
        assertEquals(perPage, reader.textView.charStart);
        assertTrue(drawnTexts(reader).contains(topLine(reader)));
        reader.prevButton.performClick();
        showFrames(reader, () -> !reader.textView.animating);
        assertEquals(0, reader.textView.getCurrentPage());
        assertTrue(topLine(reader).startsWith("Line 1 "));
    }

    @Test
    public void aSlideTurnBackEndsOnThePageBefore() throws Exception {
        // askFlags is static and outlives the test, so its value is kept here and restored in
        // finally.
        int was = MainActivity.askFlags;
        try {
            // the slide page turn, chosen in the settings
            ActivityController<PrefActivity> settings = SettingsTest.openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
            SettingsTest.choose(settings.get(), "dorvitra_ani", "slide");
            // The settings screen is closed fully before the reader is built, so the reader is
            // created after the slide choice was stored.
            settings.pause().stop().destroy();
            TextViewActivity reader = openFromMain(book("slide.txt", "UTF-8", 200));
            // Two turns forward and one back, so the slide turn must land on page 1, whose start
            // is one page of lines.
            for (android.view.View turn : new android.view.View[] { reader.nextButton, reader.nextButton, reader.prevButton }) {
                turn.performClick();
                assertTrue(reader.textView.animating); // the page slides, frame by frame
                showFrames(reader, () -> !reader.textView.animating);
            }
            assertEquals(1, reader.textView.getCurrentPage());
            // Page 1 starts exactly linesPerPage lines in, the same place a plain turn reaches.
            assertEquals(reader.textView.linesPerPage, reader.textView.charStart);
            assertTrue(drawnTexts(reader).contains(topLine(reader)));
        } finally {
            MainActivity.askFlags = was;
        }
    }

    @Test
    public void theFastSeekBarJumpsToAPage() throws Exception {
        TextViewActivity reader = openFromMain(book("seek.txt", "UTF-8", 400));
        // The seek panel is built directly, with the reader's class name and the text's uri as
        // extras.
        Intent seek = new Intent(reader, FSTextActivity.class);
        seek.putExtra("class", "TextViewActivity");
        seek.putExtra("file", reader.textView.textSource.getUri());
        org.robolectric.android.controller.ActivityController<FSTextActivity> shownPanel = Robolectric.buildActivity(FSTextActivity.class, seek).setup();
        FSTextActivity panel = shownPanel.get();
        // Half the page count, rounded down: 41 pages give a target of 20.
        int target = reader.textView.getPageCount() / 2;
        android.widget.SeekBar bar = (android.widget.SeekBar) panel.findViewById(ViewIds.fastseek);
        // The listener is called directly with fromUser true, as a drag reports it; setting the
        // progress in code would report fromUser false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, target, true);
        // The reader changes page only later, so the test polls until it shows the target.
        waitFor(() -> reader.textView.getCurrentPage() == target);
        shownPanel.pause(); // the panel closes, which stops its wheel's seek poller
    }

    @Test
    public void anotherEncodingCanBeChosen() throws Exception {
        TextViewActivity reader = openFromMain(book("choose.txt", "EUC-KR", 50));
        ListDialog dialog = TextViewActivity.showCharsetDialog(reader, reader.textView.textSource);
        // indexOf gives the position in charsets, and 1 is added because the dialog's first row is
        // automatic, so UTF-8 at position 0 would be row 1.
        int utf8 = TextViewView.charsets.indexOf("UTF-8") + 1; // row 0 is "automatic"
        // The row goes in as both position and id, with null views since only the row is used.
        dialog.onItemClick(null, null, utf8, utf8);
        // The charset changes only later, so the test waits for it before checking the index.
        waitFor(() -> "UTF-8".equals(reader.textView.textSource.getCharset()));
        assertEquals(1, reader.textView.textSource.getIndex());
    }

    /** The reader's search: the first question picks find-in-page (bg3) or the list of hits (bg5). */
    static android.app.Activity openSearch(TextViewActivity reader, int choice) {
        // searchType is a static that earlier tests may have left changed, so it is reset for
        // every search.
        MainActivity.searchType = 0;
        reader.textView.showSearchDialog(false);
        // The question dialog exists only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        // choice is a view id in the question dialog: bg3 for find-in-page, bg5 for the list of
        // hits.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap makes the reader start a search screen; that started intent is taken from its
        // queue and built as SearchActivity or SearchActivity2 according to the choice.
        Intent started = shadowOf(reader).getNextStartedActivity();
        if (choice == ViewIds.bg3) return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        return Robolectric.buildActivity(SearchActivity2.class, started).setup().get();
    }

    @Test
    public void aWordIsFoundAndShownAndAMissingWordIsReported() throws Exception {
        TextViewActivity reader = openFromMain(book("find.txt", "UTF-8", 300));
        android.app.Activity search = openSearch(reader, ViewIds.bg3);
        ((android.widget.EditText) search.findViewById(ViewIds.txt)).setText("Line 250 ");
        search.findViewById(ViewIds.nextsearch).performClick();
        assertTrue(reader.textView.getCurrentPage() > 0);
        assertTrue(reader.textView.pageLayout.getLineText(reader.textView.highlightIndex).startsWith("Line 250 "));
        // the hit is on the page shown
        int row = reader.textView.highlightIndex - reader.textView.charStart;
        assertTrue(row >= 0 && row < reader.textView.linesPerPage);

        ((android.widget.EditText) search.findViewById(ViewIds.txt)).setText("no such words");
        // A missing word brings up a dialog; the looper is idled so the dialog exists before its
        // text is read.
        search.findViewById(ViewIds.nextsearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The message is the notsearch string with {1} replaced by the search term.
        assertTrue(MainScreenTest.texts(asked.getWindow().getDecorView()).toString(),
                MainScreenTest.texts(asked.getWindow().getDecorView()).contains(search.getString(StringIds.notsearch).replace("{1}", "no such words")));
    }

    @Test
    public void ignoreCaseTickedFindsOtherCapitalsAndUntickedDoesNot() throws Exception {
        TextViewActivity reader = openFromMain(book("case.txt", "UTF-8", 100));
        android.app.Activity search = openSearch(reader, ViewIds.bg3);
        ((android.widget.CheckBox) search.findViewById(ViewIds.ignorecase)).setChecked(true);
        ((android.widget.EditText) search.findViewById(ViewIds.txt)).setText("line 70 ");
        search.findViewById(ViewIds.nextsearch).performClick();
        assertTrue(reader.textView.pageLayout.getLineText(reader.textView.highlightIndex).startsWith("Line 70 "));
        ((android.widget.CheckBox) search.findViewById(ViewIds.ignorecase)).setChecked(false);
        ((android.widget.EditText) search.findViewById(ViewIds.txt)).setText("line 80 ");
        search.findViewById(ViewIds.nextsearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainScreenTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(search.getString(StringIds.notsearch).replace("{1}", "line 80")));
    }

    @Test
    public void theListOfHitsLeadsToAHit() throws Exception {
        TextViewActivity reader = openFromMain(book("hits.txt", "UTF-8", 300));
        android.app.Activity search = openSearch(reader, ViewIds.bg5);
        ((android.widget.EditText) search.findViewById(ViewIds.search).findViewById(ViewIds.txt)).setText("Line 27");
        // searchall starts collecting hits, and while it runs its button reads the pause string.
        search.findViewById(ViewIds.searchall).performClick();
        android.widget.TextView button = search.findViewById(ViewIds.searchall);
        // The label changing away from the pause string is taken as the sign that the search
        // ended.
        waitFor(() -> !button.getText().toString().equals(search.getString(StringIds.pause)));
        androidx.recyclerview.widget.RecyclerView hits = search.findViewById(ViewIds.list);
        // Idles and lays out the list so that the adapter's rows exist as children.
        showList(hits);
        // "Line 27 " and "Line 270 " ... "Line 279 "
        assertEquals(11, hits.getAdapter().getItemCount());
        hits.getChildAt(1).performClick();
        // the page with the hit is shown, the hit marked
        waitFor(() -> reader.textView.firstVisibleIndex >= 0);
        assertTrue(reader.textView.pageLayout.getLineText(reader.textView.firstVisibleIndex).startsWith("Line 270 "));
        int row = reader.textView.firstVisibleIndex - reader.textView.charStart;
        assertTrue(row >= 0 && row < reader.textView.linesPerPage);
    }

    @Test
    public void editedLinesAreSavedToTheFile() throws Exception {
        File f = book("edit.txt", "UTF-8", 30);
        TextViewActivity reader = openFromMain(f);
        // startEdit makes the reader start EditActivity on the text; the editor is built from that
        // queued intent.
        reader.textView.startEdit(true, 6);
        Intent edit = StorageTestSupport.nextStarted(reader, EditActivity.class);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        android.widget.EditText text = (android.widget.EditText) editor.findViewById(ViewIds.editid);
        text.setText(text.getText().toString().replace("Line 1 ", "First "));
        editor.saveClose(null);
        // The write finishes only after saveClose returns, so the file's first line is polled
        // until the change appears.
        waitFor(() -> firstLine(f).startsWith("First "));
    }

    @Test
    public void reopeningATextStartsWhereItWasLeft() throws Exception {
        File f = book("again.txt", "UTF-8", 300);
        TextViewActivity reader = openFromMain(f);
        // Moves to page 3 in code and records its top line, to compare with what the reopened
        // reader shows.
        reader.textView.setView(3);
        String top = topLine(reader);
        // Back closes the reader, which keeps the place in the history.
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        // The controller is taken through pause, stop and destroy, so the reader's closing steps
        // run as they do when the screen goes away.
        shown.pause().stop().destroy();

        TextViewActivity again = openFromMain(f);
        // A new MainActivity opens the same file, and the saved place is applied only later, so
        // the test waits for page 3 before comparing.
        waitFor(() -> again.textView.getCurrentPage() == 3);
        assertEquals(top, topLine(again));
    }

    @Test
    public void anotherAppOpensATextThroughTheLauncher() throws Exception {
        File f = book("shared.txt", "UTF-8", 80);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        view.setDataAndType(Uri.fromFile(f), "text/plain");
        // TextViewLauncher receives the view request and starts the reader only later, hence the
        // wait for a started intent.
        TextViewLauncher launcher = Robolectric.buildActivity(TextViewLauncher.class, view).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent started = StorageTestSupport.nextStarted(launcher, TextViewActivity.class);
        TextViewActivity reader = showReader(Robolectric.buildActivity(TextViewActivity.class, started));
        assertTrue(topLine(reader).startsWith("Line 1 "));
    }

    /** Types a name into the latest name dialog and confirms it. */
    static void nameIt(String name) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(ViewIds.newname)).setText(name);
        // bg3 is the confirm button of the name dialog; idling lets the name take effect, or an
        // error appear, before the caller checks.
        d.findViewById(ViewIds.bg3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file panel (menu, file info) with its bookmark list open. */
    static FSTextActivity bookmarkPanel(TextViewActivity reader) {
        // openFileInfo starts the file panel, which is built here from the next started intent.
        reader.openFileInfo();
        FSTextActivity panel = Robolectric.buildActivity(FSTextActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        // When bits 8 to 15 of the static panelMode are not exactly 1, a tap on collaps is needed
        // to bring up the bookmark list.
        if ((MainActivity.panelMode & 0xFF00) != 0x100) panel.findViewById(ViewIds.collaps).performClick();
        showList(panel.findViewById(ViewIds.list));
        return panel;
    }

    @Test
    public void bookmarksAreAddedListedRenamedAndDeleted() throws Exception {
        TextViewActivity reader = openFromMain(book("marks.txt", "UTF-8", 200));
        // Page 2 is shown first, so the new mark lands on a known line.
        reader.textView.setView(2);
        FSTextActivity panel = bookmarkPanel(reader);
        // With no marks yet, the panel shows the nobookmark text.
        assertTrue(MainScreenTest.texts(panel.getWindow().getDecorView()).contains(panel.getString(StringIds.nobookmark)));
        // add: pick the page's third line and name the mark
        panel.findViewById(ViewIds.addbook).performClick();
        AddBookActivity pick = Robolectric.buildActivity(AddBookActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        shadowOf((android.widget.ListView) pick.findViewById(ViewIds.list)).performItemClick(2);
        nameIt("start");
        androidx.recyclerview.widget.RecyclerView list = panel.findViewById(ViewIds.list);
        showList(list);
        // A mark's row shows its line as the first text and its name as the second.
        assertTrue(MainScreenTest.texts(list).toString(), MainScreenTest.texts(list).get(0).startsWith("Line 17 "));
        assertTrue(MainScreenTest.texts(list).toString(), MainScreenTest.texts(list).get(1).startsWith("start"));
        // a tap on the mark brings the reader back to its page
        reader.textView.setView(0);
        list.getChildAt(0).performClick();
        waitFor(() -> reader.textView.getCurrentPage() == 2);
        // rename: a long press offers rename and delete
        list = bookmarkPanel(reader).findViewById(ViewIds.list);
        list.getChildAt(0).performLongClick();
        // Row 0 of the long-press dialog is rename, and row 1 below is delete.
        choose(0);
        nameIt("intro");
        showList(list);
        assertTrue(MainScreenTest.texts(list).toString(), MainScreenTest.texts(list).get(1).startsWith("intro"));
        // delete
        list.getChildAt(0).performLongClick();
        choose(1);
        showList(list);
        // Deleting the only mark leaves the adapter empty.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void theChosenPaperIsUnderThePageAfterARestart() throws Exception {
        // the second paper, saved by the colour settings in an earlier run
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("fontidx", 0x20).commit();
        // The value was written under fontidx in guelga-pref before this reader is created, so it
        // is read at creation as if saved earlier.
        TextViewActivity reader = openFromMain(book("paper.txt", "UTF-8", 50));
        android.graphics.drawable.Drawable paper = reader.textView.getBackground();
        assertTrue(String.valueOf(paper), paper instanceof android.graphics.drawable.BitmapDrawable);
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeResource(reader.getResources(), DrawableIds.imagebg2);
        // The page background must be a bitmap, and its top-left pixel is compared with that of
        // the decoded imagebg2 resource to identify the paper.
        assertEquals(image.getPixel(0, 0), ((android.graphics.drawable.BitmapDrawable) paper).getBitmap().getPixel(0, 0));
    }

    @Test
    public void aPaperChosenInTheColourScreenIsUnderThePageOnReturn() throws Exception {
        TextViewActivity reader = openFromMain(book("paper2.txt", "UTF-8", 50));
        // The colours entry of the reader's menu starts ColorSetupActivity, which is followed from
        // the reader's started intents.
        menu(reader, ViewIds.colorsId);
        ActivityController<ColorSetupActivity> colours = SettingsTest.follow(reader, ColorSetupActivity.class);
        colours.get().findViewById(ViewIds.move).performClick(); // the background page
        colours.get().findViewById(ViewIds.paperck).performClick();
        android.widget.GridView papers = colours.get().findViewById(ViewIds.imagebg);
        ((android.view.ViewGroup) papers.getAdapter().getView(1, null, papers)).getChildAt(0).performClick();
        // Cell 1 of the paper grid is the second paper; its view comes from the adapter and not
        // from the grid's children, and its first child is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the colour screen returns to the reader, which is drawn once before its
        // background is read.
        colours.pause().stop().destroy();
        drawnTexts(reader); // the page is drawn, on the paper
        android.graphics.Bitmap paper = ((android.graphics.drawable.BitmapDrawable) reader.textView.getBackground()).getBitmap();
        assertEquals(android.graphics.BitmapFactory.decodeResource(reader.getResources(), DrawableIds.imagebg2).getPixel(0, 0), paper.getPixel(0, 0));
    }

    @Test
    public void aPlaceSyncedByAnEarlierRunIsOfferedAndTakenOnOpening() throws Exception {
        // Two system properties point the sync store at a temporary folder and the service list at
        // a temporary properties file; both are cleared in finally.
        System.setProperty("firebase.database.dir", tmp.newFolder("sync").getPath());
        File ends = tmp.newFile("endpoints.properties");
        java.nio.file.Files.write(ends.toPath(), "loadStringArray=key0,app0,key1,app1,key2,app2\n".getBytes("UTF-8"));
        System.setProperty("endpoints.file", ends.getPath());
        String sep = app.storage.StorageUris.SEPARATOR;
        // The account joins a storage uri built with StorageUris.SEPARATOR and tab-separated
        // fields, and is passed as is to startWithSync.
        String account = "gdrv:///" + sep + "Backup" + sep + "reader@example.com\t-\t-\tfolder1";
        File f = book("synced.txt", "UTF-8", 300);
        try {
            // an earlier run on another phone left the text at line 150
            AdsTest.newProcess();
            // Each run gets its own home folder after newProcess, so the two runs share no local
            // files.
            SettingsTest.freshStart(tmp.newFolder("home"));
            ActivityController<MainActivity> first = AdsTest.startWithSync(account);
            ImageViewActivity.rememberRecentFile(f.getPath() + "\t150\t0", first.get(), true);
            first.get().finish();
            first.pause().stop().destroy();
            // The second run starts only after ActivityTracker.pendingRecord has cleared.
            waitFor(() -> ActivityTracker.pendingRecord == null);
            shadowOf(Looper.getMainLooper()).idle();

            // this phone has no history of its own
            AdsTest.newProcess();
            SettingsTest.freshStart(tmp.newFolder("home2"));
            // Removing lastfiles leaves this run without local history, so any place it offers has
            // to come from sync.
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().remove("lastfiles").commit();
            MainActivity main = AdsTest.startWithSync(account).get();
            // The file is opened only after ActivityTracker.remoteValue has been set.
            waitFor(() -> ActivityTracker.remoteValue != null);
            main.openFileEntry(f, null, false, 0, 0, null);
            TextViewActivity reader = showReader(Robolectric.buildActivity(TextViewActivity.class, StorageTestSupport.nextStarted(main, TextViewActivity.class)));
            // The offer is a dialog whose texts include the autosync string, and bg3 accepts it.
            waitFor(() -> {
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && MainScreenTest.texts(d.getWindow().getDecorView()).contains(reader.getString(StringIds.autosync));
            });
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
            waitFor(() -> topLine(reader).startsWith("Line 151 "));
        } finally {
            AdsTest.newProcess();
            // Static state set during the sync runs is reset, one bit of fontIndex cleared and
            // backupAccount nulled, so later tests start without the account.
            MainActivity.fontIndex &= ~0x40000;
            MainActivity.backupAccount = null;
            System.clearProperty("firebase.database.dir");
            System.clearProperty("endpoints.file");
        }
    }

    @Test
    public void theHelpOpensOnAFirstReadAndClosesWithItsButton() throws Exception {
        TextViewActivity reader = openFromMain(book("help.txt", "UTF-8", 50));
        // On a first read the reader starts HelpActivity, which is built from that queued intent.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, StorageTestSupport.nextStarted(reader, HelpActivity.class)).setup().get();
        java.util.List<String> texts = MainScreenTest.texts(help.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.get(0).startsWith(help.getString(StringIds.textviewer)));
        help.findViewById(ViewIds.close).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void theFirstBookmarkIsRefusedANameWithASpace() throws Exception {
        TextViewActivity reader = openFromMain(book("firstmark.txt", "UTF-8", 200));
        FSTextActivity panel = bookmarkPanel(reader);
        panel.findViewById(ViewIds.addbook).performClick();
        AddBookActivity pick = Robolectric.buildActivity(AddBookActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        shadowOf((android.widget.ListView) pick.findViewById(ViewIds.list)).performItemClick(2);
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) asked.findViewById(ViewIds.setname)).setChecked(true);
        // setname is ticked in the name dialog before naming; a name with a space must then be
        // refused.
        nameIt("two words");
        assertTrue(asked.isShowing());
        // The dialog stays open and shows invalidname5 instead of closing.
        assertTrue(MainScreenTest.texts(asked.getWindow().getDecorView()).contains(reader.getString(StringIds.invalidname5)));
        // The same dialog accepts a single word, and that mark's name is the second text of its
        // row.
        nameIt("words");
        androidx.recyclerview.widget.RecyclerView list = panel.findViewById(ViewIds.list);
        showList(list);
        assertTrue(MainScreenTest.texts(list).toString(), MainScreenTest.texts(list).get(1).startsWith("words"));
    }

    @Test
    public void aWordIsReplacedAndTheTextSaved() throws Exception {
        File f = book("replace.txt", "UTF-8", 30);
        replaceAll(openFromMain(f), "Line 2 ", "Second ");
        waitFor(() -> new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").contains("\nSecond " + KOREAN + "\n"));
        String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(text.startsWith("Line 1 "));
        assertTrue(text.contains("Line 20 "));
    }

    @Test
    public void aWordIsReplacedInAUtf16TextAndItsLinesKept() throws Exception {
        File f = new File(tmp.getRoot(), "utf16le.txt");
        // The text starts with U+FEFF, so its UTF-16LE bytes begin with a little-endian byte-order
        // mark.
        StringBuilder b = new StringBuilder("\ufeff");
        for (int i = 1; i <= 30; i++) b.append("Line ").append(i).append(' ').append(KOREAN).append('\n');
        java.nio.file.Files.write(f.toPath(), b.toString().getBytes("UTF-16LE"));
        replaceAll(openFromMain(f), "Line 2 ", "Second ");
        // The file is read as UTF-16LE throughout, so the leading mark stays as U+FEFF in both the
        // expected and the read text.
        waitFor(() -> !new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-16LE").contains("Line 2 "));
        // the same lines, the last without its break, with the word replaced
        String expected = b.toString().replace("Line 2 ", "Second ");
        // The saved text loses only the final newline: 30 lines ending in "…\n" come back as 30
        // lines whose last has no break.
        assertEquals(expected.substring(0, expected.length() - 1), new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-16LE"));
    }

    @Test
    public void ignoringCaseEveryCapitalisationInALineIsReplaced() throws Exception {
        // ignore case, saved in the settings by an earlier run
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("searchflags", 0x80000).commit();
        File f = new File(tmp.getRoot(), "case.txt");
        java.nio.file.Files.write(f.toPath(), "one Word and one word\nlast\n".getBytes("UTF-8"));
        replaceAll(openFromMain(f), "word", "X");
        // Both "Word" and "word" in the one line must become X.
        waitFor(() -> new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").startsWith("one X and one X\n"));
    }

    /** Replaces every from by to through the reader's replace screen and saves the text. */
    static void replaceAll(TextViewActivity reader, String from, String to) throws Exception {
        // Opens the replace screen from the reader, then fills in and confirms the replacement
        // there.
        replaceAll(replaceScreen(reader), from, to);
    }

    /** The reader's replace screen, as its edit menu opens it. */
    static ReplaceTextActivity replaceScreen(TextViewActivity reader) {
        // startEdit makes the reader start ReplaceTextActivity, which is built from the next
        // started intent.
        reader.textView.startEdit(true, 8);
        return Robolectric.buildActivity(ReplaceTextActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
    }

    /** Replaces every from by to on the replace screen and saves the text. */
    static void replaceAll(ReplaceTextActivity replace, String from, String to) throws Exception {
        android.view.View panel = replace.findViewById(ViewIds.search);
        ((android.widget.EditText) panel.findViewById(ViewIds.txt)).setText(from);
        ((android.widget.EditText) panel.findViewById(ViewIds.txt2)).setText(to);
        replace.findViewById(ViewIds.searchall).performClick();
        android.widget.TextView button = replace.findViewById(ViewIds.searchall);
        // searchall first collects the matches, and its button shows the pause string while it
        // runs, so the wait ends when the label changes.
        waitFor(() -> !button.getText().toString().equals(replace.getString(StringIds.pause)));
        ((android.widget.CheckBox) replace.findViewById(ViewIds.chk)).setChecked(true);
        // chk is ticked first, and the confirmation dialog that appears once the looper is idled
        // is accepted with bg3.
        replace.findViewById(ViewIds.replaceall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
    }

    /** The reader's menu button, then the entry with the given id; the menu's answer goes back to the reader. */
    static void menu(android.app.Activity reader, int entry) {
        reader.findViewById(ViewIds.menub).performClick();
        // The menu is started for a result, and its intent is kept so that the result can be
        // delivered back under the same request.
        Intent menuIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup().get();
        menu.findViewById(entry).performClick();
        // receiveResult hands the menu's result code and intent to the reader; idling lets the
        // reader act on it.
        shadowOf(reader).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Slideshow in the reader's menu: the fastest pace, then Start. */
    static void startSlideshow(android.app.Activity reader) {
        menu(reader, ViewIds.slideId);
        android.view.View panel = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.customPanel);
        android.widget.SeekBar pace = panel.findViewById(ViewIds.sb1);
        // The pace listener is given the bar's maximum with fromUser true, as a drag to the end
        // would report.
        shadowOf(pace).getOnSeekBarChangeListener().onProgressChanged(pace, pace.getMax(), true);
        // bg3 in the slideshow panel starts the show.
        panel.findViewById(ViewIds.bg3).performClick();
    }

    @Test
    public void theSlideshowTurnsThePageAfterItsIntervalAndAgain() throws Exception {
        TextViewActivity reader = openFromMain(book("slides.txt", "UTF-8", 300));
        // The reader window gets focus before the slideshow starts, as a reader on screen would
        // have.
        shown.windowFocusChanged(true);
        startSlideshow(reader);
        showFrames(reader, () -> reader.textView.getCurrentPage() == 1);
        // Each wait paints frames until the page changes, and the second turn shows the interval
        // repeats.
        showFrames(reader, () -> reader.textView.getCurrentPage() == 2);
    }

    @Test
    public void theReadersMenuOffersNoThemeItCannotApply() throws Exception {
        TextViewActivity reader = openFromMain(book("menu.txt", "UTF-8", 50));
        reader.findViewById(ViewIds.menub).performClick();
        V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        java.util.List<String> entries = MainScreenTest.texts(menu.getWindow().getDecorView());
        assertTrue(entries.toString(), entries.contains(reader.getString(StringIds.slide)));
        // The menu must list slide but not theme.
        assertTrue(entries.toString(), !entries.contains(reader.getString(StringIds.theme)));
    }

    @Test
    public void readAloudInTheActionListOpensTheReadAloudDialog() throws Exception {
        TextViewActivity reader = openFromMain(book("aloud.txt", "UTF-8", 50));
        // menub2 opens the action list as a dialog, which exists only after idling.
        reader.findViewById(ViewIds.menub2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(3); // bookmark, arrows, search, read aloud, ...
        // ttsState must be set, and the dialog's first text is the tts string.
        assertTrue(reader.ttsState != null);
        java.util.List<String> shown = MainScreenTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(reader.getString(StringIds.tts), shown.get(0));
    }

    /** Lays the list out as the screen would after its adapter changed. */
    static void showList(androidx.recyclerview.widget.RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the adapter post its changes; then the list is measured and laid out
        // at its own width and at least 400 px tall, so a height of 0 becomes 400 while 600 stays
        // 600.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(list.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 400), android.view.View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + Math.max(list.getHeight(), 400));
    }

    /** Taps a row of the latest list dialog. */
    static void choose(int row) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // SettingsTest.find locates the ListView in the dialog's view tree.
        android.widget.ListView rows = SettingsTest.find(d.getWindow().getDecorView(), android.widget.ListView.class);
        // The click goes through the shadow, so the item listener runs without touch events, and
        // the looper is idled after it.
        shadowOf(rows).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String firstLine(File f) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String s = r.readLine();
            // A byte-order mark, when present, decodes as U+FEFF and is removed before comparing;
            // an empty file gives "" rather than null.
            return s == null ? "" : s.replace("\ufeff", "");
        }
    }

    /** A launcher started by another app's view request for f, with its type. */
    static TextViewLauncher launch(File f, String type) {
        // setDataAndType sets the uri and the type together, because setData on its own clears the
        // type.
        return Robolectric.buildActivity(TextViewLauncher.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), type)).setup().get();
    }

    @Test
    public void theLauncherWaitsForTheReaderThenReopensOrEnds() throws Exception {
        File f = book("shared.txt", "UTF-8", 80);
        TextViewLauncher launcher = launch(f, "text/plain");
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent started = StorageTestSupport.nextStarted(launcher, TextViewActivity.class);
        // The launcher stays open while its reader runs.
        assertTrue(!launcher.isFinishing());
        // The reader asks to be reopened: the launcher opens the file again, unlocked.
        TextViewActivity reader = showReader(Robolectric.buildActivity(TextViewActivity.class, started));
        // reopenMe is called as the reader's own request, and its result is handed to the launcher
        // by hand below.
        reader.reopenMe(null);
        while (shadowOf(reader).getNextStartedActivity() != null) ; // the reader's own guides
        // The loop above drains every queued start, so the next intent peeked is the one the
        // launcher starts after it receives this result.
        shadowOf(launcher).receiveResult(started, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent again = StorageTestSupport.nextStarted(launcher, TextViewActivity.class);
        assertTrue(again.getBooleanExtra("unlocked", false));
        // Back in the reader reports "closed", and the launcher ends.
        reader = showReader(Robolectric.buildActivity(TextViewActivity.class, again));
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(launcher).receiveResult(again, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        // Back sets the reader's result, and once it is handed over the launcher finishes.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aLaunchThatCannotBeReadIsReportedNotTheFileBeforeIt() throws Exception {
        TextViewLauncher first = launch(book("first.txt", "UTF-8", 20), "text/plain");
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        // The first launch's reader intent is taken off the queue, so it cannot be mistaken for a
        // start by the second launcher.
        StorageTestSupport.nextStarted(first, TextViewActivity.class);
        // A share whose stream is a path string, not a uri, cannot be read.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, "/sdcard/second.txt");
        TextViewLauncher second = Robolectric.buildActivity(TextViewLauncher.class, share).setup().get();
        // The wait ends on either outcome, a toast or a start, so a wrong start fails the
        // assertions below rather than stalling the wait.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null || shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(null, shadowOf(second).getNextStartedActivity());
        // No reader may start, and the latest toast must be the nofile string.
        assertEquals(second.getString(StringIds.nofile), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A zip of one text, encrypted (ZipCrypto) with the password "secret". */
    File lockedZip() throws Exception {
        File zip = new File(tmp.getRoot(), "locked.zip");
        net.lingala.zip4j.model.ZipParameters params = new net.lingala.zip4j.model.ZipParameters();
        params.setEncryptFiles(true);
        // ZIP_STANDARD is zip4j's traditional ZipCrypto scheme.
        params.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.ZIP_STANDARD);
        params.setFileNameInZip("a.txt");
        // The password given to ZipFile encrypts the added entry, so it opens only with "secret".
        try (net.lingala.zip4j.ZipFile z = new net.lingala.zip4j.ZipFile(zip, "secret".toCharArray())) {
            z.addStream(new java.io.ByteArrayInputStream("Line 1\n".getBytes("UTF-8")), params);
        }
        return zip;
    }

    @Test
    public void aCachedPasswordThatNoLongerOpensTheArchiveAsksAgain() throws Exception {
        File zip = lockedZip();
        // The password saved with the archive once, which was replaced since.
        PasswordDialog.cachePassword(Uri.fromFile(zip), "older\t" + System.currentTimeMillis());
        TextViewLauncher launcher = launch(zip, "application/zip");
        // Either a password dialog or a started reader ends the wait, and the reader must not
        // start.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.passwd) != null
                || shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
        assertTrue(MainScreenTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(launcher.getString(StringIds.invalidpass)));
        // The wrong password is gone from the cache after the failed open.
        assertEquals(null, PasswordDialog.getCachedPassword(Uri.fromFile(zip)));
    }

    @Test
    public void anArchiveEntryThatCannotBeOpenedWithTheCachedPasswordIsReported() throws Exception {
        File zip = lockedZip();
        // This time the cached password is right, so the archive itself opens.
        PasswordDialog.cachePassword(Uri.fromFile(zip), "secret\t" + System.currentTimeMillis());
        // The archive was last read at a book that it no longer holds.
        MainScreenTest.prefs().edit().putString("lastfiles", zip.getPath() + "\t0\t-\t0\tgone.epub").commit();
        // lastfiles names the zip's path with gone.epub as its last field, an entry that the
        // archive does not hold.
        TextViewLauncher launcher = launch(zip, "application/zip");
        // A note that the entry is gone comes first; then opening it fails and is reported.
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(launcher.getString(StringIds.nofile)));
    }

    @Test
    public void aUsbTextKeepsItsWordsWhenTheReplacedTextCannotTakeItsName() throws Exception {
        // a FAT USB stick whose documents can be created and deleted but not renamed
        LocalDocumentsProvider.folder = tmp.newFolder("usb");
        // The mount path is labelled vfat, so the stick counts as FAT.
        StorageHelper2.usbMountLabels.put("/mnt/media_rw/TEST", "vfat");
        // The provider serves documents from the temporary usb folder set just above.
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(LocalDocumentsProvider.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The provider's root tree uri reaches MainActivity as an activity result.
        main.onActivityResult(44, android.app.Activity.RESULT_OK, new Intent().setData(
                android.provider.DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, LocalDocumentsProvider.ROOT_ID)));
        StorageTestSupport.idle();
        // notes.txt is written straight into the provider's folder, and its bytes are kept to
        // compare after the failed save.
        File text = book("usb/notes.txt", "UTF-8", 30);
        byte[] before = java.nio.file.Files.readAllBytes(text.toPath());

        // The file is opened by its path under MainActivity.usbPathPrefix, not by its
        // temporary-folder path.
        ReplaceTextActivity replace = replaceScreen(openFromMain(new File(MainActivity.usbPathPrefix + "notes.txt")));
        replaceAll(replace, "Line 2 ", "Second ");
        // the save is over, and reported as failed
        waitFor(() -> MainScreenTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(replace.getString(StringIds.editcomplete4)));
        // The file must keep every original byte, so the failed save lost none of its words.
        assertTrue(java.util.Arrays.equals(before, java.nio.file.Files.readAllBytes(text.toPath())));
    }
}
