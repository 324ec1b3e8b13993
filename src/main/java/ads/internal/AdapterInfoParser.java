/*
 * Builds an AdapterInfo from a JSON object that holds a required name string and an optional info
 * object. When parsing fails it returns null instead of throwing. The failure message is added to
 * the errors list of an error created by AdErrorFactory.
 */
package ads.internal;

import ads_mobile_sdk.AdapterInfo;

import checks.RuntimeChecks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public abstract class AdapterInfoParser {
    public static AdapterInfo parse(JsonObject json) {
        RuntimeChecks.checkParameterNotNull(json, "json");
        AdapterInfo result = null;
        try {
            AdapterInfo adapterInfo;
            RuntimeChecks.checkParameterNotNull(json, "<this>");
            RuntimeChecks.checkParameterNotNull("name", "key");
            // A missing name makes get return null, so the getAsString call throws and control
            // moves to the catch block.
            String string = json.get("name").getAsString();
            RuntimeChecks.checkExpressionNotNull(string, "getAsString(...)");
            JsonElement info = json.get("info");
            JsonObject infoObject = null;
            // An absent info field is passed on as null, while an info value that is present but
            // not an object throws from getAsJsonObject.
            if (info != null) {
                infoObject = info.getAsJsonObject();
            }
            adapterInfo = new AdapterInfo(infoObject, string);
            result = adapterInfo;
        } catch (Exception e) {
            List errors = AdErrorFactory.createError(e, "t", e).errors;
            String message = e.getMessage();
            // An exception with no message is recorded by its class name, so the added entry is
            // never null.
            if (message == null) {
                message = e.getClass().getName();
            }
            RuntimeChecks.checkNotNull(message);
            errors.add(message);
        }
        // A null result tells the caller that parsing failed.
        return result;
    }
}
