/* Stand-in for the AWS Mobile SDK class CognitoIdToken: the ID token of a user pool session, an
 * unsigned JWT made by the stand-in pool. */
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

public class CognitoIdToken {

    private final String jwtToken;

    public CognitoIdToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public String getJWTToken() {
        return jwtToken;
    }
}
