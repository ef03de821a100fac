// Stand-in for the Android support library (not served by Maven Central): the support ResultReceiver over the platform one; as in the support library, a result sent in this process runs on the receiver's handler.
package android.support.v4.os;

import android.os.Bundle;
import android.os.Handler;

/**
 * Unlike the support one, a platform ResultReceiver subclass.
 */
public class ResultReceiver extends android.os.ResultReceiver {
    private final Handler handler;

    public ResultReceiver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void send(final int resultCode, final Bundle resultData) {
        if (this.handler == null) {
            onReceiveResult(resultCode, resultData);
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                onReceiveResult(resultCode, resultData);
            }
        });
    }
}
