package a9;

import java.util.ArrayList;
import java.util.List;

/**
 * Small string helpers for the newline- and tab-separated lists the app keeps in its settings
 * (recent files, favorites, bookmarks).
 */
public abstract class StringUtil {
    /**
     * The first max pieces of s between the separators; the rest is not read. "a\nb\nc" with max
     * 2 gives [a, b]. An empty string gives one empty piece.
     */
    public static List<String> split(String s, char separator, int max) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        while (pieces.size() < max) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                pieces.add(s.substring(start));
                break;
            }
            pieces.add(s.substring(start, end));
            start = end + 1;
        }
        return pieces;
    }

    /** The text before the first separator, or all of s when there is none. */
    public static String firstBefore(String s, char separator) {
        int end = s.indexOf(separator);
        return end < 0 ? s : s.substring(0, end);
    }

    /** How many times c occurs in s; 0 for null. */
    public static int count(String s, char c) {
        if (s == null) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == c) n++;
        return n;
    }
}
