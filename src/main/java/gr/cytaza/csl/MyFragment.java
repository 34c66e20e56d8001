/*
 * Shared screen logic for the app's fragments: it keeps the navigation drawer in step with the
 * login state, tracks the device location, and calls a JSON API whose base URL and credentials
 * come from SecurePreferences. onCreate resets TheRentalID, starts location tracking through
 * getGPSPermissions, sets the drawer items and header for the UserID in default SharedPreferences,
 * shows a blocked dialog when UserDisability is "1", and then fetches geofences and station info.
 * Every network method sends one Basic-auth JsonObjectRequest on ApiHelper's queue and writes its
 * result into SharedPreferences for other methods and screens to read. Across all of them, a
 * UserID of "0" or no UserID at all means nobody is logged in.
 */
package gr.cytaza.csl;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.navigation.NavigationView;
import com.pusher.pushnotifications.PushNotifications;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its methods call getContext(), getActivity() and getResources(), so they need the fragment to be
 * attached. onCreate already calls several of them while the activity's drawer is expected to
 * exist.
 */
public class MyFragment extends Fragment {

    public final static String TAG = "MyFragment";
    public static View view;
    /**
     * Either location listener sets this to "1" once it has stored a fix more accurate than 25 m.
     * It is kept as a String and nothing in this class sets it back to "0".
     */
    String got_location = "0";
    /**
     * Both listeners are created together in getGPSPermissions, and onDestroy unregisters them.
     * Only one of the two is ever registered with the LocationManager.
     */
    LocationListener locationListenerGps;
    LocationListener locationListenerNetwork;
    private static final int CONNECT_NONE = 1;
    private static final int CARSHARING_PROFILE_DISCONNECTED = 21;
    private int mState = CARSHARING_PROFILE_DISCONNECTED;

    // constant of a permission request
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 2;
    /**
     * Request code 3 tags the fine-location permission request made in getGPSPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 3;
    /**
     * getGPSPermissions sets both flags from the LocationManager and uses them to choose a
     * provider. onActivityResult checks GPS through its own local variable and does not touch this
     * field.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;

    /**
     * Posts driver_id to api_url + /api/locker/pin/get while a progress dialog is shown. When
     * count is not "0", the returned pin.pin is written to rootView's CurrentPIN, saved as
     * UserPIN, and copied into my_pin in this fragment's own view. Both the success path and the
     * error path close the dialog, so it comes down after the single 20 s attempt whatever the
     * outcome.
     */
    public void getPINcode(final View rootView, final String TheDriver) {
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        // The base URL is read on every call, so a newly stored api_url takes effect on the next
        // request.
        String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = apiUrl+"/api/locker/pin/get";

        // A JSONException from put is only logged, and the request is still sent with whatever
        // params holds.
        JSONObject params = new JSONObject();
        try {
            params.put("driver_id", TheDriver);
        } catch (JSONException e){
            e.printStackTrace();
        }

        // The body is the params object as JSON. For example, TheDriver "42" sends
        // {"driver_id":"42"}.
        JsonObjectRequest postRequest = new JsonObjectRequest( Request.Method.POST, url, params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before parsing, so it still closes when the
                        // parsing below throws.
                        progress.dismiss();
                        try {
                            // If there is no error, get the json data

                            String count = response.getString("count").toString();

                            // Any count other than "0" is taken to mean a pin exists. If the pin
                            // object is missing, the setText line throws before anything is shown
                            // or stored.
                            if(!count.equals("0")) {
                                ((TextView)rootView.findViewById(R.id.CurrentPIN)).setText(response.getJSONObject("pin").getString("pin").toString());

                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();
                                edit.putString("UserPIN", response.getJSONObject("pin").getString("pin").toString());
                                // apply writes to disk in the background, but the shared in-memory
                                // preferences already hold the new UserPIN for later reads in this
                                // process.
                                edit.apply();

                                try {
                                    // getView returns null once this fragment's view is gone. The
                                    // inner catch keeps that failure local, so the header text and
                                    // UserPIN set above stay in place.
                                    View fragmentView = getView();
                                    TextView NavPIN = (TextView) fragmentView.findViewById(R.id.my_pin);
                                    NavPIN.setText(response.getJSONObject("pin").getString("pin").toString());
                                } catch(Exception err){
                                    err.printStackTrace();
                                }
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        error.printStackTrace();
                    }
                }
        ) {
            // Volley calls getHeaders when it sends the request, so the credentials are read at
            // send time and not when the request is built. For example, user u and password p give
            // the header value Basic dTpw.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                String credentials = api_username+":"+api_password;

                // NO_WRAP keeps the Base64 text on one line. A line break inside it would split
                // the header value.
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };

        // 20000 ms timeout and 0 retries: each call is tried exactly once, and with no retries the
        // backoff multiplier never applies.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The app's one request queue is used for every call.
        RequestQueue queue = ApiHelper.getRequestQueue(getContext());

        queue.add(postRequest);
    }

