// Stand-in for the client of Cafe Bazaar's in-app billing service (absent on this host): it answers unpaid.
package com.qualaro.android.booket.utilities.bazaarbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup succeeds; inventories list each SKU asked about as a product titled by the SKU, and own only
 * the purchases a test added; a purchase
 * flow fails with no purchase; consuming removes the purchase. Callbacks come on the main thread
 * after the call returns, and none comes after dispose().
 */
public class BazaarBillingHelper {

    public interface SetupListener {
        void onSetupFinished(BazaarResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BazaarResult result, BazaarInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BazaarPurchase purchase, BazaarResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BazaarResult result, BazaarPurchase purchase);
    }

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;

    private static final List<BazaarPurchase> purchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public BazaarBillingHelper(Context context, String base64Key) {
    }

    /**
     * For tests only: makes the next inventory queries report this purchase as owned.
     */
    public static void addPurchaseForTest(BazaarPurchase purchase) {
        synchronized (purchases) {
            purchases.add(purchase);
        }
    }

    public void startSetup(final SetupListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BazaarResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
        final BazaarInventory inventory = new BazaarInventory();
        for (int i = 0; querySkuDetails && i < skus.size(); i++)
            inventory.products.put(skus.get(i), new BazaarProduct(skus.get(i), skus.get(i), ""));
        synchronized (purchases) {
            for (BazaarPurchase purchase : purchases)
                inventory.addPurchase(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BazaarResult(RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnPurchaseFinishedListener listener, String payload) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BazaarResult(RESULT_USER_CANCELED, "No billing service on this device."), null);
            }
        });
    }

    public void consumeAsync(final BazaarPurchase purchase, final PurchaseListener listener) {
        synchronized (purchases) {
            purchases.remove(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(purchase, new BazaarResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    /**
     * No purchase flow is ever started, so no result is ours.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed)
                    callback.run();
            }
        });
    }
}
