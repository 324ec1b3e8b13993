package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials' GetCredentialException (the sign-in libraries are not rebuilt). */
public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
