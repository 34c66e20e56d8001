/*
 * Stand-in for Google Maps' CameraUpdate (the real SDK needs Google Play services, absent on
 * the JVM host). It carries the camera position to move to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
