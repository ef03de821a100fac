/*
 * Loads the user's account with a GET request and delivers it through GetProfileCallback. The
 * callback can fire twice: once from the constructor with the account AppDataManager already
 * holds, and again when the response arrives. onResult parses the whole reply body into an Account
 * with Gson and posts it to the main thread; nothing is written to AppDataManager here. Parse
 * errors are logged and reported as a failed result with a null account.
 */
package com.qualaro.android.booket.api2;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

public class GetProfileRequest extends BaseTask implements BaseTask.TaskListener
{
    GetProfileCallback callback;

    /**
     * The callback runs synchronously inside this constructor, before any request starts, so the
     * caller must be ready to handle a result before construction returns. That first result is
     * built from true and two nulls and carries whatever getAccount() returns.
     */
    public GetProfileRequest(final GetProfileCallback cb)
    {
        this.callback = cb;

        url = "https://shelf.example/api/profile";
        method = HttpMethod.Get;
        listener = this;

        // hand out the stored account right away
        cb.onResult(new ResultHolder(true, null, null),
                AppDataManager.getInstance().getAccount());
    }

    @Override
    public void onResult(final ResultHolder result)
    {
        if (result.success)
        {
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The body is a single JSON object, so it goes straight to Gson with no
                        // JSONArray step; a malformed body throws and is handled by the catch
                        // below.
                        final Account account = new Gson().fromJson(result.message, Account.class);

                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onResult(result, account);
                            }
                        });
                    }
                    catch (final Exception e)
                    {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
                            }
                        });
                    }
                }
            }.run();
        }
        else
        {
            callback.onResult(result, null);
        }
    }

    @Override
    public void onProgress(int progress){}

    public interface GetProfileCallback
    {
        void onResult(ResultHolder result, Account account);
    }


    public static String lineNumber()
    {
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
