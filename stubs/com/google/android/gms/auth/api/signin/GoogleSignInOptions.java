// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Sign-In), which can't be
// had here: keeps what the app asks for; no account picker reads it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public final class GoogleSignInOptions implements Api.ApiOptions.Optional {
    /**
     * Built from an empty Builder, so it requests nothing here; the real DEFAULT_SIGN_IN asks for
     * the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

    private final boolean email;
    private final String idTokenClientId;
    private final String serverClientId;

    private GoogleSignInOptions(boolean email, String idTokenClientId, String serverClientId) {
        this.email = email;
        this.idTokenClientId = idTokenClientId;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean email;
        private String idTokenClientId;
        private String serverClientId;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            this.email = options.email;
            this.idTokenClientId = options.idTokenClientId;
            this.serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            this.email = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, idTokenClientId, serverClientId);
        }
    }
}
