/*
 * Loads the signed-in driver's reservations from the API and shows them in a list, or shows a "no
 * active" label when the server reports a count of "0". getReservations runs once from
 * onCreateView and posts a JSON body with the driver id. Its Volley callbacks then fill the shared
 * reservations list and attach a ReservationsAdapter to the already inflated view. isDriverVIP
 * sends a GET only when isNetworkAvailable reports a connection, and reveals the reserve button on
 * success. Both requests add Basic authentication headers built from credentials in secure
 * storage, and both allow a single attempt with a 20 second timeout.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReserveActivity extends MyFragment {

  /**
   * Reused across responses: each successful response clears it before refilling, so reloading
   * never duplicates rows, and the adapter receives this same list instance.
   */
  List<Reservations> reservations = new ArrayList<Reservations>();
  /**
   * Holds the last response whose count was not "0"; a zero-count response leaves the earlier
   * value in place.
   */
  JSONObject reservations_json;

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.activity_reserve, container, false);
    changeLogo(v);

    // The request is only queued here, and its callbacks later write into this same inflated view
    // v, so v must be the view returned below.
    getReservations(v);

    return v;

  }

  /**
   * Posts {"driver_id": UserID} to get_reservations_info and, on the main-thread callback, shows
   * either the reservations list with its label or the empty label; view must contain
   * active_label, no_active_label and reservations_list.
   */
  public void getReservations(final View view) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    // A missing UserID falls back to an empty string, not null, so the body is still built and
    // sent.
    final String the_user = prefs.getString("UserID", "");

    // The dialog is dismissed in both the success and the error callback, so each request started
    // here closes it exactly once.
    final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
    progress.setTitle(getResources().getString(R.string.code_loading));
    progress.setMessage(getResources().getString(R.string.code_please_wait));
    progress.show();

    // The base URL is read from secure storage on every call, so a changed api_url takes effect on
    // the next load.
    final String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/reservations/get_reservations_info";

    JSONObject jsonBody = new JSONObject();
    // put can throw JSONException; it is only printed, and the request then goes out without
    // driver_id.
    try {
      jsonBody.put("driver_id", the_user.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Kept because inside the anonymous listener below, this refers to the listener, while the
    // adapter needs the fragment.
    final ReserveActivity reserveActivity = this;

    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
      new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
          progress.dismiss();
          try {
            reservations.clear();
            // Count is compared as text, so only the exact string "0" selects the empty label; any
            // other value takes the list path.
            if(!response.getString("count").toString().equals("0")) {
              TextView tv = view.findViewById(R.id.active_label);
              tv.setVisibility(TextView.VISIBLE);

              reservations_json = response;

              // The loop runs up to the parsed count, for example "3" gives rows 0 to 2; if count
              // exceeds the array length, getJSONObject throws, control jumps to the catch, and no
              // adapter is set.
              for(int i = 0; i < Integer.parseInt(reservations_json.getString("count")); i++) {
                String res_id = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("id");
                String res_driver_id = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("driver_id");
                String res_vehicle_id = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("vehicle_id");
                String res_vehicle_label = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("vehicle_label");
                String res_start_date = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("start_date");
                String res_end_date = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("end_date");
                String res_vehicle_type_image = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("vehicle_type_image_url");
                String res_vehicle_type_text = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("vehicle_type_text");

                // Argument order matters: id, driver, vehicle id, vehicle label, start, end, image
                // URL, type text.
                Reservations res = new Reservations(res_id, res_driver_id, res_vehicle_id, res_vehicle_label, res_start_date, res_end_date, res_vehicle_type_image, res_vehicle_type_text);
                reservations.add(res);
              }

              ListView lv = (ListView) view.findViewById(R.id.reservations_list);
              // The adapter is created only after the loop finishes, so the list appears all at
              // once with every parsed row.
              ReservationsAdapter adapter = new ReservationsAdapter(reservations, reserveActivity);
              lv.setAdapter(adapter);

            } else {
              TextView tv = view.findViewById(R.id.no_active_label);
              tv.setVisibility(TextView.VISIBLE);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // On a network or HTTP error neither label is shown; the screen keeps just its static
          // layout.
          progress.dismiss();
          error.printStackTrace();
        }
      }) {
      // Builds the headers fresh on each call, so credentials changed in secure storage apply to
      // the next request.
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        String the_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
        String the_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
        String valueToEncode = the_username + ":" + the_password;
        // NO_WRAP keeps the Base64 text on one line, which a header value needs; for example "u:p"
        // becomes "Basic dTpw".
        String base64EncodedCredentials = "Basic " + Base64.encodeToString(valueToEncode.getBytes(), Base64.NO_WRAP);
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", base64EncodedCredentials);
        return headers;
      }

    };

    // Volley arguments: a 20000 ms timeout, 0 retries and the default backoff multiplier, so a
    // slow server fails after one attempt.
    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
      20000,
      0,
      DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    // The app's one request queue is used for every call.
    ApiHelper.getRequestQueue(getContext()).add(jsonObjReq);

  }

  /**
   * Asks the API whether the stored driver is a VIP and, on any parsed response, makes the reserve
   * button in view visible. Offline, it shows a blocking dialog instead, and no request is sent.
   */
  public void isDriverVIP(final View view) {
    if (isNetworkAvailable()) {

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
      final String the_user = prefs.getString("UserID", "");

      final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
      progress.setTitle(getResources().getString(R.string.code_loading));
      progress.setMessage(getResources().getString(R.string.code_please_wait));
      progress.show();

      // The driver id goes in the path, not a body, because this is a GET with a null JSON body.
      final String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/driver/" + the_user.toString() + "/is_vip";

      JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
        new Response.Listener<JSONObject>() {

          @Override
          public void onResponse(JSONObject response) {
            // The dialog closes before parsing, so a missing "count" key only prints a stack trace
            // and leaves the button hidden.
            progress.dismiss();
            try {
              if(response.getString("count").toString().equals("0")) {
                Button reserve_btn = view.findViewById(R.id.btn_reserve_vehicle);
                reserve_btn.setVisibility(Button.VISIBLE);
              } else {
                Button reserve_btn = view.findViewById(R.id.btn_reserve_vehicle);
                reserve_btn.setVisibility(Button.VISIBLE);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            progress.dismiss();
            error.printStackTrace();
          }
        }) {
        public Map<String, String> getHeaders() throws AuthFailureError {
          Map<String, String> headers = new HashMap<String, String>();
          String the_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
          String the_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
          String valueToEncode = the_username + ":" + the_password;
          String base64EncodedCredentials = "Basic " + Base64.encodeToString(valueToEncode.getBytes(), Base64.NO_WRAP);
          headers.put("Content-Type", "application/json");
          headers.put("Authorization", base64EncodedCredentials);
          return headers;
        }

      };

      // Same single-attempt 20 second policy as the reservations request.
      jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
        20000,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

      ApiHelper.getRequestQueue(getContext()).add(jsonObjReq);
    } else {
      // The dialog is non-cancelable and its only button replaces the content with UserActivity,
      // so the user cannot stay on this screen while offline.
      AlertDialog.Builder no_wifi_dialog = new AlertDialog.Builder(getActivity());
      no_wifi_dialog.setPositiveButton(getResources().getString(R.string.code_ok),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter,
              R.anim.exit,
              R.anim.pop_enter,
              R.anim.pop_exit);
            // addToBackStack lets Back return to this fragment, which will then run
            // getReservations again when its view is recreated.
            fragmentTransaction.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
            fragmentTransaction.commit();
          }
        });
      AlertDialog alertDialog = no_wifi_dialog.create();
      alertDialog.setTitle(getResources().getString(R.string.code_no_wifi));
      alertDialog.setMessage(getResources().getString(R.string.code_no_wifi_text));
      alertDialog.setIcon(R.drawable.nowifi);
      alertDialog.setCancelable(false);
      alertDialog.show();
    }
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

  /**
   * getActiveNetworkInfo returns null when no network is active, so the null check comes first and
   * gives false without calling isConnected.
   */
  @Override
  public boolean isNetworkAvailable() {
    ConnectivityManager cm =
      (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null &&
      activeNetwork.isConnected();
    return isConnected;
  }
}
