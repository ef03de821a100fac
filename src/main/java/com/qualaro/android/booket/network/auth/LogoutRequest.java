/*
 * Posts to the logout endpoint and forwards the task's ResultHolder to the LogoutCallback
 * unchanged, whether the call succeeded or not. Nothing is parsed and no local state is cleared
 * here, so any local sign-out work happens outside this class.
 */
package com.qualaro.android.booket.network.auth;

import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

public class LogoutRequest extends BaseTask implements BaseTask.TaskListener {

    LogoutCallback callback;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    public void onProgress(int progress) {

    }

    public LogoutRequest(LogoutCallback callback) {
        this.callback = callback;
        this.url = "https://app-server.example/api/auth/logout";
        // HttpMethod resolves without the BaseTask prefix because it is inherited as a member type
        // of the superclass.
        this.method = HttpMethod.Post;
        this.listener = this;
    }

    @Override
    public void onResult(ResultHolder result) {
        callback.onLoggedOut(result);
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }


    public interface LogoutCallback {
        void onLoggedOut(ResultHolder result);
    }
}
