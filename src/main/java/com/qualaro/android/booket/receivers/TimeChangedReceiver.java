/*
 * On a time-change broadcast, raises the shared time-changed flag. It reloads the library at once
 * if the user is logged in and a network is available. If offline, a later connectivity broadcast
 * finds the flag raised and NetworkChangeReceiver reloads then.
 */
package com.qualaro.android.booket.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;

public class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AppDataManager.getInstance().setTimeChanged(true);

        if (AppDataManager.getInstance().isLoggedIn() && BaseTask.isNetworkAvailable()) {
            AppDataManager.getInstance().loadLibrary();
        }

    }

    public static String lineInfo() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
