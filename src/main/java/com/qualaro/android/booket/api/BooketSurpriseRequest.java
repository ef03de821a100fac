/*
 * Requests the surprise endpoint with a GET and hands the caller a BooketSurprise deserialised
 * from the reply. As with the other request classes, the constructor makes this object its own
 * BaseTask listener, and onResult makes exactly one callback on every path.
 */
package com.qualaro.android.booket.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.BooketSurprise;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

public class BooketSurpriseRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface SurpriseCallback
    {
        void onSurpriseResult(ResultHolder result, BooketSurprise surprise);
    }

    SurpriseCallback callback;

    public BooketSurpriseRequest(SurpriseCallback callback)
    {
        this.callback = callback;
        this.url = "https://store.example/api/surprise";
        this.method = HttpMethod.Get;
        this.listener = this;
    }


    @Override
    public void onProgress(int percent)
    {

    }

    @Override
    public void onResult(ResultHolder result)
    {
        if(result.success == true)
        {
            try
            {
                // The whole response body is the BooketSurprise object; Gson fills matching fields
                // and leaves the rest at their defaults.
                BooketSurprise surpriseData = new Gson().fromJson(result.message, BooketSurprise.class);

                callback.onSurpriseResult(result, surpriseData);

            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
                // A malformed body becomes a failed ResultHolder holding the exception's message,
                // with a null surprise, so callers only need to check result.success.
                callback.onSurpriseResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
            }
        }
        else
        {
            // A request that failed upstream passes its own ResultHolder through untouched.
            callback.onSurpriseResult(result, null);
        }
    }
}
