/*
 * Posts to the register endpoint and, on success, handles the reply like a login: the token comes
 * from the Authorization header, deviceSecretKey is saved to AppDataManager, and the user object
 * is bound to Account with Gson. One RegisterCallback call follows, with the token and account set
 * only when every step parsed.
 */
package com.qualaro.android.booket.network.auth;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

public class RegisterRequest extends BaseTask implements BaseTask.TaskListener {

    RegisterCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public RegisterRequest(RegisterCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/register";
        this.method = BaseTask.HttpMethod.Post;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                // Splitting "Bearer xyz" on a space gives ["Bearer", "xyz"], so index 1 is xyz. A
                // null header raises NullPointerException and a header with no space raises
                // ArrayIndexOutOfBoundsException, and the catch turns both into a failure.
                String token = getConnection().getHeaderField("Authorization").split(" ")[1];
                String secretKey = new JSONObject(result.message).getString("deviceSecretKey");

                // The key is saved before the account is parsed, so a reply with a valid key but a
                // malformed user object still updates the stored key while the caller sees a
                // failure.
                AppDataManager.getInstance().setDeviceSecretKey(secretKey);

                Gson gson = new Gson();

                Account account = gson.fromJson(new JSONObject(result.message).getJSONObject("user").toString(), Account.class);

                callback.onRegistered(result, token, account);

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();

                // There is a problem with reading or parsing the response
                callback.onRegistered(new ResultHolder(false, null, ex.getLocalizedMessage()), null, null);
            }

        }
        else {
            callback.onRegistered(result, null, null);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface RegisterCallback {
        void onRegistered(ResultHolder result, String token, Account user);
    }
}
