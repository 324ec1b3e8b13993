package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

/**
 * Stand-in for the Dropbox Android sign-in (com.dropbox.core.android.Auth of dropbox-core-sdk),
 * which hands over to the Dropbox app or a browser and is not rebuilt here. Signing in succeeds
 * at once and hands the code a credential for the local Dropbox replacement
 * (stubs/local/cloud/DropboxServer): the access token is the "dropbox_token" setting
 * (guelga-pref), "local-dropbox-token" without it. The class in the SDK jar is shadowed by this
 * one because the build's own classes come first on the class path.
 */
public class Auth {
    private static DbxCredential result;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig requestConfig, Collection<String> scope) {
        String token = context.getSharedPreferences("guelga-pref", 0).getString("dropbox_token", "local-dropbox-token");
        result = new DbxCredential(token, System.currentTimeMillis() + 4 * 3600 * 1000L, "refresh-" + token, appKey == null ? "local" : appKey);
    }

    public static DbxCredential getDbxCredential() {
        return result;
    }
}
