/*
 * Calls subList with the list size times the multiplier, so a size of 3 with multiplier 2 passes
 * 6.
 */
package ads.internal;

public abstract class ListUtils {
    public static ImmutableList2 multiplyList(ImmutableList2 list, int multiplier) {
        return list.subList(list.size() * multiplier);
    }
}
