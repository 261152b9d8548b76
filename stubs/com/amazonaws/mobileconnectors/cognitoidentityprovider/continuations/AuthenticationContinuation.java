/* Stand-in for the AWS Mobile SDK class AuthenticationContinuation: handed to
 * AuthenticationHandler.getAuthenticationDetails; continueTask checks the details given. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface AuthenticationContinuation {
    void setAuthenticationDetails(AuthenticationDetails authenticationDetails);

    void continueTask();
}
