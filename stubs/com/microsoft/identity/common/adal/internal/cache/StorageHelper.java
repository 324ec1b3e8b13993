package com.microsoft.identity.common.adal.internal.cache;

import android.content.Context;

/**
 * Stand-in for MSAL's StorageHelper (the MSAL sign-in library is not rebuilt), which encrypts
 * the token cache; the stand-in keeps it plain.
 */
public class StorageHelper {
    public StorageHelper(Context context) {
    }
}
