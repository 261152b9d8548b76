/* Stand-in for the Facebook SDK class LoginManager: logs the user in with Facebook.

   There is no Facebook login screen. logInWithReadPermissions starts an activity for result with the action
   LOGIN_ACTION below (and the permissions as the String list extra "fb_permissions"); whoever answers it (the
   user's Facebook app on a phone, a test here) returns the result to the activity's onActivityResult, which hands
   it to the CallbackManager, and from there to the FacebookCallback registered here:
     RESULT_OK with these String extras: success, the token becomes current
       "fb_access_token"  the access token (required: without it the login failed with an authorization error)
       "fb_user_id"       the user's Facebook id
       "fb_name"          the user's name
       "fb_email"         the user's e-mail address
       "fb_first_name"    the user's first name
       "fb_last_name"     the user's last name
     RESULT_CANCELED: the login was cancelled. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final String LOGIN_ACTION = "com.facebook.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent login = new Intent(LOGIN_ACTION).putStringArrayListExtra("fb_permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra("fb_access_token") == null) {
                    callback.onError(new FacebookAuthorizationException("The login returned no access token"));
                } else {
                    AccessToken accessToken = new AccessToken(data.getStringExtra("fb_access_token"),
                            data.getStringExtra("fb_user_id"), data.getStringExtra("fb_name"),
                            data.getStringExtra("fb_email"), data.getStringExtra("fb_first_name"),
                            data.getStringExtra("fb_last_name"));
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }
}
