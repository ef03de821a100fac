/*
 * Fetches the list of study fields with a GET request and maps each entry of the JSON array reply
 * to a StudyField. The constructor points BaseTask at the endpoint and registers itself as
 * listener, so the response arrives in onResult. A successful reply is parsed on the calling
 * thread, stored through AppDataManager, and only then posted to the main thread for the callback.
 * A parse or save failure is logged and reported as an unsuccessful result with a null list. The
 * two static helpers build strings from stack-trace line numbers.
 */
package com.qualaro.android.booket.api2;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.StudyField;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StudyFieldsRequest extends BaseTask implements BaseTask.TaskListener
{
    StudyFieldsCallback callback;

    public StudyFieldsRequest(final StudyFieldsCallback cb)
    {
        this.callback = cb;

        url = "https://shelf.example/api/study-fields";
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
                        final List<StudyField> studyFields = new ArrayList<>();
                        // Parsing the whole body first as a JSONArray means a non-array reply
                        // throws here and reaches the catch; an empty array still produces an
                        // empty list that is saved and delivered.
                        JSONArray array = new JSONArray(result.message);
                        for (int i = 0; i < array.length(); i++)
                        {
                            // Each element is turned back into text and read by a new Gson
                            // instance, one per element.
                            StudyField studyField = new Gson().fromJson(array.get(i).toString(), StudyField.class);
                            studyFields.add(studyField);
                        }

                        // Storage is updated before the callback is posted, so code reacting to
                        // the callback can read the new list from AppDataManager; a save failure
                        // sends the error path instead.
                        AppDataManager.getInstance().saveStudyFields(studyFields);

                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onResult(result, studyFields);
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
            // Unsuccessful results skip parsing and go to the callback unchanged with a null list,
            // on the current thread.
            callback.onResult(result, null);
        }
    }

    @Override
    public void onProgress(int progress){}

    public interface StudyFieldsCallback
    {
        void onResult(ResultHolder result, List<StudyField> studyFields);
    }


    public static String lineNumber()
    {
        // Frame 0 of a new Throwable's stack trace belongs to this method, so the result is always
        // this return statement's own line.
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
        // If this method's frame reports 10 and lineNumber() reports 4, the string is "10-4".
        return String.format("%s-%s", lineNumber, methodName);
    }
}
