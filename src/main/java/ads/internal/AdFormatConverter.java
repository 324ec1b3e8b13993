/*
 * Maps an integer format code to an AdFormat constant through a fixed switch, and never returns
 * null.
 */
package ads.internal;

import ads_mobile_sdk.AdFormat;

public final class AdFormatConverter implements FormatConverter {
    @Override
    public final Object convert(int value) {
        AdFormat format;
        // Codes 0 through 8 map one-to-one onto formats in the order listed, so 3 yields
        // FORMAT_REWARDED and 8 yields FORMAT_SWIPEABLE_INTERSTITIAL.
        switch (value) {
            case 0: {
                format = AdFormat.FORMAT_UNKNOWN;
                break;
            }
            case 1: {
                format = AdFormat.FORMAT_BANNER;
                break;
            }
            case 2: {
                format = AdFormat.FORMAT_INTERSTITIAL;
                break;
            }
            case 3: {
                format = AdFormat.FORMAT_REWARDED;
                break;
            }
            case 4: {
                format = AdFormat.FORMAT_REWARDED_INTERSTITIAL;
                break;
            }
            case 5: {
                format = AdFormat.FORMAT_APP_OPEN;
                break;
            }
            case 6: {
                format = AdFormat.FORMAT_NATIVE;
                break;
            }
            case 7: {
                format = AdFormat.FORMAT_ICON;
                break;
            }
            case 8: {
                format = AdFormat.FORMAT_SWIPEABLE_INTERSTITIAL;
                break;
            }
            // Any other code, negatives included, lands here as null instead of throwing.
            default: {
                format = null;
            }
        }
        // Null becomes UNRECOGNIZED, so an input of 9 or -1 returns AdFormat.UNRECOGNIZED.
        return format == null ? AdFormat.UNRECOGNIZED : format;
    }
}
