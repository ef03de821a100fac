// Stand-in for Google Sign-In's account of Google Play services (not served by Maven Central): only a test makes one, with the values it chooses.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final String givenName;
    private final String familyName;

    /** Stand-in only: the real class has no public constructor. */
    public GoogleSignInAccount(String idToken, String email, String givenName, String familyName) {
        this.idToken = idToken;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
