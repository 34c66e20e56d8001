/*
 * Stand-in for Google Maps' GoogleMap (the real SDK is served only from Google's repository
 * and draws through Google Play services, absent on the JVM host). Nothing is drawn: it keeps
 * the map state in public fields (camera, style, zoom bounds, my-location flag, and the
 * polygon and marker options added) so it can be inspected. Camera moves take effect at once.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float DEFAULT_MIN_ZOOM = 2f;
    static final float DEFAULT_MAX_ZOOM = 21f;

    /** Options of every polygon added, in order. */
    public final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
    /** Options of every marker added, in order. */
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    /** The current camera position. */
    public CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), DEFAULT_MIN_ZOOM);
    /** The style set last, or null for the default style. */
    public MapStyleOptions mapStyle;
    public float minZoomPreference = DEFAULT_MIN_ZOOM;
    public float maxZoomPreference = DEFAULT_MAX_ZOOM;
    public boolean myLocationEnabled;

    /** The MapView's my-location button, shown while my-location is enabled (may be null). */
    private final View mMyLocationButton;

    GoogleMap(View myLocationButton) {
        mMyLocationButton = myLocationButton;
        if (mMyLocationButton != null) {
            mMyLocationButton.setVisibility(View.GONE);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (mMyLocationButton != null) {
            mMyLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setMaxZoomPreference(float maxZoom) {
        maxZoomPreference = maxZoom;
        if (minZoomPreference > maxZoomPreference) {
            minZoomPreference = maxZoomPreference;
        }
        reclampCamera();
    }

    public void setMinZoomPreference(float minZoom) {
        minZoomPreference = minZoom;
        if (maxZoomPreference < minZoomPreference) {
            maxZoomPreference = minZoomPreference;
        }
        reclampCamera();
    }

    /** Sets the style (null restores the default); the JSON was checked when the options were made. */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    /** Moves the camera at once (zoom clamped to the preferences), then calls callback.onFinish(). */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (update == null) {
            throw new NullPointerException("update must not be null");
        }
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        CameraPosition target = update.cameraPosition;
        cameraPosition = new CameraPosition(target.target, clampZoom(target.zoom));
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Polygon addPolygon(PolygonOptions options) {
        polygons.add(options);
        return new Polygon(options);
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker(options);
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoomPreference, Math.min(maxZoomPreference, zoom));
    }

    private void reclampCamera() {
        float zoom = clampZoom(cameraPosition.zoom);
        if (zoom != cameraPosition.zoom) {
            cameraPosition = new CameraPosition(cameraPosition.target, zoom);
        }
    }
}
