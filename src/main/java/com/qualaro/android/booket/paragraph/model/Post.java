package com.qualaro.android.booket.paragraph.model;

import com.qualaro.android.booket.modules.Account;

/**
 * A paragraph post on a book.
 */
public class Post {

    /**
     * This may be null, in which case PostAdapter shows an empty name.
     */
    public Account author;
    public String body;
    public int likeCount;
    public boolean liked;
    public String postToken;
    public int commentCount;
}
