// Stand-in for the activity-tracking library's ActivityTracker (served by no registry): logs start and stop.
package tracking;

import android.app.Activity;
import android.util.Log;

public class ActivityTracker {
    private static final String TAG = "ActivityTracker";
    private static ActivityTracker instance;

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void onActivityStart(Activity activity) {
        Log.d(TAG, "onActivityStart " + activity.getClass().getSimpleName());
    }

    public void onActivityStop() {
        Log.d(TAG, "onActivityStop");
    }
}
