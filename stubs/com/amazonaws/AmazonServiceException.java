/* Stand-in for the AWS Mobile SDK class AmazonServiceException: an error answered by a service,
 * whose message carries the service's error code the way the SDK formats it. */
package com.amazonaws;

import java.util.UUID;

/**
 * An error reported by the stand-in user pool. The message reads
 * "text (Service: ...; Status Code: 400; Error Code: Code; Request ID: ...)".
 */
public class AmazonServiceException extends RuntimeException {

    public AmazonServiceException(String errorMessage, String errorCode) {
        super(errorMessage + " (Service: AmazonCognitoIdentityProvider; Status Code: 400; Error Code: "
                + errorCode + "; Request ID: " + UUID.randomUUID() + ")");
    }
}
