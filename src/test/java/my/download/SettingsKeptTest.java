/*
 * Robolectric tests that change a setting through the app's own screens, dialogs or viewer menus,
 * then restart the app and check the setting's effect in a reader, viewer, list or dialog. Every
 * test first gets a new home folder from setUp, and most do their second half after restart, which
 * zeroes MainActivity statics before starting the main screen again. pageViewer, askTwoPages and
 * pastTheEnd are static helpers that drive steps the tests repeat: open a file in the page viewer,
 * turn on the two-page switch, and page to the end of a book. freshProcess runs after each test
 * and puts back the statics these tests change.
 */
package my.download;

import static my.download.FileOpsJobsTest.dialog;
import static my.download.FileOpsJobsTest.nextDialog;
import static my.download.FileOpsJobsTest.tap;
import static my.download.FileOpsJobsTest.write;
import static my.download.SettingsJoinsTest.optionsScreen;
import static my.download.SettingsTest.choose;
import static my.download.SettingsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings that their screens write and other screens read: each is set on its screen, kept over
 * a restart of the app where it is a kept setting, and seen where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class SettingsKeptTest {
    // JUnit applies rules with a higher order inside lower ones, so OwnWork (order 1) runs inside
    // the default-ordered TemporaryFolder: the folder exists before OwnWork starts and is removed
    // after it ends.
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();
    // Set anew in setUp for each test; files the tests open are written here.
    File home;

    @Before
    public void setUp() throws Exception {
        // freshStart has to run before any test calls startMain, so the main screen starts against
        // this folder.
        home = tmp.newFolder("home");
        FileOpsJobsTest.freshStart(home);
    }

    @After
    public void freshProcess() {
        // What these tests set that a later test class would otherwise find in the same process.
        MainActivity.keepRatio = 200;
        MainActivity.viewFlags = MainActivity.sentenceFlags = MainActivity.endAction = 0;
        MainActivity.tapMode = MainActivity.arrowDirection = CropImageActivity.leftPercent = 0;
        MainActivity.pageModePref = MainActivity.optionFlags = MainActivity.keyboardMode = 0;
    }

    /** The process ends and starts again: these words come back only from what was saved. */
    static MainActivity restart() throws Exception {
        // With these cleared, an assertion after the new start can only pass if the app reloaded
        // the value. endAction and CropImageActivity.leftPercent, which freshProcess also resets,
        // are left as they are here.
        MainActivity.keepRatio = MainActivity.viewFlags = MainActivity.sentenceFlags = 0;
        MainActivity.tapMode = MainActivity.arrowDirection = MainActivity.pageModePref = MainActivity.optionFlags = MainActivity.keyboardMode = 0;
        return SettingsJoinsTest.restart();
    }

    /** Taps f on the main screen, in the page viewer, and waits for its first page. */
    static ImageViewActivity pageViewer(MainActivity main, File f) throws Exception {
        MainActivity.actionFlags &= ~0x180; // archives and PDFs open in the image viewer without asking
        MainActivity.aniMode2 = 0;
        // openFile starts the viewer asynchronously, so the test waits for a started intent with
        // peek, which leaves it queued for nextStarted to take on the next line.
        main.openFile(f, null, false, false);
        StorageTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, StorageTestSupport.nextStarted(main, ImageViewActivity.class)).setup().get();
        // Callers read currentPage.bitmap straight away, so the wait covers the page list, the
        // current page and its bitmap, not only the activity's start.
        StorageTestSupport.waitFor(() -> a.viewer.pageList != null && a.viewer.currentPage != null && a.viewer.currentPage.bitmap != null);
        return a;
    }

    @Test
    public void theCropScreensTurnOffIsKeptAndLeavesAPdfPageWhole() throws Exception {
        File pdf = ImageFixtures.pdf(new File(home, "paper.pdf"));
        MainActivity main = startMain().get();
        ImageViewActivity a = pageViewer(main, pdf);
        a.showOpt(null);
        ImageViewerJobsTest.tapMenu(a, ViewIds.cropId);
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, StorageTestSupport.nextStarted(a, CropImageActivity.class)).setup().get();
        // A 10% left crop of the 300 x 400 page would leave 270 x 400, a ratio of 0.675, far
        // outside the 0.01 tolerance around 0.75 that the final check uses.
        for (int i = 0; i < 10; i++) c.plusL(null); // a 10% left margin
        // The margin is set before the crop is turned off, so the last check shows that off wins
        // over a margin already set.
        c.findViewById(ViewIds.disableme).performClick(); // "turn this off"
        c.finish();
        a.finish();

        // The same PDF is opened again in a viewer under the restarted main screen.
        Bitmap page = pageViewer(restart(), pdf).viewer.currentPage.bitmap;
        assertEquals(300 / 400f, page.getWidth() / (float) page.getHeight(), 0.01f); // the whole 300 x 400 page
    }

    /** Image options: the two-page switch turned on; its question is asked and the dialog returned. */
    static AlertDialog askTwoPages(MainActivity main) throws Exception {
        ImageOptActivity opt = optionsScreen(main, "dorvitra_imageopt", ImageOptActivity.class);
        // If the switch is already on, it is first turned off, so the toggle below always turns it
        // on and brings up its question.
        if (((android.preference.TwoStatePreference) opt.findPreference("dorvitra_imageopt_twopageopt")).isChecked())
            SettingsTest.toggle(opt, "dorvitra_imageopt_twopageopt");
        SettingsTest.toggle(opt, "dorvitra_imageopt_twopageopt");
        return (AlertDialog) dialog();
    }

    @Test
    public void theTwoPageAnswerInTheImageOptionsIsKeptAfterARestart() throws Exception {
        MainActivity main = startMain().get();
        AlertDialog ask = askTwoPages(main);
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // OK: use it
        StorageTestSupport.idle();

        // The question comes up again after the restart; its message ends with the using2 text
        // only if the earlier answer was kept.
        ask = askTwoPages(restart());
        String said = ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString();
        assertTrue(said, said.endsWith(main.getString(StringIds.using2)));
    }

    @Test
    public void theRecycleBinsSevenDaysAreKeptAndToldWhenAFileIsDeleted() throws Exception {
        MainActivity main = startMain().get();
        // Request code 11 with action 14 plays back the main menu's result without opening the
        // menu screen.
        main.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("action", 14)); // menu: cache and trash
        tap(dialog(), R.id.bg5); // the trash
        RecyclerBinActivity bin = Robolectric.buildActivity(RecyclerBinActivity.class, StorageTestSupport.nextStarted(main, RecyclerBinActivity.class)).setup().get();
        bin.findViewById(R.id.keep1day).performClick(); // keep for 7 days

        // A one-line file, so a single tap of next goes past the last page.
        main = restart();
        File f = write(new File(home, "short.txt"), "one line\n");
        main.openFileEntry(f, null, false, 0, 0, null);
        TextViewActivity reader = TextReaderJobsTest.showReader(Robolectric.buildActivity(TextViewActivity.class, shadowOf(main).getNextStartedActivity()));
        reader.nextButton.performClick(); // past the last page: set up what the end does
        // Dialog chain: the end dialog's bg5 opens the action list, row 3 is chosen, bg4 on the
        // prompt deletes, and the last dialog holds the showagain box.
        Dialog ask = dialog();
        tap(ask, R.id.bg5);
        Dialog actions = nextDialog(ask, R.id.mylist);
        FileOpsJobsTest.choose(actions, 3); // delete and close
        Dialog prompt = nextDialog(actions, R.id.bg4);
        tap(prompt, R.id.bg4); // delete
        Dialog sure = nextDialog(prompt, R.id.showagain);
        // The expected text fills {0} with 7, so with any other kept count the text in the dialog
        // would differ and the check fails.
        String told = main.getString(StringIds.trash_desc).replace("{0}", "7");
        assertTrue(MainScreenTest.texts(sure.getWindow().getDecorView()).toString(),
                MainScreenTest.texts(sure.getWindow().getDecorView()).contains(told));
    }

    @Test
    public void naturalOrderFromTheFileOptionsIsKeptAndSortsTheList() throws Exception {
        File dir = tmp.newFolder("names");
        // Two names whose order differs between character codes and natural order.
        write(new File(dir, "b.txt"), "b");
        write(new File(dir, "C.txt"), "c");
        choose(optionsScreen(startMain().get(), "dorvitra_fileopt", FileOptActivity.class), "dorvitra_fileopt_winsort2", "2");

        restart();
        // The folder is opened after the restart, so its sort comes from the kept winsort2 value.
        FileOpsJobsTest.open(dir);
        // by character codes "C" comes before "b"; in natural order letters go by the alphabet
        assertEquals("b.txt", ((app.storage.StorageFile) MainActivity.browser.getItems().get(0)).name());
    }

    @Test
    public void showEpubImagesFromTheTextOptionsMarksTheBooksPictureInTheReader() throws Exception {
        choose(optionsScreen(startMain().get(), "dorvitra_textopt", TextOptActivity.class), "dorvitra_textopt_epubimage2", "1");

        MainActivity main = restart();
        TextViewActivity reader = BookJobsTest.classic(BookJobsTest.open(main, BookFixtures.epub(home, "pictures.epub"), 16, 0, TextViewActivity.class));
        // Every line of the page layout goes into one text, so the mark is found wherever the
        // picture lands.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < reader.textView.pageLayout.getIndexCount(); i++)
            lines.append(reader.textView.pageLayout.getLineText(i)).append('\n');
        assertTrue(lines.toString(), lines.toString().contains(BookPageSource.OBJ_MARK));
    }

    @Test
    public void keepLineBreaksFromTheSentenceSettingsIsKeptForTheSentenceJob() throws Exception {
        TextOptActivity opt = optionsScreen(startMain().get(), "dorvitra_textopt", TextOptActivity.class);
        // The arrange preference opens a dialog whose positive button leads on to the sentence
        // settings list.
        opt.findPreference("dorvitra_textopt_arrange2").performClick(opt.getPreferenceScreen());
        AlertDialog arrange = (AlertDialog) dialog();
        arrange.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // settings
        AlertDialog sentence = (AlertDialog) nextDialog(arrange, android.R.id.button1);
        ListView choices = sentence.getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0); // keep line breaks
        sentence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs work the dialog posted before the restart clears the statics.
        StorageTestSupport.idle();

        MainActivity main = restart();
        // A text file's "sentence" action, then its settings button.
        CharSets.reorganizeSentences(main, write(new File(home, "lines.txt"), "one\ntwo\n"), null);
        Dialog job = dialog();
        tap(job, R.id.bg4);
        // bg4 on the job dialog opens the list whose first row holds the keep-line-breaks box.
        ListView items = nextDialog(job, R.id.mylist).findViewById(R.id.mylist);
        CheckBox keepBreaks = SettingsTest.find(items.getAdapter().getView(0, null, items), CheckBox.class);
        assertTrue(keepBreaks.isChecked());
    }

    @Test
    public void rightToLeftSpreadsChosenInAViewerOpenANewComicAfterARestartAndTheLeftArrowTurnsOn() throws Exception {
        ImageViewActivity a = pageViewer(startMain().get(), ImageFixtures.zip(new File(home, "book.zip")));
        a.showOpt(null);
        ImageViewerJobsTest.tapMenu(a, ViewIds.pageorderId);
        ImageViewerJobsTest.choose(1); // two pages
        ImageViewerJobsTest.choose(1); // right to left
        a.finish();

        // A file not opened before, so what it shows is what a newly opened book takes from the
        // kept choice.
        ImageViewActivity b = pageViewer(restart(), ImageFixtures.zip(new File(home, "new.zip")));
        assertEquals(-6, b.viewer.pageMode);
        MainActivity.keyboardMode = 1; // a keyboard is used, its guide seen
        b.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // 3/3 shows the left arrow turned the book on from its first page, as right-to-left order
        // needs.
        assertEquals("3/3", b.viewer.getCurrentPageLabel());
    }

    @Test
    public void ignoreCaseUntickedInTheReadersSearchStaysOffAfterARestart() throws Exception {
        // The same 50-line file is opened before and after the restart, both times through the
        // reader's search screen.
        File notes = SettingsTest.textFile(home, "notes.txt", 50);
        Activity search = TextReaderJobsTest.openSearch(SettingsTest.openReader(startMain().get(), notes), ViewIds.bg3);
        ((CheckBox) search.findViewById(ViewIds.ignorecase)).setChecked(false); // upper and lower case differ

        search = TextReaderJobsTest.openSearch(SettingsTest.openReader(restart(), notes), ViewIds.bg3);
        assertFalse(((CheckBox) search.findViewById(ViewIds.ignorecase)).isChecked());
    }

    @Test
    public void thePageOrderChoicesSayWhatTheyDoWithThePageTurning() throws Exception {
        ImageViewActivity a = pageViewer(startMain().get(), ImageFixtures.zip(new File(home, "book.zip")));
        a.showOpt(null);
        ImageViewerJobsTest.tapMenu(a, ViewIds.pageorderId);
        Dialog order = ShadowDialog.getLatestDialog();
        ((CheckBox) order.findViewById(ViewIds.showagain)).setChecked(true); // detailed settings
        ((RadioButton) MainScreenTest.find(order.getWindow().getDecorView(), a.getString(R.string.pageorder_ctrlfollow))).setChecked(true);
        ImageViewerJobsTest.choose(3); // right to left
        // bg3 answers the page-turning guide that choosing right to left brings up.
        tap(nextDialog(order, R.id.bg3), R.id.bg3); // the guide to the page turning: OK
        assertEquals(4, MainActivity.tapMode); // taps turn pages the right-to-left way
        // The last two checks tie each radio to its label, so swapping the ctrlask and ctrlkeep
        // texts would fail here.
        assertEquals(a.getString(R.string.pageorder_ctrlask), ((RadioButton) order.findViewById(ViewIds.option2)).getText().toString());
        assertEquals(a.getString(R.string.pageorder_ctrlkeep), ((RadioButton) order.findViewById(ViewIds.option3)).getText().toString());
    }

    @Test
    public void afterOkOnTheKeyboardNoticeTheArrowsTurnPagesAndAfterARestartTheNoticeStaysAway() throws Exception {
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        ImageViewActivity a = pageViewer(startMain().get(), ImageFixtures.zip(new File(home, "book.zip")));
        // The first arrow press shows the notice and does not turn a page; only the press after OK
        // moves to 2/3.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right); // the first arrow: the keyboard notice
        Dialog notice = dialog();
        assertEquals(a.getString(StringIds.keyboardinit), MainScreenTest.texts(notice.getWindow().getDecorView()).get(0));
        tap(notice, R.id.bg3); // OK
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        assertEquals("2/3", a.viewer.getCurrentPageLabel()); // left to right: the right arrow goes on
        a.finish();

        ImageViewActivity b = pageViewer(restart(), ImageFixtures.zip(new File(home, "new.zip")));
        // The count of shown dialogs is taken before the key press; the same count afterwards
        // means no notice came up this time.
        int shown = ShadowDialog.getShownDialogs().size();
        b.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        StorageTestSupport.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals("2/3", b.viewer.getCurrentPageLabel());
    }

    /** Turns the reader's pages on until the end of the book brings up a dialog holding id. */
    static Dialog pastTheEnd(TextViewActivity reader, int id) throws Exception {
        // At most 20 turns; a book needing more than that ends in the AssertionError below.
        for (int i = 0; i < 20; i++) {
            reader.nextButton.performClick();
            // Each turn waits for loadState to reach 3 before the dialog is looked for.
            StorageTestSupport.waitFor(() -> reader.textView.loadState == 3);
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing and holds the asked-for view counts, so an earlier
            // dialog still held by ShadowDialog does not match.
            if (d != null && d.isShowing() && d.findViewById(id) != null) return d;
        }
        throw new AssertionError("no dialog at the end of the book");
    }

    @Test
    public void theEndOfABooksFromTheStartBoxIsKeptAndShownTickedAfterARestart() throws Exception {
        File book = BookFixtures.epub(home, "book.epub");
        TextViewActivity reader = BookJobsTest.classic(BookJobsTest.open(startMain().get(), book, 16, 0, TextViewActivity.class));
        Dialog ask = pastTheEnd(reader, R.id.bg5);
        tap(ask, R.id.bg5); // set up what the end does
        Dialog actions = nextDialog(ask, R.id.mylist);
        FileOpsJobsTest.choose(actions, 5); // rewind all and close
        Dialog end = nextDialog(actions, ViewIds.fromstart);
        CheckBox fromStart = end.findViewById(ViewIds.fromstart);
        // The box starts unticked, so a ticked box after the restart can only come from the kept
        // answer.
        assertFalse(fromStart.isChecked());
        fromStart.performClick(); // go on from the first chapter
        tap(end, R.id.bg4); // rewind all
        reader.finish();

        reader = BookJobsTest.classic(BookJobsTest.open(restart(), book, 16, 0, TextViewActivity.class));
        // This time pastTheEnd looks for the dialog that holds the fromstart box itself.
        end = pastTheEnd(reader, ViewIds.fromstart);
        assertTrue(((CheckBox) end.findViewById(ViewIds.fromstart)).isChecked());
    }
}
