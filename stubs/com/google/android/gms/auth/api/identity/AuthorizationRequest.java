package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

/** Stand-in for play-services-auth's AuthorizationRequest (Google sign-in is not rebuilt). */
public class AuthorizationRequest {
    List<Scope> scopes;
    Account account;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final AuthorizationRequest request = new AuthorizationRequest();

        /**
         * Null or empty scopes are kept here; play-services-auth throws IllegalArgumentException
         * for them.
         */
        public Builder setRequestedScopes(List<Scope> scopes) {
            request.scopes = scopes;
            return this;
        }

        public Builder setAccount(Account account) {
            request.account = account;
            return this;
        }

        public AuthorizationRequest build() {
            return request;
        }
    }
}
