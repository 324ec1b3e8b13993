package my.download;

import cd.c_2;

import da.d_2;
import da.e_2;
import da.f_2;

import eg.h_2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class CssUtils {
	/**
	 * Splits the selector on whitespace. A part containing '.' is kept whole as a class entry, so
	 * "div p.note" adds "p.note" to classNames and "div" to tags. Because the '.' check comes
	 * first, "#a.b" also counts as a class. Ids lose the '#', and tags are lowercased.
	 */
	public static void collectSelectors(f_2 selector, Set classNames, Set ids, Set tags) {
		String[] parts = selector.toString().split("\\s");
		for (int i = parts.length - 1; i >= 0; i--) {
			if (parts[i].indexOf(46) != -1) {
				classNames.add(parts[i]);
			} else if (parts[i].startsWith("#")) {
				ids.add(parts[i].substring(1));
			} else {
				tags.add(parts[i].trim().toLowerCase());
			}
		}
	}

	/**
	 * Walks element and its following siblings, recursing into each one's first child first. Tag
	 * name and attribute value must match exactly, case included.
	 */
	public static void collectMatchingElements(h_2 element, String tag, String attr, String value, ArrayList collected) {
		while (element != null) {
			h_2 child = element.c0().b();
			collectMatchingElements(child, tag, attr, value, collected);
			if (element.H0().equals(tag) && value.equals(element.d(attr))) {
				collected.add(element);
			}
			element = element.t0();
		}
	}
	
	/**
	 * Only the first declaration is examined, so "color:red; display:none" is not hidden. A
	 * leading ';' keeps the whole string, which then fails the two-part check.
	 */
	static boolean isHidden(h_2 tag) {
		String style = tag.d("style");
		if (style == null) return false;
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
		for (d_2 decl : (List<d_2>) declarations) {
			if ("font-size".equals(decl.a())) {
				// Only the first whitespace-separated token of the value is parsed. A null parse
				// is skipped.
				c_2 parsed = c_2.d(decl.b().split("\\s")[0].trim());
				if (parsed != null && parsed.a() == 0.0F) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasMarginBottom(List declarations) {
		for (d_2 decl : (List<d_2>) declarations) {
			if ("margin-bottom".equals(decl.a())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "0" counts as zero, and so does "0px", because a non-digit follows the 0. "05" does not
	 * count.
	 */
	public static boolean isZeroValue(String value) {
		if (value == null) return false;
		return (value.length() == 1 && value.charAt(0) == '0')
			|| (value.length() > 1 && value.charAt(0) == '0' && !AppUtils.isDigit(value.charAt(1)));
	}

	public static String getTagName(h_2 element) {
		if (element == null) return null;
		return element.H0().toLowerCase();
	}

	public static String getIdAttribute(h_2 element) {
		if (element == null) return null;
		return element.o0();
	}

	/**
	 * The class attribute is used whole and joined to element.u() with a '.', for comparison with
	 * the class entries collectSelectors builds.
	 */
	public static String getClassAttribute(h_2 element) {
		if (element == null) return null;
		String cls = element.d("class");
		return cls != null ? element.u() + "." + cls : null;
	}

	/**
	 * Unlike isHidden, every declaration is checked.
	 */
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

	/**
	 * Removes at most one quote character from each end, independently of the other end. "'Serif'"
	 * gives "Serif", and the single character "\"" gives "". An empty string is returned
	 * unchanged.
	 */
	public static String unquote(String value) {
		if (value.length() > 0) {
			int start = 0;
			int end = value.length();
			char c = value.charAt(0);
			if (c == '\'' || c == '\"') start++;
			if (value.length() > 1) {
				c = value.charAt(end - 1);
				if (c == '\'' || c == '\"') end--;
			}
			value = value.substring(start, end);
		}
		return value;
	}

	/**
	 * Rules from linked sheets are added to rules only if they have no margin-bottom. Inline rules
	 * are added regardless. Rules with zero font-size only feed the selector sets. Only the first
	 * <style> element is read. A sheet that fails to read or parse is skipped silently.
	 */
	public static CssRuleSet collectStyleRules(h_2 root, dd.n_2 book, ArrayList rules) {
		ArrayList linkTags = new ArrayList();
		CssUtils.collectMatchingElements(root, "link", "type", "text/css", linkTags);
		TreeSet zeroFontClasses = new TreeSet();
		TreeSet zeroFontIds = new TreeSet();
		TreeSet zeroFontTags = new TreeSet();
		if (linkTags.size() > 0) {
			for (h_2 link : (ArrayList<h_2>) linkTags) {
				String href = link.d("href");
				if (href == null) continue;
				dd.l_2 item = book.n(href);
				if (item == null) continue;
				try {
					InputStream is = item.c();
					// The buffer is sized from available(), so the whole item must be readable at
					// once.
					byte[] data = new byte[is.available()];
					AppUtils.readFully(is, data, 0, data.length);
					String css = new String(data, item.b());
					List cssRules = da.a_2.b(css);
					for (e_2 rule : (List<e_2>) cssRules) {
						if (CssUtils.hasZeroFontSize(rule.c())) {
							for (f_2 selector : (List<f_2>) rule.d()) {
								CssUtils.collectSelectors(selector, zeroFontClasses, zeroFontIds, zeroFontTags);
							}
						} else if (!CssUtils.hasMarginBottom(rule.c())) {
							rules.add(rule);
						}
					}
				} catch (Exception ex) {
				}
			}
		}
		// style (inline)
		h_2 styleTag = root.k0("style").b();
		if (styleTag != null) {
			try {
				List cssRules = da.a_2.b(styleTag.e0());
				for (e_2 rule : (List<e_2>) cssRules) {
					if (CssUtils.hasZeroFontSize(rule.c())) {
						for (f_2 selector : (List<f_2>) rule.d()) {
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
	 * Same sources as collectStyleRules, but it fills the caller's sets and font map and collects
	 * no rules.
	 */
	public static void collectStylesAndFonts(h_2 root, dd.n_2 book, Set zeroFontClasses, Set zeroFontIds, Set zeroFontTags, Map fonts) {
		ArrayList linkTags = new ArrayList();
		collectMatchingElements(root, "link", "type", "text/css", linkTags);
		if (linkTags.size() > 0) {
			for (h_2 link : (ArrayList<h_2>) linkTags) {
				String href = link.d("href");
				if (href == null) continue;
				dd.l_2 item = book.n(href);
				if (item == null) continue;
				try {
					InputStream is = item.c();
					byte[] data = new byte[is.available()];
					AppUtils.readFully(is, data, 0, data.length);
					String css = new String(data, item.b());
					List cssRules = da.a_2.b(css);
					collectZeroFontSelectors(cssRules, zeroFontClasses, zeroFontIds, zeroFontTags);
					collectFontFaces(cssRules, fonts);
				} catch (Exception ex) {
				}
			}
		}
		h_2 styleTag = root.k0("style").b();
		if (styleTag != null) {
			try {
				String css = styleTag.e0();
				List cssRules = da.a_2.b(css);
				collectZeroFontSelectors(cssRules, zeroFontClasses, zeroFontIds, zeroFontTags);
				collectFontFaces(cssRules, fonts);
			} catch (Exception ex) {
			}
		}
	}

	private static void collectFontFaces(List rules, Map fonts) {
		for (e_2 rule : (List<e_2>) rules) {
			for (f_2 selector : (List<f_2>) rule.d()) {
				if ("@font-face".equals(selector.toString().toLowerCase())) {
					String family = null;
					String url = null;
					for (d_2 decl : (List<d_2>) rule.c()) {
						if ("font-family".equalsIgnoreCase(decl.a())) {
							family = unquote(decl.b());
						} else if ("src".equals(decl.a())) {
							String src = decl.b().trim();
							if (src.toLowerCase().startsWith("url(")) {
								url = src.substring(4, src.length() - 1).trim();
							}
						}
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
		for (e_2 rule : (List<e_2>) rules) {
			if (CssUtils.hasZeroFontSize(rule.c())) {
				for (f_2 selector : (List<f_2>) rule.d()) {
					CssUtils.collectSelectors(selector, zeroFontClasses, zeroFontIds, zeroFontTags);
				}
			}
		}
	}

	/**
	 * Holds the selectors of rules that set font-size to zero.
	 */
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
		 * Checks class, then id, then tag name, and finally an inline hidden style.
		 */
		public boolean matches(h_2 element) {
			String cls = CssUtils.getClassAttribute(element);
			if (cls != null && this.classNames.contains(cls))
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
}
