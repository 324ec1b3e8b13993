package androidx.credentials;

/** Stand-in for androidx.credentials' ClearCredentialStateRequest (the sign-in libraries are not rebuilt). */
public class ClearCredentialStateRequest {
}
