/*
 * Searches inside a single book over GET and returns matches with paging data, echoing the
 * original query back to the caller. onResult maps the top level onto Pagination with Gson, turns
 * the "data" array into SearchInBookResult objects, and passes the result list to the
 * PDFReaderManager singleton. Every path calls onSearchInBookResult once, and the list and
 * pagination are null on failure.
 */
package com.qualaro.android.booket.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.modules.SearchInBookResult;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchInBookRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface SearchInBookCallback
    {
        void onSearchInBookResult(ResultHolder result, String query, List<SearchInBookResult> searchInBookResultList, Pagination pagination);
    }

    SearchInBookCallback callback;
    /**
     * Not sent by this class; it is only handed back in every callback so the caller can match a
     * reply to the query that produced it.
     */
    String query;

    public SearchInBookRequest(SearchInBookCallback callback, String query)
    {
        this.callback = callback;
        this.query = query;
        this.url = "https://store.example/api/book/search{book_token}";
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
                // Paging fields come from the top level of the same body that holds "data".
                Pagination pagination = new Gson().fromJson(result.message, Pagination.class);

                List<SearchInBookResult> searchInBookResultList = new ArrayList<>();


                JSONArray jsonArray = new JSONObject(result.message).getJSONArray("data");
                // The manager is given the list while it is still empty; the loop below then adds
                // items to that same list object.
                PDFReaderManager.getInstance().setSearchResults(searchInBookResultList);
                for(int i=0;i<jsonArray.length();i++)
                    searchInBookResultList.add(new Gson().fromJson(jsonArray.get(i).toString(), SearchInBookResult.class));

                callback.onSearchInBookResult(result, query, searchInBookResultList, pagination);
            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
                // A parse failure still reports the query, with a failed ResultHolder carrying the
                // exception text and null list and pagination.
                callback.onSearchInBookResult(new ResultHolder(false, null, e.getLocalizedMessage()), query, null, null);
            }
        }
        else
        {
            callback.onSearchInBookResult(result, query, null, null);
        }
    }

    // Current source line number followed by the line number of getLineNumber()
    public static String getLineTag()
    {
        // Builds a tag from this statement's source line and the line returned by getLineNumber,
        // separated by a hyphen.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    // Current source line number
    public static String getLineNumber()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
