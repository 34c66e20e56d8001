/*
 * Binds Reservations to list rows that carry a cancel icon, and runs the cancel flow. A tap on the
 * icon opens a confirm dialog whose OK button calls cancelReservation. That method sends a GET
 * with HTTP Basic auth to the cancel endpoint, with the reservation id in the path. A nonzero
 * "count" in the reply shows a confirmation and, three seconds later, swaps the content area for
 * MapActivity. A "0", an exception while handling the reply, or a network error instead calls
 * showCancelFailure with a retry or network message.
 */
package gr.cytaza.csl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import java.util.Map;

import org.json.JSONObject;

public class ReservationsAdapter extends BaseAdapter {
    /**
     * Replaced by the list passed to the constructor, kept by reference rather than copied.
     */
    private List<Reservations> reservations = new ArrayList<>();
    private ReserveActivity activity;

    public ReservationsAdapter(List<Reservations> list, ReserveActivity act) {
        reservations = list;
        activity = act;
    }

    @Override
    public int getCount() {
        return reservations.size();
    }

    @Override
    public Object getItem(int position) {
        return reservations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Each call inflates a new row; the row is final so the listeners below can use it for
        // context and resources.
        final View result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.reservations_adapter_item, viewGroup, false);
        final Reservations reservation = reservations.get(i);
        // With a type of "-" the vehicle type is not set, and the layout's default text stays.
        if (!reservation.getVehicleType().toString().equals("-")) {
            ((TextView) result.findViewById(R.id.vehicle_type)).setText(reservation.getVehicleType());
        }
        ((TextView) result.findViewById(R.id.start_date)).setText(result.getResources().getString(R.string.activity_start_date) + "\n" + reservation.getStartDate());
        ((TextView) result.findViewById(R.id.expiry_date)).setText(result.getResources().getString(R.string.activity_end_date) + "\n" + reservation.getEndDate());
        ((ImageView) result.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK button sends the cancel request for this row's reservation; the Cancel
                // button only dismisses.
                AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                builder.setPositiveButton(result.getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The captured reservation is the one this row was built for, so the id
                        // always matches the tapped row.
                        cancelReservation(reservation.getID(), result);
                    }
                });
                builder.setNegativeButton(result.getResources().getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //  Action for 'NEGATIVE' Button
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(result.getResources().getString(R.string.code_cancel_reservation));
                alertDialog.setMessage(result.getResources().getString(R.string.code_cancel_reservation_text));
                alertDialog.setIcon(R.drawable.reserve);
                // With setCancelable(false), Back and outside taps do not close the dialog; only
                // its two buttons do.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });
        ImageView imageView = result.findViewById(R.id.vehicle_image);
        String server = SecurePreferences.getStringValue(result.getContext(), "api_url", "");
        // An image name of "-" skips loading; otherwise quotes are stripped before the name joins
        // the /images/vehicles/ path.
        if (!reservation.getVehicleImage().equals("-")) Picasso.get()
                .load(server + "/images/vehicles/" + reservation.getVehicleImage().replace("\"", ""))
                .into(imageView);
        ((TextView) result.findViewById(R.id.vehicle_label)).setText(reservation.getVehicleLabel());
        return result;
    }

    /**
     * Shows a progress dialog, then queues a bodiless GET to the stored API base URL plus
     * "/api/reservations/cancel_reservation/" and the id. Both listeners dismiss the progress
     * dialog before showing any other dialog.
     */
    public void cancelReservation(String id, final View result) {
        // Logs the id through Log.wtf under the tag "Cancel reservation".
        Log.wtf("Cancel reservation", id);

        final ProgressDialog progress = new ProgressDialog(result.getContext(), R.style.MyProgressDialog);
        progress.setTitle(result.getResources().getString(R.string.code_loading));
        progress.setMessage(result.getResources().getString(R.string.code_please_wait));
        progress.show();

        String URL = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/api/reservations/cancel_reservation/" + id;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    // Any count other than "0" counts as a successful cancel. On "0", or on any
                    // exception such as a missing "count", the driver is told it failed.
                    if (!response.getString("count").toString().equals("0")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                        // This dialog has no buttons; the delayed task below closes it.
                        final AlertDialog mydialog = builder.create();
                        mydialog.setTitle(result.getResources().getString(R.string.code_reserve_cancelled));
                        mydialog.setMessage(result.getResources().getString(R.string.code_reserve_cancelled_text));
                        mydialog.setIcon(R.drawable.reserve);
                        mydialog.show();
                        // The Handler binds to the looper of the thread running this listener, and
                        // Volley delivers replies on the main thread, so the task runs on the UI
                        // thread.
                        final Handler mhandler = new Handler();
                        // Close the dialog after a short delay and go back to the map
                        mhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mydialog.dismiss();
                                // The row's context must be an AppCompatActivity; any other
                                // context makes this cast throw.
                                FragmentManager fm = ((AppCompatActivity) result.getContext()).getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.setCustomAnimations(
                                        R.anim.enter,  // enter
                                        R.anim.exit,   // exit
                                        R.anim.pop_enter,   // popEnter
                                        R.anim.pop_exit  // popExit
                                );
                                // The map replaces whatever fills content_fragment, and the step
                                // is added to the back stack.
                                ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                                // The app may have gone to the background in these 3 s.
                                ft.commitAllowingStateLoss();
                            }
                        }, 3000);
                    } else {
                        showCancelFailure(result, R.string.code_please_try_again);
                    }
                } catch (Exception e) {
                    // Any exception here, including a missing "count", gets the same retry message
                    // as a "0" count.
                    showCancelFailure(result, R.string.code_please_try_again);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // Transport and HTTP errors get the network message instead of the retry one.
                showCancelFailure(result, R.string.code_error_network);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Uses the same Basic auth as the rentals request: "user:password" from secure
                // storage, Base64-encoded without line breaks.
                String username = SecurePreferences.getStringValue(result.getContext(), "api_username", "");
                String password = SecurePreferences.getStringValue(result.getContext(), "api_password", "");
                String creds = String.format("%s:%s", username, password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                // Content-Type is sent even though this GET carries no body.
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // A 20 000 ms timeout with zero retries gives a single attempt.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        RequestQueue queue = ApiHelper.getRequestQueue(result.getContext());
        queue.add(jsonRequest);
    }

    // Tells the driver that the reservation was not cancelled
    private void showCancelFailure(View result, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
        // A null listener still lets OK close the dialog, since dialog buttons dismiss it by
        // default.
        builder.setPositiveButton(result.getResources().getString(R.string.code_ok), null);
        builder.setTitle(result.getResources().getString(R.string.code_cancel_reservation));
        builder.setMessage(result.getResources().getString(messageId));
        builder.setIcon(R.drawable.reserve);
        // show() creates and displays the dialog in one call; messageId chooses between the retry
        // and network texts.
        builder.show();
    }
}
