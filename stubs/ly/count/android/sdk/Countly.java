// Stand-in for the Countly Android SDK (Central serves it only as an aar that needs a Countly server; this host has none): logs views and events.
package ly.count.android.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

/**
 * Each method but sharedInstance only writes a debug line to logcat, unlike the Countly SDK, which
 * sends sessions, views and events to a Countly server; nothing is stored.
 */
public class Countly {
    static final String TAG = "Countly";
    private static Countly instance;

    public static UserData userData = new UserData();

    public static synchronized Countly sharedInstance() {
        if (instance == null) {
            instance = new Countly();
        }
        return instance;
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity.getClass().getSimpleName());
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void recordView(String viewName) {
        Log.d(TAG, "recordView " + viewName);
    }

    public void recordEvent(String key) {
        Log.d(TAG, "recordEvent " + key);
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count) {
        Log.d(TAG, "recordEvent " + key + " " + segmentation + " count=" + count);
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        Log.d(TAG, "recordEvent " + key + " " + segmentation + " count=" + count + " sum=" + sum);
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum, double dur) {
        Log.d(TAG, "recordEvent " + key + " " + segmentation + " count=" + count + " sum=" + sum + " dur=" + dur);
    }

    public void startEvent(String key) {
        Log.d(TAG, "startEvent " + key);
    }

    public void endEvent(String key, Map<String, String> segmentation, int count, double sum) {
        Log.d(TAG, "endEvent " + key + " " + segmentation + " count=" + count + " sum=" + sum);
    }
}
