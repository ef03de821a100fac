/*
 * Table-of-contents entry with a page number and title; children nest entries to any depth.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;
import java.util.List;

public class TableOfContent implements Serializable {

    public int page;
    public String title;
    public List<TableOfContent> children;
}
