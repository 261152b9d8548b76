/* Stand-in for the Google Maps class LatLngBounds: the smallest area holding a set of points. The app only
   collects the points, so only the builder's include is here. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {

        private final List<LatLng> points = new ArrayList<>();

        public Builder include(LatLng point) {
            points.add(point);
            return this;
        }
    }
}
