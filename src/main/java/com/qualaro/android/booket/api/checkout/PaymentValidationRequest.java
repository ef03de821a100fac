/*
 * Issues a GET to the payment validation endpoint and forwards the outcome to the listener
 * untouched.
 */
package com.qualaro.android.booket.api.checkout;

import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

/**
 * Purpose: payment validation request
 */
public class PaymentValidationRequest extends BaseTask implements BaseTask.TaskListener {

    public interface PaymentValidationListener {
        void onValidated(ResultHolder result);
    }

    PaymentValidationListener callback;

    public PaymentValidationRequest(PaymentValidationListener callback){
        this.callback = callback;

        url = "https://shop.example/api/shopping-cart/payment-validation";
        method = HttpMethod.Get;

        listener = this;
    }

    @Override
    public void onProgress(int i) {

    }

    @Override
    public void onResult(ResultHolder result) {
        // Both branches make the same call, so the listener itself must read result.success to
        // tell a passed validation from a failed one.
        if (result.success){
            callback.onValidated(result);
        } else {
            callback.onValidated(result);
        }
    }
}
