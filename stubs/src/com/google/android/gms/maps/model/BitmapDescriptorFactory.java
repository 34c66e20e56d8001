/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (the real SDK needs Google Play
 * services): makes BitmapDescriptors that refer to drawable resources.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
