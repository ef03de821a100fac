/*
 * Serializable basket line linking a book token and purchase type to prices, currency, timestamps,
 * its own token and the full Book; the two-argument constructor fills only book_token and type.
 */
package com.qualaro.android.booket.modules;

import com.qualaro.android.booket.modules.book.Book;

import java.io.Serializable;

public class Order implements Serializable {

    public String book_token;
    public String type;

    public int price;
    public String currency;
    public int original_price;
    public String created_at;
    public String updated_at;
    public String token;

    public Book book;

    public Order(String book_token, String type) {
        this.book_token = book_token;
        this.type = type;
    }

    public Order() {
    }
}