    /**
     * Works like getPINcode but posts to /api/locker/pin/reset, then shows and stores the pin
     * returned in the response. onCreate attaches it to the drawer header's requestPIN image and
     * passes the header layout as rootView.
     */
    public void requestPINcode(final View rootView, final String TheDriver) {
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = apiUrl+"/api/locker/pin/reset";

        JSONObject params = new JSONObject();
        try {
            params.put("driver_id", TheDriver);
        } catch (JSONException e){
            e.printStackTrace();
        }

        JsonObjectRequest postRequest = new JsonObjectRequest( Request.Method.POST, url, params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        try {
                            // If there is no error, get the json data

                            String count = response.getString("count").toString();

                            // When onCreate's click handler is the caller, rootView is the drawer
                            // header, so the CurrentPIN updated here is the header's own.
                            if(!count.equals("0")) {
                                ((TextView)rootView.findViewById(R.id.CurrentPIN)).setText(response.getJSONObject("pin").getString("pin").toString());

                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();
                                edit.putString("UserPIN", response.getJSONObject("pin").getString("pin").toString());
                                edit.apply();

                                try {
                                    View fragmentView = getView();
                                    TextView NavPIN = (TextView) fragmentView.findViewById(R.id.my_pin);
                                    NavPIN.setText(response.getJSONObject("pin").getString("pin").toString());
                                } catch(Exception err){
                                    err.printStackTrace();
                                }
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                String credentials = api_username+":"+api_password;

                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = ApiHelper.getRequestQueue(getContext());

        queue.add(postRequest);
    }

    /**
     * Loads api_url + /images/projects/ + the ProjectLogo preference into project_logo, skipping
     * both Picasso's memory cache and the HTTP cache, so a replaced image with the same file name
     * is fetched again. Any exception thrown while setting up the load is only logged, and the
     * logo is left as it was.
     */
    public void changeLogo(View rootView){
        try{
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String logo_file = SP.getString("ProjectLogo", "");

            if(logo_file != null) {
                ImageView logo = (ImageView) rootView.findViewById(R.id.project_logo);
                String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");

                // fit() waits until the ImageView has been measured and then scales the image to
                // the view's size.
                Picasso.get()
                        .load(apiUrl + "/images/projects/" + logo_file)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fit()
                        .into(logo);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches drawer items by login state. With UserID missing or "0", only the login item is
     * shown and the three PIN widgets are hidden. Otherwise the map, account, rentals, reserve and
     * logout items and the PIN widgets are shown, and the login item is hidden. There is no
     * try/catch here, so a missing nav_view or header view throws to the caller.
     */
    public void hideMenuItems(){
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String UserID = SP.getString("UserID", "0");

        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        // The header is taken at index 0, which is the same index onCreate uses to fill the name,
        // avatar and PIN.
        View headerView = navigationView.getHeaderView(0);
        TextView name_pin = (TextView) headerView.findViewById(R.id.CurrentPIN);
        TextView my_pin_code = (TextView) headerView.findViewById(R.id.CurrentPINCode);
        ImageView request_pin = (ImageView) headerView.findViewById(R.id.requestPIN);

        if(UserID.equals("0")) {
            menu.findItem(R.id.nav_map).setVisible(false);
            menu.findItem(R.id.nav_account).setVisible(false);
            menu.findItem(R.id.nav_rentals).setVisible(false);
            menu.findItem(R.id.nav_reserve).setVisible(false);
            menu.findItem(R.id.nav_logout).setVisible(false);
            menu.findItem(R.id.nav_login).setVisible(true);

            name_pin.setVisibility(View.GONE);
            my_pin_code.setVisibility(View.GONE);
            request_pin.setVisibility(View.GONE);
        } else {
            menu.findItem(R.id.nav_map).setVisible(true);
            menu.findItem(R.id.nav_account).setVisible(true);
            menu.findItem(R.id.nav_rentals).setVisible(true);
            menu.findItem(R.id.nav_reserve).setVisible(true);
            menu.findItem(R.id.nav_logout).setVisible(true);
            menu.findItem(R.id.nav_login).setVisible(false);

            name_pin.setVisibility(View.VISIBLE);
            my_pin_code.setVisibility(View.VISIBLE);
            request_pin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a GET to api_url + /api/driver/ + TheDriver and copies the first entry of the drivers
     * array into the User* keys that the drawer, logout and other screens read. No progress dialog
     * is shown, an error changes nothing, and rootView is never read.
     */
    public void getDriver(final View rootView, final String TheDriver) {
        final String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = apiUrl + "/api/driver/"+TheDriver;

        Log.wtf("URL", url);

        JsonObjectRequest request = new JsonObjectRequest( Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // If there is no error, get the json data
                            Log.wtf("getDriver", String.valueOf(response));
                            // An empty drivers array or a missing id throws and is caught below,
                            // so no key is written. An id of "0" skips every write as well.
                            String driverId = response.getJSONArray("drivers").getJSONObject(0).getString("id").toString();

                            if(!driverId.equals("0")) {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();
                                edit.putString("UserID", response.getJSONArray("drivers").getJSONObject(0).getString("id").toString());
                                edit.putString("UserFirstname", response.getJSONArray("drivers").getJSONObject(0).getString("first_name"));
                                edit.putString("UserLastname", response.getJSONArray("drivers").getJSONObject(0).getString("last_name"));
                                edit.putString("UserEmail", response.getJSONArray("drivers").getJSONObject(0).getString("email"));
                                edit.putString("UserMobile", response.getJSONArray("drivers").getJSONObject(0).getString("mobile"));
                                edit.putString("UserMobileMain", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_main"));
                                edit.putString("UserMobilePrefix", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_prefix"));
                                edit.putString("UserMobileNameCode", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_name_code"));
                                edit.putString("UserMobileVerified", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified").toString());
                                // UserPaymentVerified is always stored as "1" and is not taken
                                // from the response.
                                edit.putString("UserPaymentVerified", "1");
                                edit.putString("UserPIN", response.getJSONArray("drivers").getJSONObject(0).getString("pin").toString());
                                edit.putString("UserLicenceVerified", response.getJSONArray("drivers").getJSONObject(0).getString("licence_verified").toString());
                                edit.putString("UserAvatar", response.getJSONArray("drivers").getJSONObject(0).getString("avatar").toString());
                                edit.putString("UserLicenceImages", response.getJSONArray("drivers").getJSONObject(0).getString("licence_images").toString());

                                // balance goes through toString and then parseFloat, so both a
                                // numeric 12.5 and the string "12.5" are stored as 12.5f. A JSON
                                // null turns into the text "null", and parseFloat then throws;
                                // because that happens before apply, none of the edits queued
                                // above are saved.
                                float balance = Float.parseFloat(response.getJSONArray("drivers").getJSONObject(0).get("balance").toString());

                                edit.putFloat("UserBalance", balance);
                                edit.apply();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                String credentials = api_username+":"+api_password;

                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = ApiHelper.getRequestQueue(getContext());

        queue.add(request);
    }

    /**
     * Without fine-location permission it only asks for it and returns. With permission it reads
     * which providers are enabled, shows the no-location dialog when both are off, builds both
     * listeners, and registers just one of them: network if that provider is enabled, otherwise
     * GPS.
     */
    public void getGPSPermissions() {

        // Context.checkSelfPermission exists from API level 23 on.
        if ((getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // If the app hasn't got the required permission, request it from the user
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
        else {

            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The dialog is shown without stopping this method. With both providers off, neither
            // branch at the end registers a listener.
            if (!gps_enabled && !network_enabled) {
                buildAlertMessageNoGps();
            }

            // Each listener takes one Editor when it is created and reuses it for every update.
            // Each apply saves the latest pair of coordinates.
            locationListenerNetwork = new LocationListener() {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                @Override
                public void onLocationChanged(Location location) {
                    float SignalAccurancy = location.getAccuracy();

                    Log.wtf("NETWORK Accurancy","===============================================");
                    Log.wtf("NETWORK Accurancy",String.valueOf(SignalAccurancy));
                    Log.wtf("NETWORK Accurancy Lat",String.valueOf(location.getLatitude()));
                    Log.wtf("NETWORK Accurancy Lng",String.valueOf(location.getLongitude()));

                    // getAccuracy is a radius in metres, and 0 means the fix has no accuracy
                    // value. For example, 12.0 is stored, while 30.0 and 0.0 are both ignored.
                    if(SignalAccurancy != 0 && SignalAccurancy < 25) {
                        // The coordinates are stored as decimal strings. getStationsInfo sends
                        // them on, and checkLocation treats "0" as "no fix yet".
                        String longitude = String.valueOf(location.getLongitude());
                        String latitude = String.valueOf(location.getLatitude());

                        edit.putString("longitude", longitude.toString());
                        edit.putString("latitude", latitude.toString());
                        edit.apply();

                        got_location = "1";
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };

            // Applies the same 25 m rule as the network listener, but receives updates from the
            // GPS provider.
            locationListenerGps = new LocationListener() {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                @Override
                public void onLocationChanged(Location location) {
                    float SignalAccurancy = location.getAccuracy();

                    Log.wtf("GPS Accurancy","===============================================");
                    Log.wtf("GPS Accurancy",String.valueOf(SignalAccurancy));
                    Log.wtf("GPS Accurancy Lat",String.valueOf(location.getLatitude()));
                    Log.wtf("GPS Accurancy Lng",String.valueOf(location.getLongitude()));

                    if(SignalAccurancy != 0 && SignalAccurancy < 25) {
                        String longitude = String.valueOf(location.getLongitude());
                        String latitude = String.valueOf(location.getLatitude());

                        edit.putString("longitude", longitude.toString());
                        edit.putString("latitude", latitude.toString());
                        edit.apply();

                        got_location = "1";
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };

            // Network is preferred. When both providers are on, only network updates arrive, at
            // most every 1500 ms and after at least 10 m of movement. GPS is used only when
            // network is off, with 5000 ms and 10 m.
            if(network_enabled==true){
                lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1500, 10, locationListenerNetwork);
            }
            else if(gps_enabled==true){
                lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 10, locationListenerGps);
            }
        }
    }

    /**
     * The order of steps matters. TheRentalID is reset before anything can read it, and
     * hideMenuItems runs before the null check below, so it relies on nav_view already existing.
     * getStationsInfo at the end sends whatever coordinates are stored at that moment, which are
     * the "0" defaults if no fix has ever been saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = SP.edit();
        // commit writes synchronously. "-1" marks the rental as not looked up yet, while
        // checkUserRentals stores either a rental id or "0".
        edit.putString("TheRentalID", "-1");
        edit.commit();

        // UserID is read once here, and the click handler below keeps this value. A later login or
        // logout does not change the driver it sends.
        String UserID = SP.getString("UserID", "0");

        getGPSPermissions();

        hideMenuItems();

        checkDisability();

        final NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);

        if(navigationView != null) {
            // The header view is cast to LinearLayout, so a header with a different root layout
            // would throw ClassCastException.
            final LinearLayout mParent = (LinearLayout)navigationView.getHeaderView(0);
            if(mParent != null) {
                ImageView editAvatar = (ImageView) mParent.findViewById(R.id.edit_avatar);
                TextView nameFirstLast = (TextView) mParent.findViewById(R.id.TheName);
               TextView  CurrentPIN = (TextView) mParent.findViewById(R.id.CurrentPIN);
                ImageView reqestPIN = (ImageView) mParent.findViewById(R.id.requestPIN);

                String userAvatar = SP.getString("UserAvatar", "");
                String nameFirstLastStr = SP.getString("UserFirstname", "") + " " + SP.getString("UserLastname", "");
                String mPIN = SP.getString("UserPIN", "");

                // The stored PIN is filled in even when nobody is logged in. In that case
                // hideMenuItems has already hidden CurrentPIN.
                CurrentPIN.setText(mPIN);

                if (!UserID.equals("0")) {
                    nameFirstLast.setText(nameFirstLastStr);

                    // The avatar is loaded from api_url + /images/ + UserAvatar with both caches
                    // skipped, so a changed avatar saved under the same name is fetched again.
                    if (!userAvatar.equals("")) {
                        String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");

                        Picasso.get()
                                .load(apiUrl + "/images/" + userAvatar)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(editAvatar);
                    }

                    // Only the header of a logged-in user gets a click handler. Passing mParent
                    // makes requestPINcode update the header's CurrentPIN.
                    reqestPIN.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                requestPINcode(mParent, UserID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // The name is set again outside the login check, so a logged-out header still
                // shows the stored names. After logout has removed both names, that text is a
                // single space.
                nameFirstLast.setText(nameFirstLastStr);
            }
        }

        // getClass() gives the runtime class, so its name picks which drawer position, from 0 to
        // 6, is checked. For example, a class named ReserveActivity prints as "class
        // gr.cytaza.csl.ReserveActivity", which checks position 1. Any other name unchecks
        // positions 0 through 7. A null navigationView or a short menu throws inside the try and
        // is only logged.
        String className = this.getClass().toString();
        try{
            // Set the correct tab to show when user navigates to the main screen
            if (className.contains("MapActivity")) {
                navigationView.getMenu().getItem(0).setChecked(true);
            }
            else if(className.contains("ReserveActivity")){
                navigationView.getMenu().getItem(1).setChecked(true);
            }
            else if(className.contains("RentalsActivity")){
                navigationView.getMenu().getItem(2).setChecked(true);
            }
            else if(className.contains("UserActivity")){
                navigationView.getMenu().getItem(3).setChecked(true);
            }
            else if(className.contains("FAQActivity")){
                navigationView.getMenu().getItem(4).setChecked(true);
            }
            else if(className.contains("LoginActivity")){
                navigationView.getMenu().getItem(5).setChecked(true);
            }
            else if(className.contains("TermsActivity")){
                navigationView.getMenu().getItem(6).setChecked(true);
            }
            else{
                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);
                navigationView.getMenu().getItem(3).setChecked(false);
                navigationView.getMenu().getItem(4).setChecked(false);
                navigationView.getMenu().getItem(5).setChecked(false);
                navigationView.getMenu().getItem(6).setChecked(false);
                navigationView.getMenu().getItem(7).setChecked(false);
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        // Both methods run only while a network is connected. Their results go into the Geofences
        // and StationsInfo preferences, not onto this screen.
        getGeofences();

        getStationsInfo();
    }

    @Override
    public void onDestroy() {
        // Stops the location updates that getGPSPermissions registered for this screen.
        if (locationListenerNetwork != null) {
            // Removing a listener that was never registered has no effect, so both can be removed
            // even though only one was requested.
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(locationListenerNetwork);
            lm.removeUpdates(locationListenerGps);
        }
        super.onDestroy();
    }

    /**
     * Shows a progress dialog and polls the stored latitude and longitude, first after 500 ms and
     * then every 1500 ms. Once both values differ from "0" the dialog is dismissed. The polling
     * stops only on that condition, so it keeps going until a listener stores a fix.
     */
    public void checkLocation(){
        final Handler locationHandler = new Handler();
        final ProgressDialog progressLocation = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progressLocation.setTitle(getResources().getString(R.string.code_checking_location));
        progressLocation.setMessage(getResources().getString(R.string.code_please_wait));
        progressLocation.show();

        locationHandler.postDelayed(new Runnable() {
            // The SharedPreferences object is fetched once, but every run still sees new
            // coordinates, because listeners write to that same in-memory instance.
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            @Override
            public void run() {
                String latitude = SP.getString("latitude", "0");
                String longitude = SP.getString("longitude", "0");

                // For example, latitude "35.1" and longitude "33.3" dismiss the dialog. If either
                // value is still "0", another check is posted.
                if (!latitude.toString().equals("0") && !longitude.toString().equals("0")) {
                    progressLocation.dismiss();
                }
                else {
                    locationHandler.postDelayed(this, 1500);
                }
            }
        }, 500);
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. Yes opens the system location
     * settings with request code 12321, which onActivityResult handles. No updates the drawer for
     * the login state and replaces content_fragment with RentalsActivity, adding the change to the
     * back stack.
     */
    void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialog);
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.code_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Calling startActivityForResult on the fragment sends the result back to
                        // this fragment's onActivityResult.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 12321);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.code_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Remove Menu items from the drawer menu
                        hideMenuItems();

                        // Show RentalsActivity ScreenSlide
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ft.replace(R.id.content_fragment, new RentalsActivity()).addToBackStack(null);
                        ft.commit();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getResources().getString(R.string.code_gps_request));
        alert.setMessage(getResources().getString(R.string.code_gps_request_text));
        alert.setIcon(R.drawable.gps);
        alert.show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the GPS provider is checked after returning from settings. If GPS is still off, the
        // dialog appears again, so turning on network location alone still brings the prompt back.
        if (requestCode == 12321) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled) {
                buildAlertMessageNoGps();
            }
        }
    }

    /**
     * When UserDisability is "1", shows a blocked dialog that cannot be cancelled. Its Log out
     * button dismisses the dialog and calls logout. The neutral button gets a new click handler
     * after show() that either places a phone call or asks for CALL_PHONE.
     */
    void checkDisability() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        if(SP.getString("UserDisability", "0").equals("1")) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            dialog.setNeutralButton(getResources().getString(R.string.code_call_support), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    // Do nothing
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.code_logout), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    di.dismiss();
                    logout();
                }
            });

            final AlertDialog dialogDis = dialog.create();
            dialogDis.setTitle(getResources().getString(R.string.code_blocked));
            dialogDis.setMessage(getResources().getString(R.string.code_blocked_text));
            dialogDis.setIcon(R.drawable.user_not_found);
            dialogDis.setCancelable(false);
            dialogDis.show();
            // getButton returns a button only after show(), which is why the handler is set here.
            // Replacing the button's click listener also removes the dialog's own dismiss on
            // click, so the dialog stays open.
            Button btnNeutral = dialogDis.getButton(AlertDialog.BUTTON_NEUTRAL);
            btnNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean wrapInScrollView = false;
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:+15555550100"));

                    //check runtime permission
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // Without CALL_PHONE this click only asks for the permission with request
                        // code 10 and places no call. Once permission is granted, the user has to
                        // press the button again.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 10);
                    } else {
                        try {
                            startActivity(intent);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }

                    if (wrapInScrollView)
                    {
                        dialogDis.dismiss();
                    }

                }
            });
        }
    }

    /**
     * Clears the stored session and its push interests, and shows the login screen. Used by the
     * blocked-driver dialog and by the drawer's log-out item.
     */
    public void logout() {
        // Callers must run this while attached: it uses getContext and getFragmentManager, and
        // hideMenuItems needs the activity's drawer.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = SP.edit();

        // The per-user interest name is built from UserID before UserID is removed below, so this
        // call must come first. unsubscribeAll then clears any interests that are left.
        PushNotifications.unsubscribe("ecomove_" + SP.getString("UserID", "0"));
        PushNotifications.unsubscribe("ecomove");
        PushNotifications.unsubscribeAll();

        edit.putString("PaymentAmount", "");
        edit.remove("UserID");
        edit.remove("UserFirstname");
        edit.remove("UserLastname");
        edit.remove("UserEmail");
        edit.remove("UserMobile");
        edit.remove("UserPIN");
        edit.remove("UserMobileMain");
        edit.remove("UserMobilePrefix");
        edit.remove("UserMobileNameCode");
        edit.remove("UserMobileVerified");
        edit.remove("UserPaymentVerified");
        edit.remove("UserLicenceVerified");
        edit.remove("UserBalance");
        edit.remove("UserAvatar");
        edit.remove("UserLicenceImages");
        edit.remove("RentalsTable");
        edit.remove("PaymentsTable");
        edit.remove("PaymentAmount");
        edit.remove("UserDisability");
        // commit returns only after the write. hideMenuItems then finds UserID missing, falls back
        // to "0", and shows the logged-out menu.
        edit.commit();

        // Remove Menu items from the drawer menu
        hideMenuItems();

        // Show the login screen
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Because the change is added to the back stack, Back can return to the previous screen
        // after logging out.
        ft.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
        ft.commit();
    }

    // Show (and thereafter close) and alert dialog
    public void showAlert(View view, String title, String message) {
        // The dialog closes itself after 4500 ms. The view parameter is not used.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIcon(R.drawable.user_not_found);
        dialog.show();
        // new Handler() binds to the calling thread's Looper, so this method has to be called from
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 4500);
    }

    /**
     * Sends one JSON request to the stored api_url plus path with the API's headers: Basic auth
     * from the stored credentials, sent once with a 20 s timeout, as every screen's request is.
     */
    public void sendApiRequest(int method, String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // path is appended as given, so it must start with its own slash, as in "/api/rental".
        String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");

        JsonObjectRequest request = new JsonObjectRequest(method, apiUrl + path, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // As in the other requests, the credentials are read when the request is sent, not
                // when it is built.
                String credentials = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ApiHelper.getRequestQueue(getContext()).add(request);
    }

    /**
     * Builds a phrase from a minute count using the localized unit words and the text_and string.
     * The numbers themselves are written with plain integer formatting.
     */
    public String calcTime(int minutesBalance){
        Log.wtf("Minutes Balance", String.valueOf(minutesBalance));

        String calculatedTime;

        // For example, 125 gives hours 2 and minutes 5. A negative input such as -65 gives hours
        // -1 and minutes -5, so the hours branch is skipped.
        int hours = minutesBalance/60;
        // Java's % keeps the sign of the left operand, which is why a negative total gives
        // negative minutes.
        int minutes = minutesBalance%60;

        Log.wtf("Hours", String.valueOf(hours));
        Log.wtf("Minutes", String.valueOf(minutes));

        String theHour = getResources().getString(R.string.text_hour);
        String theHours = getResources().getString(R.string.text_hours);
        String theMinute = getResources().getString(R.string.text_minute);
        String theMinutes = getResources().getString(R.string.text_minutes);

        String andText = getResources().getString(R.string.text_and);

        // For example, 61 gives "1 hour and 1 minute", and 120 gives "2 hours".
        if(hours > 0) {
            if (hours == 1){

                // Singular and plural are chosen separately for the hour word and the minute word.
                // For example, 121 gives "2 hours and 1 minute".
                if (minutes == 0) {
                    calculatedTime = hours + " " + theHour;
                }
                else if (minutes == 1) {
                    calculatedTime = hours + " " + theHour+ " "+ andText + " " + minutes + " " + theMinute;
                }
                else {
                    calculatedTime = hours + " " + theHour + " "+ andText + " " + minutes + " " + theMinutes;
                }
            }
            else {
                if (minutes == 0) {
                    calculatedTime = hours + " " + theHours;
                }
                else if (minutes == 1) {
                    calculatedTime = hours + " " + theHours + " "+ andText + " " + minutes + " " + theMinute;
                }
                else {
                    calculatedTime = hours + " " + theHours + " "+ andText + " " + minutes + " " + theMinutes;
                }
            }
        }
        else if (minutes == 1) {
            calculatedTime = minutes + " " + theMinute;
        }
        else {
            calculatedTime = minutes + " " + theMinutes;
        }

        Log.wtf("To return", String.valueOf(calculatedTime));

        return calculatedTime;
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo returns null and the result is false. Any exception, such as a
     * detached fragment's null context, also gives false.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts show_deleted_stations "NO" to /api/geofence and saves the whole response text under
     * Geofences. A count of "0", a missing count or a network error removes the key, so readers
     * find no geofences instead of old ones. Only a failure while saving a good response leaves
     * the previous value.
     */
    public void getGeofences() {
        if(isNetworkAvailable() == true) {
            String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = apiUrl + "/api/geofence";

            JSONObject params = new JSONObject();
            try {
                params.put("show_deleted_stations", "NO");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // If there is no error, get the json data

                                String count = response.getString("count").toString();
                                // commit removes the key synchronously, and the early return skips
                                // the store below.
                                if (count.equals("0")) {
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor edit = SP.edit();

                                    edit.remove("Geofences");
                                    edit.commit();
                                    return;
                                }

                            } catch (Exception e) {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();

                                edit.remove("Geofences");
                                edit.commit();

                                e.printStackTrace();
                                return;
                            }

                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();

                                // The full response, count included, is stored as one string, so
                                // readers have to parse it again.
                                edit.putString("Geofences", response.toString());
                                edit.apply();
                            } catch (Exception e) {
                                // Keep the previously stored geofences
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // getContext can be null once the fragment is detached, so the removal
                            // has its own try.
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();

                                edit.remove("Geofences");
                                edit.commit();
                            }
                            catch (Exception innerE) {
                                innerE.printStackTrace();
                            }

                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = api_username + ":" + api_password;

                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue queue = ApiHelper.getRequestQueue(getContext());

            queue.add(postRequest);
        }
    }

    /**
     * Posts driver_id with end_station_id to /api/rental. It stores the first rental's id as
     * TheRentalID, or "0" when count is "0". A network error or a parse failure leaves TheRentalID
     * as it was, such as the "-1" set in onCreate.
     */
    public void checkUserRentals() {
        if(isNetworkAvailable() == true) {
            String UserID;

            String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = apiUrl + "/api/rental";

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A logged-out user sends driver_id "0".
            UserID = SP.getString("UserID", "0");

            JSONObject params = new JSONObject();
            try {
                params.put("driver_id", UserID);
                // put receives a Java String here, so end_station_id is sent as the text "null"
                // and not as JSON null.
                params.put("end_station_id", "null");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();
                                // If there is no error, get the json data
                                if (!response.getString("count").toString().equals("0")) {
                                    // Only the first rental in the array is used, however many the
                                    // count reports.
                                    edit.putString("TheRentalID", response.getJSONArray("rentals").getJSONObject(0).getString("id").toString());
                                }
                                else {
                                    edit.putString("TheRentalID", "0");
                                }

                                edit.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = api_username + ":" + api_password;

                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue queue = ApiHelper.getRequestQueue(getContext());

            queue.add(postRequest);
        }
    }

    /**
     * Sends the stored latitude and longitude as strings, "0" when no fix exists yet, together
     * with lock_type "car", and saves the response text under StationsInfo. A count of "0" or a
     * network error removes the key. A missing count is only logged and keeps the old value,
     * unlike getGeofences.
     */
    public void getStationsInfo() {
        if(isNetworkAvailable() == true) {
            String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = apiUrl+"/api/station/info/get_station_info";

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            JSONObject params = new JSONObject();
            try {
                // The coordinates are read when the request is built, so a fix stored afterwards
                // does not change this request.
                params.put("lat", SP.getString("latitude", "0"));
                params.put("lng", SP.getString("longitude", "0"));
                params.put("lock_type", "car");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // If there is no error, get the json data

                                String count = response.getString("count").toString();
                                // A non-zero count uses apply, while the empty case removes the
                                // key with commit.
                                if (!count.equals("0")) {
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor edit = SP.edit();

                                    edit.putString("StationsInfo", response.toString());
                                    edit.apply();
                                }
                                else {
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor edit = SP.edit();

                                    edit.remove("StationsInfo");
                                    edit.commit();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // getContext can be null once the fragment is detached, so the removal
                            // has its own try, just as in getGeofences.
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();

                                edit.remove("StationsInfo");
                                edit.commit();
                            }
                            catch (Exception innerE) {
                                innerE.printStackTrace();
                            }

                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = api_username + ":" + api_password;

                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue queue = ApiHelper.getRequestQueue(getContext());

            queue.add(postRequest);
        }
    }
}
