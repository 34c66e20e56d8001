/*
 * Stand-in for Google Maps' Polygon (the real SDK needs Google Play services): a polygon
 * added to the map, holding the options it was made from.
 */
package com.google.android.gms.maps.model;

public final class Polygon {

    public final PolygonOptions options;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        this.options = options;
    }
}
