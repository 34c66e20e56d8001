/*
 * Stand-in for Google Maps' OnMapReadyCallback (the real SDK is served only from Google's
 * repository and draws through Google Play services, absent on the JVM host).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
