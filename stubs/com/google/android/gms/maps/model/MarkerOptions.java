/* Stand-in for the Google Maps class MarkerOptions: how a new marker looks and where it stands. The plain
   stand-in map draws each marker as a dot centred on its position, so the anchor is not kept. */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
