/*
 * Shows the list of rentals for the driver whose id is stored as "UserID", fetched from the server
 * each time the view is created. onCreateView warns with a dialog when no network is connected,
 * then calls getRentals. getRentals posts the id, and on a reply with a nonzero "count" saves the
 * whole JSON under the shared preference "RentalsTable" before calling showRentals. showRentals
 * reads that entry back, builds Rentals objects for the adapter and then removes the entry, so the
 * preference is a one-shot hand-off between the two methods.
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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RentalsActivity extends MyFragment {
    /**
     * Backing list handed to RentalsAdapter; showRentals clears and refills it, so a second call
     * replaces rows rather than appending.
     */
    List<Rentals> rentals = new ArrayList<>();
    /**
     * Holds the table last parsed by showRentals; only that method reads it.
     */
    JSONObject rentals_json;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_rentals, container, false);
        // The warning does not stop the fetch: getRentals below runs whether or not this dialog is
        // shown.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    // Pressing OK swaps this screen for UserActivity with animations for both
                    // directions, and adds the switch to the back stack so Back returns here.
                    hideMenuItems();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(
                            R.anim.enter,  // enter
                            R.anim.exit,   // exit
                            R.anim.pop_enter,   // popEnter
                            R.anim.pop_exit  // popExit
                    );
                    ft.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                    ft.commit();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getResources().getString(R.string.code_connection_error));
            alertDialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_rentals));
            alertDialog.setIcon(R.drawable.nowifi);
            alertDialog.show();
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With no stored id, the string "0" is sent as driver_id.
        String id = sharedPref.getString("UserID", "0");
        getRentals(view, id);
        return view;
    }

    /**
     * Posts {"driver_id": id} to the stored API base URL plus "/api/rental" while a progress
     * dialog shows, and dismisses the dialog on both success and error. Only a successful reply
     * leads to showRentals, so on a network or HTTP error the list is never filled.
     */
    public void getRentals(final View v, String id) {
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        String URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/rental";

        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("driver_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonbody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // A screen left meanwhile has no list to fill.
                if (getContext() == null) return;
                try {
                    // A count of "0" stores nothing, so showRentals finds no table and takes its
                    // JSONException path, leaving the list empty. A missing "count" throws here,
                    // is logged, and also reaches showRentals with no table.
                    if (!response.getString("count").toString().equals("0")) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor sEdit = sharedPref.edit();
                        // The full reply text is stored because showRentals reads the rentals from
                        // preferences, not from this object.
                        sEdit.putString("RentalsTable", response.toString());
                        sEdit.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // apply() updates the in-memory preferences at once, so the read in showRentals
                // sees the new table even before the disk write ends.
                showRentals(v);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                String username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                // HTTP Basic auth from the stored API user name and password: for example "u" and
                // "p" give "u:p", whose Base64 without line breaks is "dTpw", so the header is
                // "Basic dTpw".
                String creds = String.format("%s:%s", username, password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };
        int socketTimeout = 20000;
        // A 20 000 ms timeout and zero retries make a single attempt, so the backoff multiplier
        // has no effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);

        // The app's one request queue is used for every call.
        RequestQueue queue = ApiHelper.getRequestQueue(getContext());
        queue.add(jsonRequest);
    }

    /**
     * Loops "count" times over the "rentals" array, adds only entries whose end_station_name is
     * not "-", and hides the hr_line divider when any entry has "-". For example, count "3" with
     * end stations "A", "-", "B" lists two rows and hides the divider.
     */
    public void showRentals(View view) {
        String rentals_table, has_rentals = "1";
        View hr = view.findViewById(R.id.hr_line);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "0" is not a JSON object, so with no stored table the constructor below
        // throws and the catch runs.
        rentals_table = sharedPref.getString("RentalsTable", "0");

        try {
            rentals.clear();

            rentals_json = new JSONObject(rentals_table);
            // The bound comes from "count", not the array length; a count larger than the array
            // makes getJSONObject throw, and the catch runs before any adapter is set.
            for (int i = 0; i < Integer.parseInt(rentals_json.getString("count")); i++) {
                String driver_id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("driver_id");
                String start_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_date");
                String end_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_date");
                String start_station_name = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_station_name");
                String end_station_name = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name");
                String duration = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("duration");
                String cost = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("cost");
                String id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("id");
                String vehicle_type_image_url = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("vehicle_type_image_url");
                String vehicle_label = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("vehicle_label");
                String km = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("km");
                if (!rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name").equals("-")) {
                    Rentals rent = new Rentals(driver_id, start_date, end_date, start_station_name, end_station_name, duration, cost, id, vehicle_type_image_url, vehicle_label, km);
                    rentals.add(rent);
                }
                if (rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name").equals("-")) {
                    has_rentals = "0";
                }
            }
            if (!has_rentals.equals("1")) {
                hr.setVisibility(View.GONE);
            }
            ListView listView = view.findViewById(R.id.rentals_list);
            RentalsAdapter rentalsAdapter = new RentalsAdapter(rentals, this);
            // A new adapter over the same list is set on each call.
            listView.setAdapter(rentalsAdapter);
        } catch (JSONException e) {
            // After a parse failure the divider is hidden only if a "-" entry was seen before the
            // failure.
            if (!has_rentals.equals("1")) {
                hr.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
        // The table is removed whether or not parsing worked, and commit writes synchronously, so
        // each stored reply is shown at most once and a later call finds the "0" default.
        SharedPreferences.Editor sEdit = sharedPref.edit();
        sEdit.remove("RentalsTable");
        sEdit.commit();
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
        // True only when an active network exists and reports connected; no active network gives
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
