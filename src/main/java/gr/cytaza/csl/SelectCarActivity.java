/*
 * On creation, posts api_station from secure storage and the stored start and end date and time to
 * get_available_vehicles, showing a progress dialog until a listener runs. Each returned vehicle
 * becomes a Vehicles entry in the vehicles list. That list is then given to a VehiclesAdapter
 * together with this fragment. A count of "0" shows no_vehicles_label instead.
 */
package gr.cytaza.csl;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the vehicles of api_station that are free for the period ReserveVehicleActivity stored;
 * VehiclesAdapter reserves the one tapped.
 */
public class SelectCarActivity extends MyFragment {

    /**
     * Handed to VehiclesAdapter. Each answer clears it before refilling, so a repeated request
     * does not add vehicles twice.
     */
    List<Vehicles> vehicles = new ArrayList<Vehicles>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_selectcar, container, false);

        getAvailableVehicles(v);

        return v;
    }

    /**
     * Results go into the given view, the inflated layout, whose children the callbacks find by
     * id.
     */
    public void getAvailableVehicles(final View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        JSONObject jsonBody = new JSONObject();
        try {
            // Keys not stored yet are sent as empty strings.
            jsonBody.put("station_id", SecurePreferences.getStringValue(getContext(), "api_station", ""));
            jsonBody.put("start_date", prefs.getString("start_date", ""));
            jsonBody.put("start_time", prefs.getString("start_time", ""));
            jsonBody.put("end_date", prefs.getString("end_date", ""));
            jsonBody.put("end_time", prefs.getString("end_time", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendApiRequest(Request.Method.POST, "/api/reservations/get_available_vehicles", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    vehicles.clear();
                    // With a count of "0", the empty label is shown and no adapter is set.
                    if (response.getString("count").equals("0")) {
                        ((TextView) v.findViewById(R.id.no_vehicles_label)).setVisibility(View.VISIBLE);
                        return;
                    }

                    JSONArray vehicles_json = response.getJSONArray("vehicles");
                    for (int i = 0; i < vehicles_json.length(); i++) {
                        JSONObject vehicle = vehicles_json.getJSONObject(i);
                        // All seven fields are read as strings. One missing key ends the loop in
                        // the catch, and no adapter is set, though earlier vehicles stay in the
                        // list.
                        vehicles.add(new Vehicles(vehicle.getString("vehicle_id"), vehicle.getString("vehicle_label"),
                                vehicle.getString("vehicle_type_image_url"), vehicle.getString("vehicle_type_text"),
                                vehicle.getString("vehicle_cost"), vehicle.getString("vehicle_battery"), vehicle.getString("vehicle_fuel")));
                    }

                    ((ListView) v.findViewById(R.id.vehicles_list)).setAdapter(new VehiclesAdapter(vehicles, SelectCarActivity.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A network error only closes the dialog and logs; neither the label nor the list
            // changes.
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                error.printStackTrace();
            }
        });
    }
}
