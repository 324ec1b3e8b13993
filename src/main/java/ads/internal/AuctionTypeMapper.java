/*
 * Maps an integer code to a j92 constant: 0 gives UNKNOWN, 1 FIFO and 2 ECPM; any other code,
 * negatives included, falls back to FIFO.
 */
package ads.internal;

import ads_mobile_sdk.j92;

public final class AuctionTypeMapper {
    public static j92 fromCode(int code) {
        switch (code) {
            case 0:
                return j92.UNKNOWN;
            case 1:
                return j92.FIFO;
            case 2:
                return j92.ECPM;
            default:
                return j92.FIFO;
        }
    }
}
