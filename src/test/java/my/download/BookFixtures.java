/*
 * Builds the books the tests open, writing each file into a given folder and returning it. The
 * EPUBs are written entry by entry into a zip, starting with the uncompressed mimetype and the
 * container, then the package, contents, style sheets, chapters and image. The text constants are
 * put into the chapters so tests can search for them in what a reader shows. The broken book and
 * the plain texts are written as raw bytes.
 */
package my.download;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Books made for the run: a small EPUB (two chapters, a table of contents, an image, a table and a
 * CSS colour), a broken one and plain texts.
 */
final class BookFixtures {
    /**
     * Each constant appears once in the chapters, so a test that finds it knows which chapter or
     * cell is shown.
     */
    static final String CH1_TEXT = "The first chapter opens here.";
    static final String RED_TEXT = "This sentence is red.";
    static final String CH2_TEXT = "The second chapter has a table.";
    static final String CELL_TEXT = "Cell apple";

    private BookFixtures() {
    }

    static byte[] png() {
        // A 40 by 20 bitmap filled with blue and encoded as PNG, used as the chapter one image.
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data, boolean stored) throws Exception {
        ZipEntry e = new ZipEntry(name);
        // A STORED entry must carry its size and CRC before putNextEntry, or ZipOutputStream
        // rejects it, while deflated entries get both filled in as they are written.
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCrc(crc.getValue());
        }
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        // Text entries are always UTF-8 and deflated.
        put(zip, name, text.getBytes(StandardCharsets.UTF_8), false);
    }

    static String xhtml(String title, String body) {
        // Every chapter links style.css beside it; epubInFolders rewrites that link for its folder
        // layout.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body>" + body + "</body></html>";
    }

    /** The entries every book opens with: its type, then the container naming OEBPS/content.opf. */
    private static void startEpub(ZipOutputStream zip) throws Exception {
        // EPUB requires the mimetype entry to come first and to be uncompressed, so it is stored
        // in ASCII.
        put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII), true);
        put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
    }

    static File epub(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // Closing the zip writes its central directory, without which the file could not be opened
        // as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            startEpub(zip);
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Test Book</dc:title>"
                    + "<dc:creator>Ann Author</dc:creator><dc:language>en</dc:language><dc:identifier id=\"id\">test-1</dc:identifier></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
                    + "<item id=\"img\" href=\"images/pic.png\" media-type=\"image/png\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
            // The second entry points at ch2.xhtml#t, the id of the chapter two heading, so
            // following it needs the anchor to be found.
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>Test Book</text></docTitle><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"ch2.xhtml#t\"/></navPoint>"
                    + "</navMap></ncx>");
            // The rule applies only to the paragraph of class red, the one holding RED_TEXT.
            put(zip, "OEBPS/style.css", ".red { color: #ff0000; }\n");
            put(zip, "OEBPS/ch1.xhtml", xhtml("One", "<h1>Chapter One</h1><p>" + CH1_TEXT + "</p><p class=\"red\">" + RED_TEXT
                    + "</p><p><img src=\"images/pic.png\" alt=\"picture\"/></p>"));
            // The table has two cells in the first row and one cell spanning both columns in the
            // second.
            put(zip, "OEBPS/ch2.xhtml", xhtml("Two", "<h1 id=\"t\">Chapter Two</h1><p>" + CH2_TEXT + "</p>"
                    + "<table><tr><td>" + CELL_TEXT + "</td><td>Cell pear</td></tr><tr><td colspan=\"2\">Wide cell</td></tr></table>"));
            // The image is deflated like the other entries; only the mimetype is stored.
            put(zip, "OEBPS/images/pic.png", png(), false);
        }
        return f;
    }

    /** A book of one chapter in Text/ that links its sheet in Styles/ as ../Styles/book.css. */
    static File epubInFolders(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            startEpub(zip);
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Folders</dc:title><dc:identifier id=\"id\">test-2</dc:identifier></metadata>"
                    + "<manifest><item id=\"ch1\" href=\"Text/one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"css\" href=\"Styles/book.css\" media-type=\"text/css\"/></manifest>"
                    + "<spine><itemref idref=\"ch1\"/></spine></package>");
            // The sheet paints class warm blue, so this book's RED_TEXT is blue and is only
            // coloured if the relative link resolves.
            put(zip, "OEBPS/Styles/book.css", "p.warm { color: #0000ff }\n");
            // The chapter sits in Text/, so its link is rewritten to ../Styles/book.css to reach
            // the sheet from there.
            put(zip, "OEBPS/Text/one.xhtml", xhtml("One", "<p>" + CH1_TEXT + "</p><p class=\"warm\">" + RED_TEXT + "</p>")
                    .replace("href=\"style.css\"", "href=\"../Styles/book.css\""));
        }
        return f;
    }

    /** A file named .epub that is not a zip at all. */
    static File brokenEpub(File dir) throws Exception {
        File f = new File(dir, "broken.epub");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The bytes have no zip signature, so opening this file as a book fails.
            out.write("this is not an epub".getBytes(StandardCharsets.US_ASCII));
        }
        return f;
    }

    static File text(File dir, String name, int lines) throws Exception {
        File f = new File(dir, name);
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= lines; i++) b.append("Line ").append(i).append(" of the recycler text.\n");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }
}
