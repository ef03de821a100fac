/*
 * Posts to the auth devices endpoint and, when the call succeeds, reads secret_key from the JSON
 * body and stores it in AppDataManager before notifying the caller. The class is its own task
 * listener: the constructor fixes the endpoint, the method and the listener, and onResult turns
 * the raw ResultHolder into one DevicesCallback call, either the original result or a failure
 * built from the parse error.
 */
package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

public class DevicesRequest extends BaseTask implements BaseTask.TaskListener {

    DevicesCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public DevicesRequest(DevicesCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/devices";
        this.method = BaseTask.HttpMethod.Post;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                // getString throws when secret_key is missing or the body is not a JSON object,
                // and that lands in the catch below. This key is secret_key, while the login-style
                // requests read deviceSecretKey.
                String secretKey = new JSONObject(result.message).getString("secret_key");
                AppDataManager.getInstance().setDeviceSecretKey(secretKey);

                callback.onDevicesUpdated(result);

            } catch (Exception ex) {
                // On a parse error the exception is logged and the caller gets a failure.
                Crashlytics.logException(ex);
                callback.onDevicesUpdated(new ResultHolder(false, result.message, ex.getLocalizedMessage()));
            }
        }
        else {
            callback.onDevicesUpdated(result);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface DevicesCallback {
        void onDevicesUpdated(ResultHolder result);
    }
}
