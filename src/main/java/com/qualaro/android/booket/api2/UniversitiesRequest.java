/*
 * Retrieves the universities list with a GET request and converts the JSON array reply into
 * University objects. BaseTask calls back into onResult because the constructor registers this
 * object as listener after setting the url and method. On success, parsing and saving happen on
 * the calling thread and the finished list is posted to the main thread. Exceptions are logged and
 * turned into a failed ResultHolder with a null list, and two static helpers produce line-number
 * strings from stack traces.
 */
package com.qualaro.android.booket.api2;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.University;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UniversitiesRequest extends BaseTask implements BaseTask.TaskListener
{
    UniversitiesCallback callback;

    public UniversitiesRequest(final UniversitiesCallback cb)
    {
        this.callback = cb;

        url = "https://shelf.example/api/universities";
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
                        final List<University> universities = new ArrayList<>();
                        // A body that is not a JSON array throws here and goes to the catch; an
                        // empty array gives an empty list that is still stored and returned.
                        JSONArray array = new JSONArray(result.message);
                        for (int i = 0; i < array.length(); i++)
                        {
                            // Each element is serialized back to text before Gson reads it; a JSON
                            // null element prints as "null", which Gson maps to null, so the list
                            // can hold null entries.
                            University university = new Gson().fromJson(array.get(i).toString(), University.class);
                            universities.add(university);
                        }

                        // Saving happens before posting, so stored data is current when the
                        // callback runs, and an exception while saving reports failure rather than
                        // the list.
                        AppDataManager.getInstance().saveUniversities(universities);

                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onResult(result, universities);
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
            // A failed request is passed on unchanged with a null list, on the current thread
            // rather than through postToMainThread.
            callback.onResult(result, null);
        }
    }

    @Override
    public void onProgress(int progress){}

    public interface UniversitiesCallback
    {
        void onResult(ResultHolder result, List<University> universities);
    }


    public static String lineNumber()
    {
        // Element 0 is this method's own frame, so this returns the line of this statement, not
        // the caller's.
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
        // With 10 from this frame and 4 from lineNumber(), the result is "10-4".
        return String.format("%s-%s", lineNumber, methodName);
    }
}
