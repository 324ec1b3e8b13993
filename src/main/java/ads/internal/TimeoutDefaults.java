/*
 * Keeps two mutable static long values, both starting at -1.
 */
package ads.internal;

public abstract class TimeoutDefaults {
    public static long timeoutMillis = -1L;
    public static long deadlineMillis = -1L;
}
