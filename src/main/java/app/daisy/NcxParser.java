/*
 * Builds a Book's table of contents from the spine's NCX resource. parseToc loads it as a DOM,
 * finds the navMap and turns each navPoint into a TOCReference, recursing into nested navPoints.
 * Each reference pairs the label text with the book resource named by the content src, resolved
 * against the NCX file's folder, with any fragment kept separately. Exceptions during parsing are
 * swallowed, so the book keeps its earlier table of contents.
 */
package app.daisy;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;
import nl.siegmann.epublib.epub.EpubReader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import nl.siegmann.epublib.util.ResourceUtil;
import nl.siegmann.epublib.util.StringUtil;

public abstract class NcxParser {
    /**
     * Returns the NCX resource, or null when the spine has none. Any exception, such as a missing
     * navMap, is ignored and the resource is still returned.
     */
    public static Resource parseToc(Book book, EpubReader epubReader) {
        Resource tocResource = book.getSpine().getTocResource();
        Resource tocResource2 = null;
        if (tocResource == null) {
            return null;
        }
        try {
            tocResource2 = book.getSpine().getTocResource();
            if (tocResource2 == null) {
                return tocResource2;
            }
            Document ncxDocument = ResourceUtil.getAsDocument(tocResource2);
            Element navMapElement = DomUtil.getFirstChildElement(ncxDocument.getDocumentElement(), "http://www.daisy.org/z3986/2005/ncx/", "navMap");
            book.setTableOfContents(new TableOfContents(readNavPoints(navMapElement.getChildNodes(), book)));
        } catch (Exception e) {
        }
        return tocResource2;
    }

    /**
     * The label is the trimmed text of the first text element under the first navLabel.
     */
    private static String readNavLabel(Element navpointElement) {
        Element navLabel = DomUtil.getFirstChildElement(navpointElement, "http://www.daisy.org/z3986/2005/ncx/", "navLabel");
        String label = DomUtil.getElementText(DomUtil.getFirstChildElement(navLabel, "http://www.daisy.org/z3986/2005/ncx/", "text"));
        return label;
    }

    /**
     * src is read namespaced first, then plain, through DomUtil.getAttributeValue; if UTF-8
     * decoding is unavailable the raw value is returned.
     */
    private static String readContentSrc(Element navpointElement) {
        Element contentElement = DomUtil.getFirstChildElement(navpointElement, "http://www.daisy.org/z3986/2005/ncx/", "content");
        String result = DomUtil.getAttributeValue(contentElement, "http://www.daisy.org/z3986/2005/ncx/", "src");
        try {
            // URL-decoded, so "a%20b.html" becomes "a b.html" while "a+b.html" keeps its plus sign.
            result = URLDecoder.decode(result.replace("+", "%2B"), "UTF-8");
            return result;
        } catch (UnsupportedEncodingException e) {
            return result;
        }
    }

    /**
     * Builds one reference and recurses into this navPoint's own children, so nesting follows the
     * NCX structure.
     */
    static TOCReference readNavPoint(Element navpointElement, Book book) {
        String title = readNavLabel(navpointElement);
        // substringBeforeLast returns the whole href when it has no slash, which the length test
        // below turns into an empty base. E.g. toc OEBPS/toc.ncx with src ch1.html#s2 gives href
        // OEBPS/ch1.html#s2, resource OEBPS/ch1.html and fragment s2.
        String baseHref = StringUtil.substringBeforeLast(book.getSpine().getTocResource().getHref(), '/');
        // Content paths are relative to the NCX file's folder
        baseHref = baseHref.length() == book.getSpine().getTocResource().getHref().length() ? "" : baseHref + "/";
        String href = StringUtil.collapsePathDots(baseHref + readContentSrc(navpointElement));
        String resourceHref = StringUtil.substringBefore(href, '#');
        String fragmentId = StringUtil.substringAfter(href, '#');
        Resource resource = book.getResources().getByHref(resourceHref);
        TOCReference result = new TOCReference(title, resource, fragmentId);
        result.setChildren(readNavPoints(navpointElement.getChildNodes(), book));
        return result;
    }

    /**
     * Keeps only element nodes whose local name is navPoint, skipping navLabel, content and
     * whitespace text; a null list gives an empty list.
     */
    private static List readNavPoints(NodeList nodes, Book book) {
        if (nodes == null) {
            return new ArrayList();
        }
        List result = new ArrayList(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == 1 && node.getLocalName().equals("navPoint")) {
                TOCReference navPoint = readNavPoint((Element) node, book);
                result.add(navPoint);
            }
        }
        return result;
    }
}
