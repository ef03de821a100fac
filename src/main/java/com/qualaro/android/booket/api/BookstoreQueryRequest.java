/*
 * Runs a bookstore query over GET and returns one page of books together with its paging data.
 * onResult reads the same JSON body twice: Gson maps the top-level fields onto Pagination, and
 * org.json extracts "data" and turns each entry into a Book. The caller gets exactly one
 * onQueryResult, with null books and pagination on failure. The request targets a fixed URL.
 */
package com.qualaro.android.booket.api;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Pagination;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookstoreQueryRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface QueryCallback
    {
        void onQueryResult(ResultHolder result, List<Book> books, Pagination pagination);
    }

    /**
     * Receives the parsed page; it is assigned in the constructor only.
     */
    QueryCallback callback;

    public BookstoreQueryRequest(QueryCallback callback)
    {
        this.callback = callback;
        this.url = "https://store.example/api/bookstore/query";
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
                Log.d("++++++++++++++","+++++++++++++++++++++++");
                // Pagination is read from the top level of the response, so its fields must sit
                // beside "data" rather than inside it.
                Pagination pagination = new Gson().fromJson(result.message, Pagination.class);

                List<Book> books = new ArrayList<>();


                // "data" is first read as text and then parsed as an array, so a missing key or a
                // non-array value throws and is handled by the catch below.
                JSONArray jsonArray = new JSONArray(new JSONObject(result.message).getString("data"));
                for(int i=0;i<jsonArray.length();i++)
                    books.add(new Gson().fromJson(jsonArray.get(i).toString(), Book.class));

                // Logs the whole list's toString after parsing, which means every book is rendered
                // on every successful query.
                Log.d("++++++++++++++",String.valueOf(books));


                callback.onQueryResult(result, books, pagination);
            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
                // Parse failures reach the caller as success=false with the exception text, never
                // as an empty list.
                callback.onQueryResult(new ResultHolder(false, null, e.getLocalizedMessage()), null, null);
            }
        }
        else
        {
            callback.onQueryResult(result, null, null);
        }
    }

    // Current source line number followed by the line number of getLineNumber()
    public static String getLineTag()
    {
        // Combines this statement's own source line with the line reported inside getLineNumber,
        // joined by a hyphen.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    // Current source line number
    public static String getLineNumber()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
