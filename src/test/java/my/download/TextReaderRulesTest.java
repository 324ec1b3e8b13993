/*
 * Checks the rules that TextDocument, TextPaginator, DecodingInputStream and the reader's
 * ReaderView follow: finding the charset from a byte order mark or by a guess, wrapping lines
 * without losing text, decoding through a key stream, counting pages and stopping at both ends,
 * and finding a match across a wrapped line. Each test writes its bytes to a file in the temporary
 * folder through write. It then either builds a document directly or opens a TextViewActivity
 * through reader, and reads the results from getters and public fields. The TextDocument tests
 * call select first, then init, then readLine.
 */
package my.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import codec.DecodingInputStream;
import codec.DecodingKey;
import encoding.ByteOrderMark;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the text reader rests on: finding the charset, laying lines out, searching. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextReaderRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * order = 1 places this rule inside tmp, whose order is left at the default, so it runs after
     * the folder exists and finishes before the folder is removed.
     */
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    /**
     * The line ends in a newline, so the tests compare readLine results with KOREAN.trim().
     */
    static final String KOREAN = "\ud55c\uae00 \ubb38\uc11c\ub97c \uc77d\ub294\ub2e4. \uc774 \uc904\uc740 \ud55c\uad6d\uc5b4 \ubb38\uc7a5\uc774\ub2e4.\n";

    /**
     * TemporaryFolder.newFile fails if the name already exists, so each call in a test uses a
     * different name.
     */
    File write(String name, byte[] bytes) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
        return f;
    }

    /**
     * Returns a new array with a followed by b; for example, the 2-byte mark plus the 12 UTF-16LE
     * bytes of "hello\n" gives 14 bytes.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void aByteOrderMarkNamesTheCharsetAndIsSkippedAndKeptForSaving() throws Exception {
        // FF FE at the start is the UTF-16 little-endian byte order mark, so detectEncoding must
        // report that charset, a length of 2 and the mark bytes themselves.
        byte[] bom = {(byte) 0xFF, (byte) 0xFE};
        ByteOrderMark mark = TextDocument.detectEncoding(new ByteArrayInputStream(concat(bom, "hello\n".getBytes("UTF-16LE"))));
        assertEquals("UTF-16LE", mark.getCharsetName());
        assertEquals(2, mark.getLength());
        assertArrayEquals(bom, mark.getContent());

        // The assertions expect select(null) to settle on UTF-8 with index 0, and readBytes to
        // hand back the same mark so it can be written out again on saving; after init, readLine
        // returns the text without the mark.
        TextDocument doc = new TextDocument(write("bom.txt", concat(ByteOrderMark.defaultBytes(), KOREAN.getBytes("UTF-8"))));
        doc.select(null);
        assertEquals("UTF-8", doc.getCharset());
        assertEquals(0, doc.getIndex());
        assertArrayEquals(ByteOrderMark.defaultBytes(), doc.readBytes());
        doc.init();
        assertEquals(KOREAN.trim(), doc.readLine());
        // The only line ended with its newline, so a second readLine finds nothing and returns
        // null.
        assertNull(doc.readLine());
    }

    @Test
    public void withoutAMarkTheCharsetIsGuessedAndAChosenOneWins() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) text.append(KOREAN);
        TextDocument doc = new TextDocument(write("euc.txt", text.toString().getBytes("EUC-KR")));
        doc.select(null);
        assertEquals("EUC-KR", doc.getCharset());
        // Without a mark there are no mark bytes to keep, so readBytes returns an empty array.
        assertEquals(0, doc.readBytes().length);
        doc.init();
        assertEquals(KOREAN.trim(), doc.readLine());

        // A charset the user picks is kept and marked as chosen.
        doc.select("UTF-8");
        assertEquals("UTF-8", doc.getCharset());
        // In these tests getIndex tells how the charset was settled: 0 after a mark, 1 after a
        // chosen name, and -1 when the bytes gave nothing to detect.
        assertEquals(1, doc.getIndex());
        // Bytes the detector cannot place fall back to the locale's charset.
        TextDocument empty = new TextDocument(write("empty.txt", new byte[0]));
        empty.select(null);
        assertEquals(-1, empty.getIndex());
        // The locale's charset differs between machines, so the test only checks that the fallback
        // is a supported charset.
        assertTrue(Charset.isSupported(empty.getCharset()));
    }

    @Test
    public void longLinesWrapAtSpacesAndNothingIsLost() throws Exception {
        StringBuilder line = new StringBuilder();
        // Sixty words, "word0 " through "word59 ", make one line far wider than 200 pixels at text
        // size 20. Trimming drops the final space, so the joined pieces can be compared exactly.
        for (int i = 0; i < 60; i++) line.append("word").append(i).append(' ');
        String text = line.toString().trim();
        TextDocument doc = new TextDocument(write("long.txt", (text + "\nshort\n").getBytes("UTF-8")));
        doc.select("UTF-8");
        Paint paint = new Paint();
        paint.setTextSize(20);
        TextPaginator pages = new TextPaginator();
        // 200 is the width that each wrapped piece is measured against below.
        pages.setup(doc, paint, 2, 0, 200, false);
        pages.layoutSource();

        int n = pages.getIndexCount();
        assertTrue(n > 3);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < n - 1; i++) {
            assertEquals(0, pages.getLineIndex(i));
            String shown = pages.getLineText(i);
            assertTrue(shown, paint.measureText(shown.trim()) <= 200);
            // a wrapped line ends at a space, not inside a word
            if (i < n - 2) assertTrue(shown, shown.endsWith(" "));
            joined.append(shown);
        }
        assertEquals(text, joined.toString());
        assertEquals("short", pages.getLineText(n - 1));
        assertEquals(1, pages.getLineIndex(n - 1));
    }

    @Test
    public void metTextsAreReadThroughTheirKeyAndWithoutOneAsTheyAre() throws Exception {
        byte[] plain = "plain text".getBytes("UTF-8");
        InputStream same = new DecodingInputStream(new ByteArrayInputStream(plain), new DecodingKey(new int[0]));
        assertArrayEquals(plain, readAll(same));

        // Applied once, this key must change the bytes.
        int[] key = {3, 1, 4, 1, 5, 9, 2, 6};
        byte[] coded = readAll(new DecodingInputStream(new ByteArrayInputStream(plain), new DecodingKey(key)));
        assertTrue(!java.util.Arrays.equals(plain, coded));
        // The key stream is its own inverse: the same key reads the coded bytes back.
        assertArrayEquals(plain, readAll(new DecodingInputStream(new ByteArrayInputStream(coded), new DecodingKey(key))));
    }

    /** A reader on f, opened as the main screen opens it. */
    TextViewActivity reader(File f) throws Exception {
        // Builds the same intent the main screen sends, with the file extra and fromMain set, and
        // hands the controller to TextReaderJobsTest.showReader, which returns the activity whose
        // textView the tests inspect.
        android.content.Intent open = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), TextViewActivity.class);
        open.putExtra("file", f).putExtra("fromMain", true);
        return TextReaderJobsTest.showReader(org.robolectric.Robolectric.buildActivity(TextViewActivity.class, open));
    }

    @Test
    public void pagesHoldWholeScreensOfLinesAndStopAtBothEnds() throws Exception {
        StringBuilder text = new StringBuilder();
        // None of these hundred short lines is wide enough to wrap, so the layout is expected to
        // hold 100 lines.
        for (int i = 1; i <= 100; i++) text.append("line ").append(i).append('\n');
        ReaderView view = reader(write("pages.txt", text.toString().getBytes("UTF-8"))).textView;
        int perPage = view.linesPerPage;
        int lines = view.pageLayout.getIndexCount();
        assertEquals(100, lines);
        // The page count is lines divided by linesPerPage, rounded up; with 30 lines per page,
        // (100 + 29) / 30 = 4 pages.
        assertEquals((lines + perPage - 1) / perPage, view.getPageCount());
        // the last page starts at a whole number of pages
        assertEquals(perPage * (view.getPageCount() - 1), view.columnIndex);
        // At this point the backward search returns -1 and the forward one returns perPage. After
        // setView moves to the last page, charStart equals columnIndex and the forward search
        // returns -1 as well.
        assertEquals(-1, view.findAdjacentIndex(false));
        assertEquals(perPage, view.findAdjacentIndex(true));
        view.setView(view.getPageCount() - 1);
        assertEquals(view.columnIndex, view.charStart);
        assertEquals(-1, view.findAdjacentIndex(true));
    }

    @Test
    public void aWordCutByTheLineWrapIsFoundAcrossTheCut() throws Exception {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 40; i++) line.append("word").append(i).append(' ');
        ReaderView view = reader(write("wrap.txt", (line + "\n").getBytes("UTF-8"))).textView;
        String first = view.pageLayout.getLineText(0), second = view.pageLayout.getLineText(1);
        assertEquals(0, view.pageLayout.getLineIndex(1));
        // The first piece ends with a space, so this takes its last three characters and the first
        // two of the next piece; a first piece ending in "word12 " gives "12 wo", a match that
        // straddles the wrap.
        String across = first.substring(first.length() - 3) + second.substring(0, 2);
        assertTrue(view.findMatch(across, true, -1) >= 0);
        // the mark runs from the end of the first line to the start of the second
        assertEquals(0, view.focusIndex);
        assertEquals(first.length() - 3, view.highlightStart);
        assertEquals(1, view.highlightIndex);
        assertEquals(2, view.highlightEnd);
        // with the ignore-case option, capitals find it too
        int flags = MainActivity.optionFlags;
        // optionFlags is static and shared across tests, so its old value is saved before setting
        // the bit and put back after the search.
        MainActivity.optionFlags |= 0x80000;
        // The first search left focusIndex at 0; it is set to -1 before the second search.
        view.focusIndex = -1;
        assertTrue(view.findMatch("WORD3", true, -1) >= 0);
        MainActivity.optionFlags = flags;
    }

    /**
     * Reads in seven-byte chunks, so most reads end partway through the data, and stops at the
     * first read that returns 0 or less (-1 at the end of the stream).
     */
    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[7];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
