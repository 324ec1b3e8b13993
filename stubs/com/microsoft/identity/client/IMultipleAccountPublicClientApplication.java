/*
 * Declares three MSAL calls; the library's interface has more.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

/** Stand-in for MSAL's IMultipleAccountPublicClientApplication (the MSAL sign-in library is not rebuilt). */
public interface IMultipleAccountPublicClientApplication {
    IAccount getAccount(String identifier) throws MsalException, InterruptedException;

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException, InterruptedException;
}
