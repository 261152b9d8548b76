/* Stand-in for the Google Play services interface GoogleSignInApi: starts a Google sign-in and reads its
   result.

   There is no Google sign-in screen. getSignInIntent returns an Intent with the action SIGN_IN_ACTION below;
   whoever answers it (the user's choice of account on a phone, a test here) returns RESULT_OK with the account
   in these String extras, which getSignInResultFromIntent reads:
     "google_email"        the account's e-mail address (required: without it the sign-in failed)
     "google_id"           the account's unique id
     "google_given_name"   first name
     "google_family_name"  last name
     "google_photo_url"    profile photo URL (optional) */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    private static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(SIGN_IN_ACTION);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("google_email") == null)
            return new GoogleSignInResult(null);
        String photoUrl = data.getStringExtra("google_photo_url");
        return new GoogleSignInResult(new GoogleSignInAccount(
                data.getStringExtra("google_id"),
                data.getStringExtra("google_email"),
                data.getStringExtra("google_given_name"),
                data.getStringExtra("google_family_name"),
                photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
