/*
 * Fetches the station list from the API and lists it. onCreateView inflates the layout, warns with
 * a dialog when no connected network is found, and calls getStations. getStations posts an
 * authenticated request; a reply whose count is not "0" is stored as raw JSON under StationsTable
 * in the default SharedPreferences, and any reply that reaches the success listener then calls
 * showStations. showStations reads that key back, builds a Stations item per entry of the
 * "stations" object, binds a StationsAdapter over the list and removes the key, so the preference
 * only carries data from one step to the next.
 */
package gr.cytaza.csl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StationsActivity extends MyFragment {

    JSONObject stations_json;

    /**
     * Backing list for the adapter; showStations clears and refills it, and the adapter it builds
     * keeps this same list object rather than a copy.
     */
    List<Stations> stations = new ArrayList<Stations>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.activity_stations, container, false);

        // The warning does not stop the load: getStations below runs whatever this check returns,
        // and only the dialog's OK button leaves the screen.
        if (!isNetworkAvailable()) {
            // alert no internet
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            dialog.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        // OK swaps the content area to MapActivity and adds the step to the back
                        // stack, so Back returns here.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            hideMenuItems();
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            transaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                            transaction.commit();
                        }
                    });

            AlertDialog alert = dialog.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_stations));
            alert.setIcon(R.drawable.nowifi);
            alert.show();
        }

        // get Stations Table
        getStations(v);

        return v;
    }

    /**
     * Queues the request and returns at once; the list is filled later, from onResponse through
     * showStations, and the error path fills nothing.
     */
    public void getStations(final View v) {

        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        final String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/station/info/get_station_info";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // A screen left meanwhile has no list to fill.
                if (getContext() == null) return;

                try {
                    // getString turns a numeric or string count into text, so 3 gives "3" and the
                    // table is stored, while 0 gives "0" and nothing is stored. A missing count
                    // throws, the catch logs it, and showStations still runs.
                    if (!(response.getString("count").toString().equals("0"))) {
                        // Stations Found
                        // Create StationsTable in Shared Preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // The whole response is stored, not just its stations member; showStations
                        // extracts that member itself.
                        editor.putString("StationsTable", response.toString());
                        // apply updates the in-memory preferences at once, so showStations, called
                        // right after, already sees the new value even though the disk write
                        // finishes later.
                        editor.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // show stations
                showStations(v);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // Failure is only logged: no list is bound and no message is shown.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String credentials = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                // NO_WRAP keeps the Base64 text on one line, since a line break would split the
                // header value.
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        int socketTimeout = 20000;// 20 seconds
        // 20000 ms per attempt with zero retries: one try that fails after 20 s without a reply;
        // the backoff multiplier has no effect when there are no retries.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // The app's one request queue is shared by every call.
        RequestQueue requestQueue = ApiHelper.getRequestQueue(getContext());
        requestQueue.add(request);

    }

    public void showStations(View v) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // get StationsTable from Shared Preferences
        String StationsTableString = prefs.getString("StationsTable", "0");

        try {
            // Cleared first so a repeated call rebuilds the list instead of appending duplicates.
            stations.clear();
            // With no stored table the default "0" is not a JSON object, so this throws; the catch
            // logs it, the list stays empty and no adapter is set in this call.
            stations_json = new JSONObject(StationsTableString);
            Iterator<String> keys = stations_json.getJSONObject("stations").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject stations_item = stations_json.getJSONObject("stations").getJSONObject(key);

                // optString gives "" for a missing field, so a partial entry still becomes an item
                // instead of aborting the loop.
                final String station_id = stations_item.optString("station_id");
                final String station_label = stations_item.optString("station_label");
                final String available_vehicles = stations_item.optString("available_vehicles");
                final String lat = stations_item.optString("lat");
                final String lng = stations_item.optString("lng");

                final Stations item = new Stations(station_id, station_label, available_vehicles, lat, lng);

                stations.add(item);
            }

            final ListView stations_list = (ListView) v.findViewById(R.id.stations_list);
            StationsAdapter adapter = new StationsAdapter(stations, StationsActivity.this);
            stations_list.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // clear StationsTable from Shared Preferences
        SharedPreferences.Editor editor = prefs.edit();
        // Removed after every attempt, parsed or not, so a later reply with count "0" cannot show
        // an older table; commit writes synchronously.
        editor.remove("StationsTable");
        editor.commit();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // False when there is no active network (null info) or it is not connected; true only when
        // both checks pass.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

}
