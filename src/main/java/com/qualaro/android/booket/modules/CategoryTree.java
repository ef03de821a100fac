/*
 * Serializable category node linked up through parent and down through children; style starts as a
 * default CategoryTreeStyle, with a books count and url.
 */
package com.qualaro.android.booket.modules;

import java.io.Serializable;
import java.util.List;

public class CategoryTree implements Serializable {

    public String token;

    public CategoryTreeStyle style = new CategoryTreeStyle();
    public String title;
    public String type;

    public int books_count;

    public CategoryTree parent;
    public List<CategoryTree> children;
    public String url;
}
