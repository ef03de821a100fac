/*
 * Supplies the study-group category tree, answering from AppDataManager's cache when it holds any
 * trees and otherwise waiting for a GET reply. The constructor decides which case applies: with
 * cached trees it calls the callback at once and leaves pending false. With an empty cache it sets
 * pending to true. onResult parses the reply (a bare JSON array) inside a Runnable run inline,
 * saves the trees to the cache, and posts the callback to the main thread only when pending is
 * true.
 */
package com.qualaro.android.booket.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.CategoryTree;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StudyGroupsRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface StudyGroupsCallback
    {
        void onStudyGroupsResult(ResultHolder result, List<CategoryTree> categoryTree);
    }

    StudyGroupsCallback callback;
    /**
     * True only when the cache was empty at construction; it gates every callback made from
     * onResult, so a caller already served from the cache is not answered twice.
     */
    boolean pending;

    public StudyGroupsRequest(StudyGroupsCallback callback)
    {
        this.callback = callback;
        this.url = "https://store.example/api/study-groups";
        this.method = HttpMethod.Get;
        this.listener = this;

        // The cache is checked before the request is ever sent, so the callback may fire inside
        // the constructor, before the caller has the returned object.
        List<CategoryTree> trees = AppDataManager.getInstance().getCategoryTree();
        if(trees.size() == 0)
        {
            pending = true;
        }
        else
        {
            // A cache hit is reported as success with no message and the cached list.
            callback.onStudyGroupsResult(new ResultHolder(true, null, null), trees);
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
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final List<CategoryTree> vitrines = new ArrayList<>();
                        // The whole body is the array here, not an object with a "data" key.
                        JSONArray jsonArray = new JSONArray(result.message);
                        for (int i = 0; i < jsonArray.length(); i++)
                            vitrines.add(new Gson().fromJson(jsonArray.get(i).toString(), CategoryTree.class));

                        // The parsed trees are saved whatever pending is, so a reply that arrives
                        // after a cache hit still refreshes the cache for later requests.
                        AppDataManager.getInstance().saveCategoryTree(vitrines);

                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // pending is read inside the posted Runnable, so its value at
                                // delivery time decides whether the caller is told.
                                if (pending == true)
                                    callback.onStudyGroupsResult(result, vitrines);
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
                                // A parse failure is reported only to a caller still waiting, and
                                // the cache is left untouched.
                                if (pending == true)
                                    callback.onStudyGroupsResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
                            }
                        });

                    }
                }
            }.run();

        }
        else
        {
            // An upstream failure after a cache hit is swallowed, since that caller already has
            // data.
            if (pending == true)
                callback.onStudyGroupsResult(result, null);
        }
    }

    // Current source line number followed by the line number of getLineNumber()
    public static String getLineTag()
    {
        // Joins this statement's source line with the one reported by getLineNumber.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    // Current source line number
    public static String getLineNumber()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
