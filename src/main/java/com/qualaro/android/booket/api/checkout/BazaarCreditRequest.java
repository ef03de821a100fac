/*
 * After a credit purchase call, reads bazaar_credit from the response, writes it into the stored
 * Account through AppDataManager, and reports it to the listener with the billing object given at
 * construction. In every branch the listener gets a credit value: the new one when parsing
 * succeeds, otherwise the one already saved.
 */
package com.qualaro.android.booket.api.checkout;

import com.qualaro.android.booket.modules.Account;
import com.qualaro.android.booket.utilities.AppDataManager;
import com.qualaro.android.booket.utilities.BaseTask;
import com.qualaro.android.booket.utilities.ResultHolder;
import com.qualaro.android.booket.utilities.bazaarbilling.BazaarPurchase;

import org.json.JSONObject;

/**
 * Purpose: buy bazaar credit request
 */
public class BazaarCreditRequest extends BaseTask implements BaseTask.TaskListener {

    public interface BazaarCreditListener {
        void onCreditBought(ResultHolder result, BazaarPurchase billing, int credit);
    }

    BazaarPurchase billing;
    BazaarCreditListener callback;


    /**
     * billing is kept only to be handed back in the callback.
     */
    public BazaarCreditRequest(BazaarPurchase billing, BazaarCreditListener callback){
        this.billing = billing;
        this.callback = callback;

        url = "https://shop.example/api/shopping-cart/bazaar/buy-credit";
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
                // The account is saved before the callback, so a listener reading AppDataManager
                // sees the new credit.
                int bazaar_credit = new JSONObject(result.message).getInt("bazaar_credit");
                Account account = AppDataManager.getInstance().getAccount();
                account.bazaar_credit = bazaar_credit;
                AppDataManager.getInstance().saveAccount(account);
                callback.onCreditBought(result, billing, bazaar_credit);
            } catch (Exception e) {
                // A body without an integer bazaar_credit still reports the original result, whose
                // success flag is true, with the previously stored credit.
                callback.onCreditBought(result, billing, AppDataManager.getInstance().getAccount().bazaar_credit);
            }
        } else {
            callback.onCreditBought(result, billing, AppDataManager.getInstance().getAccount().bazaar_credit);
        }
    }
}
