// Stand-in for Google Sign-In of Google Play services (not served by Maven Central): there is no Google account on this host, so getLastSignedInAccount returns null unless a test gave it one.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    /**
     * Activity and options are ignored here, unlike Play services.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    /** Stand-in only: the account that the next sign-in yields (null: none). */
    public static void setStandInAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
    }
}
