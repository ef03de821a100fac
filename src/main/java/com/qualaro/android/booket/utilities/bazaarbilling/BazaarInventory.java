package com.qualaro.android.booket.utilities.bazaarbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * Products and purchases by sku, as returned by an inventory query.
 */
public class BazaarInventory {

    /**
     * Package-private so the billing code in this package can fill the maps.
     */
    Map<String, BazaarProduct> products = new HashMap<>();
    Map<String, BazaarPurchase> purchases = new HashMap<>();

    /**
     * Null when the sku was not returned.
     */
    public BazaarProduct getProduct(String sku) {
        return products.get(sku);
    }

    /**
     * Null when the sku is not owned.
     */
    public BazaarPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(BazaarPurchase purchase) {
        // A second purchase of the same sku replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }
}
