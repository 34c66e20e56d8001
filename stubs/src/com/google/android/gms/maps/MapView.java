/*
 * Stand-in for Google Maps' MapView (the real SDK is served only from Google's repository and
 * draws through Google Play services, absent on the JVM host). It draws no map. Like the real
 * view it holds a RelativeLayout with a view of id 1 and a my-location button of id 2 (top
 * right, RelativeLayout.LayoutParams) so callers can move the button; getMapAsync hands its
 * GoogleMap (public field map) to the callback from the main looper. It records the lifecycle
 * calls its host forwards (resumed, destroyed).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {

    static final int MAP_SURFACE_ID = 1;
    static final int MY_LOCATION_BUTTON_ID = 2;

    /** The map shown by this view. */
    public final GoogleMap map;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        super(context);
        map = new GoogleMap(buildControls(context));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(buildControls(context));
    }

    /** Adds the controls layer and returns its my-location button. */
    private View buildControls(Context context) {
        RelativeLayout controls = new RelativeLayout(context);

        View surface = new View(context);
        surface.setId(MAP_SURFACE_ID);
        controls.addView(surface, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ImageView myLocationButton = new ImageView(context);
        myLocationButton.setId(MY_LOCATION_BUTTON_ID);
        myLocationButton.setClickable(true);
        myLocationButton.setContentDescription("My Location");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        controls.addView(myLocationButton, params);

        addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return myLocationButton;
    }

    /** Lifecycle forwarding; there is no map renderer to start here. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Whether the host has resumed the view and not paused it since. */
    public boolean resumed;
    /** Whether the host has destroyed the view. */
    public boolean destroyed;

    /** Lifecycle forwarding; there is no map renderer to resume here. */
    public void onResume() {
        resumed = true;
    }

    /** Lifecycle forwarding; there is no map renderer to pause here. */
    public void onPause() {
        resumed = false;
    }

    /** Lifecycle forwarding; there is no map renderer to release here. */
    public void onDestroy() {
        destroyed = true;
    }

    /** Lifecycle forwarding; the stand-in holds no caches to trim. */
    public void onLowMemory() {
    }

    /** Hands the map to callback.onMapReady, posted to the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
