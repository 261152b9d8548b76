/* Stand-in for the Google Play services class LocationSettingsStatusCodes: the status codes of a location
   settings check. */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
