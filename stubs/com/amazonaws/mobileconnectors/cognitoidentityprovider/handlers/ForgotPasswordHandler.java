/* Stand-in for the AWS Mobile SDK interface ForgotPasswordHandler: callbacks of
 * CognitoUser.forgotPasswordInBackground, called on the main thread. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;

public interface ForgotPasswordHandler {
    void onSuccess();

    void getResetCode(ForgotPasswordContinuation continuation);

    void onFailure(Exception exception);
}
