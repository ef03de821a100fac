/*
 * Book-level data: identifiers, direction, status and version strings, the page list and a nested
 * table of contents; pages_count is kept as a string.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EBook implements Serializable {
    public String token;
    public String pp;
    public String dir;
    public String pages_count;
    public String version;
    public String status;
    public List<EBookPage> pages = new ArrayList<>();
    public List<TableOfContent> toc;
}
