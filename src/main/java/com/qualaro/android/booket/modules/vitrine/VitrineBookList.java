/*
 * Section carrying a list of books, which starts as an empty list rather than null so it can be
 * added to at once.
 */
package com.qualaro.android.booket.modules.vitrine;

import com.qualaro.android.booket.modules.book.Book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VitrineBookList extends Vitrine implements Serializable {

    public List<Book> books = new ArrayList<Book>();

}
