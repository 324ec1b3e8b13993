package com.microsoft.identity.client;

/** Stand-in for MSAL's IAccount (the MSAL sign-in library is not rebuilt). */
public interface IAccount {
    String getId();

    String getUsername();

    String getAuthority();
}
