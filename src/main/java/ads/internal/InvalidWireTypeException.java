/*
 * InvalidMessageException raised with a fixed message when a protocol message tag carries an
 * invalid wire type.
 */
package ads.internal;

import ads_mobile_sdk.InvalidMessageException;

public final class InvalidWireTypeException extends InvalidMessageException {
    public InvalidWireTypeException() {
        super("Protocol message tag had invalid wire type.");
    }
}
