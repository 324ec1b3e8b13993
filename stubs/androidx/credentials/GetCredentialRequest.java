package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx.credentials' GetCredentialRequest (the sign-in libraries are not rebuilt). */
public class GetCredentialRequest {
    final List<CredentialOption> options = new ArrayList<>();

    public static class Builder {
        private final GetCredentialRequest request = new GetCredentialRequest();

        public Builder addCredentialOption(CredentialOption option) {
            request.options.add(option);
            return this;
        }

        /**
         * An empty option list is kept here; androidx throws IllegalArgumentException.
         */
        public GetCredentialRequest build() {
            return request;
        }
    }
}
