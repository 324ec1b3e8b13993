package com.microsoft.identity.client;

/** Stand-in for MSAL's IAuthenticationResult (the MSAL sign-in library is not rebuilt). */
public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
