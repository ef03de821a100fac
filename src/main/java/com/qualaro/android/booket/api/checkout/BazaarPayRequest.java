/*
 * Sends a payment call and, on success, copies bazaar_credit from the response into the saved
 * Account before notifying the listener. The listener gets only the raw result in every branch, so
 * any new credit must be read back from AppDataManager.
 */
package com.qualaro.android.booket.api.checkout;

import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;

import org.json.JSONObject;

/**
 * Purpose: bazaar payment request
 */
public class BazaarPayRequest extends BaseTask implements BaseTask.TaskListener {

    public interface BazaarPayListener {
        void onPaid(ResultHolder result);
    }

    BazaarPayListener callback;

    public BazaarPayRequest(BazaarPayListener callback){
        this.callback = callback;

        url = "https://shop.example/api/shopping-cart/bazaar/pay";
        method = HttpMethod.Post;

        listener = this;
    }

    @Override
    public void onProgress(int i) {

    }

    @Override
    public void onResult(final ResultHolder result) {
        if (result.success) {
            try {
                // If this key is missing or not an integer, the account is left as is and the
                // catch still reports the original successful result.
                int bazaar_credit = new JSONObject(result.message).getInt("bazaar_credit");
                Account account = AppDataManager.getInstance().getAccount();
                account.bazaar_credit = bazaar_credit;
                AppDataManager.getInstance().saveAccount(account);
                callback.onPaid(result);
            } catch (Exception e) {
                callback.onPaid(result);
            }
        } else {
            callback.onPaid(result);
        }
    }
}
