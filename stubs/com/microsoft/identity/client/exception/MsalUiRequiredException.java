package com.microsoft.identity.client.exception;

/** Stand-in for MSAL's MsalUiRequiredException (the MSAL sign-in library is not rebuilt). */
public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String errorCode) {
        super(errorCode);
    }
}
