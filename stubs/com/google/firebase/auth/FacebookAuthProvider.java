// Stand-in for com.google.firebase.auth.FacebookAuthProvider (Firebase Auth), which can't be had here.
package com.google.firebase.auth;

public final class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        // The token is dropped here, unlike Firebase.
        return new AuthCredential(PROVIDER_ID);
    }
}
