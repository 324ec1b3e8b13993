package com.google.android.gms.auth;

/** Stand-in for play-services-auth-base's GoogleAuthException (Google sign-in is not rebuilt). */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
