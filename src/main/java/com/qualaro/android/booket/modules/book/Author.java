/*
 * Serializable holder of an author's first and last name.
 */
package com.qualaro.android.booket.modules.book;

import java.io.Serializable;

public class Author implements Serializable {

    public String firstname;
    public String lastname;
}
