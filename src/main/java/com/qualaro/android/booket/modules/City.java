/*
 * Serializable city with token, province id and title; the constructor sets only the title.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class City implements Serializable {

    public String token;
    public String province_id;
    public String title;

    public City(String title) {
        this.title = title;
    }
}
