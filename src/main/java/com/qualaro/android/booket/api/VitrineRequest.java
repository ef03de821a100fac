/*
 * Fetches a showcase listing over GET and converts the reply, a bare JSON array, into typed
 * Vitrine sections. Each element's "type" picks VitrineBookList, VitrineBanner or VitrineHeader,
 * and other types are skipped. The callback signature has a Book slot, but this class always
 * passes null there and reports only the section list.
 */
package com.qualaro.android.booket.api;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.modules.vitrine.Vitrine;
import com.qualaro.android.booket.modules.vitrine.VitrineBanner;
import com.qualaro.android.booket.modules.vitrine.VitrineBookList;
import com.qualaro.android.booket.modules.vitrine.VitrineHeader;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VitrineRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface VitrineCallback
    {
        void onVitrineResult(ResultHolder result, Book book, List<Vitrine> vitrines);
    }

    VitrineCallback callback;

    public VitrineRequest(VitrineCallback callback)
    {
        this.callback = callback;
        this.url = "https://store.example/api/books/vitrine{book_token}";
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
                List<Vitrine> vitrines = new ArrayList<>();
                // The body is expected to be the array itself rather than an object wrapping it.
                JSONArray jsonArray = new JSONArray(result.message);
                // Reading element 0 for the log throws on an empty array, so an empty reply is
                // reported as a parse failure rather than as an empty list.
                Log.d("//////////",String.valueOf(jsonArray.get(0)));
                for(int i=0;i<jsonArray.length();i++)
                {
                    // The element is re-serialised and parsed only to read "type", and a missing
                    // "type" throws.
                    String type = (new JSONObject(jsonArray.get(i).toString())).getString("type");
                    if(type.equals("books"))
                        vitrines.add(new Gson().fromJson(jsonArray.get(i).toString(), VitrineBookList.class));
                    if(type.equals("baner"))
                        vitrines.add(new Gson().fromJson(jsonArray.get(i).toString(), VitrineBanner.class));
                    if(type.equals("header"))
                        vitrines.add(0,new Gson().fromJson(jsonArray.get(i).toString(), VitrineHeader.class));
                }

                // The Book argument is always null on this path.
                callback.onVitrineResult(result, null, vitrines);

            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
                // The exception's text travels in a failed ResultHolder, with null book and list.
                callback.onVitrineResult(new ResultHolder(false, null, e.getLocalizedMessage()), null, null);
            }
        }
        else
        {
            callback.onVitrineResult(result, null, null);
        }
    }
}
