/* Stand-in for the Facebook SDK class AccessToken: a Facebook login's token, with the profile of the user it
   was given to (answered by GraphRequest's /me request). */
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    final String userId, name, email, firstName, lastName;

    public AccessToken(String token, String userId, String name, String email, String firstName, String lastName) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Makes the token current (null: logged out); when that changes it, tells the tracking AccessTokenTrackers.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken)
            AccessTokenTracker.currentAccessTokenChanged(old, accessToken);
    }
}
