/*
 * Stand-in for Google Maps' MarkerOptions (the real SDK needs Google Play services): the
 * icon, position and anchor of a marker to add to the map.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public BitmapDescriptor icon;
    public LatLng position;
    /** Anchor as fractions of the icon's width and height; bottom centre by default. */
    public float anchorU = 0.5f;
    public float anchorV = 1f;

    public MarkerOptions() {
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
