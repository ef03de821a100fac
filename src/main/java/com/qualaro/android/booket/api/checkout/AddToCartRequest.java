/*
 * Posts an add-to-cart call and, when it returns, parses the response body as a Basket and passes
 * it to the listener together with the activity and book given at construction. Because the task
 * listens to itself, BaseTask's outcome arrives in onResult, which turns every success, failure or
 * parse error into a listener call.
 */
package com.qualaro.android.booket.api.checkout;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Basket;
import com.qualaro.android.booket.modules.book.Book;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

/**
 * Purpose: add a book to cart request
 */
public class AddToCartRequest extends BaseTask implements BaseTask.TaskListener {

    public interface AddToCartListener {
        void onResult(ResultHolder result, Basket basket, android.support.v7.app.AppCompatActivity activity, Book book);
    }

    /**
     * Receives the outcome; activity and book are stored only to be handed back unchanged.
     */
    AddToCartListener callback;
    android.support.v7.app.AppCompatActivity activity;
    Book book;

    public static String getTraceLocation(){
        // Element 0 of each stack trace is the frame that built the Throwable, so this yields this
        // method's own source line, a dash, then getLineNumber's own line, never the caller's.
        return (new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    public AddToCartRequest(AddToCartListener listener, android.support.v7.app.AppCompatActivity activity, Book book){
        callback = listener;
        this.activity = activity;
        this.book = book;

        url = "https://shop.example/api/shopping-cart/add";
        method = HttpMethod.Post;
        // Setting listener to this routes BaseTask's progress and result to the overrides below.
        this.listener = this;
    }

    @Override
    public void onProgress(int percentage) {

    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success) {
            try {
                Basket basket = new Gson().fromJson(result.message, Basket.class);
                callback.onResult(result, basket, activity, book);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                callback.onResult(new ResultHolder(false,null, e.getLocalizedMessage()), null, activity, book);
            }
        } else {
            callback.onResult(result, null, activity, book);
        }
    }

    public static String getLineNumber(){
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
