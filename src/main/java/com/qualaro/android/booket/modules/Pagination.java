/*
 * Serializable paging data: total count, current and last page, per-page count, from and to
 * positions, and neighbouring page URLs.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class Pagination implements Serializable {

    public int total;
    public int current_page;

    public int last_page;
    public int per_page;
    public int from;
    public int to;

    public String prev_page_url;

    public String next_page_url;

}
