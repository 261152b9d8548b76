/* Stand-in for the AWS Mobile SDK class NotAuthorizedException, thrown by the stand-in user pool. */
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class NotAuthorizedException extends AmazonServiceException {

    public NotAuthorizedException(String message) {
        super(message, "NotAuthorizedException");
    }
}
