package my.download;

import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.widget.EditText;
import android.widget.TextView;

import app.textflow.TextFlow;

import java.io.File;
import java.util.List;

import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import net.nightwhistler.htmlspanner.spans.MyForegroundColorSpan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the recycler and styled readers, each started from the main screen as a tap on a
 * file would: a text in the recycler reader, an EPUB in the styled and in the classic reader, and
 * books that cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    @Before
    public void storage() {
        // The device's shared storage, which the main screen asks about at its start.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(tmp.getRoot().getAbsolutePath());
    }

    MainActivity main() {
        // The first resume after a cold start only starts the lock screen; coming back from it
        // resumes the main screen again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens f from the main screen and returns the reader intent it started. */
    static Intent open(MainActivity main, File f, int flags, int viewer, Class<?> expected) throws Exception {
        main.openFileEntry(f, null, false, flags, viewer, null);
        shadowOf(Looper.getMainLooper()).idle();
        return StorageTestSupport.nextStarted(main, expected);
    }

    /** The reader choice, saved with the paging settings as the settings screen saves it. */
    static void readerChoice(int bit) {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
                .putInt("paging2", 17 | bit).commit();
    }

    ActivityController<TextRecycleViewActivity> controller;

    TextRecycleViewActivity recycler(Intent started) throws Exception {
        controller = Robolectric.buildActivity(TextRecycleViewActivity.class, started).setup();
        final TextRecycleViewActivity reader = controller.get();
        // hasLayout is set on the main thread once the loaded pages are handed to the list
        waitFor(() -> reader.loadState == 3 && reader.hasLayout && reader.pageCount > 0 && reader.pageLength > 0);
        return reader;
    }

    /** A text of the given lines, opened from the main screen in the recycler reader. */
    TextRecycleViewActivity recyclerText(String name, int lines) throws Exception {
        readerChoice(0x100000);
        return recycler(open(main(), BookFixtures.text(tmp.getRoot(), name, lines), 0, 0, TextRecycleViewActivity.class));
    }

    @Test
    public void aTextOpensInTheRecyclerReaderPagesChangesSizeAndReopensAtItsPlace() throws Exception {
        File text = BookFixtures.text(tmp.getRoot(), "recycler.txt", 600);
        readerChoice(0x100000); // text in the recycler reader
        MainActivity main = main();
        TextRecycleViewActivity reader = recycler(open(main, text, 0, 0, TextRecycleViewActivity.class));
        assertTrue(reader.pageCount > 1);
        assertTrue(reader.textModel.getLineText(0).startsWith("Line 1 "));

        // paging: the list moves to the third page
        reader.setCurrentPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reader.currentPage);
        assertEquals(2 * reader.pageLength, reader.currentLine);

        // a bigger font gives fewer lines a page, so more pages
        int pages = reader.pageCount;
        float size = reader.textPaint.getTextSize();
        reader.changeTextSize(4);
        // the new layout is done once its load state is back at 3
        waitFor(() -> reader.pageCount > pages && reader.loadState == 3);
        assertTrue(reader.textPaint.getTextSize() > size);

        // leaving records the place; opening again starts there
        reader.setCurrentPage(3);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        TextRecycleViewActivity again = recycler(open(main(), text, 0, 0, TextRecycleViewActivity.class));
        waitFor(() -> again.currentPage == 3);
    }

    @Test
    public void theRecyclerReaderKeepsTheStoredMarginsSpacingAndItalic() throws Exception {
        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0);
        prefs.edit().putInt("padding", 24 | 36 << 16).putInt("space", 50).putBoolean("italic", true).commit();
        recyclerText("kept.txt", 60);
        controller.pause(); // leaving saves the settings
        assertEquals(24 | 36 << 16, prefs.getInt("padding", 0));
        assertEquals(50, prefs.getInt("space", 0));
        assertTrue(prefs.getBoolean("italic", false));
    }

    /** A text of short lines in the recycler reader, so a page at the fastest pace lasts the shortest time (2 s). */
    TextRecycleViewActivity shortLines(String name) throws Exception {
        readerChoice(0x100000); // text in the recycler reader
        return recycler(open(main(), shortLinesText(name), 0, 0, TextRecycleViewActivity.class));
    }

    File shortLinesText(String name) throws Exception {
        File text = new File(tmp.getRoot(), name);
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 601; i++) lines.append(i).append('\n');
        java.nio.file.Files.write(text.toPath(), lines.toString().getBytes("UTF-8"));
        return text;
    }

    @Test
    public void theRecyclerSlideshowScrollsOnByItself() throws Exception {
        TextRecycleViewActivity reader = shortLines("slides.txt");
        controller.windowFocusChanged(true);
        TextReaderJobsTest.startSlideshow(reader); // 4,000 characters a minute, no smooth slide
        android.view.View timer = reader.findViewById(ViewIds.timer);
        waitFor(() -> timer.getVisibility() == android.view.View.VISIBLE);
        // page by page from the page shown: it stays for its time, not scrolled on towards the end
        assertEquals(0, reader.firstVisiblePosition());
        waitFor(() -> reader.firstVisiblePosition() == 1);
        waitFor(() -> reader.firstVisiblePosition() == 2);
        // Back stops it, and its timer bar goes
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(android.view.View.GONE, timer.getVisibility());
    }

    @Test
    public void theRecyclerSlideshowGoesOnFromThePageShown() throws Exception {
        TextRecycleViewActivity reader = shortLines("seek.txt");
        controller.windowFocusChanged(true);
        reader.setCurrentPage(5); // a seek
        shadowOf(Looper.getMainLooper()).idle();
        TextReaderJobsTest.startSlideshow(reader);
        waitFor(() -> reader.firstVisiblePosition() != 5);
        assertEquals(6, reader.firstVisiblePosition());
        // paused (headset key), scrolled on by a finger, going on again: from the page shown
        android.view.KeyEvent hook = new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_HEADSETHOOK);
        reader.onKeyDown(hook.getKeyCode(), hook);
        reader.recyclerView.scrollBy(0, 3 * reader.recyclerView.getHeight());
        reader.onKeyDown(hook.getKeyCode(), hook);
        int shown = reader.firstVisiblePosition();
        waitFor(() -> reader.firstVisiblePosition() != shown);
        assertEquals(shown + 1, reader.firstVisiblePosition());
    }

    @Test
    public void aSlideshowStartedAgainAfterBackStartsFromThePageShown() throws Exception {
        TextRecycleViewActivity reader = shortLines("again.txt");
        controller.windowFocusChanged(true);
        TextReaderJobsTest.startSlideshow(reader);
        waitFor(() -> reader.autoScroll); // its page timer runs
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        Thread.sleep(2500); // a finger moves the list on to page 5, while the stopped page's time (2 s) runs out
        reader.setCurrentPage(5);
        shadowOf(Looper.getMainLooper()).idle();
        TextReaderJobsTest.startSlideshow(reader);
        MainScreenTest.idle(); // the clock ticks before the focus comes back from the dialog
        controller.windowFocusChanged(true);
        assertEquals(5, reader.displayedPage); // the page the show goes on from
    }

    @Test
    public void theRecyclerSlideshowEndsOnAShortLastPageAndOffersToGoOnEachTime() throws Exception {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("showdelete2", 3).commit(); // the end dialog rewinds
        TextRecycleViewActivity reader = shortLines("end.txt");
        assertTrue(reader.textModel.getIndexCount() % reader.pageLength != 0); // the last page is short
        controller.windowFocusChanged(true);
        reader.setCurrentPage(reader.pageCount - 2);
        shadowOf(Looper.getMainLooper()).idle();
        TextReaderJobsTest.startSlideshow(reader);
        waitFor(() -> reader.nextFileBusy); // past the last page, the end dialog
        android.widget.CheckBox goOn = ShadowDialog.getLatestDialog().findViewById(ViewIds.action);
        assertEquals(android.view.View.VISIBLE, goOn.getVisibility());
        goOn.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg4).performClick(); // rewind: the slideshow goes on from the start
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor(() -> reader.autoScrollEnabled && reader.firstVisiblePosition() == 1);
        // Paused (Ctrl+N), moved near the end and resumed, the slideshow brings the dialog again.
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        android.view.KeyEvent ctrlN = new android.view.KeyEvent(0, 0, 0, android.view.KeyEvent.KEYCODE_N, 0, android.view.KeyEvent.META_CTRL_ON);
        reader.onKeyDown(ctrlN.getKeyCode(), ctrlN);
        reader.setCurrentPage(reader.pageCount - 2);
        shadowOf(Looper.getMainLooper()).idle();
        reader.onKeyDown(ctrlN.getKeyCode(), ctrlN);
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        MainActivity.endAction = 0; // as a fresh process has it
    }

    /** Slide settings: smooth slide and adjust speed ticked (rows 2, 3), then OK. */
    static void smoothSlideWithAdjustSpeed(TextRecycleViewActivity reader) {
        TextReaderJobsTest.menu(reader, ViewIds.slideId);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg5).performClick();
        android.app.Dialog choices = ShadowDialog.getLatestDialog();
        android.widget.ListView list = choices.findViewById(ViewIds.mylist);
        for (int i : new int[] {2, 3}) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        choices.findViewById(ViewIds.bg3).performClick();
    }

    @Test
    public void aSmoothSlideScrollsOnUntilBackWithTheSpeedOfTheVolumeKeys() throws Exception {
        TextRecycleViewActivity reader = shortLines("smooth.txt");
        controller.windowFocusChanged(true);
        smoothSlideWithAdjustSpeed(reader);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // the scroll moves as the test's clock does
        TextReaderJobsTest.startSlideshow(reader);
        // frames come only as the clock moves, and a pending layout holds the main looper's messages
        MainScreenTest.waitFor(() -> reader.autoScrolling);
        int at = 0;
        for (int i = 0; i < 30; i++) { // 3 s: past the 2 s a page would last
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            assertTrue(reader.recyclerView.computeVerticalScrollOffset() > at);
            at = reader.recyclerView.computeVerticalScrollOffset();
            if (i == 15) reader.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        MainActivity.optionFlags &= ~0x18000; // as a fresh process has it
        assertEquals(reader.getString(StringIds.speed_suffix).replace("{0}", "3.8"), ShadowToast.getTextOfLatestToast());
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(at, reader.recyclerView.computeVerticalScrollOffset());
    }

    @Test
    public void aSmoothSlideshowBringsItsEndDialogByItselfAndAgainAfterGoingOn() throws Exception {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("showdelete2", 3).commit(); // the end dialog rewinds
        TextRecycleViewActivity reader = recyclerText("smoothend.txt", 40);
        controller.windowFocusChanged(true);
        smoothSlideWithAdjustSpeed(reader);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // the scroll moves as the test's clock does
        TextReaderJobsTest.startSlideshow(reader);
        for (int end = 0; end < 2; end++) { // from the first pages to the end, and again after going on
            MainScreenTest.waitFor(() -> reader.autoScrolling && reader.firstVisiblePosition() <= 1);
            MainScreenTest.waitFor(() -> reader.nextFileBusy);
            android.widget.CheckBox goOn = ShadowDialog.getLatestDialog().findViewById(ViewIds.action);
            assertEquals(android.view.View.VISIBLE, goOn.getVisibility());
            goOn.setChecked(true);
            ShadowDialog.getLatestDialog().findViewById(ViewIds.bg4).performClick();
        }
        MainActivity.optionFlags &= ~0x18000; // as a fresh process has it
        MainActivity.endAction = 0;
    }

    @Test
    public void aVolumeKeyChangesTheSmoothSlideshowsSpeedOnceAdjustSpeedIsTicked() throws Exception {
        TextRecycleViewActivity reader = recyclerText("speed.txt", 600);
        controller.windowFocusChanged(true);
        smoothSlideWithAdjustSpeed(reader);
        TextReaderJobsTest.startSlideshow(reader);
        waitFor(() -> reader.autoScrolling);
        int speed = MainActivity.slideMode & 0xff00;
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        MainActivity.optionFlags &= ~0x18000; // as a fresh process has it
        assertTrue((MainActivity.slideMode & 0xff00) < speed);
    }

    @Test
    public void theSlideshowSpeedSetOnItsBarIsSavedAndTickingSmoothSlideLeavesIt() throws Exception {
        TextRecycleViewActivity reader = recyclerText("pace.txt", 600);
        TextReaderJobsTest.menu(reader, ViewIds.slideId);
        android.app.Dialog slide = ShadowDialog.getLatestDialog();
        android.widget.SeekBar pace = slide.findViewById(ViewIds.sb1);
        pace.setProgress(85); // the bar let go at 1,900 characters
        shadowOf(pace).getOnSeekBarChangeListener().onStopTrackingTouch(pace);
        MainActivity.loadSettings(reader.getSharedPreferences("guelga-pref", 0)); // as File info does
        slide.findViewById(ViewIds.bg5).performClick(); // the slide settings
        android.widget.ListView list = ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // smooth slide
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.optionFlags &= ~0x8000; // as a fresh process has it
        assertEquals(95, MainActivity.slideMode >> 8 & 0xff);
    }

    /** Opens the slideshow dialog at the fastest pace, unticks Page animation (row 1) in its settings and returns the speed it shows. */
    static String untickPageAnimation(android.app.Activity reader) {
        TextReaderJobsTest.menu(reader, ViewIds.slideId);
        android.app.Dialog slide = ShadowDialog.getLatestDialog();
        android.widget.SeekBar pace = slide.findViewById(ViewIds.sb1);
        shadowOf(pace).getOnSeekBarChangeListener().onProgressChanged(pace, pace.getMax(), true);
        slide.findViewById(ViewIds.bg5).performClick();
        ImageViewerJobsTest.choose(1);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((TextView) slide.findViewById(ViewIds.lvl1)).getText().toString();
        slide.findViewById(ViewIds.bg3).performClick(); // Start
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Starts the main screen on a fresh home holding a text of short lines, taps the text's row and returns the reader it starts. */
    Intent tapText(String name, Class<?> reader) throws Exception {
        shortLinesText(name);
        MainActivity main = SettingsTest.startMain().get();
        waitFor(() -> MainScreenTest.find(main.getWindow().getDecorView(), name) != null);
        MainScreenTest.row(main, name).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return StorageTestSupport.nextStarted(main, reader);
    }

    @Test
    public void withPageAnimationUntickedBothReadersTurnPagesAtTheSpeedShown() throws Exception {
        SettingsTest.freshStart(tmp.getRoot());
        TextViewActivity classic = TextReaderJobsTest.showReader(Robolectric.buildActivity(TextViewActivity.class, tapText("classic.txt", TextViewActivity.class)));
        TextReaderJobsTest.shown.windowFocusChanged(true);
        String shown = untickPageAnimation(classic);
        boolean[] animated = {false};
        TextReaderJobsTest.showFrames(classic, () -> (animated[0] |= classic.textView.animating) | classic.textView.getCurrentPage() == 1);
        assertTrue(!animated[0]);
        assertEquals(classic.slideSpeed + classic.getString(StringIds.chars), shown);

        SettingsTest.freshStart(tmp.getRoot()); // a new start, with the text in the recycler reader
        readerChoice(0x100000);
        TextRecycleViewActivity reader = recycler(tapText("recycler.txt", TextRecycleViewActivity.class));
        controller.windowFocusChanged(true);
        shown = untickPageAnimation(reader);
        boolean[] slid = {false};
        reader.recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView list, int state) { slid[0] = true; }
        });
        waitFor(() -> reader.firstVisiblePosition() == 1);
        assertTrue(!slid[0]);
        assertEquals(reader.autoSlideDelay + reader.getString(StringIds.chars), shown);
    }

    /** Menu → Text search → "Whole file": the search bar over the recycler reader. */
    static SearchActivity searchBar(TextRecycleViewActivity reader) {
        MainActivity.searchType = 0;
        TextReaderJobsTest.menu(reader, ViewIds.textSearchId);
        shadowOf(reader).clearNextStartedActivities(); // the menu and what the reader started before
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick(); // Whole file
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(SearchActivity.class, StorageTestSupport.nextStarted(reader, SearchActivity.class)).setup().get();
    }

    @Test
    public void theRecyclerReadersTextSearchIgnoresCaseWhenTicked() throws Exception {
        TextRecycleViewActivity reader = recyclerText("case.txt", 135);
        SearchActivity search = searchBar(reader);
        ((android.widget.CheckBox) search.findViewById(ViewIds.ignorecase)).setChecked(true);
        ((EditText) search.findViewById(ViewIds.txt)).setText("line 70 ");
        search.findViewById(ViewIds.nextsearch).performClick();
        assertTrue(reader.textModel.getLineText(reader.selection.startLine).startsWith("Line 70 "));
        ((android.widget.CheckBox) search.findViewById(ViewIds.ignorecase)).setChecked(false);
        ((EditText) search.findViewById(ViewIds.txt)).setText("line 80 ");
        search.findViewById(ViewIds.nextsearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainScreenTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(search.getString(StringIds.notsearch).replace("{1}", "line 80")));
    }

    @Test
    public void theRecyclerReadersTextSearchShowsTheHitsPageWithTheHitMarked() throws Exception {
        TextRecycleViewActivity reader = recyclerText("hit.txt", 135);
        showsTheHitMarked(reader, "Line 70 ", 69);
    }

    /** Searches down from a new bar and checks that the hit's page is shown with the hit marked; the bar. */
    static SearchActivity showsTheHitMarked(TextRecycleViewActivity reader, String text, int line) {
        SearchActivity search = searchBar(reader);
        ((EditText) search.findViewById(ViewIds.txt)).setText(text);
        search.findViewById(ViewIds.nextsearch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        int page = line / reader.pageLength;
        assertEquals(page, reader.firstVisiblePosition());
        assertEquals(line, ((TextRecycleViewActivity.TextPageAdapter.PageViewHolder) reader.recyclerView.findViewHolderForAdapterPosition(page)).pageView.selection.startLine);
        return search;
    }

    @Test
    public void theRecyclerReadersSearchMarksAHitOnAPageShownBefore() throws Exception {
        TextRecycleViewActivity reader = recyclerText("back.txt", 135);
        reader.recyclerView.scrollToPosition(79 / reader.pageLength); // to the page and back, as a swipe does
        shadowOf(Looper.getMainLooper()).idle();
        reader.recyclerView.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        showsTheHitMarked(reader, "Line 80 ", 79);
    }

    @Test
    public void nextInTheRecyclerReadersSearchBarGoesOnToTheFollowingHits() throws Exception {
        TextRecycleViewActivity reader = recyclerText("next.txt", 135);
        SearchActivity search = searchBar(reader);
        ((EditText) search.findViewById(ViewIds.txt)).setText("0 of ");
        for (int line : new int[]{9, 19, 29, 39}) { // lines 10, 20, 30 and 40, each on a new page
            search.findViewById(ViewIds.nextsearch).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertEquals(line, reader.selection.startLine);
        }
    }

    @Test
    public void searchingAgainFromTheStartInTheRecyclerReaderShowsTheHit() throws Exception {
        TextRecycleViewActivity reader = recyclerText("again.txt", 135);
        SearchActivity search = searchBar(reader);
        ((EditText) search.findViewById(ViewIds.txt)).setText("zzz");
        search.findViewById(ViewIds.nextsearch).performClick(); // on page 1: OK searches and asks again
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        asked.findViewById(ViewIds.bg3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        search.finish();
        reader.setCurrentPage(8);
        shadowOf(Looper.getMainLooper()).idle();
        search = searchBar(reader);
        ((EditText) search.findViewById(ViewIds.txt)).setText("Line 20 ");
        search.findViewById(ViewIds.nextsearch).performClick(); // not below
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainScreenTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(search.getString(StringIds.notsearch).replace("{1}", "Line 20")));
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick(); // OK
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(19, reader.selection.startLine);
        assertEquals(19 / reader.pageLength, reader.firstVisiblePosition());
    }

    @Test
    public void aSearchResultTappedInTheRecyclerReaderShowsItsLineMarkedOnPageOneAndOnThePageShown() throws Exception {
        TextRecycleViewActivity reader = recyclerText("rows.txt", 135);
        reader.setCurrentPage(6);
        shadowOf(Looper.getMainLooper()).idle();
        tapTheFirstResult(reader, "Line 5 "); // on page 1, the page the text was opened at
        assertEquals(4, ((TextRecycleViewActivity.TextPageAdapter.PageViewHolder) reader.recyclerView.findViewHolderForAdapterPosition(0)).pageView.selection.startLine);
        reader.setCurrentPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        tapTheFirstResult(reader, "Line 30 "); // on the page shown
        assertEquals(2, reader.firstVisiblePosition());
        assertEquals(29, ((TextRecycleViewActivity.TextPageAdapter.PageViewHolder) reader.recyclerView.findViewHolderForAdapterPosition(2)).pageView.selection.startLine);
    }

    /** Menu → Text search → the list of hits: text searched and its first row tapped. */
    static void tapTheFirstResult(TextRecycleViewActivity reader, String text) throws Exception {
        MainActivity.searchType = 0;
        TextReaderJobsTest.menu(reader, ViewIds.textSearchId);
        shadowOf(reader).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchActivity2 search = Robolectric.buildActivity(SearchActivity2.class, StorageTestSupport.nextStarted(reader, SearchActivity2.class)).setup().get();
        ((EditText) search.findViewById(ViewIds.search).findViewById(ViewIds.txt)).setText(text);
        search.findViewById(ViewIds.searchall).performClick();
        TextView status = search.findViewById(ViewIds.desc);
        waitFor(() -> status.getText().toString().contains(text.trim()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the search button comes back
        ((androidx.recyclerview.widget.RecyclerView) search.findViewById(ViewIds.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void aLongPressOnARecyclerPageAddsABookmark() throws Exception {
        TextRecycleViewActivity reader = recyclerText("marks.txt", 600);
        MyView2 page = ((TextRecycleViewActivity.TextPageAdapter.PageViewHolder) reader.recyclerView.findViewHolderForAdapterPosition(0)).pageView;
        long down = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 4f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // held down
        TextReaderJobsTest.choose(0); // Bookmark
        TextReaderJobsTest.nameIt("start");
        assertEquals(reader.getString(StringIds.bookmarkadded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEpubOpensInTheStyledReaderWithItsStylesPictureTableAndContents() throws Exception {
        File book = BookFixtures.epub(tmp.getRoot(), "styled.epub");
        readerChoice(0x200000); // EPUB with its styles
        Intent started = open(main(), book, 16, 8, StyleRecycleViewActivity.class);
        final StyleRecycleViewActivity reader = Robolectric.buildActivity(StyleRecycleViewActivity.class, started).setup().get();
        waitFor(() -> reader.viewState == 3 && reader.document.getBlockCount() > 0);

        // chapter one: its text, the CSS colour of the red paragraph and the picture
        SpannableStringBuilder text = reader.reader.getStyledText();
        String plain = text.toString();
        assertTrue(plain, plain.contains(BookFixtures.CH1_TEXT));
        int red = plain.indexOf(BookFixtures.RED_TEXT);
        MyForegroundColorSpan[] colours = text.getSpans(red, red + 1, MyForegroundColorSpan.class);
        assertEquals(1, colours.length);
        assertEquals(0xffff0000, colours[0].getForegroundColor());
        assertTrue(text.getSpans(0, text.length(), DrawableSpan.class).length > 0);

        // the table of contents lists both chapters; its second entry leads to chapter two
        List toc = reader.reader.getEntries();
        assertEquals(2, toc.size());
        String href = ((String) toc.get(1)).split("\t")[2];
        reader.openLink(null, href);
        waitFor(() -> "1".equals(reader.reader.getTitle()) && reader.viewState == 3);
        SpannableStringBuilder two = reader.reader.getStyledText();
        assertTrue(two.toString().contains(BookFixtures.CH2_TEXT));
        DrawableSpan[] tables = two.getSpans(0, two.length(), DrawableSpan.class);
        assertEquals(1, tables.length);
        TextFlow table = tables[0].getTextFlow();
        assertNotNull(table);
        assertTrue(table.searchAll(BookFixtures.CELL_TEXT, 1, false, null));
    }

    @Test
    public void aStylesheetLinkedFromAChapterInASubFolderIsApplied() throws Exception {
        readerChoice(0x200000); // EPUB with its styles
        Intent started = open(main(), BookFixtures.epubInFolders(tmp.getRoot(), "folders.epub"), 16, 8, StyleRecycleViewActivity.class);
        final StyleRecycleViewActivity reader = Robolectric.buildActivity(StyleRecycleViewActivity.class, started).setup().get();
        waitFor(() -> reader.viewState == 3 && reader.document.getBlockCount() > 0);
        SpannableStringBuilder text = reader.reader.getStyledText();
        int warm = text.toString().indexOf(BookFixtures.RED_TEXT);
        MyForegroundColorSpan[] colours = text.getSpans(warm, warm + 1, MyForegroundColorSpan.class);
        assertEquals(1, colours.length);
        assertEquals(0xff0000ff, colours[0].getForegroundColor());
    }

    /** Opens an EPUB for the first time from the main screen and taps the viewer button with the given label. */
    static Intent chooseViewer(MainActivity main, File book, int label, Class<?> expected) throws Exception {
        MainActivity.actionFlags &= ~0x20000000; // not asked yet
        while (shadowOf(main).getNextStartedActivity() != null) ; // what the start opened before
        main.openFile(book, null, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((android.view.View) MainScreenTest.find(decor, main.getString(label)).getParent()).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return StorageTestSupport.nextStarted(main, expected);
    }

    @Test
    public void eachViewerButtonOpensTheViewerItNames() throws Exception {
        File book = BookFixtures.epub(tmp.getRoot(), "choose.epub");
        MainActivity main = main();
        chooseViewer(main, book, StringIds.textviewer, TextViewActivity.class);
        chooseViewer(main, book, StringIds.styleviewer, StyleRecycleViewActivity.class);
    }

    @Test
    public void theStyledViewerOnceChosenOpensTheNextEpubWithoutAsking() throws Exception {
        MainActivity main = main();
        Intent started = chooseViewer(main, BookFixtures.epub(tmp.getRoot(), "first.epub"), StringIds.styleviewer, StyleRecycleViewActivity.class);
        Robolectric.buildActivity(StyleRecycleViewActivity.class, started).setup(); // it reads the settings again
        main.openFile(BookFixtures.epub(tmp.getRoot(), "next.epub"), null, false, false);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        StorageTestSupport.nextStarted(main, StyleRecycleViewActivity.class);
    }

    /** The text of the classic reader's layout, line by line. */
    static String laidOut(TextViewActivity reader) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < reader.textView.pageLayout.getIndexCount(); i++)
            lines.append(reader.textView.pageLayout.getLineText(i)).append('\n');
        return lines.toString();
    }

    /** Action list, row 5 (whole book or by chapter), OK: the reader closes and the main screen opens the book again. */
    static TextViewActivity reopenFromActionList(MainActivity main, Intent started) throws Exception {
        ActivityController<TextViewActivity> c = Robolectric.buildActivity(TextViewActivity.class, started).setup();
        TextViewActivity reader = c.get();
        waitFor(() -> reader.textView != null && reader.textView.pageLayout.getIndexCount() > 0);
        reader.findViewById(ViewIds.menub2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextReaderJobsTest.choose(5);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause().stop().destroy();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the help the first read opened
        shadowOf(main).receiveResult(started, android.app.Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return classic(StorageTestSupport.nextStarted(main, TextViewActivity.class));
    }

    @Test
    public void anEpubReopensAsTheWholeBookAndAgainByChapter() throws Exception {
        MainActivity main = main();
        Intent started = open(main, BookFixtures.epub(tmp.getRoot(), "layout.epub"), 16, 0, TextViewActivity.class);
        TextViewActivity whole = reopenFromActionList(main, started);
        waitFor(() -> laidOut(whole).contains(BookFixtures.CH2_TEXT));
        assertTrue(laidOut(whole).contains(BookFixtures.CH1_TEXT));
        TextViewActivity chapter = reopenFromActionList(main, whole.getIntent());
        waitFor(() -> laidOut(chapter).contains(BookFixtures.CH1_TEXT));
        assertTrue(!laidOut(chapter).contains(BookFixtures.CH2_TEXT));
    }

    static TextViewActivity classic(Intent started) throws Exception {
        final TextViewActivity reader = Robolectric.buildActivity(TextViewActivity.class, started).setup().get();
        // the layout is done once the load state is 3
        waitFor(() -> reader.textView != null && reader.textView.loadState == 3);
        return reader;
    }

    @Test
    public void anEpubOpensInTheClassicReaderAsLinesWithItsTableMarked() throws Exception {
        File book = BookFixtures.epub(tmp.getRoot(), "classic.epub");
        TextViewActivity reader = classic(open(main(), book, 16, 0, TextViewActivity.class));
        BookPageSource source = (BookPageSource) reader.textView.textSource;
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < reader.textView.pageLayout.getIndexCount(); i++)
            lines.append(reader.textView.pageLayout.getLineText(i)).append('\n');
        assertTrue(lines.toString(), lines.toString().contains(BookFixtures.CH1_TEXT));
        assertEquals(2, source.getFiles().size());
    }

    @Test
    public void theWholeBookIsSearchedChapterByChapter() throws Exception {
        File book = BookFixtures.epub(tmp.getRoot(), "search.epub");
        TextViewActivity reader = classic(open(main(), book, 16, 0, TextViewActivity.class));
        // the reader asks where to search; the third button is the whole book
        reader.textView.showSearchDialog(false);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = StorageTestSupport.nextStarted(reader, SearchActivity2.class);

        SearchActivity2 search = Robolectric.buildActivity(SearchActivity2.class, started).setup().get();
        ((EditText) search.findViewById(ViewIds.search).findViewById(ViewIds.txt)).setText("second chapter");
        search.findViewById(ViewIds.searchall).performClick();
        // the status line names the query once every chapter was searched
        TextView status = search.findViewById(ViewIds.desc);
        waitFor(() -> status.getText().toString().contains("second chapter"));
        // the hit is in chapter two only
        assertEquals(1, SearchActivity2.resultsCache.size());
        assertEquals("1", ((SearchActivity2.TextSearch) SearchActivity2.resultsCache.get(0)).key);
    }

    @Test
    public void aBrokenEpubAndABookThatCannotBeConvertedGetTheirMessage() throws Exception {
        MainActivity main = main();
        main.openFileEntry(BookFixtures.brokenEpub(tmp.getRoot()), null, false, 16, 8, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(StringIds.invalidzip), ShadowToast.getTextOfLatestToast());

        File mobi = new File(tmp.getRoot(), "book.mobi");
        java.nio.file.Files.write(mobi.toPath(), new byte[]{'B', 'O', 'O', 'K', 'M', 'O', 'B', 'I'});
        ShadowToast.reset();
        main.openFileEntry(mobi, null, false, 64, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(StringIds.invalidzip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAJapaneseSetupTheRecyclerReadersSerifChoiceSetsTheSerifFont() throws Exception {
        // The app's language (bits 16-23 of "showlast") is Japanese, where the second font is serif.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
                .putInt("showlast", 1 | 3 << 16).commit();
        TextRecycleViewActivity reader = recyclerText("serif.txt", 60);
        reader.openFontSetup(false);
        FontSetupActivity3 fonts = SettingsTest.follow(reader, FontSetupActivity3.class).get();
        fonts.findViewById(ViewIds.sserif).performClick();
        MainScreenTest.idle();
        assertEquals(ReaderView.sansTypeface, reader.textPaint.getTypeface());
        fonts.findViewById(ViewIds.hui).performClick();
        MainScreenTest.idle();
        assertEquals(ReaderView.serifTypeface, reader.textPaint.getTypeface());
        assertEquals("serif", org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).getString("font", null));
    }
}
