/*
 * Wraps any Exception as the cause of a new checked exception.
 */
package ads.internal;

public final class WrappedCheckedException extends Exception {
    public WrappedCheckedException(Exception cause) {
        super(cause);
    }
}
