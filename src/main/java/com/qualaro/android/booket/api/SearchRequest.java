/*
 * Runs a store-wide book search over GET and returns one page of SearchResult items plus
 * Pagination, tagged with the query string. onResult reads the body twice: Gson maps its top-level
 * fields onto Pagination, and org.json pulls the "data" array, each element of which Gson maps
 * onto a SearchResult. Exactly one onSearchResult call follows on every path.
 */
package com.qualaro.android.booket.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.modules.SearchResult;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface SearchCallback
    {
        void onSearchResult(ResultHolder result, String query, List<SearchResult> searchResultList, Pagination pagination);
    }

    SearchCallback callback;
    /**
     * Returned unchanged in each callback so results can be tied to the search that asked for
     * them; the URL is fixed and does not include it.
     */
    String query;

    public SearchRequest(SearchCallback callback, String query)
    {
        this.callback = callback;
        this.query = query;
        this.url = "https://store.example/api/books/search";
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
                // Pagination fields are expected beside "data" at the top level of the reply.
                Pagination pagination = new Gson().fromJson(result.message, Pagination.class);

                List<SearchResult> searchResultList = new ArrayList<>();


                // A missing or non-array "data" throws here and is reported through the catch.
                JSONArray jsonArray = new JSONObject(result.message).getJSONArray("data");
                for(int i=0;i<jsonArray.length();i++)
                    searchResultList.add(new Gson().fromJson(jsonArray.get(i).toString(), SearchResult.class));

                callback.onSearchResult(result, query, searchResultList, pagination);
            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
                // Parse errors yield success=false with the exception message, and null list and
                // pagination.
                callback.onSearchResult(new ResultHolder(false, null, e.getLocalizedMessage()), query, null, null);
            }
        }
        else
        {
            // An upstream failure is forwarded as is, still carrying the query.
            callback.onSearchResult(result, query, null, null);
        }
    }

    // Current source line number followed by the line number of getLineNumber()
    public static String getLineTag()
    {
        // The first part is this statement's own line, taken from element 0 of a new Throwable's
        // stack trace.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    // Current source line number
    public static String getLineNumber()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
