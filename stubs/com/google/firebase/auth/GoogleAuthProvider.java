// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth), which can't be had here.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Both tokens are dropped here, unlike Firebase.
        return new AuthCredential(PROVIDER_ID);
    }
}
