/*
 * Parses a format name into an AdFormatType. The name app_open_ad is accepted in any letter case,
 * and any other name must exactly match an enum constant.
 */
package ads.internal;

import ads_mobile_sdk.AdFormatType;

import checks.RuntimeChecks;

import java.util.Locale;

public final class AdFormatParser {
    public static AdFormatType parse(String value) {
        RuntimeChecks.checkParameterNotNull(value, "value");
        String lowerValue = value.toLowerCase(Locale.ROOT);
        RuntimeChecks.checkExpressionNotNull(lowerValue, "toLowerCase(...)");
        // Only this alias ignores case; the lookup below uses the original, unlowered string.
        if (RuntimeChecks.areEqual(lowerValue, "app_open_ad")) {
            return AdFormatType.APP_OPEN;
        }
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException when no constant has
        // exactly this name.
        return AdFormatType.valueOf(value);
    }
}
