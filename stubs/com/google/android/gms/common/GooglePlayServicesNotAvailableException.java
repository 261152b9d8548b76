/* Stand-in for the Google Play services exception GooglePlayServicesNotAvailableException: thrown when the
   services are missing and cannot be installed. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
