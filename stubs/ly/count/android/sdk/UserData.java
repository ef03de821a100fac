// Stand-in for the Countly Android SDK's UserData (no Countly server on this host): logs user details.
package ly.count.android.sdk;

import android.util.Log;

import java.util.Map;

public class UserData {
    public void setUserData(Map<String, String> data, Map<String, String> customData) {
        Log.d(Countly.TAG, "setUserData " + data + " " + customData);
    }

    public void save() {
        Log.d(Countly.TAG, "save user data");
    }
}
