/*
 * Keeps the server's record of this device's Firebase messaging token up to date. Whenever a token
 * is read, either in onTokenRefresh or on a new thread in refreshTokenInBackground, it is saved
 * through AppDataManager and then sent by registerToken as a DevicesRequest. If that request
 * fails, registerToken sets an alarm that an hour later broadcasts to RefreshTokenBroadcast, which
 * calls refreshTokenInBackground again. The cycle repeats after each failure until a registration
 * succeeds or an exception stops it before the request is sent.
 */
package com.qualaro.android.booket.fcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.alarm.AlarmHelper;
import com.qualaro.android.booket.network.auth.DevicesRequest;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.ResultHolder;

public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        super.onTokenRefresh();
        // The token is stored and registered as returned, with no check for a missing value.
        String token = FirebaseInstanceId.getInstance().getToken();
        AppDataManager.getInstance().setFcmToken(token);
        registerToken(token);
    }

    /**
     * Runs the read, store and register sequence on a new thread, so a caller such as the
     * broadcast receiver returns at once without waiting for the request.
     */
    public static void refreshTokenInBackground()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String token = FirebaseInstanceId.getInstance().getToken();
                AppDataManager.getInstance().setFcmToken(token);
                registerToken(token);
            }
        }).start();

    }

    public static void registerToken(String token)
    {
        try
        {
            DevicesRequest request = new DevicesRequest(new DevicesRequest.DevicesCallback()
            {
                @Override
                public void onDevicesUpdated(ResultHolder result)
                {
                    if (result.success)
                    {
                        Log.v(FirebaseInstanceIdService.class.getSimpleName(),
                                "Token refreshed successfully");
                    }
                    else
                    {
                        Log.v(FirebaseInstanceIdService.class.getSimpleName(),
                                "Token refresh failed");

                        Context context = MainApplication.appContext;

                        // try again in an hour
                        Intent intent = new Intent(context, RefreshTokenBroadcast.class);
                        // FLAG_ONE_SHOT makes this PendingIntent deliver only once, so each failed
                        // registration schedules a single retry broadcast.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                                12, intent,
                                PendingIntent.FLAG_ONE_SHOT);

                        // One hour of elapsed realtime, which keeps counting during sleep and wakes
                        // the device to retry.
                        AlarmHelper.scheduleAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, pendingIntent);
                    }
                }
            });

            // getPackageInfo can throw NameNotFoundException. Like any exception in this block, it
            // lands in the catch, which only logs it, so no request is sent and no retry is
            // scheduled.
            PackageInfo info = MainApplication.appContext.getPackageManager().
                    getPackageInfo(MainApplication.appContext.getPackageName(), 0);
            // The server receives the platform tag, the app's versionCode, the token and the MAC
            // id held by AppDataManager as body parameters, all added before startRequest.
            request.addBodyParam("type", "ANDROID");
            request.addBodyParam("app_version", String.valueOf(info.versionCode));
            request.addBodyParam("fcm_token", token);
            request.addBodyParam("mac_id", AppDataManager.getInstance().getMacId());
            request.startRequest();
        }
        catch (Exception ex)
        {
            Crashlytics.logException(ex);
        }
    }
}
