/*
 * Binds vehicle data to list rows and turns a tap into a reservation request. getView fills one
 * row per vehicle, hiding fuel or battery when the value is "0", leaving type or image at the
 * layout default when "-", and loading the image with Picasso. A tap opens an OK/Cancel dialog
 * whose OK calls reserveVehicle, which reads the driver id and period from preferences, puts them
 * with the vehicle id and locale into a JSON body, switches the content to ReserveActivity, and
 * posts the body with Basic auth. The reply shows a success or failure dialog; success's OK leads
 * to MapActivity.
 */
package gr.cytaza.csl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class VehiclesAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor's argument; the caller's list is kept, not copied.
     */
    private List<Vehicles> vehicles = new ArrayList<Vehicles>();

    /**
     * Used only to get the fragment manager for screen changes.
     */
    private SelectCarActivity activity;

    public VehiclesAdapter(List<Vehicles> vehicles, SelectCarActivity activity) {
        this.vehicles = vehicles;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public Object getItem(int i) {
        return vehicles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View result = inflater.inflate(R.layout.vehicles_adapter_item, viewGroup, false);

        // Captured final for the click listener below. In the lines that follow, type "-" leaves
        // the layout's default text, and fuel or battery "0" hides both value and icon; values get
        // "%" appended, so fuel "75" shows as "75%".
        final Vehicles item = vehicles.get(i);

        // set vehicle type
        if (!(item.getVehicleType().toString().equals("-"))) {
            ((TextView) result.findViewById(R.id.vehicle_type)).setText(item.getVehicleType());
        }

        // hide fuel value
        if (item.getVehicleFuel().equals("0")) {
            ((TextView) result.findViewById(R.id.vehicle_fuel)).setVisibility(View.GONE);
            ((ImageView) result.findViewById(R.id.vehicle_fuel_icon)).setVisibility(View.GONE);
        }

        // hide battery value
        if (item.getVehicleBattery().equals("0")) {
            ((TextView) result.findViewById(R.id.vehicle_battery)).setVisibility(View.GONE);
            ((ImageView) result.findViewById(R.id.vehicle_battery_icon)).setVisibility(View.GONE);
        }

        // load vehicle image
        final ImageView img = (ImageView) result.findViewById(R.id.vehicle_image);
        // The image base URL is the stored API URL, read on each bind.
        String APIURL = SecurePreferences.getStringValue(result.getContext(), "api_url", "");
        if (!(item.getVehicleImage().equals("-"))) {
            // Quote marks are stripped from the image name, so a name stored wrapped in quotes
            // loads the same URL as the bare name car.png would, api_url +
            // "/images/vehicles/car.png"; Picasso fetches asynchronously into img.
            Picasso.get().load(APIURL + "/images/vehicles/" + item.getVehicleImage().replace("\"", "")).into(img);
        }

        // set vehicle label
        ((TextView) result.findViewById(R.id.vehicle_label)).setText(item.getVehicleLabel());

        // set vehicle cost
        ((TextView) result.findViewById(R.id.vehicle_cost)).setText(item.getVehicleCost());

        // set vehicle fuel value
        ((TextView) result.findViewById(R.id.vehicle_fuel)).setText(item.getVehicleFuel() + "%");

        // set vehicle battery value
        ((TextView) result.findViewById(R.id.vehicle_battery)).setText(item.getVehicleBattery() + "%");

        // add click listener
        ((LinearLayout) result.findViewById(R.id.thevehicle)).setOnClickListener(new View.OnClickListener() {
            // Tapping the row asks for confirmation; only OK starts a reservation.
            @Override
            public void onClick(View view) {
                // alert create reservation
                AlertDialog.Builder dialog = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                dialog.setPositiveButton(result.getResources().getString(R.string.code_ok),
                        new DialogInterface.OnClickListener() {
                            // The row view is passed on because reserveVehicle draws its context
                            // and resources from it; AlertDialog buttons close the dialog
                            // themselves.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // create reservation
                                reserveVehicle(item.getVehicleID(), result);
                            }
                        });
                dialog.setNegativeButton(result.getResources().getString(R.string.code_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = dialog.create();
                alert.setTitle(result.getResources().getString(R.string.code_create_reservation));
                alert.setMessage(result.getResources().getString(R.string.code_create_reservation_text));
                alert.setIcon(R.drawable.reserve);
                // Not cancelable: Back or a touch outside won't close it, so one of the two
                // buttons must be chosen.
                alert.setCancelable(false);
                alert.show();
            }
        });

        return result;
    }

    /**
     * Builds and queues the reservation request and returns at once; the outcome arrives later in
     * the listeners, each of which closes the progress dialog and shows a result dialog.
     */
    public void reserveVehicle(final String vehicle_id, final View result) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(result.getContext());

        // The driver id and period come from the default SharedPreferences; a missing key becomes
        // "" and is sent as an empty string.
        final String user_id = prefs.getString("UserID", "");
        final String start_date = prefs.getString("start_date", "");
        final String start_time = prefs.getString("start_time", "");
        final String end_date = prefs.getString("end_date", "");
        final String end_time = prefs.getString("end_time", "");

        // The device's configured locale goes with the request; its toString gives forms such as
        // "en_US".
        final Locale locale = result.getResources().getConfiguration().locale;
        Log.wtf("LOCALE", String.valueOf(locale));

        // Shown before the screen change and closed in whichever listener runs.
        final ProgressDialog progress = new ProgressDialog(result.getContext(), R.style.MyProgressDialog);
        progress.setTitle(result.getResources().getString(R.string.code_loading));
        progress.setMessage(result.getResources().getString(R.string.code_please_wait));
        progress.show();

        final String url = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/api/reservations/reserve_vehicle";

        JSONObject jsonBody = new JSONObject();
        // If any step in this block throws, the rest of it, including the screen change, is
        // skipped, yet the request below is still sent with the fields put so far.
        try {
            jsonBody.put("driver_id", user_id.toString());
            jsonBody.put("vehicle_id", vehicle_id.toString());
            jsonBody.put("start_date", start_date.toString());
            jsonBody.put("start_time", start_time);
            jsonBody.put("end_date", end_date.toString());
            jsonBody.put("end_time", end_time);
            jsonBody.put("locale", locale.toString());

            // goto reserve
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            transaction.replace(R.id.content_fragment, new ReserveActivity()).addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.wtf("jsonBody", jsonBody.toString());

        // JsonObjectRequest turns jsonBody into text when constructed, so the body is fixed at
        // this point.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();

                try {
                    // A count other than "0" means success. With count "0" the failure dialog
                    // shows the server's error text; a reply lacking count, or lacking error on
                    // failure, makes getString throw and lands in the catch with the generic
                    // try-again message.
                    if (!(response.getString("count").toString().equals("0"))) {
                        // alert success
                        AlertDialog.Builder dialog = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                        dialog.setPositiveButton(result.getResources().getString(R.string.code_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK on success replaces the content area with MapActivity
                                        // and adds the step to the back stack.
                                        dialog.dismiss();
                                        // goto map
                                        FragmentManager fragmentManager = activity.getFragmentManager();
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        transaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                        transaction.commit();
                                    }
                                });

                        AlertDialog alert = dialog.create();
                        alert.setTitle(result.getResources().getString(R.string.code_reserve_vehicle_success));
                        alert.setMessage(result.getResources().getString(R.string.code_reserve_vehicle_success_text));
                        alert.setIcon(R.drawable.reserve);
                        alert.setCancelable(false);
                        alert.show();
                    } else {
                        // alert failure
                        AlertDialog.Builder dialog = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                        dialog.setPositiveButton(result.getResources().getString(R.string.code_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = dialog.create();
                        alert.setTitle(result.getResources().getString(R.string.code_reserve_vehicle_failure));
                        alert.setMessage(response.getString("error"));
                        alert.setIcon(R.drawable.reserve);
                        alert.setCancelable(false);
                        alert.show();
                    }
                } catch (Exception e) {
                    // alert failure
                    AlertDialog.Builder dialog = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                    dialog.setPositiveButton(result.getResources().getString(R.string.code_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = dialog.create();
                    alert.setTitle(result.getResources().getString(R.string.code_reserve_vehicle_failure));
                    alert.setMessage(result.getResources().getString(R.string.code_please_try_again));
                    alert.setIcon(R.drawable.reserve);
                    alert.setCancelable(false);
                    alert.show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this on transport failures, timeouts and non-2xx HTTP statuses; the
                // user sees the network-error message.
                progress.dismiss();
                // alert failure
                AlertDialog.Builder dialog = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                dialog.setPositiveButton(result.getResources().getString(R.string.code_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = dialog.create();
                alert.setTitle(result.getResources().getString(R.string.code_reserve_vehicle_failure));
                alert.setMessage(result.getResources().getString(R.string.code_error_network));
                alert.setIcon(R.drawable.reserve);
                alert.setCancelable(false);
                alert.show();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same Basic scheme as the stations fetch: "username:password" from the secure
                // store, Base64 on one line via NO_WRAP.
                String credentials = SecurePreferences.getStringValue(result.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(result.getContext(), "api_password", "");
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        int socketTimeout = 20000;// 20 seconds
        // 20000 ms with zero retries: a single attempt that gives up after 20 s with no reply.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // Uses the same ApiHelper queue as the stations fetch.
        RequestQueue requestQueue = ApiHelper.getRequestQueue(result.getContext());
        requestQueue.add(request);

    }

}
