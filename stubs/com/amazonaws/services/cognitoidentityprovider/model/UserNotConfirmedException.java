/* Stand-in for the AWS Mobile SDK class UserNotConfirmedException, thrown by the stand-in user pool. */
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class UserNotConfirmedException extends AmazonServiceException {

    public UserNotConfirmedException(String message) {
        super(message, "UserNotConfirmedException");
    }
}
