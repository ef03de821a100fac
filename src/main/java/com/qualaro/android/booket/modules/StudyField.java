/*
 * Serializable study field with token and title; the constructor sets only the title.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class StudyField implements Serializable {


    public String token;
    public String title;


    public StudyField(String title) {
        this.title = title;
    }
}
