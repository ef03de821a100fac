/*
 * Serializable university with token and title; the constructor sets only the title.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class University implements Serializable {

    public String token;
    public String title;

    public University(String title) {
        this.title = title;
    }
}
