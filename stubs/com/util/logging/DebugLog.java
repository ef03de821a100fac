// Stand-in for the logging library's DebugLog (served by no registry): writes to android.util.Log.
package com.util.logging;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
