/*
 * Works as a pass-through screen with no layout of its own: it turns an incoming URI into a target
 * intent through UriIntentHelper, starts it if one resolves, and then always finishes. onCreate
 * and onNewIntent both go through handleIntent.
 */
package com.qualaro.android.booket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.qualaro.android.booket.utilities.UriIntentHelper;

public class LinkActivity extends AppCompatActivity {

    // Returns the source line numbers of the calls, for diagnostics
    public static String logLocation() {
        // The two line numbers come from new Throwable stack traces and are joined as "N-M".
        String location = String.valueOf(new Throwable().getStackTrace()[0].getLineNumber()) + "-" + logLine();
        return location;
    }

    public static String logLine() {
        return String.valueOf(new Throwable().getStackTrace()[0].getLineNumber());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handling the new intent here covers the case where an existing instance is reused
        // instead of created again.
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        // Any exception while resolving is logged to Crashlytics and does not stop the activity
        // from finishing.
        try {
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    // the user is trying to open an uri that belongs to us
                    Intent target = UriIntentHelper.resolveUriIntent(this, data);
                    if (target != null)
                        startActivity(target);
                }
            }
            // Stores the handled intent so that later getIntent calls return it.
            setIntent(intent);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // Sits outside the try block, so the activity closes whether or not a target was found or
        // an exception was thrown.
        finish();
    }
}
