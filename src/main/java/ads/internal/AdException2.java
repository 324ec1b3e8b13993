/*
 * Checked exception that carries a message and can take an IndexParseException as its cause.
 */
package ads.internal;

public final class AdException2 extends Exception {
    public AdException2(String str) {
        super(str);
    }

    public AdException2(String str, IndexParseException indexParseException) {
        super(str, indexParseException);
    }
}
