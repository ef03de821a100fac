/*
 * Reacts to connectivity broadcasts in two steps: it passes the current connected state to the PDF
 * reader's page preloading, then reloads the library when the user is logged in, the time-changed
 * flag raised by TimeChangedReceiver is set, and a connection exists. The static connectivity
 * check can also be called without a receiver instance.
 */
package com.qualaro.android.booket.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.utilities.AppDataManager;

public class NetworkChangeReceiver extends BroadcastReceiver {

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        PDFReaderManager.getInstance().preloadPages(isNetworkConnected(context));

        // The flag is only read here and not cleared, so every later connectivity broadcast
        // reloads again while it stays set.
        if (AppDataManager.getInstance().isLoggedIn() && AppDataManager.getInstance().isTimeChanged()) {
            if (isNetworkConnected(context)) {
                AppDataManager.getInstance().loadLibrary();
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. Any exception
     * while querying the connectivity service is logged and counted as connected, so callers go
     * ahead rather than treat the device as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if ((networkInfo != null) && networkInfo.isConnected()) {
                isConnected = true;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            isConnected = true;
        }
        return isConnected;
    }

    public static String lineInfo() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
