/* Stand-in for the Google Play services class LocationSettingsRequest: the location requests whose settings
   are to be checked. The stand-in check needs only whether the phone's location is on (see SettingsApi), so
   the requests are not kept. */
package com.google.android.gms.location;

public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
