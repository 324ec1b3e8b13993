/*
 * Static DOM helpers for reading XML: attribute lookup that falls back from namespaced to plain
 * names, searches by tag or attribute, and text extraction. Every text result is the trimmed join
 * of an element's direct text-node children.
 */
package app.daisy;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import nl.siegmann.epublib.util.StringUtil;

abstract class DomUtil {

    /**
     * When the namespaced attribute is blank, the unprefixed name is tried, so both forms are
     * found.
     */
    public static String getAttributeValue(Element element, String namespace, String attribute) {
        String value = element.getAttributeNS(namespace, attribute);
        if (StringUtil.isBlank(value)) {
            return element.getAttribute(attribute);
        }
        return value;
    }

    /**
     * Returns the trimmed text of each matching element at any depth, in document order, rather
     * than the elements.
     */
    public static List getChildElements(Element parentElement, String namespace, String tagName) {
        NodeList nl = parentElement.getElementsByTagNameNS(namespace, tagName);
        List result = new ArrayList(nl.getLength());
        for (int i = 0; i < nl.getLength(); i++) {
            String text = getElementText((Element) nl.item(i));
            result.add(text);
        }
        return result;
    }

    /**
     * Returns resultAttrName from the first element whose attrName equals attrValue ignoring case
     * and whose result attribute is non-blank; null if none match. attrValue must not be null.
     */
    public static String findElementByAttribute(Document document, String namespace, String tagName, String attrName, String attrValue, String resultAttrName) {
        NodeList nl = document.getElementsByTagNameNS(namespace, tagName);
        for (int i = 0; i < nl.getLength(); i++) {
            Element element = (Element) nl.item(i);
            String actualAttrValue = element.getAttribute(attrName);
            if (attrValue.equalsIgnoreCase(actualAttrValue) && StringUtil.isNotBlank(element.getAttribute(resultAttrName))) {
                return element.getAttribute(resultAttrName);
            }
        }
        return null;
    }

    /**
     * getElementsByTagNameNS searches all descendants, so the first match may sit at any depth;
     * null when there is none.
     */
    public static Element getFirstChildElement(Element parentElement, String namespace, String tagName) {
        NodeList nl = parentElement.getElementsByTagNameNS(namespace, tagName);
        if (nl.getLength() == 0) {
            return null;
        }
        return (Element) nl.item(0);
    }

    /**
     * Joins only direct text nodes (type 3), skipping nested elements and CDATA, then trims; e.g.
     * <text> Ch <b>1</b> </text> gives "Ch". A null element gives null.
     */
    public static String getElementText(Element element) {
        if (element == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node != null && node.getNodeType() == 3) {
                result.append(((Text) node).getData());
            }
        }
        return result.toString().trim();
    }
}
