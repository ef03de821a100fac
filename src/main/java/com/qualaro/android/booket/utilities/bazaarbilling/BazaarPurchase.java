/*
 * Holds a purchase's package name, sku and token as given to the constructor;
 * BazaarInventory.addPurchase files it under getSku, so a later purchase of the same sku replaces
 * the earlier one.
 */
package com.qualaro.android.booket.utilities.bazaarbilling;

/**
 * A purchase of a product, as Bazaar reports it.
 */
public class BazaarPurchase {

    String packageName;
    String sku;
    String token;

    public BazaarPurchase(String packageName, String sku, String token) {
        this.packageName = packageName;
        this.sku = sku;
        this.token = token;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
