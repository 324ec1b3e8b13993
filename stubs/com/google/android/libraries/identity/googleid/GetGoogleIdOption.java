/*
 * Unlike googleid, the builder keeps only the server client id.
 */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/** Stand-in for googleid's GetGoogleIdOption (the sign-in libraries are not rebuilt). */
public class GetGoogleIdOption extends CredentialOption {
    String serverClientId;

    public static class Builder {
        private final GetGoogleIdOption option = new GetGoogleIdOption();

        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public Builder setServerClientId(String id) {
            option.serverClientId = id;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean auto) {
            return this;
        }

        public GetGoogleIdOption build() {
            return option;
        }
    }
}
