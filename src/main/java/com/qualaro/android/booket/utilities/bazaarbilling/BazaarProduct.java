/*
 * Holds a sku with its title and description, set once by the constructor and read back through
 * getters.
 */
package com.qualaro.android.booket.utilities.bazaarbilling;

/**
 * A product (sku) offered through Bazaar billing.
 */
public class BazaarProduct {

    String sku;
    String title;
    String description;

    public BazaarProduct(String sku, String title, String description) {
        this.sku = sku;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
