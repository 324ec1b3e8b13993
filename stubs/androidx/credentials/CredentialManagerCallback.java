package androidx.credentials;

/** Stand-in for androidx.credentials' CredentialManagerCallback (the sign-in libraries are not rebuilt). */
public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
