/* Stand-in for the AWS Mobile SDK interface VerificationHandler: callbacks of
 * CognitoUser.resendConfirmationCodeInBackground, called on the main thread. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface VerificationHandler {
    void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium);

    void onFailure(Exception exception);
}
