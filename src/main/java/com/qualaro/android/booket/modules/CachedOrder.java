/*
 * Serializable pair of a book token and an order type, with a no-argument constructor alongside
 * the two-argument one.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class CachedOrder implements Serializable {


    public CachedOrder(String book_token, String type) {
        this.book_token = book_token;
        this.type = type;
    }

    public CachedOrder() {
    }


    public String book_token;
    public String type;
}
