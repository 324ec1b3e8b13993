/*
 * Provides a static init() whose body is empty, so calling it has no effect.
 */
package my.download;

public abstract class EmptyHelper2 {
    public static void init() {

    }
}
