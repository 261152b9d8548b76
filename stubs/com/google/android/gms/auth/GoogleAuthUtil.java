/* Stand-in for the Google Play services class GoogleAuthUtil: issues a token for a Google account. The token
   is JWT-shaped (unsigned): issuer accounts.google.com, subject and e-mail the account's name, audience the
   client id that ends the "audience:server:client_id:<id>" scope. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleAuthUtil {

    private static final long LIFETIME_SECONDS = 3600;

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject()
                .put("iss", "accounts.google.com")
                .put("aud", scope.substring(scope.lastIndexOf(':') + 1))
                .put("sub", account.name)
                .put("email", account.name)
                .put("iat", now)
                .put("exp", now + LIFETIME_SECONDS);
        return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
