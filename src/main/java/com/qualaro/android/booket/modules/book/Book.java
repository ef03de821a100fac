/*
 * Serializable book record with text, ISBN, covers, authors, publisher, print, ebook and rent
 * prices, expiry times, last read page and related vitrines; getAuthor turns the authors list into
 * one display string.
 */
package com.qualaro.android.booket.modules.book;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.modules.vitrine.Vitrine;
import com.qualaro.android.booket.pdfreader.modules.EBook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book implements Serializable {

    public String token;
    public String title;
    public String description;
    public String text;

    public int pages_count;

    public List<String> keywords;

    public String isbn;
    public String isbnType;
    public int year;

    public FrontCover front_cover;
    public BackCover back_cover;

    public List<Author> authors = new ArrayList<Author>();

    public int discountedPrice = 30;

    public int print_price;
    public int nobat_chap;
    public String currency;
    public String publisher_title;

    public int price;

    public String file;

    public EBook e_book;

    public int ebook_price;
    public int rent_1_week_price;
    public int rent_3_price;
    public int rent_6_price;
    public int rent_12_price;

    public long expire_at;
    public long internal_expire_at;

    public boolean available_delay;
    public String available_message;

    public int last_read_page_index;

    public List<Vitrine> vitrines;

    /**
     * Returns the localized unknown label when authors is empty; otherwise joins each author's
     * first and last name, separated by a comma and space.
     */
    public String getAuthor() {
        if (authors.size() == 0)
            return MainApplication.appContext.getString(R.string.unknown);

        String author = "";
        for (Author a : authors)
            author += a.firstname + " " + a.lastname + ", ";

        // Drops the trailing comma and space: with authors A B and C D the loop builds "A B, C D,
        // " and the result is "A B, C D".
        return author.substring(0, author.length() - 2);
    }

}
