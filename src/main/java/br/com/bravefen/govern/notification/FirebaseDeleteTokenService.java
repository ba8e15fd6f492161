/*
 * Deletes the device's Firebase instance ID on the IntentService worker thread. A failed deletion
 * is reported to Firebase Crash Reporting and not retried.
 */
package br.com.bravefen.govern.notification;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Started by Session.logout: deletes the instance ID, and with it the push token, off the main
 * thread, so the next user who signs in on this device registers a new token.
 */
public class FirebaseDeleteTokenService extends IntentService {

    public FirebaseDeleteTokenService() {
        // Names the service's worker thread.
        super("FirebaseDeleteTokenService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // deleteInstanceId blocks on a network request, so it runs here in onHandleIntent and
            // not on the main thread.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            FirebaseCrash.report(e);
        }
    }
}
