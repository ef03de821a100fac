/*
 * Plain holder, not Serializable unlike the other model classes here, for one surprise item: a
 * type string next to the TYPE_ constants, optional book, url, notification and CCB list fields,
 * and ratio and dir values.
 */
package com.qualaro.android.booket.modules;

import com.qualaro.android.booket.modules.book.Book;

import java.util.List;

public class BooketSurprise {

    public static final String TYPE_DEFAULT = "default";
    public static final String TYPE_BOOK = "book";
    public static final String TYPE_URL = "url";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_CCB_LIST = "ccb";


    public float ratio;
    public String dir;
    public Book book;
    public String url;
    public BNotification notification;
    public String type;

    public List<CCB> ccbList;


}
