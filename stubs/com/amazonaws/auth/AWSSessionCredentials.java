/* Stand-in for the AWS Mobile SDK interface AWSSessionCredentials: temporary credentials handed out
 * by the stand-in identity pool (CognitoCredentialsProvider). */
package com.amazonaws.auth;

public interface AWSSessionCredentials {

    String getAWSAccessKeyId();

    String getAWSSecretKey();

    String getSessionToken();
}
