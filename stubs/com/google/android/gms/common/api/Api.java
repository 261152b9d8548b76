/* Stand-in for the Google Play services class Api: names an API that a GoogleApiClient is built with, O being
   the type of its options. */
package com.google.android.gms.common.api;

public final class Api<O> {
}
