// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, a remote service), which
// can't be had here: the token is made on the device (a random UUID, kept in memory for the process) the
// first time getToken() is asked for it; deleteInstanceId() deletes it, so the next getToken() makes a new
// one.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        // Never null here, unlike Firebase, whose getToken() can give null until its token is
        // ready.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
