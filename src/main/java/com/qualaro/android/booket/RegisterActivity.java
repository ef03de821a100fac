package com.qualaro.android.booket;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Account screen (register gate, sign up, login, password, logout, profile, forced update,
 * maintenance), chosen by the int extra "type". For now a plain screen.
 */
public class RegisterActivity extends AppCompatActivity {

    int type;

    // Tag built from the source line numbers of this method and lineNumber()
    public static String lineTag() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + lineNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 0);
    }

    public static String lineNumber() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }
}
