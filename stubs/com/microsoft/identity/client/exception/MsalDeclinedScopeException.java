package com.microsoft.identity.client.exception;

/** Stand-in for MSAL's MsalDeclinedScopeException (the MSAL sign-in library is not rebuilt). */
public class MsalDeclinedScopeException extends MsalException {
    public MsalDeclinedScopeException(String errorCode) {
        super(errorCode);
    }
}
