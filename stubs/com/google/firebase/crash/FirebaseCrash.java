// Stand-in for com.google.firebase.crash.FirebaseCrash (Firebase Crash Reporting, a remote service), which
// can't be had here: reports and log lines go to android.util.Log under the tag "FirebaseCrash".
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
