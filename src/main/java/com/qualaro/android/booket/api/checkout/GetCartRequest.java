/*
 * Fetches the cart with a GET and delivers a Basket parsed from the response body through
 * onBasketLoaded. On success the parse runs inside a Runnable whose run() is called directly, so
 * it happens on the thread that delivered the result; the listener call is then posted to the main
 * thread through MainApplication.postToMainThread. A failed request skips that hop and calls the
 * listener straight away on the current thread.
 */
package com.qualaro.android.booket.api.checkout;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.modules.Basket;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

/**
 * Purpose: get cart request
 */
public class GetCartRequest extends BaseTask implements BaseTask.TaskListener {

    public interface GetCartListener {
        void onBasketLoaded(ResultHolder result, Basket basket);
    }

    GetCartListener callback;

    public static String getTraceLocation(){
        return (new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    public GetCartRequest(GetCartListener listener){
        callback = listener;

        url = "https://shop.example/api/shopping-cart";
        method = HttpMethod.Get;
        this.listener = this;
    }


    @Override
    public void onProgress(int i) {

    }

    @Override
    public void onResult(final ResultHolder result) {
        if (result.success) {
            // run() is invoked directly rather than handed to an executor, so no new thread is
            // started here.
            new Runnable() {
                @Override
                public void run() {
                    try {
                        final Basket basket = new Gson().fromJson(result.message, Basket.class);
                        // basket must be final to be captured by this inner Runnable, which runs
                        // later on the main thread.
                        MainApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBasketLoaded(result, basket);
                            }
                        });
                    } catch (final Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        MainApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBasketLoaded(new ResultHolder(false,null, e.getLocalizedMessage()), null);
                            }
                        });
                    }
                }
            }.run();
        } else {
            // Not posted, so this callback runs on whatever thread BaseTask used for onResult.
            callback.onBasketLoaded(result, null);
        }
    }

    public static String getLineNumber(){
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
