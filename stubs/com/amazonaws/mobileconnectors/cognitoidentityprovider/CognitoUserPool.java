/* Stand-in for the AWS Mobile SDK class CognitoUserPool: a user pool kept on the device, in the
 * app's SharedPreferences. Each user id holds its password, attributes, confirmed flag, pending
 * codes and session; codes are written to the log (tag CognitoStandIn) instead of being mailed. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

public class CognitoUserPool {

    private static final String TAG = "CognitoStandIn";
    private static final String CURRENT_USER = "currentUser";
    private static final String USER = "user/";
    private static final int MIN_PASSWORD_LENGTH = 8;
    /** Lifetime of a session's tokens. */
    private static final long SESSION_LIFETIME = 60 * 60 * 1000L;
    /** Lifetime of the refresh token given at sign-in, which renews expired sessions. */
    private static final long REFRESH_LIFETIME = 30 * 24 * 60 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences store;
    private final String userPoolId;
    private final String clientId;
    private final Regions region;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param clientSecret not used by the stand-in pool
     */
    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        this.store = context.getSharedPreferences("CognitoUserPoolStandIn." + userPoolId, Context.MODE_PRIVATE);
        this.userPoolId = userPoolId;
        this.clientId = clientId;
        this.region = region;
    }

    /**
     * A null or empty user id gives the current user.
     */
    public CognitoUser getUser(String userId) {
        if (userId == null || userId.isEmpty()) {
            return getCurrentUser();
        }
        return new CognitoUser(this, userId);
    }

    /**
     * The user last signed in and not signed out since; its user id is null when there is none.
     */
    public CognitoUser getCurrentUser() {
        return new CognitoUser(this, store.getString(CURRENT_USER, null));
    }

    /**
     * Stores the user unconfirmed and logs the confirmation code.
     *
     * @param validationData not used by the stand-in pool
     */
    public void signUpInBackground(String userId, String password, CognitoUserAttributes userAttributes,
                                   Map<String, String> validationData, SignUpHandler callback) {
        try {
            if (loadUser(userId) != null) {
                throw new AmazonServiceException("User already exists", "UsernameExistsException");
            }
            checkPassword(password);
            JSONObject attributes = new JSONObject(userAttributes.getAttributes());
            attributes.put("sub", UUID.randomUUID().toString());
            if (attributes.has("email")) {
                attributes.put("email_verified", "false");
            }
            JSONObject user = new JSONObject();
            user.put("password", password);
            user.put("confirmed", false);
            user.put("attributes", attributes);
            CognitoUserCodeDeliveryDetails details = newCode(userId, user, "code", "Confirmation");
            saveUser(userId, user);
            post(() -> callback.onSuccess(new CognitoUser(this, userId), false, details));
        } catch (Exception e) {
            post(() -> callback.onFailure(e));
        }
    }

    void post(Runnable callback) {
        mainHandler.post(callback);
    }

    JSONObject loadUser(String userId) throws JSONException {
        String user = store.getString(USER + userId, null);
        return user == null ? null : new JSONObject(user);
    }

    JSONObject requireUser(String userId) throws JSONException {
        JSONObject user = loadUser(userId);
        if (user == null) {
            throw new UserNotFoundException("User does not exist.");
        }
        return user;
    }

    void saveUser(String userId, JSONObject user) {
        store.edit().putString(USER + userId, user.toString()).apply();
    }

    static void checkPassword(String password) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new InvalidParameterException("Password did not conform with policy: Password not long enough");
        }
    }

    /**
     * Puts a new six-digit code under the given field of the user and writes it to the log.
     */
    static CognitoUserCodeDeliveryDetails newCode(String userId, JSONObject user, String field, String purpose)
            throws JSONException {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        user.put(field, code);
        Log.i(TAG, purpose + " code for " + userId + ": " + code);
        String email = user.getJSONObject("attributes").optString("email", userId);
        int at = email.indexOf('@');
        int dot = email.lastIndexOf('.');
        String destination = at > 0 && dot > at + 1
                ? email.charAt(0) + "***@" + email.charAt(at + 1) + "***" + email.substring(dot) : email;
        return new CognitoUserCodeDeliveryDetails(destination, "EMAIL", "email");
    }

    /**
     * Signs the user in: new tokens, a new refresh token, and the user becomes the current user.
     */
    CognitoUserSession startSession(String userId, JSONObject user) throws JSONException {
        user.put("refreshExpires", System.currentTimeMillis() + REFRESH_LIFETIME);
        return renewSession(userId, user);
    }

    private CognitoUserSession renewSession(String userId, JSONObject user) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject attributes = user.getJSONObject("attributes");
        JSONObject claims = new JSONObject();
        claims.put("sub", attributes.getString("sub"));
        claims.put("cognito:username", userId);
        if (attributes.has("email")) {
            claims.put("email", attributes.getString("email"));
        }
        claims.put("iss", "https://cognito-idp." + region.getName() + ".amazonaws.com/" + userPoolId);
        claims.put("aud", clientId);
        claims.put("token_use", "id");
        claims.put("iat", now / 1000);
        claims.put("exp", (now + SESSION_LIFETIME) / 1000);
        String idToken = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString()) + ".";
        user.put("idToken", idToken);
        user.put("expires", now + SESSION_LIFETIME);
        saveUser(userId, user);
        store.edit().putString(CURRENT_USER, userId).apply();
        return new CognitoUserSession(new CognitoIdToken(idToken));
    }

    /**
     * The user's session if it has not expired, else one renewed from the refresh token, else null.
     */
    CognitoUserSession cachedSession(String userId) throws JSONException {
        JSONObject user = loadUser(userId);
        long now = System.currentTimeMillis();
        if (user == null || !user.has("idToken") || user.optLong("refreshExpires") <= now) {
            return null;
        }
        if (user.getLong("expires") <= now) {
            return renewSession(userId, user);
        }
        return new CognitoUserSession(new CognitoIdToken(user.getString("idToken")));
    }

    void endSession(String userId) throws JSONException {
        JSONObject user = loadUser(userId);
        if (user != null) {
            user.remove("idToken");
            user.remove("expires");
            user.remove("refreshExpires");
            saveUser(userId, user);
        }
        if (userId != null && userId.equals(store.getString(CURRENT_USER, null))) {
            store.edit().remove(CURRENT_USER).apply();
        }
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
