/* Stand-in for the AWS Mobile SDK class UserNotFoundException, thrown by the stand-in user pool. */
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class UserNotFoundException extends AmazonServiceException {

    public UserNotFoundException(String message) {
        super(message, "UserNotFoundException");
    }
}
