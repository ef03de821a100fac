/*
 * Serializable degree with token and title; the constructor sets only the title.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class Degree implements Serializable {

    public String token;
    public String title;

    public Degree(String title) {
        this.title = title;
    }

}
