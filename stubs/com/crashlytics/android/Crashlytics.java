// Stand-in for Fabric Crashlytics 2.x (not served by Maven Central): logs exceptions and user details.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        // Logs only; Crashlytics records a non-fatal.
        Log.w(TAG, "logException", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "setUserIdentifier " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "setUserEmail " + email);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "setUserName " + name);
    }
}
