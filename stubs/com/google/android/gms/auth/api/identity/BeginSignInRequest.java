/* Stand-in for One Tap's BeginSignInRequest (play-services-auth, not used here): the stand-in offers the named
   account whatever the options, so the builders keep nothing. */
package com.google.android.gms.auth.api.identity;

/**
 * Each builder() of the option classes returns the options object itself, and its build() returns
 * the same object, where the library hands out a separate Builder class.
 */
public class BeginSignInRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPasswordRequestOptions(PasswordRequestOptions options) {
            return this;
        }

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            return this;
        }

        public Builder setAutoSelectEnabled(boolean enabled) {
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest();
        }
    }

    public static class PasswordRequestOptions {
        public static PasswordRequestOptions builder() {
            return new PasswordRequestOptions();
        }

        public PasswordRequestOptions setSupported(boolean supported) {
            return this;
        }

        public PasswordRequestOptions build() {
            return this;
        }
    }

    public static class GoogleIdTokenRequestOptions {
        public static GoogleIdTokenRequestOptions builder() {
            return new GoogleIdTokenRequestOptions();
        }

        public GoogleIdTokenRequestOptions setSupported(boolean supported) {
            return this;
        }

        public GoogleIdTokenRequestOptions setServerClientId(String serverClientId) {
            return this;
        }

        public GoogleIdTokenRequestOptions setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public GoogleIdTokenRequestOptions build() {
            return this;
        }
    }
}
