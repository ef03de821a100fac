/*
 * Serializable in-book search hit pairing a page index and preview text with the matched Word.
 */
package com.qualaro.android.booket.modules;

import com.qualaro.android.booket.pdfreader.modules.Word;

import java.io.Serializable;

public class SearchInBookResult implements Serializable {

    public int page_index;
    public String preview;
    public Word word;
}
