/*
 * Orders File objects for the custom font list by comparing lastModified in reverse and then by
 * name. compare casts both arguments, so a non-File element throws ClassCastException.
 */
package my.download;

import java.io.File;
import java.util.Comparator;

// newest first, then by name
class FileDateComparator implements Comparator {
    final FontSetupActivity3 owner;

    /**
     * Example: lhs modified at 200 and rhs at 100 give a = 100 and b = 200, so the result is -1
     * and lhs sorts first. With equal times, case-sensitive String.compareTo decides, so "B.ttf"
     * precedes "a.ttf".
     */
    public int compareByModified(File lhs, File rhs) {
        long a = rhs.lastModified();
        long b = lhs.lastModified();
        return a > b ? 1 : (b > a ? -1 : (lhs.getName().compareTo(rhs.getName())));

    }

    FileDateComparator(FontSetupActivity3 f) {
        this.owner = f;
    }

    @SuppressWarnings("ALL")
	@Override
    public int compare(Object first, Object second) {
        return compareByModified((File) first, (File) second);
    }
}
