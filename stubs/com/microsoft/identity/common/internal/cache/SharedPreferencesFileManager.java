package com.microsoft.identity.common.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.common.adal.internal.cache.StorageHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for MSAL's SharedPreferencesFileManager (the MSAL sign-in library is not rebuilt): a
 * named SharedPreferences file of string entries, where the stand-in sign-in keeps its accounts.
 */
public class SharedPreferencesFileManager {
    private final SharedPreferences prefs;

    public SharedPreferencesFileManager(Context context, String name, StorageHelper helper) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Map<String, String> getAll() {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return map;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
