/*
 * Posts to the login endpoint and, on success, takes the auth token from the Authorization
 * response header, stores the body's deviceSecretKey in AppDataManager and maps the body's user
 * object to an Account with Gson. The caller gets one LoginCallback call: either the original
 * result with the token and account, or a failure result with both set to null.
 */
package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

public class LoginRequest extends BaseTask implements BaseTask.TaskListener {

    LoginCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public LoginRequest(LoginCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/login";
        this.method = BaseTask.HttpMethod.Post;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                // Index 1 of the space split is the token, so "Bearer abc" yields abc. A null
                // header, or one without a space, throws into the catch.
                String token = getConnection().getHeaderField("Authorization").split(" ")[1];
                String secretKey = new JSONObject(result.message).getString("deviceSecretKey");

                AppDataManager.getInstance().setDeviceSecretKey(secretKey);


                Gson gson = new Gson();

                // The user object is turned back into a string so that Gson can bind it to
                // Account. A missing user key throws before the callback runs, after the secret
                // key has already been saved.
                Account account = gson.fromJson(new JSONObject(result.message).getJSONObject("user").toString(), Account.class);

                callback.onLoggedIn(result, token, account);

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();

                // There is a problem with reading or parsing the response
                callback.onLoggedIn(new ResultHolder(false, null, ex.getLocalizedMessage()), null, null);
            }

        }
        else {
            callback.onLoggedIn(result, null, null);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface LoginCallback {
        void onLoggedIn(ResultHolder result, String token, Account user);
    }
}
