// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth), which can't be had here: a
// provider's token handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
