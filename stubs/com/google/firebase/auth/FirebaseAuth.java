// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, a remote sign-in service), which can't
// be had here: signInWithCredential always completes successfully; the app's own server checks the token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The credential is never read here, unlike Firebase, which sends it to its server.
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
