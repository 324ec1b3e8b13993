package com.microsoft.identity.client.exception;

/** Stand-in for MSAL's MsalClientException (the MSAL sign-in library is not rebuilt). */
public class MsalClientException extends MsalException {
    public MsalClientException(String errorCode) {
        super(errorCode);
    }
}
