/*
 * Supplies the bookstore showcase sections, using AppDataManager's cache when it is non-empty and
 * younger than five hours, and otherwise waiting for a GET reply. The constructor makes that
 * choice: a fresh cache is delivered immediately and pending stays false, while an empty or stale
 * cache sets pending to true. onResult parses the bare array into typed Vitrine sections inline,
 * stores them and the current time in the cache, and posts the callback to the main thread only
 * when pending is true. A failed request calls the callback directly whatever pending is.
 */
package com.qualaro.android.booket.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.vitrine.Vitrine;
import com.qualaro.android.booket.modules.vitrine.VitrineBanner;
import com.qualaro.android.booket.modules.vitrine.VitrineBookList;
import com.qualaro.android.booket.modules.vitrine.VitrineHeader;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VitrinesRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface VitrinesCallback
    {
        void onVitrinesResult(ResultHolder result, List<Vitrine> vitrines);
    }

    VitrinesCallback callback;
    /**
     * Marks a caller still waiting for network data; if it stays false, a cache hit has already
     * been delivered.
     */
    boolean pending;
    public VitrinesRequest(VitrinesCallback callback)
    {
        this.callback = callback;
        this.url = "https://store.example/api/bookstore/vitrines";
        this.method = HttpMethod.Get;
        this.listener = this;
        // The cache is consulted before any network call, so the callback may run inside this
        // constructor.
        List<Vitrine> vitrines = AppDataManager.getInstance().getVitrines();
        // 5 * 60 * 60 * 1000 = 18,000,000 ms, or five hours; for example, a store updated six
        // hours ago fails this age check and sets pending even though vitrines are cached.
        if(vitrines.size() == 0 || System.currentTimeMillis() - AppDataManager.getInstance().getStoreLastTimeUpdated() > 5 * 60 * 60 * 1000)
        {
            pending = true;
        }
        else
        {
            // A cache hit is reported as success with a null message.
            callback.onVitrinesResult(new ResultHolder(true, null, null), vitrines);
        }
    }


    @Override
    public void onProgress(int percent)
    {

    }

    @Override
    public void onResult(final ResultHolder result)
    {
        if(result.success == true)
        {
            // run() is invoked directly below, so parsing happens synchronously on the thread that
            // called onResult.
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final List<Vitrine> vitrines = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(result.message);
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            // "type" chooses the subclass; the three strings are compared exactly,
                            // and any other value adds nothing.
                            String type = (new JSONObject(jsonArray.get(i).toString())).getString("type");
                            if (type.equals("books"))
                                vitrines.add(new Gson().fromJson(jsonArray.get(i).toString(), VitrineBookList.class));
                            if (type.equals("baner"))
                                vitrines.add(new Gson().fromJson(jsonArray.get(i).toString(), VitrineBanner.class));
                            if (type.equals("header"))
                                vitrines.add(0, new Gson().fromJson(jsonArray.get(i).toString(), VitrineHeader.class));
                        }

                        // The list and its timestamp are saved together even when pending is
                        // false, so a reply after a cache hit resets the five-hour window.
                        AppDataManager.getInstance().saveVitrines(vitrines);
                        // This timestamp is what the constructor's age check compares against on
                        // the next request.
                        AppDataManager.getInstance().setStoreLastTimeUpdated(System.currentTimeMillis());

                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // pending is checked when the posted Runnable runs, so a caller
                                // already served from the cache gets no second delivery.
                                if (pending == true)
                                    callback.onVitrinesResult(result, vitrines);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Parse failures reach only a waiting caller, and the cache and
                                // timestamp stay as they were.
                                if (pending == true)
                                    callback.onVitrinesResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
                            }
                        });

                    }
                }
            }.run();

        }
        else
        {
            // Unlike the success path, an upstream failure is reported even when cached vitrines
            // were already delivered in the constructor.
            callback.onVitrinesResult(result, null);
        }
    }

    // Current source line number followed by the line number of getLineNumber()
    public static String getLineTag()
    {
        // The first number comes from element 0 of a new Throwable's stack trace, which is this
        // statement's own line.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    // Current source line number
    public static String getLineNumber()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
