/* Stand-in for the Google Play services class LocationSettingsStates: the state of each location setting.
   The app reads none of them. */
package com.google.android.gms.location;

public class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
