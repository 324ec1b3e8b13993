/*
 * reset() returns at once, so calling it has no effect.
 */
package my.download;

public abstract class ResetHelper {
    public static void reset() {
        return;
    }
}
