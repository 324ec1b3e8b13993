/*
 * Reads CSS from a jsoup chapter element's linked stylesheets, resolved in an epublib Resources
 * set, and from its first inline style block, parsing both with CSSParser. Rules whose font-size
 * is zero have their selectors split into class, id and tag sets. collectStyleRules wraps these in
 * a CssRuleSet, whose matches tests an element against them or against a hidden inline style, and
 * passes other rules back through the caller's list. collectStylesAndFonts fills caller-owned sets
 * instead and also maps @font-face families to url() values, while matchRule applies one rule to
 * one element.
 */
package my.download;

import com.osbcp.cssparser.CSSParser;
import com.osbcp.cssparser.PropertyValue;
import com.osbcp.cssparser.Rule;
import com.osbcp.cssparser.Selector;

import net.nightwhistler.htmlspanner.style.StyleValue;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.util.StringUtil;

import org.jsoup.nodes.Element;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class CssUtils {
	/**
	 * Every whitespace-separated part is filed, so "div p.note #x" gives tags {div}, classNames
	 * {p.note} whole with its tag, and ids {x} without '#'.
	 */
	public static void collectSelectors(Selector selector, Set classNames, Set ids, Set tags) {
		String[] parts = selector.toString().split("\\s");
		for (int i = parts.length - 1; i >= 0; i--) {
			if (parts[i].indexOf('.') != -1) {
				classNames.add(parts[i]);
			} else if (parts[i].startsWith("#")) {
				ids.add(parts[i].substring(1));
			} else {
				tags.add(parts[i].trim().toLowerCase());
			}
		}
	}

	/**
	 * Walks depth-first from element across its later siblings, descending into each element's
	 * first child before testing the element itself, so matches are collected in post-order. A
	 * null element ends the walk, and since jsoup's attr returns an empty string for a missing
	 * attribute, value must equal the attribute exactly.
	 */
	public static void collectMatchingElements(Element element, String tag, String attr, String value, ArrayList collected) {
		while (element != null) {
			Element child = element.children().first();
			collectMatchingElements(child, tag, attr, value, collected);
			if (element.tagName().equals(tag) && value.equals(element.attr(attr))) {
				collected.add(element);
			}
			element = element.nextElementSibling();
		}
	}
	
	static boolean isHidden(Element tag) {
		String style = tag.attr("style");
		if (style == null) return false;
		// Only the first declaration is examined: "display:none; color:red" is hidden, but
		// "color:red; display:none" is not.
		int idx = style.indexOf(';');
		if (idx > 0) {
			style = style.substring(0, idx);
		}
		String[] parts = style.split(":");
		if (parts.length != 2) {
			return false;
		}
		parts[0] = parts[0].trim();
		parts[1] = parts[1].trim();
		return (parts[0].equalsIgnoreCase("visibility") && parts[1].equalsIgnoreCase("hidden"))
			|| (parts[0].equalsIgnoreCase("display") && parts[1].equalsIgnoreCase("none"));
	}

	public static boolean hasZeroFontSize(List declarations) {
		for (PropertyValue decl : (List<PropertyValue>) declarations) {
			if ("font-size".equals(decl.getProperty())) {
				// Only the first whitespace-separated token is parsed, so "0 !important" is tested
				// as "0".
				StyleValue parsed = StyleValue.parse(decl.getValue().split("\\s")[0].trim());
				if (parsed != null && parsed.getFloatValue() == 0.0F) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasMarginBottom(List declarations) {
		for (PropertyValue decl : (List<PropertyValue>) declarations) {
			if ("margin-bottom".equals(decl.getProperty())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isZeroValue(String value) {
		if (value == null) return false;
		// A lone "0" counts as zero, as does a 0 followed by a non-digit per AppUtils.isDigitChar,
		// such as "0px"; "01" does not.
		return (value.length() == 1 && value.charAt(0) == '0')
			|| (value.length() > 1 && value.charAt(0) == '0' && !AppUtils.isDigitChar(value.charAt(1)));
	}

	public static String getTagName(Element element) {
		if (element == null) return null;
		return element.tagName().toLowerCase();
	}

	public static String getIdAttribute(Element element) {
		if (element == null) return null;
		return element.id();
	}

	/**
	 * The class attribute is used whole and joined to element.normalName() with a '.', for comparison with
	 * the class entries collectSelectors builds.
	 */
	public static String getClassAttribute(Element element) {
		if (element == null) return null;
		String cls = element.attr("class");
		return cls != null ? element.normalName() + "." + cls : null;
	}

	public static boolean hasZeroBorderWidth(String style) {
		if (style == null) return false;
		String[] decls = style.split(";");
		for (String decl : decls) {
			String[] parts = decl.split(":");
			if (parts.length == 2) {
				parts[0] = parts[0].trim();
				parts[1] = parts[1].trim();
				if (parts[0].equalsIgnoreCase("border-width") && isZeroValue(parts[1])) {
					return true;
				}
			}
		}
		return false;
	}

	public static String unquote(String value) {
		if (value.length() > 0) {
			int start = 0;
			int end = value.length();
			char c = value.charAt(0);
			if (c == '\'' || c == '\"') start++;
			// The length check keeps a one-character quote from being stripped twice: "'" becomes
			// "" with start 1 and end 1, not a substring whose start is past its end. Leading and
			// trailing quotes are removed independently, so they need not match, and value must
			// not be null.
			if (value.length() > 1) {
				c = value.charAt(end - 1);
				if (c == '\'' || c == '\"') end--;
			}
			value = value.substring(start, end);
		}
		return value;
	}

	/** A link's href, relative to the chapter, whose own href is the document's base. */
	private static String linkedHref(Element root, String href) {
		// Keeps the base URI up to and including its last '/' and appends href: base
		// "Text/ch1.xhtml" with "../Styles/a.css" gives "Text/../Styles/a.css", which
		// collapsePathDots folds to "Styles/a.css". A base without '/' leaves href alone.
		return StringUtil.collapsePathDots(root.baseUri().substring(0, root.baseUri().lastIndexOf('/') + 1) + href);
	}

	/**
	 * rules is the caller's list and is only appended to. Linked sheets are read first, then the
	 * first style element only, and a read or parse failure skips just that stylesheet.
	 */
	public static CssRuleSet collectStyleRules(Element root, Resources book, ArrayList rules) {
		ArrayList linkTags = new ArrayList();
		CssUtils.collectMatchingElements(root, "link", "type", "text/css", linkTags);
		TreeSet zeroFontClasses = new TreeSet();
		TreeSet zeroFontIds = new TreeSet();
		TreeSet zeroFontTags = new TreeSet();
		if (linkTags.size() > 0) {
			for (Element link : (ArrayList<Element>) linkTags) {
				String href = link.attr("href");
				if (href == null) continue;
				Resource item = book.getByHref(linkedHref(root, href));
				if (item == null) continue;
				try {
					InputStream is = item.getInputStream();
					// The buffer is sized from is.available() and filled by AppUtils.readFully
					// before decoding with the resource's own encoding.
					byte[] data = new byte[is.available()];
					AppUtils.readFully(is, data, 0, data.length);
					String css = new String(data, item.getInputEncoding());
					List cssRules = CSSParser.parse(css);
					for (Rule rule : (List<Rule>) cssRules) {
						if (CssUtils.hasZeroFontSize(rule.getPropertyValues())) {
							for (Selector selector : rule.getSelectors()) {
								CssUtils.collectSelectors(selector, zeroFontClasses, zeroFontIds, zeroFontTags);
							}
						} else if (!CssUtils.hasMarginBottom(rule.getPropertyValues())) {
							rules.add(rule);
						}
					}
				} catch (Exception ex) {
				}
			}
		}
		// style (inline)
		Element styleTag = root.getElementsByTag("style").first();
		if (styleTag != null) {
			try {
				List cssRules = CSSParser.parse(styleTag.data());
				for (Rule rule : (List<Rule>) cssRules) {
					if (CssUtils.hasZeroFontSize(rule.getPropertyValues())) {
						for (Selector selector : rule.getSelectors()) {
							CssUtils.collectSelectors(selector, zeroFontClasses, zeroFontIds, zeroFontTags);
						}
					} else {
						rules.add(rule);
					}
				}
			} catch (Exception ex) {
			}
		}
		return new CssRuleSet(zeroFontClasses, zeroFontIds, zeroFontTags);
	}

	/**
	 * The three sets and fonts belong to the caller and accumulate across calls. Stylesheets are
	 * resolved and failures skipped as in collectStyleRules.
	 */
	public static void collectStylesAndFonts(Element root, Resources book, Set zeroFontClasses, Set zeroFontIds, Set zeroFontTags, Map fonts) {
		ArrayList linkTags = new ArrayList();
		collectMatchingElements(root, "link", "type", "text/css", linkTags);
		if (linkTags.size() > 0) {
			for (Element link : (ArrayList<Element>) linkTags) {
				String href = link.attr("href");
				if (href == null) continue;
				Resource item = book.getByHref(linkedHref(root, href));
				if (item == null) continue;
				try {
					InputStream is = item.getInputStream();
					byte[] data = new byte[is.available()];
					AppUtils.readFully(is, data, 0, data.length);
					String css = new String(data, item.getInputEncoding());
					List cssRules = CSSParser.parse(css);
					collectZeroFontSelectors(cssRules, zeroFontClasses, zeroFontIds, zeroFontTags);
					collectFontFaces(cssRules, fonts);
				} catch (Exception ex) {
				}
			}
		}
		Element styleTag = root.getElementsByTag("style").first();
		if (styleTag != null) {
			try {
				String css = styleTag.data();
				List cssRules = CSSParser.parse(css);
				collectZeroFontSelectors(cssRules, zeroFontClasses, zeroFontIds, zeroFontTags);
				collectFontFaces(cssRules, fonts);
			} catch (Exception ex) {
			}
		}
	}

	private static void collectFontFaces(List rules, Map fonts) {
		for (Rule rule : (List<Rule>) rules) {
			for (Selector selector : rule.getSelectors()) {
				// The selector text is compared whole after lower-casing, so "@FONT-FACE" also
				// qualifies.
				if ("@font-face".equals(selector.toString().toLowerCase())) {
					String family = null;
					String url = null;
					for (PropertyValue decl : rule.getPropertyValues()) {
						if ("font-family".equalsIgnoreCase(decl.getProperty())) {
							family = unquote(decl.getValue());
						} else if ("src".equals(decl.getProperty())) {
							String src = decl.getValue().trim();
							if (src.toLowerCase().startsWith("url(")) {
								int close = src.indexOf(')');
								url = src.substring(4, close > 0 ? close : src.length() - 1).trim();
							}
						}
						// The pair is stored as soon as both are known and the rule's later
						// declarations are skipped; a later rule with the same family replaces the
						// earlier url.
						if (family != null && url != null) {
							fonts.put(family, url);
							break;
						}
					}
				}
			}
		}
	}

	private static void collectZeroFontSelectors(List rules, Set zeroFontClasses, Set zeroFontIds, Set zeroFontTags) {
		for (Rule rule : (List<Rule>) rules) {
			if (CssUtils.hasZeroFontSize(rule.getPropertyValues())) {
				for (Selector selector : rule.getSelectors()) {
					CssUtils.collectSelectors(selector, zeroFontClasses, zeroFontIds, zeroFontTags);
				}
			}
		}
	}

	static class CssRuleSet {
		Set classNames;
		Set ids;
		Set tagNames;

		public CssRuleSet(Set classNames, Set ids, Set tagNames) {
			this.classNames = classNames;
			this.ids = ids;
			this.tagNames = tagNames;
		}

		/**
		 * Tests the class with its tag, then the class part alone, then the id, the tag and
		 * finally a hidden inline style: for a p element with class note, "p.note" is tried, then
		 * ".note".
		 */
		public boolean matches(Element element) {
			String cls = CssUtils.getClassAttribute(element);
			if (cls != null && (this.classNames.contains(cls) || this.classNames.contains(cls.substring(cls.indexOf('.')))))
				return true;
			String id = CssUtils.getIdAttribute(element);
			if (id != null && this.ids.contains(id))
				return true;
			String tag = CssUtils.getTagName(element);
			if (this.tagNames.contains(tag))
				return true;
			return CssUtils.isHidden(element);
		}
	}

	/**
	 * When a selector of the rule names this element by its last part (tag, .class, #id or a
	 * combination such as p.note), the rule's declarations are added to decls as {property in
	 * lower case, value} and that selector is returned; otherwise null.
	 */
	public static String matchRule(Object rule, Element element, ArrayList<String[]> decls) {
		String tag = getTagName(element);
		// An element without a class still yields one empty entry, which no ".x" piece matches.
		List<String> classes = java.util.Arrays.asList(element.attr("class").trim().split("\\s+"));
		for (Selector selector : ((Rule) rule).getSelectors()) {
			// Only the compound after the last space or combinator counts: "div > p.note" leaves
			// "p.note", which splits before each '.' or '#' into "p" and ".note", and both must
			// match.
			String[] parts = selector.toString().trim().split("[\\s>+~]+");
			String last = parts[parts.length - 1];
			String[] pieces = last.split("(?=[.#])");
			// An empty last compound can't match, and a "*" or empty piece adds no condition.
			boolean match = last.length() > 0;
			for (String piece : pieces) {
				if (piece.startsWith(".")) match &= classes.contains(piece.substring(1));
				else if (piece.startsWith("#")) match &= piece.substring(1).equals(element.id());
				else if (piece.length() > 0 && !piece.equals("*")) match &= piece.equalsIgnoreCase(tag);
			}
			if (match) {
				for (PropertyValue value : ((Rule) rule).getPropertyValues())
					decls.add(new String[]{value.getProperty().toLowerCase(), value.getValue()});
				// The first matching selector wins, and the rule's later selectors are not tested.
				return selector.toString();
			}
		}
		return null;
	}
}
