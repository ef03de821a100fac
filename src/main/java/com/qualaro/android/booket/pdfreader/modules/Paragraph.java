/*
 * Paragraph element holding its words and a direction string; getBoundary wraps the inherited
 * four-value boundary, which must be set.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Paragraph extends Element implements Serializable {
    public List<Word> words = new ArrayList<Word>();
    public String dir;

    public Rectangle getBoundary() {
        return new Rectangle(boundary);
    }
}
