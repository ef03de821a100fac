package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

/**
 * Request that fetches the current user, and hands the caller the token from the response header
 * plus the parsed account. It declares no constructor, so url, method and listener must be set
 * elsewhere before the task runs.
 */
public class UserRequest extends BaseTask implements BaseTask.TaskListener {

    UserCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                // Expects a header of the form "Scheme value" and keeps the second word. A missing
                // header or one without a space throws, which lands in the catch below.
                String token = getConnection().getHeaderField("Authorization").split(" ")[1];

                JSONObject jsonObject = new JSONObject(result.message);

                Gson gson = new Gson();

                Account account = gson.fromJson(jsonObject.getJSONObject("user").toString(), Account.class);

                // The callback runs inside the try, so an exception thrown by the callback is also
                // reported back to it as a failed fetch.
                callback.onUserFetched(result, token, account);

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();

                // There is a problem with reading or parsing the response
                callback.onUserFetched(new ResultHolder(false, null, ex.getLocalizedMessage()), null, null);
            }

        }
        else {
            callback.onUserFetched(result, null, null);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface UserCallback {
        void onUserFetched(ResultHolder result, String token, Account user);
    }
}
