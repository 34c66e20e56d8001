/*
 * Shows a map centred on a saved station, the saved device location or the project location, and
 * draws station geofence polygons and pin markers from JSON strings kept in default shared
 * preferences. onCreateView inflates the layout, starts a task that calls setButtons every 1.5 s,
 * wires the info and stations buttons, and picks the initial center. It then passes that center to
 * the asynchronous onMapReady callback, which styles the map, moves the camera, schedules a second
 * camera check after 3 s, and parses the StationsInfo and Geofences strings. The MapView must
 * receive the fragment's lifecycle calls, so the lifecycle overrides forward them, and the pause
 * and destroy hooks also cancel the repeating task.
 */
package gr.cytaza.csl;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

public class MapActivity extends MyFragment {

    /**
     * Parsed Geofences preference, set inside onMapReady; it holds "count" as a string and a
     * "geofences" array of points, where each point carries station_id, lat and lng, and the
     * points of one station sit next to each other.
     */
    JSONObject geofences_json;
    /**
     * Parsed StationsInfo preference, also set inside onMapReady; the polygon loop reads marker
     * positions from it, and the closest-station click listener reads it later, after onMapReady
     * has returned.
     */
    JSONObject stations_info_json;
    MapView mMapView;
    GoogleMap map;

    /**
     * Handler and runnable drive the repeating setButtons task; onPause and onDestroy remove this
     * exact runnable from this handler, so both fields must keep the instances that were posted.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Builds the three onboarding slides in display order; each page gets a title string, a body
     * string, a background color, a content image and the same bluedot icon.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        // prepare data
        PaperOnboardingPage scr1 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_01),
                getResources().getString(R.string.code_slide_text_01),
                Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.plugLightDarker))), R.drawable.stepeco, R.drawable.bluedot);

        // The color resource is turned into a hex string and parsed back, e.g. 0xFF1A2B3C becomes
        // "ff1a2b3c" and "#ff1a2b3c", which parseColor reads as the same ARGB value.
        PaperOnboardingPage scr2 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_02),
                getResources().getString(R.string.code_slide_text_02),
                Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.plugLight))), R.drawable.step01, R.drawable.bluedot);

        PaperOnboardingPage scr3 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_03),
                getResources().getString(R.string.code_slide_text_03),
                Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.plugLightDarker))), R.drawable.step02, R.drawable.bluedot);



        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();

        elements.clear();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);

        return elements;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_map, container, false);

        checkUserRentals();

        // A no-argument Handler uses the current thread's Looper; onCreateView runs on the main
        // thread, so the posted task can touch views.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.wtf("setButtons", "run");

                // The try comes before the re-post, so an exception from setButtons is only logged
                // and the task still schedules itself again 1500 ms later, until it is removed.
                try {
                    setButtons(got_location);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler.postDelayed(this, 1500);
            }
        };

        // The first run is not delayed; it happens as soon as the main thread reaches this message
        // in its queue.
        handler.post(runnable);

        // Built once per view creation, and the same instance is added by every click on the info
        // button.
        final PaperOnboardingFragment onBoardingFragment = PaperOnboardingFragment.newInstance(getDataForOnboarding());

        // Every coordinate is stored as a string, with "0" as the default; later code treats "0"
        // in either coordinate as "not set".
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        String project_lat = settings.getString("ProjectLat", "0");
        String project_lng = settings.getString("ProjectLng", "0");
        String lat = settings.getString("latitude", "0");
        String lng = settings.getString("longitude", "0");
        String target_lat = settings.getString("StationLat", "0");
        String target_lng = settings.getString("StationLng", "0");

        // The info button adds the slides on top of content_fragment; leaving them past the last
        // or the first slide swaps the content for a fresh MapActivity on the back stack.
        ImageButton mapInfoBtn = (ImageButton) v.findViewById(R.id.btn_info);
        mapInfoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final FragmentTransaction ftInfo = getFragmentManager().beginTransaction();
                ftInfo.add(R.id.content_fragment, onBoardingFragment);
                ftInfo.commit();
                onBoardingFragment.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
                    @Override
                    public void onRightOut() {
                        hideMenuItems();
                        // The slides go first, off the back stack, so Back shows no slides again.
                        getFragmentManager().beginTransaction().remove(onBoardingFragment).commit();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(
                                R.anim.enter,
                                R.anim.exit,
                                R.anim.pop_enter,
                                R.anim.pop_exit
                        );
                        // A fresh instance rebuilds the map and runs the first-time check again,
                        // but ViewedInfo is already "1" by then, so the slides do not open by
                        // themselves.
                        ft.replace(R.id.content_fragment, new MapActivity());
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                });
                // Leaving the slides past the first page does exactly what the right-out handler
                // above does.
                onBoardingFragment.setOnLeftOutListener(new PaperOnboardingOnLeftOutListener() {
                    @Override
                    public void onLeftOut() {
                        hideMenuItems();
                        // The slides go first, off the back stack, so Back shows no slides again.
                        getFragmentManager().beginTransaction().remove(onBoardingFragment).commit();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(
                                R.anim.enter,
                                R.anim.exit,
                                R.anim.pop_enter,
                                R.anim.pop_exit
                        );
                        ft.replace(R.id.content_fragment, new MapActivity());
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                });
            }
        });

        // Show the onboarding slides the first time only
        if (settings.getString("ViewedInfo", "0").equals("0")) {
            // apply() updates the in-memory preferences at once, even though the disk write is
            // asynchronous, so the MapActivity created when the slides are left already reads "1".
            SharedPreferences.Editor editor1 = settings.edit();
            editor1.putString("ViewedInfo", "1");
            editor1.apply();
            // performClick runs the info listener synchronously, so the slides are added in this
            // call, before the map is set up.
            mapInfoBtn.performClick();
        }

        ((ImageButton) v.findViewById(R.id.btn_stations)).setOnClickListener(new View.OnClickListener() {
            // Opens StationsActivity with the same four animations and adds the transaction to the
            // back stack, so Back returns to the map.
            public void onClick(View v) {
                hideMenuItems();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.enter,
                        R.anim.exit,
                        R.anim.pop_enter,
                        R.anim.pop_exit
                );
                ft.replace(R.id.content_fragment, new StationsActivity());
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Priority is the saved target station, then the device location, then the project
        // location; e.g. StationLat "0" and latitude "35.1" with longitude "33.3" gives (35.1,
        // 33.3).
        LatLng initial_center;

        if (target_lat.equals("0") || target_lng.equals("0")) {
            if (lat.equals("0") || lng.equals("0")) {
                initial_center = new LatLng(Double.parseDouble(project_lat), Double.parseDouble(project_lng));
            } else {
                initial_center = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            }
        } else {
            initial_center = new LatLng(Double.parseDouble(target_lat), Double.parseDouble(target_lng));
        }


        // MapView requires its host to forward onCreate; onResume is called here right after it,
        // and also later from this fragment's onResume.
        mMapView = (MapView) v.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        try {
            // A failure to initialize maps is only logged, and getMapAsync is still called below.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback runs later on the main thread once the map is ready; it captures
        // initial_center, target_lat and target_lng, which stay unchanged after this point.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Move the my-location button to the bottom left corner
                final View locationButton =
                        ((View) mMapView.findViewById(Integer.parseInt("1")).
                                getParent()).findViewById(Integer.parseInt("2"));
                // The located view's layout rules are rewritten in place: the top and right
                // alignments are cleared, it is pinned to the bottom and left, and it gets 20 px
                // margins.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp.setMargins(20, 20, 20, 20);

                // For showing a move to my location button, where a location permission is granted
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Either fine or coarse permission is enough; without both, the location layer
                    // and its button stay off, since enabling it without permission throws a
                    // SecurityException.
                    googleMap.setMyLocationEnabled(true);
                }
                // Zoom is clamped to 9–20, so the zoom of 16 used by every camera move below lies
                // inside the range.
                googleMap.setMaxZoomPreference(20);
                googleMap.setMinZoomPreference(9);

                MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(
                        getContext(), R.raw.style_json);
                googleMap.setMapStyle(mapStyleOptions);

                // Zoom in on the initial center
                CameraPosition cameraPosition = new CameraPosition.Builder().target(initial_center).zoom(16).build();
                // The animation lasts 2000 ms and has no completion callback.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

                // "0" is not a JSON object, so a missing preference makes the matching new
                // JSONObject below throw, and that block is skipped after logging.
                final String geofences_json_str = settings.getString("Geofences", "0").toString();
                final String stations_info_json_str = settings.getString("StationsInfo", "0").toString();

                // After 3 s the saved location is read again, because it may have arrived since
                // the first camera move. target_lat/target_lng are the values read in onCreateView
                // and are not reloaded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Starts at (0, 0) and keeps that value when neither the target nor
                            // the location is set.
                            LatLng station_center = new LatLng(0, 0);

                            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

                            String lat = settings.getString("latitude", "0");
                            String lng = settings.getString("longitude", "0");
                            // With no station target, the camera moves only if a location exists
                            // now; e.g. latitude "0" leaves the map where the first move put it.
                            if (target_lat.equals("0") || target_lng.equals("0")) {
                                if (lat.equals("0") || lng.equals("0")) {
                                } else {
                                    station_center = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                                    // Zoom in on the current location
                                    CameraPosition cameraPosition = new CameraPosition.Builder().target(station_center).zoom(16).build();
                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                                }
                            } else {
                                // In the target branch the camera is not moved again, because the
                                // first move already went to this station; StationLat and
                                // StationLng are reset to "0", so a station target is used by one
                                // map opening only.
                                station_center = new LatLng(Double.parseDouble(target_lat), Double.parseDouble(target_lng));

                                SharedPreferences.Editor editor0 = settings.edit();
                                editor0.putString("StationLat", "0");
                                editor0.putString("StationLng", "0");
                                editor0.apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3000);

                try {
                    stations_info_json = new JSONObject(stations_info_json_str);

                    // The closest-station button is wired only when returnClosest is "1"; it is
                    // looked up in the activity's view tree, not in this fragment's layout.
                    if (stations_info_json.getString("returnClosest").equals("1")) {
                        ((ImageButton) getActivity().findViewById(R.id.btn_station)).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                String station_lat = null;
                                String station_lng = null;

                                try {
                                    // Coordinates are read from the field at click time, not when
                                    // the listener is created.
                                    station_lat = stations_info_json.getJSONObject("closest").getString("station_lat").toString();
                                    station_lng = stations_info_json.getJSONObject("closest").getString("station_lng").toString();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                LatLng this_station_center = new LatLng(Double.parseDouble(station_lat), Double.parseDouble(station_lng));

                                // Zoom in on the closest station
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(this_station_center).zoom(16).build();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Consecutive points with the same station_id form one polygon; with ids
                    // A,A,A,B,B and count 5, index 3 draws A from indices 0–2, and the last index
                    // draws B from indices 3–4.
                    geofences_json = new JSONObject(geofences_json_str);

                    String old_station = "";

                    int count = 0;
                    int group_start = 0;
                    // The string "count" is parsed again on every pass; if it is larger than the
                    // array, getJSONObject throws and the outer catch ends all further drawing.
                    while (count < Integer.parseInt(geofences_json.getString("count"))) {

                        String station_id = geofences_json.getJSONArray("geofences").getJSONObject(count).getString("station_id");
                        String station_lat = geofences_json.getJSONArray("geofences").getJSONObject(count).getString("lat");
                        String station_lng = geofences_json.getJSONArray("geofences").getJSONObject(count).getString("lng");

                        // The first pass seeds old_station, so index 0 never looks like a station
                        // change.
                        if (old_station.equals("")) {
                            old_station = station_id;
                        }

                        // A new station starts (or the list ends): draw the collected polygon
                        if (!station_id.equals(old_station) || count == Integer.parseInt(geofences_json.getString("count")) - 1) {

                            // Bounding box of the group's points; each vertex can lower the
                            // minimums and raise the maximums.
                            Double min_lat = 99.9;
                            Double min_lng = 99.9;
                            Double max_lat = 0.0;
                            Double max_lng = 0.0;

                            // A group closed by a station change covers indices group_start to
                            // count−1; the final group also takes index count, hence one more
                            // slot, e.g. group_start 3 and count 4 give 2 vertices.
                            LatLng[] vertices = new LatLng[(count) - group_start];

                            if (count == Integer.parseInt(geofences_json.getString("count")) - 1) {
                                vertices = new LatLng[(count) - group_start + 1];
                            }

                            // Fills the vertices in order, so the polygon edges follow the order
                            // of the points in the JSON array.
                            for (int j = group_start; j < count; j++) {

                                station_lat = geofences_json.getJSONArray("geofences").getJSONObject(j).getString("lat");
                                station_lng = geofences_json.getJSONArray("geofences").getJSONObject(j).getString("lng");

                                if (Double.parseDouble(station_lat) < min_lat) min_lat = Double.parseDouble(station_lat);
                                if (Double.parseDouble(station_lng) < min_lng) min_lng = Double.parseDouble(station_lng);
                                if (Double.parseDouble(station_lat) > max_lat) max_lat = Double.parseDouble(station_lat);
                                if (Double.parseDouble(station_lng) > max_lng) max_lng = Double.parseDouble(station_lng);

                                LatLng vertice = new LatLng(Double.parseDouble(station_lat), Double.parseDouble(station_lng));
                                vertices[j - group_start] = vertice;
                            }

                            // On the last index, the current point belongs to the group being
                            // closed, so it is stored in the last vertex slot.
                            if (count == Integer.parseInt(geofences_json.getString("count")) - 1) {
                                station_lat = geofences_json.getJSONArray("geofences").getJSONObject(count).getString("lat");
                                station_lng = geofences_json.getJSONArray("geofences").getJSONObject(count).getString("lng");

                                if (Double.parseDouble(station_lat) < min_lat) min_lat = Double.parseDouble(station_lat);
                                if (Double.parseDouble(station_lng) < min_lng) min_lng = Double.parseDouble(station_lng);
                                if (Double.parseDouble(station_lat) > max_lat) min_lat = Double.parseDouble(station_lat);
                                if (Double.parseDouble(station_lng) > max_lng) max_lng = Double.parseDouble(station_lng);

                                LatLng vertice = new LatLng(Double.parseDouble(station_lat), Double.parseDouble(station_lng));
                                vertices[(count) - group_start] = vertice;
                            }

                            // ARGB colors: an opaque green stroke and a white fill with alpha
                            // 0x41, about 25 % opacity.
                            googleMap.addPolygon(new PolygonOptions()
                                    .add(vertices)
                                    .strokeColor(0xff00ce7c)
                                    .strokeWidth(5)
                                    .fillColor(0x41ffffff)
                            );

                            // Center of the bounding box, e.g. latitudes 35.10 and 35.12 give
                            // 35.11.
                            Double mid_lat = (min_lat + max_lat) / 2;
                            Double mid_lng = (min_lng + max_lng) / 2;

                            // Only the generator's anchor values are passed to the marker below;
                            // the icon itself comes from a drawable.
                            IconGenerator iconFactory = new IconGenerator(getContext());
                            iconFactory.setTextAppearance(R.style.iconGenText);

                            String station_label = "";

                            try {
                                // The label is looked up only when StationsInfo reports a count
                                // other than "0"; a lookup failure is logged and leaves the label
                                // empty.
                                if (!stations_info_json.getString("count").equals("0")) {
                                    station_label = stations_info_json.getJSONObject("stations").getJSONObject(old_station).getString("station_label");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The marker position is looked up in StationsInfo under the drawn
                            // polygon's station_id, so that station must have an entry there.
                            station_lat = stations_info_json.getJSONObject("stations").getJSONObject(old_station).getString("lat");
                            station_lng = stations_info_json.getJSONObject("stations").getJSONObject(old_station).getString("lng");


                            // The pin goes at the StationsInfo coordinates of the station just
                            // drawn, not at the polygon's bounding-box center.
                            googleMap.addMarker(new MarkerOptions().
                                            icon(BitmapDescriptorFactory.fromResource(R.drawable.ecomovepin)).
                                            position(new LatLng(Double.parseDouble(station_lat), Double.parseDouble(station_lng))).
                                            anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV())

                            );

                            // The current index belongs to the next station, so it becomes the
                            // first vertex of the next group.
                            old_station = station_id;
                            group_start = count;

                        }

                        count++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return v;
    }

    /**
     * Called every 1.5 s by the repeating task: it shows the reserve button, hides the searching
     * GIF, and each time sets a new listener that opens ReserveVehicleActivity on the back stack.
     */
    public void setButtons(String location) {

        ((Button) getActivity().findViewById(R.id.btn_reserve_vehicle)).setVisibility(View.VISIBLE);
        ((GifTextView) getActivity().findViewById(R.id.search_location)).setVisibility(View.GONE);

        ((Button) getActivity().findViewById(R.id.btn_reserve_vehicle)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMenuItems();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        R.anim.enter,
                        R.anim.exit,
                        R.anim.pop_enter,
                        R.anim.pop_exit
                );
                ft.replace(R.id.content_fragment, new ReserveVehicleActivity());
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the MapView, which needs every lifecycle call from its host.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // Stops the repeating task before pausing the map, so setButtons does not run while the
        // fragment is paused.
        handler.removeCallbacks(runnable);
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the task again before destroying the map; removing a runnable that is not queued
        // has no effect.
        handler.removeCallbacks(runnable);
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal, so the MapView can free its caches.
        mMapView.onLowMemory();
    }

}
