// Stand-in for Firebase Cloud Messaging's receiving service (not served by Maven Central): logs delivered messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessagingSvc";

    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived " + message.getData());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
