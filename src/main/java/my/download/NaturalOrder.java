/*
 * Orders strings as people read them by cutting both into chunks (digit runs, single separator
 * chars, other text) and comparing the chunk lists pair by pair until one pair differs.
 * compareChunks reads digit runs, with or without one '.', as numbers, while compareNumericChunks
 * does so only for pure digit runs. Other chunks go through a case-folded text comparison whose
 * order comes from safeChars. When all shared chunks tie, the shorter chunk list comes first; only
 * the sign of a result is meaningful.
 */
package my.download;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class NaturalOrder {

    private static final char[] safeChars = new char[]{33, 35, 36, 37, 38, 40, 41, 44, 46, 39, 45, 59, 64, 91, 93, 94, 95, 96, 123, 125, 126, 43, 61, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90};

    /**
     * A char found at index i of safeChars becomes 33 plus i, so its first entry gives 33 and its
     * fifth 37; chars below '!' and unlisted chars keep their own code, so an unlisted char can
     * land on the same value as a listed one.
     */
    private static char normalizeChar(char ch) {
        if(ch < '!') {
            return ch;
        }
        for(int i = 0; i < safeChars.length; ++i) {
            if(safeChars[i] == ch) {
                return (char)(33+i);
            }
        }

        return ch;
    }
    /**
     * A pair of chunks that numericKind marks as number-like is compared by value, as long when
     * neither holds a '.', otherwise as BigDecimal; e.g. "v1.5" vs "v1.10" splits into [v, 1.5]
     * and [v, 1.10], the v chunks tie, and 1.5 > 1.10 returns 1. Every other pair goes to
     * compareFolded.
     */
    static int compareChunks(String a1, String a2) {
        List m1 = new ArrayList();
        List m2 = new ArrayList();
        splitChunks(a1, m1);
        splitChunks(a2, m2);
        Iterator iii1 = m1.iterator();
        Iterator iii2 = m2.iterator();
        while(iii1.hasNext() || iii2.hasNext()) {
            String c1, c2;
            int n1, n2;
            if( ! iii1.hasNext() && iii2.hasNext()) return -1;
            if(iii1.hasNext() && ! iii2.hasNext()) return 1;
            c1 = (String)iii1.next();
            c2 = (String)iii2.next();
            n1 = numericKind(c1);
            n2 = numericKind(c2);
            int subresult = 0;
            if(n1 > 0 && n2 > 0) {
                try {
                    // A lone "." chunk has kind 2 and fails BigDecimal parsing, so it falls back to
                    // text comparison below.
                    if(n1 <= 1 && n2 <= 1) {
                        // A digit run too large for a long makes Long.valueOf throw
                        // NumberFormatException, and that pair is then compared as text.
                        subresult = Long.compare(Long.valueOf(c1), Long.valueOf(c2));
                    }
                    else {
                        // decimal
                        subresult = new BigDecimal(c1).compareTo(new BigDecimal(c2));
                    }
                    if(subresult == 0) {
                        // Equal values put the longer chunk first, e.g. "007" before "7" and
                        // "1.00" before "1.0", because BigDecimal.compareTo ignores scale.
                        subresult = -Integer.compare(c1.length(), c2.length());
                    }
                    if(subresult != 0) {
                        return subresult;
                    }
                    continue;
                }
                catch(NumberFormatException nfe) {
                }
            }

            subresult = compareFolded(c1.toUpperCase(), c2.toUpperCase());
            if(subresult != 0) {
                return subresult;
            }
        }
        return 0;
    }
    /**
     * Same walk as compareChunks, but only chunks made purely of digits compare as numbers, so
     * "a10" vs "a9" returns 1 while a chunk such as "1.5" is compared as text.
     */
    static int compareNumericChunks(String a1, String a2) {
        List list1;
        List list2;
        String c1, c2;
        list1 = new ArrayList();
        list2 = new ArrayList();
        splitChunks(a1, list1);
        splitChunks(a2, list2);
        Iterator iii1 = list1.iterator();
        Iterator iii2 = list2.iterator();
        while(iii1.hasNext() || iii2.hasNext()) {
            if( ! iii1.hasNext() && iii2.hasNext()) return -1;
            if(iii1.hasNext() && ! iii2.hasNext()) return 1;
            c1 = (String)iii1.next();
            c2 = (String)iii2.next();
            if(isAllDigits(c1) && isAllDigits(c2)) {
                try {
                    int subresult = Long.compare(Long.valueOf(c1), Long.valueOf(c2));
                    if(subresult == 0) {
                        subresult = -Integer.compare(c1.length(), c2.length());
                    }
                    if(subresult != 0) {
                        return subresult;
                    }
                    continue;
                }
                catch(NumberFormatException nfe) {
                }
            }
            int subresult = compareFolded(c1.toUpperCase(), c2.toUpperCase());
            if(subresult != 0) {
                return subresult;
            }
        }
        return 0;
    }
    /**
     * Expects chunks that are already upper-cased. When both normalized chars exceed 127, the
     * charClass ranks decide first (other before numbers before letters); equal normalized chars
     * fall back to the raw chars, and a common prefix leaves the shorter chunk first. The result
     * is a difference of any size, not just -1, 0 or 1.
     */
    private static int compareFolded(String c1, String c2) {
        int len1 = c1.length();
        int len2 = c2.length();
        int lim = Math.min(len1, len2);
        for(int i = 0; i < lim; ++i) {
            char f1, f2;
            f1 = normalizeChar(c1.charAt(i));
            f2 = normalizeChar(c2.charAt(i));
            if(f1 > 127 && f2 > 127) {
                int c1t = charClass(f1);
                int c2t = charClass(f2);
                if(c1t != c2t) {
                    return c1t - c2t;
                }
            }
            if(f1 != f2) {
                return f1 - f2;
            }
            if(c1.charAt(i) != c2.charAt(i)) {
                return c1.charAt(i) - c2.charAt(i);
            }
        }
        return len1 - len2;
    }
    /**
     * Character.getType values 9 to 11 are the number categories and give 1; values 1 to 5 are the
     * letter categories and give 2; all others give 0.
     */
    private static int charClass(char ch) {
        int typ = Character.getType(ch);
        if(typ > 8 && typ < 12) return 1;
        if(typ > 0 && typ < 6) return 2;
        return 0;
    }
    /**
     * Builds a bit mask: 1 for any digit and 2 for any '.', but returns 0 as soon as another char
     * appears; "12" gives 1, "1.5" gives 3, "." gives 2 and "" gives 0.
     */
    private static int numericKind(String s) {
        int sum = 0;
        for(char ch : s.toCharArray()) {
            if(ch == '.') {
                sum |= 2;
            }
            else if(Character.isDigit(ch)) {
                sum |= 1;
            }
            else {
                return 0;
            }
        }
        return sum;
    }
    private static boolean isAllDigits(String s) {
        for(char ch : s.toCharArray()) {
            if( ! Character.isDigit(ch)) return false;
        }
        return true;
    }

    /**
     * A digit run may take one '.' after a digit. Each space, '.', tab, newline, form feed,
     * carriage return, vertical tab, and '/' when flag 0x100000 is set, becomes its own one-char
     * chunk. Any other chars form text runs, so "1.2.3" yields [1.2, ., 3] and "abc12" yields
     * [abc, 12].
     */
    private static void splitChunks(String s, List out) {
        boolean digitMode, dotMode;
        digitMode = false;
        dotMode = false;

        StringBuilder cur = new StringBuilder();
        for(char ch : s.toCharArray()) {
            if(Character.isDigit(ch)) {
                if( ! digitMode && cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                digitMode = true;
                cur.append(ch);
                continue;
            }
            if(ch == '.' && digitMode && ! dotMode) {
                if( ! digitMode && cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                dotMode = true;
                cur.append(ch);
                continue;
            }
            dotMode = false;
            if(digitMode && cur.length() > 0) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            digitMode = false;
            if(ch == ' ' || ch == '.' || ch == '\t' || ch == '\n' || ch == '\f' || ch == '\r' || ch == '\013'
                    || (ch == '/' && (MainActivity.miscFlags & 0x100000) != 0)) {
                if(cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
                out.add(String.valueOf(ch));
                continue;
            }
            cur.append(ch);
        }
        if(cur.length() > 0) {
            out.add(cur.toString());
        }
    }

}
