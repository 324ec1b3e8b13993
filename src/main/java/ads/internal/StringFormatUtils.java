/*
 * Concatenates a name and an int id, so "r: " and 5 give "r: 5".
 */
package ads.internal;

public abstract class StringFormatUtils {
    public static String formatLabel(String name, int id) {
        return new StringBuilder(name).append(id).toString();
    }
}
