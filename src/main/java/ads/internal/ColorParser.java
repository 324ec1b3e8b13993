/*
 * Reads a color from the JSON object stored under a key and combines its r, g and b members into
 * an Android color int. A null input, a missing or unreadable entry, or any failure gives null.
 */
package ads.internal;

import ads_mobile_sdk.Constants;

import android.graphics.Color;

public abstract class ColorParser {
  public static final Integer parseColor(com.google.gson.m_2 jsonObject, String key) {
    int constant = Constants.VALUE;
    com.google.gson.m_2 colorObject;
    try {
      gb.l_2.e(key, "key");
      if (jsonObject != null) {
        try {
          // Any exception from the lookup is treated the same as an absent key.
          colorObject = jsonObject.I(key);
        } catch (Exception unused) {
          colorObject = null;
        }
      } else {
        colorObject = null;
      }
      if (colorObject != null) {
        gb.l_2.e(colorObject, "<this>");
        gb.l_2.e("r", "key");
        int red = colorObject.G("r").i();
        gb.l_2.e(colorObject, "<this>");
        gb.l_2.e("g", "key");
        int green = colorObject.G("g").i();
        gb.l_2.e(colorObject, "<this>");
        gb.l_2.e("b", "key");
        // Example: r=255, g=128 and b=0 give Color.rgb's 0xFFFF8000. Alpha is always full, because
        // no alpha member is read.
        return Integer.valueOf(Color.rgb(red, green, colorObject.G("b").i()));
      }
      return null;
    } catch (Exception unused2) {
      return null;
    }
  }
}
