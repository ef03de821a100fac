/*
 * Stores an annotation's text selection as start and end paragraph/word indices plus a list of
 * scale points, and checks that geometry against a page's paragraphs before it is used.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnnotationProperties implements Serializable {

    public Selection start;
    public Selection end;
    public List<ScalePoint> points = new ArrayList<>();

    public AnnotationProperties() {
        start = new Selection();
        end = new Selection();
    }

    public AnnotationProperties(Selection start, Selection end) {
        this.start = start;
        this.end = end;
    }

    /**
     * For highlight and underline, both paragraph indices must fall inside page.paragraphs, both
     * word indices inside their paragraph's word list, start must not come after end, and exactly
     * two points are needed; e.g. start (1,3) with end (1,2) fails on order. Shape needs exactly
     * one point, and any other type passes.
     */
    public boolean isValid(EBookPage page, String type) {
        if (type.equals("highlight") || type.equals("underline")) {
            return start.paragraph <= end.paragraph
                    && start.paragraph >= 0
                    && end.paragraph < page.paragraphs.size()
                    && page.paragraphs.get(start.paragraph).words != null
                    && page.paragraphs.get(end.paragraph).words != null
                    && start.word >= 0
                    && start.word < page.paragraphs.get(start.paragraph).words.size()
                    && end.word >= 0
                    && end.word < page.paragraphs.get(end.paragraph).words.size()
                    && (start.paragraph != end.paragraph || (start.paragraph == end.paragraph && start.word <= end.word))
                    && points.size() == 2;
        }

        if (type.equals("shape")) return points.size() == 1;

        return true;
    }

    /**
     * Inner non-static class, so each instance is created through an enclosing
     * AnnotationProperties, as the no-argument constructor does.
     */
    public class Selection implements Serializable {
        public int paragraph;
        public int word;
    }
}
