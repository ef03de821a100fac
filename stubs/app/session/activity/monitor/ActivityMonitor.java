// Stand-in for the session library's ActivityMonitor (served by no registry): logs attach and detach.
package app.session.activity.monitor;

import android.app.Activity;
import android.util.Log;

public class ActivityMonitor {
    private static final String TAG = "ActivityMonitor";
    private static ActivityMonitor instance;

    public static synchronized ActivityMonitor getInstance() {
        if (instance == null) {
            instance = new ActivityMonitor();
        }
        return instance;
    }

    public void attach(Activity activity) {
        Log.d(TAG, "attach " + activity.getClass().getSimpleName());
    }

    public void detach() {
        Log.d(TAG, "detach");
    }
}
