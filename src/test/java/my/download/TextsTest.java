/*
 * Opens the app's activities and dialogs under Robolectric and checks the texts they show and how
 * well those texts read. Helpers from FileOpsJobsTest, TextReaderJobsTest, StorageTestSupport and
 * other test classes open folders and files, pick up the shown dialogs and tap their buttons;
 * setUp gives each test a fresh home folder first. Readability is measured by painting a view into
 * a bitmap, taking one pixel of the text's ground, and passing it with the text colour through
 * luminance and contrast (or ColorUtils), usually requiring 4.5. Tests that change static
 * MainActivity fields or the stored theme put the fields back or start each pass with freshStart.
 */
package my.download;

import static my.download.FileOpsJobsTest.dialog;
import static my.download.FileOpsJobsTest.nextDialog;
import static my.download.FileOpsJobsTest.open;
import static my.download.FileOpsJobsTest.tap;
import static my.download.FileOpsJobsTest.write;
import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The texts and the controls that carry them, read where the app shows them: the copy and move
 * questions, the lock screen, the Recent page's buttons at phone width, the dialogs' message
 * colour, the image viewer's two page order dialog, the reader's menu button over the page, the
 * typed name in a name dialog, the do-not-show-again boxes, the item menu's rows and the Sentence
 * dialog's usage button in the dark and light themes, the folder picker's title and Cancel, and
 * the Replace options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * order = 1 puts this rule inside tmp, so it runs while the temporary folder exists.
     */
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    @org.junit.Before
    public void setUp() throws Exception {
        // A new "home" folder inside tmp is passed to freshStart before every test.
        FileOpsJobsTest.freshStart(tmp.newFolder("home"));
    }

    /**
     * Reads the text of the dialog's R.id.desc view; a dialog without that view makes this throw a
     * NullPointerException.
     */
    static String desc(Dialog d) {
        return ((TextView) d.findViewById(R.id.desc)).getText().toString();
    }

    @Test
    public void copyAndMoveAskForWhatTheyDo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests check only that each question starts with these strings, so the file names
        // that follow in the message do not matter.
        String copy = main.getString(StringIds.movefile4), move = main.getString(StringIds.movefile6);
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        File a = write(new File(src, "a.txt"), "a");
        open(src);
        MainActivity.browser.onItemAction(0, null, 2);
        MainActivity.browser.selectFiles(Arrays.asList(a));
        main.findViewById(R.id.copyall).performClick();
        // The question shown by the copy button; tapping its bg3 comes before the target folder is
        // opened and the paste is made.
        Dialog ask = dialog();
        assertTrue(desc(ask), desc(ask).startsWith(copy));
        tap(ask, R.id.bg3);
        open(dst);
        main.findViewById(R.id.pasteall).performClick();
        // the summary before the copy runs: no name is taken at the target
        Dialog sum = nextDialog(ask, R.id.bg3);
        assertTrue(desc(sum), desc(sum).startsWith(copy));
        tap(sum, R.id.bg3);
        // The copy finishes only after the dialog is answered, so the test polls until a.txt shows
        // up in dst.
        waitFor(() -> new File(dst, "a.txt").exists());

        open(src);
        // The same steps with action 3 and cutall must bring up the move question; the move itself
        // is never confirmed.
        MainActivity.browser.onItemAction(0, null, 3);
        MainActivity.browser.selectFiles(Arrays.asList(a));
        main.findViewById(R.id.cutall).performClick();
        ask = nextDialog(sum, R.id.bg3);
        assertTrue(desc(ask), desc(ask).startsWith(move));
    }

    @Test
    public void theLockScreenAsksForThePin() throws Exception {
        // ftpTarget is static, so it is set before the lock screen is built and reset to null at
        // the end, leaving later tests without it.
        MainActivity.ftpTarget = "1234";
        Intent unlock = new Intent(RuntimeEnvironment.getApplication(), LockScreenActivity.class);
        Activity lock = Robolectric.buildActivity(LockScreenActivity.class, unlock).setup().get();
        String title = ((TextView) lock.findViewById(ViewIds.lock_title)).getText().toString();
        assertTrue(title, title.contains("PIN"));
        // turning the lock off asks for the PIN that is set, not for a new one
        Activity off = Robolectric.buildActivity(LockScreenActivity.class, new Intent(unlock).putExtra("setting", 2)).setup().get();
        title = ((TextView) off.findViewById(ViewIds.lock_title)).getText().toString();
        assertTrue(title, title.contains("PIN") && !title.contains("new"));
        MainActivity.ftpTarget = null;
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void everyButtonOfTheRecentPageIsReadableAndReachableAtPhoneWidth() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.viewPager.setCurrentItem(1);
        // setCurrentItem(1) shows the Recent page. The loop needs laid-out widths, so the test
        // waits until showrate has a width.
        waitFor(() -> main.findViewById(R.id.showrate) != null && main.findViewById(R.id.showrate).getWidth() > 0);
        for (int id : new int[] {R.id.showpath, R.id.showbookmark, R.id.showrate, R.id.sort}) {
            Button b = main.findViewById(id);
            float text = b.getPaint().measureText(b.getText().toString());
            // Each button must be at least as wide as its measured label plus its left and right
            // padding, or the label would be cut.
            assertTrue(b.getText() + " squeezed", b.getWidth() >= text + b.getPaddingLeft() + b.getPaddingRight());
            // The button's grandparent is cast to the scroll row and scrolled to the button. Its
            // right edge minus the scroll offset must fit in the row; for example, right 500 with
            // scrollX 250 fits a row 300 wide.
            HorizontalScrollView row = (HorizontalScrollView) b.getParent().getParent();
            row.scrollTo(b.getLeft(), 0);
            assertTrue(b.getText() + " out of reach", b.getRight() - row.getScrollX() <= row.getWidth());
        }
    }

    /** Contrast ratio of the message's text colour against the dialog behind it, as painted. */
    static double messageContrast(Dialog d) {
        return textContrast(d, d.findViewById(R.id.desc));
    }

    /** Contrast ratio of a text's colour against the dialog behind it, as painted. */
    static double textContrast(Dialog d, TextView message) {
        return contrast(message.getCurrentTextColor(), behind(d, message));
    }

    /** The dialog's colour behind a text: a pixel of its padding, where no letter is drawn. */
    static int behind(Dialog d, TextView message) {
        View root = d.getWindow().getDecorView();
        int[] at = new int[2], origin = new int[2];
        message.getLocationInWindow(at);
        root.getLocationInWindow(origin);
        // Both positions are in window coordinates, so subtracting root's origin gives the text's
        // offset inside the decor view, and +1 steps one pixel into its top left corner. For
        // example, text at (48, 130) in a root at (16, 100) samples (33, 31).
        return paintedAt(root, at[0] - origin[0] + 1, at[1] - origin[1] + 1);
    }

    /** The colour of a point of root as it is painted. */
    static int paintedAt(View root, int x, int y) {
        // Draws all of root into an ARGB_8888 bitmap of its size and reads one pixel. createBitmap
        // throws on a zero width or height, which is why callers wait for the decor view to have a
        // width.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    /**
     * Divides the lighter luminance plus 0.05 by the darker plus 0.05, giving 1 for equal colours
     * up to (1 + 0.05) / (0 + 0.05) = 21 for black against white.
     */
    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /**
     * Scales each 0-255 channel to 0..1 and linearises it: values up to 0.03928 are divided by
     * 12.92, larger ones are raised to 2.4 after the offset. It then weights red, green and blue
     * by 0.2126, 0.7152 and 0.0722; alpha is ignored, and white gives 1 while black gives 0.
     */
    static double luminance(int c) {
        double[] ch = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++) ch[i] = ch[i] <= 0.03928 ? ch[i] / 12.92 : Math.pow((ch[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * ch[0] + 0.7152 * ch[1] + 0.0722 * ch[2];
    }

    @Test
    public void theMessageAndConfirmDialogsTextReadsAgainstTheirBackground() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StorageTestSupport.idle();
        // the first tap on Home explains the shortcuts (a message dialog)
        MainActivity.stateFlags &= ~0x10000;
        main.findViewById(R.id.home).performClick();
        Dialog message = dialog();
        assertTrue("message " + messageContrast(message), messageContrast(message) >= 4.5);
        message.dismiss();
        // "Add another app" asks which kind of app (a confirm dialog)
        main.findViewById(R.id.storagebtn).performClick();
        Dialog confirm = nextDialog(message, R.id.desc);
        // The decor view must have a width before paintedAt can make a bitmap of it.
        waitFor(() -> confirm.getWindow().getDecorView().getWidth() > 0);
        assertTrue("confirm " + messageContrast(confirm), messageContrast(confirm) >= 4.5);
    }

    @Test
    public void theReadersBrightnessReadAloudAndEndOfBookDialogsReadAgainstTheirBackground() throws Exception {
        File f = write(new File(tmp.getRoot(), "page.txt"), "a line of text\n");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.viewMode |= 1; // the brightness question on opening
        MainActivity.saveSettings(main);
        // openFileEntry only sends an intent; nextStarted takes it, so the reader is built just as
        // the main screen starts it.
        main.openFileEntry(f, null, false, 0, 0, null);
        Intent view = StorageTestSupport.nextStarted(main, TextViewActivity.class);
        TextViewActivity reader = TextReaderJobsTest.showReader(Robolectric.buildActivity(TextViewActivity.class, view));
        // In this test it is the window focus call that brings up the brightness question.
        reader.onWindowFocusChanged(true);
        Dialog bright = dialog();
        // Both the message and the lvl1 text must reach 4.5 against the dialog's ground.
        for (int id : new int[] {R.id.desc, R.id.lvl1}) assertTrue(textContrast(bright, bright.findViewById(id)) >= 4.5);
        bright.dismiss();
        reader.ttsButton.performClick();
        StorageTestSupport.idle();
        TtsSettingsController read = reader.ttsState;
        Dialog speech = read.mainDialog;
        // The read-aloud dialog's speed label, its position text and the language spinner's
        // selected row are each checked against the pixel behind them.
        for (TextView t : new TextView[] {read.speedLabel, speech.findViewById(R.id.pos), (TextView) read.langSpinner.getSelectedView()})
            assertTrue(t.getText() + " " + textContrast(speech, t), textContrast(speech, t) >= 4.5);
        speech.dismiss();
        MainActivity.endAction = 1;
        reader.nextButton.performClick(); // past the last page: "Delete and close"
        Dialog end = dialog();
        MainActivity.endAction = 0; // as a fresh process has it
        // Only the end dialog's detail1 text is measured.
        assertTrue(textContrast(end, end.findViewById(R.id.detail1)) >= 4.5);
    }

    @Test
    public void theImageViewersBrightnessQuestionsCheckBoxesReadAgainstTheirBackground() throws Exception {
        File photo = ImageFixtures.write(new File(tmp.getRoot(), "photo.png"), ImageFixtures.image(200, 100, Color.BLUE, Bitmap.CompressFormat.PNG));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.viewMode |= 1; // the brightness question on opening
        MainActivity.saveSettings(main);
        // pageViewer opens the image viewer on the photo, and focusing it shows the brightness
        // question whose auto and showagain boxes are measured.
        SettingsKeptTest.pageViewer(main, photo).onWindowFocusChanged(true);
        Dialog bright = dialog();
        for (int id : new int[] {R.id.auto, R.id.showagain}) assertTrue(textContrast(bright, bright.findViewById(id)) >= 4.5);
    }

    @Test
    public void theSlideshowDialogsStartLabelTakesTheRowsLabelColour() throws Exception {
        ImageViewActivity a = new ImageViewerJobsTest().pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
        a.showOpt(null);
        ImageViewerJobsTest.tapMenu(a, ViewIds.slideId);
        Dialog slide = dialog();
        TextView start = slide.findViewById(ViewIds.detail3), settings = slide.findViewById(ViewIds.detail5);
        // The start label must carry the same colour as the settings row's label.
        assertEquals(settings.getCurrentTextColor(), start.getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void theTwoPageOrderDialogShowsEveryLabelWholeAndLightAtPhoneWidth() throws Exception {
        ImageViewActivity a = new ImageViewerJobsTest().pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
        a.showOpt(null);
        ImageViewerJobsTest.tapMenu(a, ViewIds.pageorderId);
        Dialog order = dialog();
        ((CheckBox) order.findViewById(ViewIds.showagain)).setChecked(true); // shows the three ways to turn pages
        ((RadioButton) order.findViewById(ViewIds.option3)).setChecked(true);
        ImageViewerJobsTest.choose(1); // two pages: asks their order
        Dialog merge = nextDialog(order, ViewIds.option3);
        waitFor(() -> merge.getWindow().getDecorView().getWidth() > 0);
        // Each label must be laid out with a width and be at least as tall as its text layout, so
        // no line is clipped, and must reach 4.5 against its ground.
        for (int id : new int[] {ViewIds.showagain, ViewIds.faq, ViewIds.option1, ViewIds.option2, ViewIds.option3}) {
            TextView t = merge.findViewById(id);
            assertTrue(t.getText() + " cut", t.getWidth() > 0 && t.getHeight() >= t.getLayout().getHeight());
            assertTrue(t.getText() + " " + textContrast(merge, t), textContrast(merge, t) >= 4.5);
        }
    }

    @Test
    public void theReadersMenuButtonLeavesThePageUnderItReadable() throws Exception {
        File f = write(new File(tmp.getRoot(), "page.txt"), "a line of text\n");
        TextViewActivity reader = TextReaderJobsTest.openFromMain(f);
        View button = reader.findViewById(R.id.menub);
        assertTrue(button.getVisibility() == View.VISIBLE && button.getBackground() instanceof ColorDrawable);
        int alpha = ((ColorDrawable) button.getBackground()).getAlpha();
        // The alpha is at most 0x80 out of 255, so at most about half covered, which lets the page
        // under the button show through.
        assertTrue("alpha " + alpha, alpha <= 0x80);
    }

    @Test
    public void theTextSearchBarsLabelsReadOnItsGroundOverThePageInTheLightDarkAndBlackAndWhiteThemes() throws Exception {
        for (int theme : new int[] {1, 0x201, 0x101}) { // light, dark, black and white, as the Theme screen stores them
            FileOpsJobsTest.freshStart(tmp.newFolder("home" + theme));
            // The theme value is stored under "showlast" before the reader opens, so each pass
            // opens the reader in that theme.
            RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("showlast", theme).commit();
            TextViewActivity reader = TextReaderJobsTest.openFromMain(write(new File(tmp.getRoot(), theme + ".txt"), "a\n"));
            Activity search = TextReaderJobsTest.openSearch(reader, ViewIds.bg3);
            // the search window over the page, as the screen shows them; a pixel of the bar's padding
            View page = reader.getWindow().getDecorView(), bar = search.findViewById(ViewIds.search);
            Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas both = new Canvas(shot);
            // The page is painted first and the search window over it, into one bitmap, as the
            // screen shows them together.
            page.draw(both);
            search.getWindow().getDecorView().draw(both);
            assertEquals(AppUtils.resolveThemeAttribute(search, AttrIds.myTransBase), ((ColorDrawable) bar.getBackground()).getColor());
            int[] at = new int[2];
            bar.getLocationInWindow(at);
            // The ground is sampled two pixels in from the bar's top right corner of the combined
            // picture; a bar at (0, 50) that is 400 wide samples (398, 52).
            int ground = shot.getPixel(at[0] + bar.getWidth() - 2, at[1] + 2);
            for (int id : new int[] {ViewIds.searchttl, ViewIds.ignorecase, ViewIds.trans, ViewIds.fixthis, ViewIds.txt}) {
                TextView t = search.findViewById(id);
                double ratio = contrast(t.getCurrentTextColor(), ground);
                assertTrue(theme + " " + t.getText() + " " + ratio, ratio >= 4.5);
            }
        }
    }

    @Test
    public void theTextSearchBarsTransparentBoxTakesThePagesTextColourWhenTicked() throws Exception {
        TextViewActivity reader = TextReaderJobsTest.openFromMain(write(new File(tmp.getRoot(), "a.txt"), "a\n"));
        Activity search = TextReaderJobsTest.openSearch(reader, ViewIds.bg3);
        CheckBox trans = search.findViewById(ViewIds.trans);
        // performClick toggles the box. When ticked, its tint must equal the page's text colour;
        // when cleared, the theme's myCursor colour.
        trans.performClick();
        assertEquals(reader.textView.getColor(), trans.getButtonTintList().getDefaultColor());
        trans.performClick();
        assertEquals(AppUtils.resolveThemeAttribute(search, AttrIds.myCursor), trans.getButtonTintList().getDefaultColor());
    }

    @Test
    public void aNewFoldersTypedNameAndItsHintReadOnTheDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(tmp.newFolder("docs"));
        main.findViewById(R.id.createf).performClick();
        Dialog d = dialog();
        EditText name = d.findViewById(R.id.newname);
        waitFor(() -> d.getWindow().getDecorView().getWidth() > 0);
        // The hint is measured while the field is still empty and the hint is shown; the typed
        // name is then measured against the same ground.
        double hint = contrast(name.getCurrentHintTextColor(), behind(d, name));
        assertTrue("hint " + hint, hint >= 4.5);
        name.setText("My folder");
        assertTrue("typed " + textContrast(d, name), textContrast(d, name) >= 4.5);
    }

    @Test
    public void theDoNotShowAgainBoxesSayWhatTickingThemDoes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same label is expected on the box of both dialogs below.
        String label = main.getString(StringIds.showagain2);
        // a zip opened from the list asks for its viewer (a confirm dialog)
        main.openFile(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")), null, false, false);
        Dialog viewer = dialog();
        assertEquals(label, ((TextView) viewer.findViewById(R.id.showagain)).getText().toString());
        viewer.dismiss();
        // a text's item menu, Edit and replace: how to edit it (a message dialog)
        File dir = tmp.newFolder("docs");
        File f = write(new File(dir, "notes.txt"), "hello");
        open(dir);
        FileOpsJobsTest.longPress(main, f);
        Dialog menu = dialog();
        FileOpsJobsTest.choose(menu, 6);
        Dialog edit = nextDialog(menu, R.id.showagain);
        assertEquals(label, ((TextView) edit.findViewById(R.id.showagain)).getText().toString());
    }

    @Test
    public void theItemMenusRowsAndTheSentenceDialogsUsageButtonReadInEveryTheme() throws Exception {
        for (int theme : new int[] {0x201, 1, 0x101}) { // dark, light, then black and white, as the Theme screen stores them
            FileOpsJobsTest.freshStart(tmp.newFolder("home" + theme));
            RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("showlast", theme).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            File dir = tmp.newFolder("docs" + theme), f = write(new File(dir, "notes.txt"), "One. Two.");
            open(dir);
            FileOpsJobsTest.longPress(main, f);
            Dialog menu = dialog();
            waitFor(() -> menu.getWindow().getDecorView().getWidth() > 0);
            // Only the first row of the item menu list is checked; the list's first child is cast
            // to a TextView.
            TextView row = (TextView) ((ListView) menu.findViewById(R.id.mylist)).getChildAt(0);
            // ColorUtils.calculateContrast gives the same kind of ratio as contrast, and throws if
            // the background colour it is given is translucent.
            double rowRatio = ColorUtils.calculateContrast(row.getCurrentTextColor(), behind(menu, row));
            assertTrue(row.getText() + " " + rowRatio, rowRatio >= 4.5);
            FileOpsJobsTest.choose(menu, 5); // Sentence
            Dialog trim = nextDialog(menu, ViewIds.bg5);
            waitFor(() -> trim.getWindow().getDecorView().getWidth() > 0);
            TextView usage = trim.findViewById(ViewIds.detail5);
            double usageRatio = ColorUtils.calculateContrast(usage.getCurrentTextColor(), behind(trim, usage));
            // The usage button is held to a ratio of 3 rather than 4.5.
            assertTrue(usage.getText() + " " + usageRatio, usageRatio >= 3);
        }
    }

    @Test
    public void theFolderPickersTitleAndCancelReadInTheLightAndDarkThemes() throws Exception {
        // Two nav values times two themes give four passes. Each gets its own home folder name,
        // for example "home513128" for 0x201 with 0x80 and "home10" for 1 with 0, so newFolder
        // never meets an existing name.
        for (int nav : new int[] {0x80, 0}) for (int theme : new int[] {0x201, 1}) { // "Navigation bar" ticked, as choosing a theme leaves it, then unticked
            FileOpsJobsTest.freshStart(tmp.newFolder("home" + theme + nav));
            RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("showlast", theme).putInt("displayflags", nav).commit();
            PreferenceActivity pref = SettingsTest.openSettings(SettingsTest.startMain().get()).get();
            pref.findPreference("dorvitra_default").performClick(pref.getPreferenceScreen()); // home folder
            // Clicking the home-folder preference starts SelectDirActivity, and follow builds the
            // activity that was started.
            SelectDirActivity picker = SettingsTest.follow(pref, SelectDirActivity.class).get();
            for (int id : new int[] {ViewIds.currpath_title, ViewIds.bg50}) {
                TextView t = picker.findViewById(id);
                int[] at = new int[2];
                t.getLocationInWindow(at); // a point right of the short label, on its ground
                // The point is at mid height, just left of the right padding. For a view at x 0
                // that is 300 wide with right padding 16, it samples x 284, right of the short
                // label.
                int ground = paintedAt(picker.getWindow().getDecorView(), at[0] + t.getWidth() - t.getPaddingRight(), at[1] + t.getHeight() / 2);
                double ratio = contrast(t.getCurrentTextColor(), ground);
                assertTrue(t.getText() + " " + ratio, ratio >= 4.5);
            }
        }
    }

    @Test
    public void theReplaceOptionsAreNamedForWhatTheyDo() throws Exception {
        File f = write(new File(tmp.getRoot(), "lines.txt"), "one two\nthree\n");
        ReplaceTextActivity replace = TextReaderJobsTest.replaceScreen(TextReaderJobsTest.openFromMain(f));
        View link = MainScreenTest.find(replace.getWindow().getDecorView(), replace.getString(StringIds.replaceopt));
        assertTrue("no link to the options", link != null && link.getHeight() > 0);
        link.performClick();
        Dialog options = dialog();
        waitFor(() -> options.getWindow().getDecorView().getWidth() > 0);
        assertEquals("Replace options", ((TextView) options.findViewById(ViewIds.alertTitle)).getText().toString());
        // tick the option named for the \n escape and the one named for the BOM
        ListView list = options.findViewById(R.id.mylist);
        // Options are ticked by their label text, not their position: any row whose label contains
        // a backslash followed by n, or "BOM", is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i).findViewById(ViewIds.lbl)).getText().toString();
            if (text.contains("\\n") || text.contains("BOM")) list.performItemClick(list.getChildAt(i), i, i);
        }
        tap(options, R.id.bg3);
        TextReaderJobsTest.replaceAll(replace, "two", "2\\n2");
        // With both options ticked, the typed "2\n2" must become a real newline and a U+FEFF mark
        // must be written first, so the file starts with the mark, "one 2", a newline, "2", a
        // newline and "three".
        waitFor(() -> FileOpsJobsTest.read(f).startsWith("\ufeffone 2\n2\nthree"));
    }

    @Test
    public void theBookSearchAndReplaceOpenTheSearchOptionsFromALinkThatSaysSo() throws Exception {
        TextViewActivity reader = TextReaderJobsTest.openFromMain(write(new File(tmp.getRoot(), "lines.txt"), "one two\nthree\n"));
        String label = reader.getString(StringIds.searchopt);
        // Both the search screen opened through bg5 and the replace screen must show the label as
        // a link, and clicking it must open a dialog titled with that same label.
        for (Activity screen : new Activity[]{TextReaderJobsTest.openSearch(reader, ViewIds.bg5), TextReaderJobsTest.replaceScreen(reader)}) {
            View link = MainScreenTest.find(screen.getWindow().getDecorView(), label);
            assertTrue("no link on " + screen, link != null);
            link.performClick();
            assertEquals(label, ((TextView) dialog().findViewById(ViewIds.alertTitle)).getText().toString());
        }
    }
}
