package com.qualaro.android.booket;

import android.support.v7.app.AppCompatActivity;

/**
 * Each static method builds its tag from a new Throwable, whose stack frame 0 is that method
 * itself.
 */
public class ShetabActivity extends AppCompatActivity {

    // Tag built from the source line numbers of this method and lineNumber()
    public static String getLocation() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    public static String lineNumber() {
        // Frame 0 is this method, so this is the line of this return.
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
