/*
 * Posts to the reset-password endpoint and, on success, logs the user in from the reply: the token
 * comes from the Authorization header, deviceSecretKey is saved in AppDataManager and the user
 * object is bound to Account with Gson. The caller gets one ResetPasswordCallback call, with the
 * token and account null on any failure.
 */
package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

public class ResetPasswordRequest extends BaseTask implements BaseTask.TaskListener {

    ResetPasswordCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public ResetPasswordRequest(ResetPasswordCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/reset-password";
        this.method = BaseTask.HttpMethod.Post;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                // For a header like "Bearer t1", the space split puts t1 at index 1. A missing
                // header, or one without a space, throws, and the catch turns that into a failed
                // result carrying the exception message.
                String token = getConnection().getHeaderField("Authorization").split(" ")[1];
                String secretKey = new JSONObject(result.message).getString("deviceSecretKey");

                AppDataManager.getInstance().setDeviceSecretKey(secretKey);


                Gson gson = new Gson();

                // The body is parsed again here rather than reused. If user is missing, the secret
                // key saved above stays stored while the caller sees a failure.
                Account account = gson.fromJson(new JSONObject(result.message).getJSONObject("user").toString(), Account.class);

                callback.onPasswordReset(result, token, account);

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();

                // There is a problem with reading or parsing the response
                callback.onPasswordReset(new ResultHolder(false, null, ex.getLocalizedMessage()), null, null);
            }

        }
        else {
            callback.onPasswordReset(result, null, null);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface ResetPasswordCallback {
        void onPasswordReset(ResultHolder result, String token, Account user);
    }
}
