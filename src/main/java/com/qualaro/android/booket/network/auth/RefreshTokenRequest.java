/*
 * Sends a PATCH to the token refresh endpoint and, on success, reads token from the JSON body and
 * saves it through AppDataManager.setToken before telling the caller. Unlike the login requests,
 * the new token comes from the body rather than the Authorization header, and the callback carries
 * only the ResultHolder.
 */
package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

public class RefreshTokenRequest extends BaseTask implements BaseTask.TaskListener {

    RefreshTokenCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public RefreshTokenRequest(RefreshTokenCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/refresh";
        this.method = BaseTask.HttpMethod.Patch;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {

                JSONObject jsonObject = new JSONObject(result.message);
                String token = jsonObject.getString("token");
                // The token is saved before the callback runs, so a caller reacting to
                // onTokenRefreshed can already read the new value from AppDataManager. If the
                // token key is missing, getString throws first and setToken is never called.
                AppDataManager.getInstance().setToken(token);


                callback.onTokenRefreshed(result);

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();

                // There is a problem with reading or parsing the response
                callback.onTokenRefreshed(new ResultHolder(false, null, ex.getLocalizedMessage()));
            }

        }
        else {
            callback.onTokenRefreshed(result);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface RefreshTokenCallback {
        void onTokenRefreshed(ResultHolder result);
    }
}
