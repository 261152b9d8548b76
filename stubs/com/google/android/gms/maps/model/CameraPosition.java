/* Stand-in for the Google Maps class CameraPosition: where the map's camera looks and how far it is zoomed. */
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
