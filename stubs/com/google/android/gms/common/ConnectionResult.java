/* Stand-in for the Google Play services class ConnectionResult: the result codes of a connection or of the
   services' availability check. */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
