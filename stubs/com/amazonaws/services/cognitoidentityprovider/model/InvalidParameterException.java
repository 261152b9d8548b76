/* Stand-in for the AWS Mobile SDK class InvalidParameterException, thrown by the stand-in user pool. */
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class InvalidParameterException extends AmazonServiceException {

    public InvalidParameterException(String message) {
        super(message, "InvalidParameterException");
    }
}
