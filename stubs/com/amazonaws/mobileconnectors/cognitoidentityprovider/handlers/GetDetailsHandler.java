/* Stand-in for the AWS Mobile SDK interface GetDetailsHandler: callbacks of
 * CognitoUser.getDetailsInBackground, called on the main thread. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;

public interface GetDetailsHandler {
    void onSuccess(CognitoUserDetails cognitoUserDetails);

    void onFailure(Exception exception);
}
