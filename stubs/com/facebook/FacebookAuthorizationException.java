/* Stand-in for the Facebook SDK class FacebookAuthorizationException: a Facebook login that was refused or
   failed. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
