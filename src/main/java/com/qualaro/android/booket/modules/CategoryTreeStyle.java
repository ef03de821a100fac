/*
 * Display colors and icon for a category; both colors default to white, #ffffff.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;

public class CategoryTreeStyle implements Serializable {

    public String first_color = "#ffffff";
    public String second_color = "#ffffff";
    public String icon;
}
