/*
 * Unlike googleid, createFrom keeps only the id; no ID token is read.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

/** Stand-in for googleid's GoogleIdTokenCredential (the sign-in libraries are not rebuilt). */
public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    private final String id;

    private GoogleIdTokenCredential(String id) {
        this.id = id;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        return new GoogleIdTokenCredential(data.getString(BUNDLE_KEY_ID));
    }

    // the account's e-mail address
    public String getId() {
        return id;
    }
}
