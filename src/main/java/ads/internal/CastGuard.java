/*
 * Throws ClassCastException for any non-null argument and returns quietly for null.
 */
package ads.internal;

public abstract class CastGuard {
    public static void throwIfNotNull(Object obj) {
        if (obj != null) throw new ClassCastException();
    }
}
