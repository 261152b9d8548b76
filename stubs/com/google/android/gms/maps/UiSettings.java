/* Stand-in for the Google Maps class UiSettings: switches the map's own controls. The plain stand-in map draws
   no compass, zoom controls or toolbar, so there is nothing to switch. */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
