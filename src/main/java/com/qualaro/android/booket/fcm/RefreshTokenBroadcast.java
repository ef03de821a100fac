/*
 * Restarts token reading and device registration on a background thread whenever this broadcast
 * arrives, such as from the hourly retry alarm.
 */
package com.qualaro.android.booket.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshTokenBroadcast extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        FirebaseInstanceIdService.refreshTokenInBackground();
    }
}
