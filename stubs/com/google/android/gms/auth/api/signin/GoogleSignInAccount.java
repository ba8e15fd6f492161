// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In), which can't be
// had here: the account read from the sign-in result Intent (see Auth.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final String displayName;
    private final String serverAuthCode;

    /** The stand-in's own constructor (the real one is internal). */
    public GoogleSignInAccount(String idToken, String email, String displayName, String serverAuthCode) {
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
