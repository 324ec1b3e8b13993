package androidx.credentials;

/** Stand-in for androidx.credentials' CredentialOption (the sign-in libraries are not rebuilt). */
public abstract class CredentialOption {
}
