/*
 * Posts to the endpoint that resends the phone verification code and passes the task's
 * ResultHolder straight to the ResendVerifyCallback. No body is parsed and nothing is stored.
 */
package com.qualaro.android.booket.network.auth;

import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

public class ResendVerifyRequest extends BaseTask implements BaseTask.TaskListener {

    ResendVerifyCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    /**
     * The callback is kept in a package-private field and is the only receiver of the outcome.
     */
    public ResendVerifyRequest(ResendVerifyCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/phone/verify/resend";
        this.method = BaseTask.HttpMethod.Post;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        // Both branches make the same call, so the caller receives the result as it is and has to
        // check result.success itself.
        if (result.success) {
            callback.onResent(result);
        }
        else {
            callback.onResent(result);
        }
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface ResendVerifyCallback {
        void onResent(ResultHolder result);
    }
}
