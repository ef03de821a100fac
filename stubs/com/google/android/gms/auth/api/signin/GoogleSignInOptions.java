// Stand-in for Google Sign-In's options of Google Play services (not served by Maven Central): the requested fields are kept but nothing reads them on this host.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    String serverClientId;
    boolean email;

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.serverClientId = base.serverClientId;
            options.email = base.email;
        }

        public Builder requestIdToken(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            options.email = true;
            return this;
        }

        /**
         * Gives the same object on each call, unlike Play services, which builds a new one.
         */
        public GoogleSignInOptions build() {
            return options;
        }
    }
}
