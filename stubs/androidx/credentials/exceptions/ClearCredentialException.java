package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials' ClearCredentialException (the sign-in libraries are not rebuilt). */
public class ClearCredentialException extends Exception {
    public ClearCredentialException(String message) {
        super(message);
    }
}
