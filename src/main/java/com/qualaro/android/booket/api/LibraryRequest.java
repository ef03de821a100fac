/*
 * Loads the user's library over GET and builds a Book list, with each expiry converted into
 * device-clock milliseconds. onResult parses "current_time" and the "data" array; each entry
 * contributes its nested "book" object plus optional "expire_at" and "password" fields. The
 * parsing sits in an anonymous Runnable whose run() is called directly, so it executes on whatever
 * thread invoked onResult. The callback itself is handed to MainApplication.postToMainThread, on
 * both success and parse failure. A failed request skips posting and calls the callback directly.
 */
package com.qualaro.android.booket.api;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface LibraryCallback
    {
        void onLibraryResult(ResultHolder result, List<Book> library);
    }

    LibraryCallback callback;

    public LibraryRequest(final LibraryCallback callback)
    {
        this.callback = callback;
        this.url = "https://store.example/api/library";
        this.method = HttpMethod.Get;
        this.listener = this;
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
            // Calling run() on this Runnable executes it immediately and inline; no other thread
            // is involved.
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(result.message);
                        // The server's notion of now, used to turn absolute expiry times into
                        // offsets that do not depend on the device clock being correct.
                        final long currentTime = jsonObject.getLong("current_time");
                        final List<Book> library = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for(int i=0;i<jsonArray.length();i++)
                        {
                            // Only the nested "book" object is mapped onto Book; the sibling keys
                            // of each entry are applied by hand below.
                            Book book = new Gson().fromJson((jsonArray.getJSONObject(i)).getJSONObject("book").toString(), Book.class);
                            // org.json's getString yields the text "null" for a JSON null, so this
                            // test treats an absent key and an explicit null alike.
                            if (jsonArray.getJSONObject(i).has("expire_at") && !jsonArray.getJSONObject(i).getString("expire_at").equals("null"))
                            {
                                long expire = (jsonArray.getJSONObject(i)).getLong("expire_at");
                                long delta = expire - currentTime;
                                // For example, current_time=1000 and expire_at=4600 give
                                // delta=3600, so expiry becomes device now plus 3600; the sum only
                                // lines up with System.currentTimeMillis if the server sends
                                // milliseconds.
                                book.expire_at = System.currentTimeMillis() + delta;
                            }
                            else
                                book.expire_at = -1;

                            if (jsonArray.getJSONObject(i).has("password"))
                                book.isbnType = (jsonArray.getJSONObject(i)).getString("password");

                            library.add(book);
                        }

                        // Only the finished list is delivered; an exception partway through the
                        // loop discards every book parsed so far.
                        MainApplication.postToMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onLibraryResult(result, library);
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
                                // The caught exception's message becomes the failure text, with a
                                // null library.
                                callback.onLibraryResult(new ResultHolder(false, null, e.getLocalizedMessage()), null);
                            }
                        });

                    }
                }
            }.run();

        }
        else
            callback.onLibraryResult(result, null);
    }

    // Current source line number followed by the line number of getLineNumber()
    public static String getLineTag()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    // Current source line number
    public static String getLineNumber()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
