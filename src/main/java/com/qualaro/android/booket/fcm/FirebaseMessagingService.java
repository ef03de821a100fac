/*
 * Turns each incoming push message into a BNotification and passes it to the NotificationHandler
 * singleton.
 */
package com.qualaro.android.booket.fcm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.BNotification;
import com.qualaro.android.booket.utilities.NotificationHandler;

import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        try
        {
            JSONObject json = new JSONObject(remoteMessage.getData());
            // The data map must carry a "body" key whose value is itself a JSON string. A missing
            // key or bad JSON throws and is only logged, so the message is dropped.
            BNotification bNotification = new Gson().fromJson(json.getString("body"), BNotification.class);

            NotificationHandler.getInstance().handleNotification(bNotification);
        }
        catch (Exception ex)
        {
            Crashlytics.logException(ex);
            Log.v("FCM", "cannot read message + " + ex.getLocalizedMessage());
        }
    }
}
