package com.google.android.gms.auth.api.identity;

import android.content.Context;

/** Stand-in for play-services-auth's Identity entry point (Google sign-in is not rebuilt). */
public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context);
    }
}
