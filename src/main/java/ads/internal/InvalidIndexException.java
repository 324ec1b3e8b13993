/*
 * Unchecked exception whose message Texts.concat builds from the "r: " prefix and the given
 * integer.
 */
package ads.internal;

public final class InvalidIndexException extends RuntimeException {
    public InvalidIndexException(int i) {
        super(Texts.concat("r: ", i));
    }
}
