/*
 * Stand-in for Google Maps' PolygonOptions (the real SDK needs Google Play services): the
 * vertices and colours of a polygon to add to the map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    /** The vertices, in the order added. */
    public final List<LatLng> points = new ArrayList<LatLng>();
    /** ARGB outline colour; black by default. */
    public int strokeColor = 0xff000000;
    /** Outline width in screen pixels. */
    public float strokeWidth = 10f;
    /** ARGB fill colour; transparent by default. */
    public int fillColor = 0x00000000;

    public PolygonOptions() {
    }

    /** Appends the vertices in order. */
    public PolygonOptions add(LatLng... vertices) {
        for (LatLng vertex : vertices) {
            points.add(vertex);
        }
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
