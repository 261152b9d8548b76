/* Stand-in for the AWS Mobile SDK class CognitoNotAuthorizedException: a call that needs a signed-in
 * user made without a valid session. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions;

public class CognitoNotAuthorizedException extends RuntimeException {

    public CognitoNotAuthorizedException(String message) {
        super(message);
    }
}
