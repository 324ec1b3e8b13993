/*
 * Builds an unchecked exception whose message is "r: " plus an error code, or "r: 2" when wrapping
 * a cause.
 */
package ads.internal;

public final class ConfigException extends RuntimeException {
    public ConfigException(int errorCode) {
        super(StringFormatUtils.formatLabel("r: ", errorCode));
    }

    public ConfigException(Exception cause) {
        super("r: 2", cause);
    }
}
