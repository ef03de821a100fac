/*
 * Serializable search hit carrying preview snippets, the matched Book in data, and a float score.
 */
package com.qualaro.android.booket.modules;

import com.qualaro.android.booket.modules.book.Book;

import java.io.Serializable;

public class SearchResult implements Serializable{

    public String[] previews;
    public Book data;
    public float score;
}
