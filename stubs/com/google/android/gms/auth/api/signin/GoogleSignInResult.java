/* Stand-in for the Google Play services class GoogleSignInResult: the outcome of a Google sign-in. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    /**
     * @param account the signed-in account, or null when the sign-in failed
     */
    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
