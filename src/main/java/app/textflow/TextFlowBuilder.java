/*
 * Walks a chapter's jsoup tree depth first and appends its text to one SpannableStringBuilder.
 * Block tags become line breaks, images become marks with ids, and tables become TextFlows
 * registered with the BookPageSource. build stores the CSS rules and the source in fields that the
 * later steps read, so one instance serves one build at a time. Ids come from a counter that
 * starts at base. Each table cell is built by a fresh plain-mode builder that starts from the
 * current counter and hands its final value back, which keeps ids unique across nested tables. In
 * rich mode an element's spans are set after its children are appended, covering the range those
 * children produced.
 */
package app.textflow;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;

import my.download.BookPageSource;

import net.nightwhistler.htmlspanner.spans.AlignedParagraphStyle;
import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import net.nightwhistler.htmlspanner.spans.FontFamilySpan;
import net.nightwhistler.htmlspanner.spans.HeaderSpan;
import net.nightwhistler.htmlspanner.spans.IdSpan;
import net.nightwhistler.htmlspanner.spans.MyForegroundColorSpan;
import net.nightwhistler.htmlspanner.spans.MyURLSpan;
import nl.siegmann.epublib.util.StringUtil;

import com.osbcp.cssparser.PropertyValue;
import com.osbcp.cssparser.Rule;
import com.osbcp.cssparser.Selector;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns the body of one chapter into text for BookPageSource. An image becomes OBJ_MARK and a
 * table TABLE_TAG, each followed by its id; ids count up from base, and the source learns each
 * image's href (putImagePath) and each table's TextFlow (putTable). In rich mode the result also
 * carries spans: a DrawableSpan on a lone OBJ_MARK for an image or a table, headings, links,
 * CSS colours, alignment, font families and element ids. In plain mode element ids go to the
 * source as anchors at their text offset.
 */
public class TextFlowBuilder {
    /**
     * May be null; applyStyle then gives each FontFamilySpan a null typeface.
     */
    private final FontRegistry fonts;
    private final boolean rich;
    /**
     * Id for the next image or table; each one takes the current value and advances it by one.
     */
    private int nextId;
    /**
     * Raw list of Rule objects, cast one by one in applyStyle.
     */
    private List cssRules;
    private BookPageSource source;

    public TextFlowBuilder(FontRegistry fonts, int base, boolean rich) {
        this.fonts = fonts;
        this.nextId = base;
        this.rich = rich;
    }

    /**
     * cssRules are the chapter's style rules from CssUtils.collectStyleRules, or null.
     */
    public SpannableStringBuilder build(Element body, List cssRules, BookPageSource source, int depth) {
        // These fields are overwritten on each call, so appendTable uses a separate instance for
        // each cell rather than calling build on this one again.
        this.cssRules = cssRules;
        this.source = source;
        SpannableStringBuilder out = new SpannableStringBuilder();
        appendChildren(out, body, depth);
        return out;
    }

    private void appendChildren(SpannableStringBuilder out, Element el, int depth) {
        for (Node node : el.childNodes()) {
            if (node instanceof TextNode) {
                String text = ((TextNode) node).text();
                // Runs of white space count as one space, and none starts a line.
                if (text.trim().length() == 0 && (out.length() == 0 || out.charAt(out.length() - 1) == '\n' || out.charAt(out.length() - 1) == ' ')) {
                    continue;
                }
                // Each run of white space inside the text becomes one space, e.g. "a \n  b" gives
                // "a b".
                out.append(text.replaceAll("\\s+", " "));
            } else if (node instanceof Element) {
                appendElement(out, (Element) node, depth);
            }
        }
    }

    private static boolean isBlock(String tag) {
        switch (tag) {
            case "p": case "div": case "li": case "blockquote": case "section": case "article":
            case "h1": case "h2": case "h3": case "h4": case "h5": case "h6": case "pre":
            case "ul": case "ol": case "dl": case "dt": case "dd": case "figure": case "figcaption":
            case "center": case "header": case "footer": case "aside": case "nav":
                return true;
        }
        return false;
    }

