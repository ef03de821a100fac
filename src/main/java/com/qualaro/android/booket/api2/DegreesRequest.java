/*
 * Fetches the degree list with a GET request and converts each element of the JSON array in the
 * reply into a Degree. Because the constructor sets url, method and listener, BaseTask routes the
 * response back to onResult. That method parses the items, saves them via AppDataManager, then
 * posts the list to the callback on the main thread. Any exception while parsing or saving becomes
 * a failed ResultHolder with a null list. Two static helpers read line numbers from freshly
 * created stack traces.
 */
package com.qualaro.android.booket.api2;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.Degree;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DegreesRequest extends BaseTask implements BaseTask.TaskListener
{
    DegreesCallback callback;

    public DegreesRequest(final DegreesCallback cb)
    {
        this.callback = cb;

        url = "https://shelf.example/api/degrees";
        method = HttpMethod.Get;
        listener = this;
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
                        final List<Degree> degrees = new ArrayList<>();
                        // A reply that is not a JSON array throws here and ends in the catch; an
                        // empty array yields an empty list that is still saved and delivered as
                        // success.
                        JSONArray array = new JSONArray(result.message);
                        for (int i = 0; i < array.length(); i++)
                        {
                            Degree degree = new Gson().fromJson(array.get(i).toString(), Degree.class);
                            degrees.add(degree);
                        }

                        AppDataManager.getInstance().saveDegrees(degrees);

                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onResult(result, degrees);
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
            // A failed request skips parsing and forwards the original result with a null list,
            // directly on the current thread rather than through postToMainThread.
            callback.onResult(result, null);
        }
    }

    @Override
    public void onProgress(int progress){}

    public interface DegreesCallback
    {
        void onResult(ResultHolder result, List<Degree> degrees);
    }


    public static String lineNumber()
    {
        // Element 0 of a new Throwable's stack trace is this method's own frame, so the value is
        // the line of this return statement, not the line of whoever called it.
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
        // For example, if this method's frame reports 10 and lineNumber() reports 4, the result is
        // "10-4".
        return String.format("%s-%s", lineNumber, methodName);
    }
}
