/*
 * Stand-in for Google Maps' BitmapDescriptor (the real SDK needs Google Play services):
 * names the drawable resource a marker is drawn with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    /** The drawable resource id of the image. */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
