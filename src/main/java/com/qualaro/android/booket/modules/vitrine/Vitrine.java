/*
 * Serializable base for storefront sections holding title, type and url; four subclasses add their
 * own fields, and the TYPE_ constants list the type strings.
 */
package com.qualaro.android.booket.modules.vitrine;

import java.io.Serializable;

public class Vitrine implements Serializable {

    public static final String TYPE_BANER = "baner";
    public static final String TYPE_HEADER = "header";
    public static final String TYPE_BOOKS = "books";
    public static final String TYPE_MOVIE = "movie";

    public String title;
    public String type;
    public String url;

}
