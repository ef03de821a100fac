// Stand-in for the Android support library (not served by Maven Central): the support ResultReceiver, here the platform one.
package android.support.v4.os;

import android.os.Handler;

public class ResultReceiver extends android.os.ResultReceiver {

    public ResultReceiver(Handler handler) {
        super(handler);
    }
}
