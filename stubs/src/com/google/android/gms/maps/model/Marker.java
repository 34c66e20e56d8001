/*
 * Stand-in for Google Maps' Marker (the real SDK needs Google Play services): a marker added
 * to the map, holding the options it was made from.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    public final MarkerOptions options;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
