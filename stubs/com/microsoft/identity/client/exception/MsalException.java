package com.microsoft.identity.client.exception;

/** Stand-in for MSAL's MsalException (the MSAL sign-in library is not rebuilt). */
public class MsalException extends Exception {
    public MsalException(String errorCode) {
        super(errorCode);
    }

    public String getErrorCode() {
        return getMessage();
    }
}
