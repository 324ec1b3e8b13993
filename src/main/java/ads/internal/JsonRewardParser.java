/*
 * Extracts a reward type and amount from the first object in a JSON array. It returns null unless
 * the element is a non-empty array whose first item is an object.
 */
package ads.internal;

import ads_mobile_sdk.JsonFields;
import ads_mobile_sdk.RewardInfo;

import checks.RuntimeChecks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import rewards.RewardDefaults;

public abstract class JsonRewardParser {
    public static final RewardInfo parseReward(JsonElement element) {
        RuntimeChecks.checkParameterNotNull(element, "<this>");
        if (!element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.isEmpty()) {
            return null;
        }
        // Only the first array element is read; any later elements are ignored.
        JsonElement first = array.get(0);
        if (!first.isJsonObject()) {
            return null;
        }

        JsonObject object = first.getAsJsonObject();
        RewardDefaults.INSTANCE.getClass();
        // Missing fields fall back to an empty type and an amount of 1, so [{"rb_type":"coins"}]
        // yields type coins with amount 1.
        String rewardType = JsonFields.optString(object, "rb_type", "");
        int amount = JsonFields.optInt(object, "rb_amount", 1);
        RewardInfo reward = new RewardInfo(rewardType, amount);
        return reward;
    }
}
