package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/** Stand-in for play-services-auth's AuthorizationResult (Google sign-in is not rebuilt). */
public class AuthorizationResult {
    private final String accessToken;

    AuthorizationResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    // the grant is given at once, so no consent screen is ever pending
    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getPendingIntent() {
        return null;
    }
}
