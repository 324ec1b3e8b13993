// Stand-in for the OSBCP CSS parser (com.osbcp:cssparser, not served by Maven Central): the
// calls the app makes, parse(String) into rules with selectors and property values.
package com.osbcp.cssparser;

import java.util.ArrayList;
import java.util.List;

public class CSSParser {
    /**
     * "a, b.c { x: 1; y: 2 }" gives one rule with selectors "a" and "b.c" and two values.
     * Comments are dropped; an at-rule block without braces inside ("@font-face {...}") is a rule
     * whose selector is the at-keyword.
     */
    public static List<Rule> parse(String css) throws Exception {
        css = css.replaceAll("(?s)/\\*.*?\\*/", "");
        List<Rule> rules = new ArrayList<>();
        int i = 0;
        while (i < css.length()) {
            int open = css.indexOf('{', i);
            if (open < 0) break;
            int close = css.indexOf('}', open);
            if (close < 0) throw new Exception("Unclosed block at " + open);
            String head = css.substring(i, open).trim();
            String body = css.substring(open + 1, close);
            i = close + 1;
            if (body.indexOf('{') >= 0) {
                // a nested block (e.g. @media): skip to its end
                int depth = 1, j = open + 1;
                while (j < css.length() && depth > 0) {
                    char c = css.charAt(j++);
                    if (c == '{') depth++;
                    else if (c == '}') depth--;
                }
                i = j;
                continue;
            }
            if (head.length() == 0) continue;
            Rule rule = new Rule();
            for (String s : head.split(",")) {
                if (s.trim().length() > 0) rule.getSelectors().add(new Selector(s.trim()));
            }
            for (String decl : body.split(";")) {
                int colon = decl.indexOf(':');
                if (colon > 0)
                    rule.getPropertyValues().add(new PropertyValue(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim()));
            }
            rules.add(rule);
        }
        return rules;
    }
}
