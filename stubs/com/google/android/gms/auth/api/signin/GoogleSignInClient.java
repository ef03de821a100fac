// Stand-in for Google Sign-In's client of Google Play services (not served by Maven Central): its sign-in intent names Google's sign-in action, which nothing on this host answers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
