// Stand-in for Play services sign-in's account (play-services-auth): the signed-in account's id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) { this.idToken = idToken; }

    public String getIdToken() { return idToken; }
}
