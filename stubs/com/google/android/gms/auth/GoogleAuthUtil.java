package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for play-services-auth-base's GoogleAuthUtil (Google sign-in is not rebuilt): hands
 * out the token that the local Drive replacement (stubs/localserver/DriveServer) accepts, the
 * "drive_token" setting (guelga-pref) or "local-drive-token". A "drive_token" of "-" stands for
 * a revoked grant and throws UserRecoverableAuthException.
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String token = context.getSharedPreferences("guelga-pref", 0).getString("drive_token", "local-drive-token");
        if ("-".equals(token)) throw new UserRecoverableAuthException("NeedPermission");
        return token;
    }
}
