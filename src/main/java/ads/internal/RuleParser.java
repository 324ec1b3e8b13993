/*
 * Reads an impression prerequisite, a click prerequisite and a notification-flow flag from JSON
 * into PrerequisiteRules. Both prerequisite fields use the same integer mapping and are decoded
 * independently. Absent fields default to 0 or false. If any step throws, the error message is
 * recorded and the method returns null instead of propagating the exception.
 */
package ads.internal;

import ads_mobile_sdk.ActionPrerequisite;
import ads_mobile_sdk.JsonFields;
import ads_mobile_sdk.PrerequisiteRules;

import checks.RuntimeChecks;

import com.google.gson.JsonObject;

import java.util.List;

public abstract class RuleParser {
    public static PrerequisiteRules parseRules(JsonObject json) {
        RuntimeChecks.checkParameterNotNull(json, "json");
        PrerequisiteRules result = null;
        try {
            PrerequisiteCompanion companion = ActionPrerequisite.Companion;
            // Mapping: 1 is CLICK, 2 is NOTIFICATION_CLICK, and 0, a missing field or any other
            // value is UNDEFINED, so 5 gives UNDEFINED.
            int impPrereq = JsonFields.optInt(json, "impression_prerequisite", 0);
            companion.getClass();
            ActionPrerequisite impressionPrerequisite;
            if (impPrereq != 0) {
                if (impPrereq == 1) {
                    impressionPrerequisite = ActionPrerequisite.CLICK;
                } else if (impPrereq == 2) {
                    impressionPrerequisite = ActionPrerequisite.NOTIFICATION_CLICK;
                } else {
                    impressionPrerequisite = ActionPrerequisite.UNDEFINED;
                }
            } else {
                impressionPrerequisite = ActionPrerequisite.UNDEFINED;
            }
            // Applies the same mapping to the click field, so impression 1 with click 2 yields
            // CLICK and NOTIFICATION_CLICK.
            int clickPrereq = JsonFields.optInt(json, "click_prerequisite", 0);
            ActionPrerequisite clickPrerequisite;
            if (clickPrereq != 0) {
                if (clickPrereq == 1) {
                    clickPrerequisite = ActionPrerequisite.CLICK;
                } else if (clickPrereq == 2) {
                    clickPrerequisite = ActionPrerequisite.NOTIFICATION_CLICK;
                } else {
                    clickPrerequisite = ActionPrerequisite.UNDEFINED;
                }
            } else {
                clickPrerequisite = ActionPrerequisite.UNDEFINED;
            }
            // A missing flag reads as false.
            boolean notificationFlowEnabled = JsonFields.optBoolean(json, "notification_flow_enabled", false);
            result = new PrerequisiteRules(impressionPrerequisite, clickPrerequisite, notificationFlowEnabled);
        } catch (Exception e) {
            List errors = AdErrorFactory.createError(e, "t", e).errors;
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getName();
            }
            RuntimeChecks.checkNotNull(message);
            errors.add(message);
            // A null result tells the caller that parsing failed.
            result = null;
        }
        return result;
    }
}
