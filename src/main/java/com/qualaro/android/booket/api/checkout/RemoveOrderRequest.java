/*
 * Posts a remove-order call and parses the returned body as the updated Basket, which goes to
 * onRemoved with the activity given at construction. A failed request passes its result through
 * with a null basket. A parse error, or an exception from the listener, is logged to Crashlytics
 * and reported as a failed result built from the exception's localized message.
 */
package com.qualaro.android.booket.api.checkout;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Basket;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

/**
 * Purpose: remove cart order request
 */
public class RemoveOrderRequest extends BaseTask implements BaseTask.TaskListener {

    public interface RemoveOrderListener {
        void onRemoved(ResultHolder result, android.support.v7.app.AppCompatActivity activity, Basket basket);
    }

    RemoveOrderListener callback;
    /**
     * Held only to be passed back to the listener.
     */
    android.support.v7.app.AppCompatActivity activity;

    public static String getTraceLocation(){
        return (new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    public RemoveOrderRequest(RemoveOrderListener callback, android.support.v7.app.AppCompatActivity activity){
        this.callback = callback;
        this.activity = activity;

        // The {order_token} segment is part of the stored string as written.
        url = "https://shop.example/api/shopping-cart/remove{order_token}";
        method = HttpMethod.Post;

        listener = this;
    }

    @Override
    public void onProgress(int i) {

    }

    @Override
    public void onResult(ResultHolder result) {
        if (result.success){
            try {
                Basket basket = new Gson().fromJson(result.message, Basket.class);
                callback.onRemoved(result, activity, basket);
            } catch (Exception e) {
                // The activity is still passed on failure so the listener can act on the same
                // screen.
                Crashlytics.logException(e);
                e.printStackTrace();
                callback.onRemoved(new ResultHolder(false,null, e.getLocalizedMessage()), activity,null);
            }
        } else {
            callback.onRemoved(result, activity,null);
        }
    }

    /**
     * Stack element 0 is this method's own frame, so it returns the source line of this statement
     * and ignores who called it.
     */
    public static String getLineNumber(){
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
