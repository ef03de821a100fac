/*
 * Sends a PUT to the checkout coupon endpoint and reports the resulting Basket, parsed with Gson
 * from the response body, through onCouponChecked. A failed request passes its result on with a
 * null basket. A parse error, or an exception thrown by the listener, is logged and replaced with
 * a failed result carrying the exception's localized message.
 */
package com.qualaro.android.booket.api.checkout;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.modules.Basket;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

/**
 * Purpose: cart coupon request
 */
public class CheckoutCouponRequest extends BaseTask implements BaseTask.TaskListener {

    public interface CheckoutCouponListener {
        void onCouponChecked(ResultHolder result, Basket basket);
    }

    CheckoutCouponListener callback;

    /**
     * Both parts come from stack element 0, so the result is built from this class's own source
     * lines, not the caller's.
     */
    public static String getTraceLocation(){
        return (new Throwable().getStackTrace()[0].getLineNumber()) + "-" + getLineNumber();
    }

    public CheckoutCouponRequest(CheckoutCouponListener callback){
        this.callback = callback;

        url = "https://shop.example/api/shopping-cart/checkout-coupon";
        // The coupon endpoint is called with PUT.
        method = HttpMethod.Put;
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
                callback.onCouponChecked(result, basket);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                callback.onCouponChecked(new ResultHolder(false,null, e.getLocalizedMessage()), null);
            }
        } else {
            callback.onCouponChecked(result, null);
        }
    }

    public static String getLineNumber(){
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
