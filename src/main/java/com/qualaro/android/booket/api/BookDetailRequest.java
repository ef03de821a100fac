/*
 * Fetches a book's detail with a GET task and turns the JSON reply into a Book plus an ordered
 * list of showcase sections for BookDetailCallback. The constructor registers this object as its
 * own BaseTask listener, so the outcome arrives in onResult. That method parses the same message
 * twice: once with Gson for the Book and once with org.json for the "vitrines" array. Every path
 * ends in exactly one onBookDetail call, and the book and list are null whenever the request or
 * the parsing failed.
 */
package com.qualaro.android.booket.api;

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

public class BookDetailRequest extends BaseTask implements BaseTask.TaskListener
{
    public interface BookDetailCallback
    {
        void onBookDetail(ResultHolder result, Book book, List<Vitrine> vitrines);
    }

    /**
     * Receiver of the single result for this request; it is set once in the constructor and never
     * replaced.
     */
    BookDetailCallback callback;

    public BookDetailRequest(BookDetailCallback callback)
    {
        this.callback = callback;
        this.url = "https://store.example/api/books{book_token}";
        this.method = HttpMethod.Get;
        // Self-registration is what routes BaseTask's progress and result notifications back into
        // this class.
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
                // Gson maps the whole top-level object onto Book and ignores keys that Book has no
                // field for, such as the vitrines array handled below.
                Book book = new Gson().fromJson(result.message, Book.class);

                List<Vitrine> vitrines = new ArrayList<>();
                JSONArray jsonArray = new JSONObject(result.message).getJSONArray("vitrines");
                for(int i=0;i<jsonArray.length();i++)
                {
                    // Each element is re-serialised and parsed again just to read its "type",
                    // which selects the Vitrine subclass; an element whose type matches none of
                    // the three strings is silently dropped.
                    String type = (new JSONObject(jsonArray.get(i).toString())).getString("type");
                    if(type.equals("books"))
                        vitrines.add(new Gson().fromJson(jsonArray.get(i).toString(), VitrineBookList.class));
                    if(type.equals("baner"))
                        vitrines.add(new Gson().fromJson(jsonArray.get(i).toString(), VitrineBanner.class));
                    // Headers are inserted at index 0 rather than appended, so for types [books,
                    // header, baner] the list becomes [header, books, baner]; with two headers,
                    // the later one ends up first.
                    if(type.equals("header"))
                        vitrines.add(0,new Gson().fromJson(jsonArray.get(i).toString(), VitrineHeader.class));
                }

                callback.onBookDetail(result, book, vitrines);

            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
                // Any parse error, such as a missing "vitrines" or "type" key, is logged and then
                // reported as a failed ResultHolder carrying the exception text, so the caller
                // never receives a partial list.
                callback.onBookDetail(new ResultHolder(false, null, e.getLocalizedMessage()), null, null);
            }
        }
        else
        {
            callback.onBookDetail(result, null, null);
        }
    }

    // Current source line number followed by the line number of getLineNumber()
    public static String getLineTag()
    {
        // Element 0 of a freshly built Throwable's stack trace is the frame that created it, so
        // the first part is this statement's own source line.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    // Current source line number
    public static String getLineNumber()
    {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
