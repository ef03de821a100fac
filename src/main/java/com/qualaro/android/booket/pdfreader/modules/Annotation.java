/*
 * Holds one reader annotation: its page index, timestamps, type, text, colour, selection geometry
 * in properties and the owning book token, all kept together as one Serializable object.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class Annotation implements Serializable {
    public String token;
    public int page_index;
    public long created_at;
    public long updated_at;
    public long deleted_at;
    public String type;
    public String text;
    public String color;

    public AnnotationProperties properties;

    public String bookToken;

    public Annotation(){}

    /**
     * Leaves token, page index, timestamps and bookToken at their defaults for the caller to fill
     * in.
     */
    public Annotation(String type, String text, String color, AnnotationProperties properties) {
        this.type = type;
        this.text = text;
        this.color = color;
        this.properties = properties;
    }
}
