package com.microsoft.identity.client.exception;

/** Stand-in for MSAL's MsalUserCancelException (the MSAL sign-in library is not rebuilt). */
public class MsalUserCancelException extends MsalException {
    public MsalUserCancelException(String errorCode) {
        super(errorCode);
    }
}
