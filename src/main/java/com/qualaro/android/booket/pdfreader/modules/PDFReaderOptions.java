/*
 * Fluent builder for how the reader opens a book: book token, search text, Read or Preview type,
 * and a start time. The getters substitute an empty search and Preview for null values.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class PDFReaderOptions implements Serializable {
    public enum Type {
        Read,
        Preview
    };

    private String bookToken;
    private String search;
    private Type type;

    private long startTime;

    public PDFReaderOptions setBookToken(String bookToken) {
        this.bookToken = bookToken;
        return this;
    }

    public PDFReaderOptions setSearch(String search) {
        this.search = search;
        return this;
    }

    public PDFReaderOptions setType(Type type) {
        this.type = type;
        return this;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getBookToken() {
        return bookToken;
    }

    public String getSearch() {
        return search == null ? "" : search;
    }

    public Type getType() {
        return type == null ? Type.Preview : type;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Compares token, type and search through the getters, so a null search equals an empty one
     * and a null type equals Preview; startTime plays no part.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof PDFReaderOptions)) return false;

        PDFReaderOptions that = (PDFReaderOptions) obj;
        return this.getBookToken().equals(that.getBookToken()) &&
                this.getType().equals(that.getType()) &&
                this.getSearch().equals(that.getSearch());
    }
}
