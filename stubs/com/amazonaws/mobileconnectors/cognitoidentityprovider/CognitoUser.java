/* Stand-in for the AWS Mobile SDK class CognitoUser: one user id of the stand-in user pool. The
 * *InBackground methods do their (local) work at once and post the callbacks to the main thread. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class CognitoUser {

    private final CognitoUserPool pool;
    private final String userId;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Hands back the user's session while it or its refresh token is valid; otherwise asks the
     * handler for the authentication details and checks them when the continuation is continued.
     */
    public void getSessionInBackground(AuthenticationHandler callback) {
        // Everything up to the posted callback runs on the calling thread, and only the callback
        // goes through the main-thread handler; the SDK's background methods instead do their
        // service calls on a separate worker thread.
        try {
            CognitoUserSession session = pool.cachedSession(userId);
            if (session != null) {
                pool.post(() -> callback.onSuccess(session, null));
                return;
            }
        } catch (JSONException e) {
            pool.post(() -> callback.onFailure(e));
            return;
        }
        AuthenticationContinuation continuation = new AuthenticationContinuation() {
            private AuthenticationDetails details;

            @Override
            public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
                details = authenticationDetails;
            }

            @Override
            public void continueTask() {
                authenticate(details, callback);
            }
        };
        pool.post(() -> callback.getAuthenticationDetails(continuation, userId));
    }

    private void authenticate(AuthenticationDetails details, AuthenticationHandler callback) {
        try {
            String id = details.getUserId() != null ? details.getUserId() : userId;
            JSONObject user = pool.requireUser(id);
            // This stub compares the typed password with a plain copy kept in the device's user
            // record, whereas the SDK checks the password with the user pool service through the
            // SRP exchange.
            if (!user.getString("password").equals(details.getPassword())) {
                throw new NotAuthorizedException("Incorrect username or password.");
            }
            if (!user.getBoolean("confirmed")) {
                throw new UserNotConfirmedException("User is not confirmed.");
            }
            CognitoUserSession session = pool.startSession(id, user);
            pool.post(() -> callback.onSuccess(session, null));
        } catch (Exception e) {
            pool.post(() -> callback.onFailure(e));
        }
    }

    /**
     * The user's attributes; needs a valid session.
     */
    public void getDetailsInBackground(GetDetailsHandler callback) {
        try {
            requireSession();
            JSONObject attributes = pool.requireUser(userId).getJSONObject("attributes");
            CognitoUserAttributes userAttributes = new CognitoUserAttributes();
            for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
                String name = names.next();
                userAttributes.addAttribute(name, attributes.getString(name));
            }
            pool.post(() -> callback.onSuccess(new CognitoUserDetails(userAttributes)));
        } catch (Exception e) {
            pool.post(() -> callback.onFailure(e));
        }
    }

    /**
     * @param forcedAliasCreation not used by the stand-in pool, which has no aliases
     */
    public void confirmSignUpInBackground(String confirmationCode, boolean forcedAliasCreation, GenericHandler callback) {
        try {
            JSONObject user = pool.requireUser(userId);
            if (user.getBoolean("confirmed")) {
                throw new NotAuthorizedException("User cannot be confirmed. Current status is CONFIRMED");
            }
            if (!user.getString("code").equals(confirmationCode)) {
                throw codeMismatch();
            }
            user.put("confirmed", true);
            user.remove("code");
            JSONObject attributes = user.getJSONObject("attributes");
            if (attributes.has("email")) {
                attributes.put("email_verified", "true");
            }
            pool.saveUser(userId, user);
            pool.post(callback::onSuccess);
        } catch (Exception e) {
            pool.post(() -> callback.onFailure(e));
        }
    }

    public void resendConfirmationCodeInBackground(VerificationHandler callback) {
        try {
            JSONObject user = pool.requireUser(userId);
            if (user.getBoolean("confirmed")) {
                throw new InvalidParameterException("User is already confirmed.");
            }
            CognitoUserCodeDeliveryDetails details = CognitoUserPool.newCode(userId, user, "code", "Confirmation");
            pool.saveUser(userId, user);
            pool.post(() -> callback.onSuccess(details));
        } catch (Exception e) {
            pool.post(() -> callback.onFailure(e));
        }
    }

    /**
     * Logs a reset code and asks the handler for it and the new password.
     */
    public void forgotPasswordInBackground(ForgotPasswordHandler callback) {
        try {
            JSONObject user = pool.requireUser(userId);
            CognitoUserPool.newCode(userId, user, "resetCode", "Password reset");
            pool.saveUser(userId, user);
        } catch (Exception e) {
            pool.post(() -> callback.onFailure(e));
            return;
        }
        ForgotPasswordContinuation continuation = new ForgotPasswordContinuation() {
            private String password;
            private String verificationCode;

            @Override
            public void setPassword(String newPassword) {
                password = newPassword;
            }

            @Override
            public void setVerificationCode(String code) {
                verificationCode = code;
            }

            @Override
            public void continueTask() {
                resetPassword(verificationCode, password, callback);
            }
        };
        pool.post(() -> callback.getResetCode(continuation));
    }

    private void resetPassword(String verificationCode, String password, ForgotPasswordHandler callback) {
        try {
            JSONObject user = pool.requireUser(userId);
            if (!user.optString("resetCode").equals(verificationCode)) {
                throw codeMismatch();
            }
            CognitoUserPool.checkPassword(password);
            user.put("password", password);
            user.remove("resetCode");
            pool.saveUser(userId, user);
            pool.post(callback::onSuccess);
        } catch (Exception e) {
            pool.post(() -> callback.onFailure(e));
        }
    }

    /**
     * Needs a valid session and the current password.
     */
    public void changePasswordInBackground(String oldUserPassword, String newUserPassword, GenericHandler callback) {
        try {
            requireSession();
            JSONObject user = pool.requireUser(userId);
            if (!user.getString("password").equals(oldUserPassword)) {
                throw new NotAuthorizedException("Incorrect username or password.");
            }
            CognitoUserPool.checkPassword(newUserPassword);
            user.put("password", newUserPassword);
            pool.saveUser(userId, user);
            pool.post(callback::onSuccess);
        } catch (Exception e) {
            pool.post(() -> callback.onFailure(e));
        }
    }

    /**
     * Drops the user's session; the user is no longer the current user.
     */
    public void signOut() {
        try {
            pool.endSession(userId);
        } catch (JSONException e) {
            Log.e("CognitoStandIn", e.toString());
        }
    }

    private void requireSession() throws JSONException {
        if (pool.cachedSession(userId) == null) {
            throw new CognitoNotAuthorizedException("User is not authenticated");
        }
    }

    private static AmazonServiceException codeMismatch() {
        return new AmazonServiceException("Invalid verification code provided, please try again.",
                "CodeMismatchException");
    }
}
