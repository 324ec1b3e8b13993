/*
 * Holds one token, which this stub's clearToken ignores.
 */
package com.google.android.gms.auth.api.identity;

/** Stand-in for play-services-auth's ClearTokenRequest (Google sign-in is not rebuilt). */
public class ClearTokenRequest {
    String token;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ClearTokenRequest request = new ClearTokenRequest();

        public Builder setToken(String token) {
            request.token = token;
            return this;
        }

        public ClearTokenRequest build() {
            return request;
        }
    }
}
