package localserver;

import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.SAXParserFactory;

/**
 * The text of an office document, for GraphServer's conversion to PDF: Word, Excel and
 * PowerPoint files (old and OOXML) through Apache POI, OpenDocument text, spreadsheets and
 * presentations from their content.xml, RTF through the JDK's RTF reader. A form feed ends each
 * sheet, slide or drawing page. Null when the file's text can't be read.
 */
final class DocumentText {
    private DocumentText() {
    }

    static String read(File f) {
        String name = f.getName().toLowerCase();
        try {
            if (name.matches(".*\\.(odt|ods|odp|ott|ots|otp)$")) return openDocument(f);
            if (name.endsWith(".rtf")) return rtf(f);
            try (POITextExtractor extractor = ExtractorFactory.createExtractor(f)) {
                return extractor.getText();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String rtf(File f) throws Exception {
        RTFEditorKit kit = new RTFEditorKit();
        Document doc = kit.createDefaultDocument();
        try (InputStream in = new FileInputStream(f)) {
            kit.read(in, doc, 0);
        }
        return doc.getText(0, doc.getLength());
    }

    /** Paragraphs and headings one a line; a tab, a space or a line break where the text has them. */
    private static String openDocument(File f) throws Exception {
        StringBuilder text = new StringBuilder();
        try (ZipFile zip = new ZipFile(f)) {
            ZipEntry content = zip.getEntry("content.xml");
            if (content == null) return null;
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(zip.getInputStream(content), new DefaultHandler() {
                int depth;

                @Override
                public void startElement(String uri, String local, String qName, Attributes attributes) {
                    if (!uri.contains(":text:")) return;
                    if (local.equals("p") || local.equals("h")) depth++;
                    else if (local.equals("tab")) text.append('\t');
                    else if (local.equals("s")) text.append(' ');
                    else if (local.equals("line-break")) text.append('\n');
                }

                @Override
                public void endElement(String uri, String local, String qName) {
                    if (uri.contains(":text:") && (local.equals("p") || local.equals("h"))) {
                        depth--;
                        text.append('\n');
                    } else if (local.equals("page") && uri.contains(":drawing:") || local.equals("table") && uri.contains(":table:")) {
                        text.append('\f');
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    if (depth > 0) text.append(ch, start, length);
                }
            });
        }
        return text.toString();
    }
}
