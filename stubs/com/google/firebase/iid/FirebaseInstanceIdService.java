// Stand-in for Firebase Instance ID's token service (not served by Maven Central): logs token refreshes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseInstanceIdService extends Service {
    private static final String TAG = "FirebaseInstanceIdSvc";

    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
