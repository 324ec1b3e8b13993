/*
 * Unchecked exception whose message Texts.concat builds from the "r: " prefix and the given
 * integer.
 */
package ads.internal;

public final class InvalidRangeException extends RuntimeException {
    public InvalidRangeException(int i) {
        super(Texts.concat("r: ", i));
    }
}
