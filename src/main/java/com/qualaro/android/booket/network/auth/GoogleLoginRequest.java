/*
 * Sends a GET to the Google login callback endpoint and, on success, takes the auth token from the
 * Authorization response header and reads the signup flag, device secret key and user account from
 * the JSON body. The secret key is stored in AppDataManager. The token, account and flag go to the
 * caller in one GoogleLoginCallback call, and each failure path passes nulls and false instead.
 */
package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

public class GoogleLoginRequest extends BaseTask implements BaseTask.TaskListener {

    GoogleLoginCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public GoogleLoginRequest(GoogleLoginCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/login/google/callback";
        this.method = BaseTask.HttpMethod.Get;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                // The header is split on a space and index 1 is taken, so "Bearer abc123" becomes
                // ["Bearer", "abc123"] and gives abc123. A missing (null) header, or one with no
                // space, throws and is reported as a failure below.
                String token = getConnection().getHeaderField("Authorization").split(" ")[1];
                boolean signup = new JSONObject(result.message).getBoolean("signup");
                String secretKey = new JSONObject(result.message).getString("deviceSecretKey");

                // The key is stored before the user object is parsed, so if Account parsing then
                // fails, the new secret key is kept even though the caller is told the login
                // failed.
                AppDataManager.getInstance().setDeviceSecretKey(secretKey);


                Gson gson = new Gson();

                Account account = gson.fromJson(new JSONObject(result.message).getJSONObject("user").toString(), Account.class);

                callback.onGoogleLoggedIn(result, token, account, signup);

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();

                // There is a problem with reading or parsing the response
                callback.onGoogleLoggedIn(new ResultHolder(false, null, ex.getLocalizedMessage()), null, null, false);
            }

        }
        else {
            callback.onGoogleLoggedIn(result, null, null, false);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface GoogleLoginCallback {
        void onGoogleLoggedIn(ResultHolder result, String token, Account user, boolean signup);
    }
}
