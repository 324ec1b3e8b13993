package com.google.android.gms.auth;

/** Stand-in for play-services-auth-base's UserRecoverableAuthException (Google sign-in is not rebuilt). */
public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
