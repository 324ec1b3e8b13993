/*
 * Checked exception that can wrap an IndexOutOfBoundsException as its cause.
 */
package ads.internal;

public final class IndexParseException extends Exception {
    public IndexParseException() {}

    public IndexParseException(IndexOutOfBoundsException indexOutOfBoundsException) {
        super(indexOutOfBoundsException);
    }
}
