/* Stand-in for the AWS Mobile SDK interface GenericHandler: callbacks of the stand-in user pool's
 * calls without a result, called on the main thread. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {
    void onSuccess();

    void onFailure(Exception exception);
}
