/*
 * Builds a JSON object that describes the device. It holds the manufacturer and model joined by ";
 * ", the SDK API level as a decimal string, and the fixed OS name Android.
 */
package ads.internal;

import ads_mobile_sdk.JsonUtils;

import android.os.Build;

import org.json.JSONObject;

public abstract class DeviceInfo {
    public static JSONObject buildDeviceJson() {
        JSONObject deviceJson = new JSONObject();
        JsonUtils.put(deviceJson, "deviceType", Build.MANUFACTURER + "; " + Build.MODEL);
        JsonUtils.put(deviceJson, "osVersion", Integer.toString(Build.VERSION.SDK_INT));
        JsonUtils.put(deviceJson, "os", "Android");
        return deviceJson;
    }
}
