/*
 * Sends a POST to the profile endpoint and hands the Account parsed from the reply to
 * PostProfileCallback. Unlike the GET requests, onResult parses on the calling thread and calls
 * the callback directly, with no main-thread post and no storage step.
 */
package com.qualaro.android.booket.api2;

import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

public class PostProfileRequest extends BaseTask implements BaseTask.TaskListener
{
    PostProfileCallback callback;

    public PostProfileRequest(final PostProfileCallback cb)
    {
        this.callback = cb;

        url = "https://shelf.example/api/profile";
        method = HttpMethod.Post;
        listener = this;
    }

    @Override
    public void onResult(ResultHolder result)
    {
        if (result.success)
        {
            Gson gson = new Gson();
            // No try/catch surrounds this, so a malformed success body makes Gson's exception
            // escape from onResult instead of reaching the callback.
            Account account = gson.fromJson(result.message, Account.class);
            callback.onResult(result, account);
        }
        else
        {
            callback.onResult(result, null);
        }
    }

    @Override
    public void onProgress(int progress) { }

    public interface PostProfileCallback
    {
        void onResult(ResultHolder result, Account account);
    }


    public static String lineNumber()
    {
        // Stack element 0 is this method's frame, so it reports the line of this statement itself.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    /**
     * Joins this method's source line number with the one reported by lineNumber().
     */
    public static String logLocation()
    {
        StackTraceElement l = new Throwable().getStackTrace()[0];

        String lineNumber = String.valueOf(l.getLineNumber());
        String methodName = lineNumber();
        return String.format("%s-%s", lineNumber, methodName);
    }
}
