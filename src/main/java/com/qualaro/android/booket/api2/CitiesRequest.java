/*
 * Fetches the city list with a GET request and turns the JSON array in the reply into City
 * objects. The constructor fills the url, method and listener fields from BaseTask, with itself as
 * listener, so the response comes back to onResult. On success each element is parsed, the list is
 * saved through AppDataManager and then posted to the main thread for the callback. A parse or
 * save error is logged and reported as a failed result with a null list.
 */
package com.qualaro.android.booket.api2;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.City;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CitiesRequest extends BaseTask implements BaseTask.TaskListener
{
    CitiesCallback callback;

    public CitiesRequest(final CitiesCallback cb)
    {
        this.callback = cb;

        url = "https://shelf.example/api/cities";
        method = HttpMethod.Get;
        listener = this;
    }

    @Override
    public void onResult(final ResultHolder result)
    {
        if (result.success)
        {
            // The anonymous Runnable is called with run() and never started on a thread, so
            // parsing and saving happen synchronously on the thread that called onResult.
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final List<City> cities = new ArrayList<>();
                        JSONArray array = new JSONArray(result.message);
                        for (int i = 0; i < array.length(); i++)
                        {
                            City city = new Gson().fromJson(array.get(i).toString(), City.class);
                            cities.add(city);
                        }

                        // Saving comes before the post, so storage already holds the list when the
                        // callback sees it; if saving throws, the catch reports failure instead of
                        // the list.
                        AppDataManager.getInstance().saveCities(cities);

                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onResult(result, cities);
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

    public interface CitiesCallback
    {
        void onResult(ResultHolder result, List<City> cities);
    }
}
