/* Stand-in for the Facebook SDK class FacebookException: an error of a Facebook operation. */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