    /**
     * A break is added only when the buffer is non-empty and doesn't already end in one, so nested
     * blocks such as a p inside a div give one break, not two, and the text never starts with a
     * break.
     */
    private static void newLine(SpannableStringBuilder out) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
    }

    private void appendElement(SpannableStringBuilder out, Element el, int depth) {
        String tag = el.normalName();
        String id = el.id();
        // The offset is taken before any of the element's content is appended, so the anchor
        // points at the start of the element's text.
        if (id.length() > 0 && !rich && source != null) {
            source.addAnchor(id, out.length());
        }
        // Returning before the children are visited keeps script and style text out of the output.
        if (tag.equals("script") || tag.equals("style") || tag.equals("head")) {
            return;
        }
        if (tag.equals("br")) {
            out.append('\n');
            return;
        }
        if (tag.equals("img") || tag.equals("image")) {
            appendImage(out, el);
            return;
        }
        if (tag.equals("table")) {
            // The table's mark is placed on a line of its own.
            newLine(out);
            appendTable(out, el, depth);
            newLine(out);
            return;
        }
        boolean block = isBlock(tag);
        if (block) {
            newLine(out);
        }
        // Taken after the leading break, so spans cover the element's content and its trailing
        // break but not the break before it.
        int start = out.length();
        appendChildren(out, el, depth + 1);
        if (block) {
            newLine(out);
        }
        int end = out.length();
        // An element that produced no text in rich mode still gets its IdSpan, but at zero length,
        // which Android allows for an EXCLUSIVE_INCLUSIVE span and rejects for an
        // EXCLUSIVE_EXCLUSIVE one.
        if (!rich || end <= start) {
            if (rich && id.length() > 0) {
                out.setSpan(new IdSpan(id), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            return;
        }
        if (id.length() > 0) {
            out.setSpan(new IdSpan(id), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // One span from this else-if chain at most, matched on h1 through h6; CSS spans from
        // applyStyle are then added over the same range.
        if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            out.setSpan(new HeaderSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // h1 is drawn at 1.5 times the text size, h6 at the text size.
            out.setSpan(new RelativeSizeSpan(1.6f - (tag.charAt(1) - '0') * 0.1f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tag.equals("b") || tag.equals("strong")) {
            out.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tag.equals("i") || tag.equals("em")) {
            out.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tag.equals("u")) {
            out.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tag.equals("a") && el.hasAttr("href")) {
            out.setSpan(new MyURLSpan(el.attr("href")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tag.equals("center")) {
            out.setSpan(new AlignedParagraphStyle(AlignedParagraphStyle.Alignment.CENTER), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Runs for every rich-mode element with text, block or inline, whether or not the chain
        // above matched.
        applyStyle(out, el, start, end);
    }

    /**
     * Applies the color, text-align and font-family that the chapter's rules and the element's
     * own style attribute give it; the style attribute comes last and wins.
     */
    private void applyStyle(SpannableStringBuilder out, Element el, int start, int end) {
        ArrayList<String[]> decls = new ArrayList<>();
        String selector = null;
        // Declarations are gathered in the order the rules are listed; the selector passed to a
        // colour span is that of the last rule that matched.
        if (cssRules != null) {
            for (Object rule : cssRules) {
                String matched = matchRule((Rule) rule, el, decls);
                if (matched != null) {
                    selector = matched;
                }
            }
        }
        String style = el.attr("style");
        if (style.length() > 0) {
            // A piece without a colon, or with a colon first, is skipped: "color: red; bold" gives
            // one declaration, color and red. Names are lowercased; values are kept as written.
            for (String part : style.split(";")) {
                int colon = part.indexOf(':');
                if (colon > 0) {
                    decls.add(new String[]{part.substring(0, colon).trim().toLowerCase(), part.substring(colon + 1).trim()});
                }
            }
        }
        for (String[] decl : decls) {
            String value = decl[1];
            switch (decl[0]) {
                case "color":
                    Integer color = parseColor(value);
                    if (color != null) {
                        out.setSpan(new MyForegroundColorSpan(color, selector), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case "text-align":
                    // Other values, such as left or justify, add no span.
                    if (value.equalsIgnoreCase("center")) {
                        out.setSpan(new AlignedParagraphStyle(AlignedParagraphStyle.Alignment.CENTER), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (value.equalsIgnoreCase("right")) {
                        out.setSpan(new AlignedParagraphStyle(AlignedParagraphStyle.Alignment.RIGHT), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case "font-family":
                    // The span is set even when no registered font matches, with a null typeface.
                    Typeface tf = fonts != null ? fonts.getTypeface(value) : null;
                    out.setSpan(new FontFamilySpan(value, tf), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
    }

    /**
     * Adds the declarations of a rule with a selector that names the element, and returns that
     * selector (null when none does). Only the last part of a selector counts: a tag, ".class",
     * "tag.class" or "#id".
     */
    private static String matchRule(Rule rule, Element el, List<String[]> decls) {
        for (Selector selector : rule.getSelectors()) {
            // Only the last part is read, so "div p" matches every p.
            String[] parts = selector.toString().trim().split("\\s+");
            String last = parts[parts.length - 1];
            String tag = last, cls = null, id = null;
            // For "p.note#x" the id is "x" and tag becomes "p.note", which the dot split below
            // turns into class "note" and tag "p".
            int hash = last.indexOf('#');
            if (hash >= 0) {
                id = last.substring(hash + 1);
                tag = last.substring(0, hash);
            }
            int dot = tag.indexOf('.');
            if (dot >= 0) {
                cls = tag.substring(dot + 1);
                tag = tag.substring(0, dot);
            }
            // The last condition rejects an empty part, which would otherwise match every element.
            if ((tag.length() == 0 || tag.equals("*") || tag.equalsIgnoreCase(el.normalName()))
                    && (cls == null || el.hasClass(cls)) && (id == null || id.equals(el.id()))
                    && (tag.length() > 0 || cls != null || id != null)) {
                for (PropertyValue value : rule.getPropertyValues()) {
                    decls.add(new String[]{value.getProperty().trim().toLowerCase(), value.getValue().trim()});
                }
                // Only the first matching selector of a rule adds declarations, so a rule listing
                // two matching selectors adds them once.
                return selector.toString();
            }
        }
        return null;
    }

    /**
     * "#rgb", "#rrggbb", "rgb(r,g,b)" or a colour name; null when not understood.
     */
    static Integer parseColor(String value) {
        value = value.trim().toLowerCase();
        try {
            // "#abc" is widened to "#aabbcc" for Color.parseColor.
            if (value.startsWith("#") && value.length() == 4) {
                value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
            } else if (value.startsWith("rgb(") && value.endsWith(")")) {
                // "rgb(255, 0, 0)" gives Color.rgb(255, 0, 0); fewer than three parts or
                // non-numbers throw, and the catch returns null.
                String[] parts = value.substring(4, value.length() - 1).split(",");
                return Color.rgb(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(value);
        } catch (Exception e) {
            return null;
        }
    }

    // The src of an image or the href of an svg image, relative to the current chapter.
    private String resolveHref(String src) {
        List hrefs = source.getSpineHrefs();
        int chapter = source.getChapterIndex();
        // A chapter index outside the spine list gives an empty base, so src is used as it stands.
        String base = chapter >= 0 && chapter < hrefs.size() ? (String) hrefs.get(chapter) : "";
        int slash = base.lastIndexOf('/');
        // With base "text/ch1.xhtml" and src "../img/a.png" the path is "text/../img/a.png" before
        // its dots are collapsed.
        return StringUtil.collapsePathDots(slash >= 0 ? base.substring(0, slash + 1) + src : src);
    }

    private void appendImage(SpannableStringBuilder out, Element el) {
        // src is tried first, then xlink:href for an svg image, then href.
        String src = el.hasAttr("src") ? el.attr("src") : el.hasAttr("xlink:href") ? el.attr("xlink:href") : el.attr("href");
        if (src.length() == 0 || source == null) {
            return;
        }
        String href = resolveHref(src);
        // The id and path are registered before loading, so they stand even if the image can't be
        // loaded.
        int id = nextId++;
        source.putImagePath(id, href);
        if (!rich) {
            out.append(BookPageSource.OBJ_MARK).append(String.valueOf(id));
            return;
        }
        Drawable image = null;
        try {
            image = BookPageSource.loadImageDrawable(source.findResource(href));
        } catch (Exception e) {
        }
        // A missing or unreadable resource is drawn with the source's placeholder.
        if (image == null) {
            image = source.getPlaceholder();
        }
        // In rich mode the mark sits alone on its line and carries the drawable and the alt text.
        newLine(out);
        int start = out.length();
        out.append(BookPageSource.OBJ_MARK);
        String alt = el.attr("alt");
        out.setSpan(new DrawableSpan(image, null, alt.length() > 0 ? alt : null), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.append('\n');
    }

    /**
     * Builds a TextFlow of the table's rows and cells; a cell's text keeps nested images and
     * tables as their marks, and its links as runs of the cell text.
     */
    private void appendTable(SpannableStringBuilder out, Element table, int depth) {
        // Taken before the cells are built, so the table's id is lower than that of any image or
        // table inside it.
        int id = nextId++;
        TextFlow flow = new TextFlow(source, false);
        flow.setId(id);
        for (Element row : table.select("tr")) {
            // select finds the rows of nested tables too; those are skipped here and handled when
            // a cell's builder reaches the nested table.
            if (row.closest("table") != table) {
                continue;
            }
            flow.newRow();
            for (Element cellEl : row.children()) {
                if (!cellEl.normalName().equals("td") && !cellEl.normalName().equals("th")) {
                    continue;
                }
                // A cell's text is built in plain mode, so nested objects stay as marks.
                TextFlowBuilder inner = new TextFlowBuilder(fonts, nextId, false);
                SpannableStringBuilder text = inner.build(cellEl, cssRules, source, depth + 1);
                // Taking back the inner counter keeps ids unique across the cell's nested objects.
                nextId = inner.nextId;
                // Trimming drops the breaks that blocks at the cell's edges added.
                String cellText = text.toString().trim();
                AuthHelper cell = new AuthHelper(flow.newId(), cellText,
                        parseSpan(cellEl.attr("rowspan")), parseSpan(cellEl.attr("colspan")));
                for (Element a : cellEl.select("a[href]")) {
                    // The offset is the first occurrence of the link's words in the cell text, so
                    // two links with the same words both point there; a link whose text is empty
                    // or not found gets no run.
                    int offset = cellText.indexOf(a.text());
                    if (offset >= 0 && a.text().length() > 0) {
                        if (cell.links == null) {
                            cell.links = new ArrayList<>();
                        }
                        cell.links.add(new my.download.SpanLayout.SpanHit(0, offset, a.text(), new MyURLSpan(a.attr("href"))));
                    }
                }
                flow.addCell(cell);
            }
        }
        // The alt text is all the table's text, nested tables included.
        flow.setAltText(table.text());
        source.putTable(id, flow);
        if (!rich) {
            out.append(BookPageSource.TABLE_TAG).append(String.valueOf(id));
            return;
        }
        // No break is added before the mark here, because appendElement has already added one
        // before calling this.
        int start = out.length();
        out.append(BookPageSource.OBJ_MARK);
        out.setSpan(new DrawableSpan(null, flow, null), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.append('\n');
    }

    /**
     * An empty or non-numeric rowspan or colspan gives 1; values below 1 are raised to 1 by
     * AuthHelper.
     */
    private static int parseSpan(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 1;
        }
    }
}
