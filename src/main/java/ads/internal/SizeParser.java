/*
 * Reads width, height and an optional is_fluid_height flag from a Gson object into an n1_2, and
 * returns null if any step throws.
 */
package ads.internal;

import java.util.List;

public abstract class SizeParser {
    public static ads_mobile_sdk.n1_2 parseSize(com.google.gson.m_2 json) {
        try {
            int width = json.G("width").i();
            int height = json.G("height").i();
            // A missing is_fluid_height comes back as null here and is treated as false.
            com.google.gson.j_2 isFluidHeightJson = json.G("is_fluid_height");
            return new ads_mobile_sdk.n1_2(width, height, isFluidHeightJson != null ? isFluidHeightJson.b() : false);
        } catch (Exception e) {
            // The exception's message, or its class name when the message is null, is appended to
            // the report's messages list before null is returned.
            List messages = ErrorReports.forThrowable(e, "t", e).messages;
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getName();
            }
            messages.add(message);
            return null;
        }
    }
}
