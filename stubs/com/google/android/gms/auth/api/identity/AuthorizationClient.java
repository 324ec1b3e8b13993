package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-auth's AuthorizationClient (Google sign-in is not rebuilt): every
 * request is granted at once with the token GoogleAuthUtil hands out for the local Drive
 * replacement.
 */
public class AuthorizationClient {
    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        try {
            return Tasks.forResult(new AuthorizationResult(GoogleAuthUtil.getToken(context, request.account, null)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        try {
            return new AuthorizationResult(GoogleAuthUtil.getToken(context, null, null));
        } catch (Exception e) {
            return new AuthorizationResult(null);
        }
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        return Tasks.forResult(null);
    }
}
