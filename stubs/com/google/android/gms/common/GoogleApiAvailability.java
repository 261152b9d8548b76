/* Stand-in for the Google Play services class GoogleApiAvailability: tells the user when the services need a
   repair. */
package com.google.android.gms.common;

import android.content.Context;
import android.widget.Toast;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Tells the user that Google Play services need a repair (error code given).
     */
    public void showErrorNotification(Context context, int errorCode) {
        Toast.makeText(context, "Google Play services need a repair (error " + errorCode + ")",
                Toast.LENGTH_LONG).show();
    }
}
