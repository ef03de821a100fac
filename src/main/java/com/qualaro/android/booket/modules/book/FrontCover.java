/*
 * Serializable set of front cover image strings: thumbnail, medium, large, medium_rounded and
 * medium_trans variants.
 */
package com.qualaro.android.booket.modules.book;

import java.io.Serializable;

public class FrontCover implements Serializable {


    public String thumbnail;
    public String medium;
    public String large;
    public String medium_rounded;
    public String medium_trans;

}
