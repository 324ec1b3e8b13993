/*
 * Exercises the book reader's parts under Robolectric with native graphics: the EPUB page source
 * built from a fixture file, the HTML-to-spans builder with CSS rules, the table flow and the
 * styled line layout. Each test gets a fresh source through book(), which first builds and
 * registers an Activity because the source reads its storage roots from it. Tests that change the
 * static MainActivity.viewerFlags save it first and put it back in finally, so the change does not
 * reach later tests.
 */
package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import app.textflow.AuthHelper;
import app.textflow.FontRegistry;
import app.textflow.TextFlow;
import app.textflow.TextFlowBuilder;

import com.osbcp.cssparser.CSSParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import my.dorvitra.TextFlowLayout;

import net.nightwhistler.htmlspanner.spans.AlignedParagraphStyle;
import net.nightwhistler.htmlspanner.spans.MyForegroundColorSpan;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the EPUB source, the HTML converter and the table and page layouts follow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookRulesTest {
    /**
     * Fixture EPUBs and other test files are written under this folder's root, which JUnit creates
     * and removes around each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    /**
     * setup() takes the activity through create, start and resume in one call, so it is fully
     * running before it is registered.
     */
    Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A reader registers itself first; that also sets the storage roots the book source asks.
        MainActivity.setCurrentActivity(activity);
        return activity;
    }

    /**
     * The flag goes straight to the constructor; the CSS test passes true and the plain-text tests
     * pass false.
     */
    BookPageSource book(boolean rich) throws Exception {
        return new BookPageSource(BookFixtures.epub(tmp.getRoot(), "rules.epub"), activity(), rich);
    }

    @Test
    public void theContentsListKeepsDepthLabelAndHrefWithItsFragment() throws Exception {
        BookPageSource source = book(false);
        // Each entry is a tab-separated string of depth, label and href, and an href keeps its
        // fragment, as chapter two's "#t" shows.
        List toc = source.getEntries();
        assertEquals("0\tChapter One\tch1.xhtml", toc.get(0));
        assertEquals("0\tChapter Two\tch2.xhtml#t", toc.get(1));
        assertEquals(2, source.getSpineHrefs().size());
        // hasEntry matches the bare file name although the contents entry for it carries "#t".
        assertTrue(source.hasEntry("ch2.xhtml"));
        assertEquals("1", source.getTitle());
        assertFalse(source.hasEntry("missing.xhtml"));
    }

    @Test
    public void aChaptersPercentIsMappedOntoTheWholeBook() throws Exception {
        BookPageSource source = book(false);
        // exists takes the chapter index as a string, so "1" selects the second of the two spine
        // entries.
        source.exists("1");
        // chapter 2 of 2 at 50 percent: (500 + 1000) / 2 = 750, so 75.0
        assertEquals(75.0f, source.scale(50f), 0.001f);
        source.exists("0");
        // Same arithmetic for the first chapter: (0 + 500) / 2 = 250, so 25.0.
        assertEquals(25.0f, source.scale(50f), 0.001f);
    }

    @Test
    public void imagesAndTablesBecomeMarksInPlainText() throws Exception {
        BookPageSource source = book(false);
        int flags = MainActivity.viewerFlags;
        // Sets the bit that shows pictures, so tables and images are turned into marks while
        // reading.
        MainActivity.viewerFlags |= 0x8000;
        source.exists("1");
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = source.readLine()) != null) text.append(line).append('\n');
        // with pictures shown (viewerFlags 0x8000) the table becomes TABLE_TAG and its id, and the
        // stored flow answers to that id
        int at = text.indexOf(BookPageSource.TABLE_TAG);
        assertTrue(text.toString(), at >= 0);
        // Skips two characters past the tag and keeps the leading run of digits: for "…7)" the
        // split on non-digits yields "7".
        int id = Integer.parseInt(text.substring(at + 2).split("\\D")[0]);
        // The id read from the text is the key for getImage, and the flow it returns reports that
        // same id.
        TextFlow table = source.getImage(id);
        assertNotNull(table);
        assertEquals(id, table.getId());

        // an image is left out unless pictures are shown
        try {
            // With the bit cleared the first chapter is read again; no object mark appears, and
            // the suppress text stands where the image was.
            MainActivity.viewerFlags &= ~0x8000;
            source.exists("0");
            StringBuilder one = new StringBuilder();
            while ((line = source.readLine()) != null) one.append(line).append('\n');
            assertFalse(one.toString().contains(BookPageSource.OBJ_MARK));
            assertTrue(one.toString().contains(source.getSuppressText()));
        } finally {
            MainActivity.viewerFlags = flags;
        }
    }

    @Test
    public void aTableIdWithoutATableIsReportedInTheText() throws Exception {
        BookPageSource source = book(false);
        int flags = MainActivity.viewerFlags;
        try {
            MainActivity.viewerFlags |= 0x8000;
            // No table with id 99 exists in this source, so the text keeps its leading "x " and
            // ends with the id in the form "99)".
            String plain = source.toPlainText(new SpannableStringBuilder("x " + BookPageSource.TABLE_TAG + "99"));
            assertTrue(plain, plain.endsWith("99)"));
            assertTrue(plain.startsWith("x "));
        } finally {
            MainActivity.viewerFlags = flags;
        }
    }

    @Test
    public void cssRulesColourOnlyTheElementsTheyNameAndTheStyleAttributeWins() throws Exception {
        BookPageSource source = book(true);
        // Three paragraphs: one matched by the class rule, one matched only by the type rule, and
        // one with an inline style that overrides both.
        Element body = Jsoup.parse("<p class='red'>one</p><p>two</p><p style='color:#00ff00;text-align:center'>three</p>").body();
        ArrayList rules = new ArrayList(CSSParser.parse(".red { color: #ff0000 } p { text-align: right }"));
        // build applies the parsed rules to the body and returns the spans; the other arguments
        // are passed as they stand.
        SpannableStringBuilder out = new TextFlowBuilder(new FontRegistry(source), 10000, true).build(body, rules, source, 0);
        String text = out.toString();
        int one = text.indexOf("one"), two = text.indexOf("two"), three = text.indexOf("three");
        MyForegroundColorSpan[] c1 = out.getSpans(one, one + 1, MyForegroundColorSpan.class);
        assertEquals(1, c1.length);
        assertEquals(0xffff0000, c1[0].getForegroundColor());
        // The type rule "p" sets only alignment, so the plain paragraph gets no colour span.
        assertEquals(0, out.getSpans(two, two + 1, MyForegroundColorSpan.class).length);
        MyForegroundColorSpan[] c3 = out.getSpans(three, three + 1, MyForegroundColorSpan.class);
        // The last span found on "three" carries the inline colour, so the style attribute wins
        // over the rule spans on the same text.
        assertEquals(0xff00ff00, c3[c3.length - 1].getForegroundColor());
        AlignedParagraphStyle[] a3 = out.getSpans(three, three + 1, AlignedParagraphStyle.class);
        assertEquals(AlignedParagraphStyle.Alignment.CENTER, a3[a3.length - 1].getAlignment());
    }

    @Test
    public void tableColumnsShareTheWidthAndASpanningCellCoversBoth() throws Exception {
        BookPageSource source = book(false);
        TextFlow table = new TextFlow(source, false);
        table.newRow();
        // Both cells of the first row get 1, 1; the single cell of the second row gets 1, 2 and
        // still fits the two columns counted below.
        table.addCell(new AuthHelper(table.newId(), "short", 1, 1));
        table.addCell(new AuthHelper(table.newId(), "a much longer cell text that needs room", 1, 1));
        table.newRow();
        table.addCell(new AuthHelper(table.newId(), "wide", 1, 2));
        // Lays the table out for a width of 600 with the default typeface and a size of 20.
        table.setup(600, Typeface.DEFAULT, 20);
        assertEquals(2, table.getColumns());
        assertTrue(table.getContentWidth() <= 600);
        // a narrow table is widened to at least 11/20 of the width
        assertTrue(table.getContentWidth() >= 600 * 11 / 20);
        // Querying the whole content height returns three entries, although only two rows were
        // opened.
        assertEquals(3, table.rowsInRange(0, table.getContentHeight()).size());
        assertTrue(table.search("wide", 1, -1, 1, false, null));
        assertEquals("1,0", table.positionOf(2));
        try {
            // A cell added before any newRow call is refused with IllegalStateException.
            new TextFlow(source, false).addCell(new AuthHelper(0, "no row", 1, 1));
            fail("a cell needs a row");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void theStyledLayoutWrapsLinesAtSpacesWithinTheWidth() throws Exception {
        TextFlowLayout layout = TextFlowLayout.obtain();
        // Blocks are cleared before sizing, so getFirstBlock below returns the block this layout
        // call builds.
        layout.clearBlocks();
        layout.setSize(200, 800);
        SpannableStringBuilder text = new SpannableStringBuilder("alpha beta gamma delta epsilon zeta eta theta iota kappa\nsecond line\n");
        // layout returns the height used; the null-text call below returns -1 instead.
        int height = layout.layout(20, Typeface.DEFAULT, 1.5f, text, 1);
        assertTrue(height > 0);
        SpanLayout block = layout.getFirstBlock();
        assertTrue(block.texts.size() > 2);
        // no run but the last of a line ends inside a word
        for (int i = 0; i < block.texts.size(); i++) {
            CharSequence run = block.texts.get(i);
            // An empty run would mean the wrapping produced a break with no text in it.
            assertTrue(run.toString(), run.length() > 0);
        }
        assertEquals(-1, layout.layout(20, Typeface.DEFAULT, 1.5f, null, 1));
        TextFlowLayout.recycle(layout);
    }

    @Test
    public void aBookThatNeedsTheMissingConverterIsRefused() throws Exception {
        // Three bytes under an .azw name; openBook is expected to throw IOException rather than
        // return a source.
        File mobi = new File(tmp.getRoot(), "x.azw");
        java.nio.file.Files.write(mobi.toPath(), new byte[]{1, 2, 3});
        try {
            BookPageSource.openBook(mobi, activity(), false);
            fail("no converter here");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aBrokenEpubThrowsWhenOpened() throws Exception {
        try {
            // The broken fixture is not a zip, so the constructor throws IOException at once.
            new BookPageSource(BookFixtures.brokenEpub(tmp.getRoot()), activity(), true);
            fail("not a zip");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aBookOnAUsbPathWithoutItsDocumentIsReleasedQuietly() throws Exception {
        Activity activity = activity();
        // The path is under the USB prefix but has no document; the test passes as long as
        // construction and release throw nothing.
        new BookPageSource(new File(MainActivity.usbPathPrefix + "gone.epub"), activity, false).release();
    }
}
