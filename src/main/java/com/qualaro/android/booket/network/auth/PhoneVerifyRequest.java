/*
 * Posts to the phone verification endpoint and, on success, reads tracking_code from the JSON body
 * and hands it to the PhoneVerifyCallback along with the original result. On a request failure the
 * result passes through with a null code. On a parse failure the caller gets a new failed
 * ResultHolder carrying the exception message and a null code.
 */
package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

public class PhoneVerifyRequest extends BaseTask implements BaseTask.TaskListener {

    PhoneVerifyCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public PhoneVerifyRequest(PhoneVerifyCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/phone/verify";
        this.method = BaseTask.HttpMethod.Post;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {

                JSONObject jsonObject = new JSONObject(result.message);
                // getString throws if tracking_code is absent, so a successful HTTP reply without
                // it reaches the caller as a failure. The code is not stored here, only passed on
                // to the callback.
                String trackingCode = jsonObject.getString("tracking_code");

                callback.onPhoneCodeSent(result, trackingCode);

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();

                // There is a problem with reading or parsing the response
                callback.onPhoneCodeSent(new ResultHolder(false, null, ex.getLocalizedMessage()), null);
            }

        }
        else {
            callback.onPhoneCodeSent(result, null);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface PhoneVerifyCallback {
        void onPhoneCodeSent(ResultHolder result, String trackingCode);
    }
}
