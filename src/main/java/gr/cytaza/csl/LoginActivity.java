/*
 * Posts the trimmed e-mail and the password as JSON through the inherited sendApiRequest and
 * handles the answer in two listeners. When the count is not "0", it copies the first driver's
 * fields, a fixed payment flag and the balance into the default SharedPreferences in one edit,
 * then subscribes to push notifications. It then replaces content_fragment with the verification
 * screen or the map, depending on mobile_verified. A "0" count, an unreadable answer or a network
 * error each end in an alert on this screen, and both listeners first close the progress dialog.
 * The sign-up link swaps in RegisterActivity.
 */
package gr.cytaza.csl;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pusher.pushnotifications.PushNotifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen. It posts the e-mail and password to api/driver/login, stores the returned driver
 * in the default SharedPreferences and opens the map, or VerificationActivity while the mobile is
 * not verified.
 */
public class LoginActivity extends MyFragment {

    /**
     * Preference key and driver field of each value stored, as RegisterActivity stores them plus
     * the PIN shown in the drawer header and the blocked flag that checkDisability reads.
     */
    private static final String[][] DRIVER_FIELDS = {
            {"UserID", "id"}, {"UserFirstname", "first_name"}, {"UserLastname", "last_name"},
            {"UserEmail", "email"}, {"UserMobile", "mobile"}, {"UserMobileMain", "mobile_main"},
            {"UserMobilePrefix", "mobile_prefix"}, {"UserMobileNameCode", "mobile_name_code"},
            {"UserMobileVerified", "mobile_verified"}, {"UserPIN", "pin"}, {"UserLicenceVerified", "licence_verified"},
            {"UserAvatar", "avatar"}, {"UserLicenceImages", "licence_images"}, {"UserDisability", "disability"}};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_login, container, false);
        changeLogo(view);

        final EditText input_email = view.findViewById(R.id.input_email);
        final EditText input_password = view.findViewById(R.id.input_password);

        // Back returns here because the sign-up screen is added to the back stack.
        view.findViewById(R.id.link_signup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new RegisterActivity()).addToBackStack(null);
                ft.commit();
            }
        });

        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the e-mail is trimmed; spaces typed in the password are sent as part of it.
                login(v, input_email.getText().toString().trim(), input_password.getText().toString());
            }
        });

        return view;
    }

    /**
     * Needs an attached fragment, because the dialog and the strings use getContext and
     * getResources before the request leaves. The answer arrives later in one of the two listeners
     * below.
     */
    public void login(final View v, String email, String password) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progressDialog.setTitle(getResources().getString(R.string.code_loading));
        progressDialog.setMessage(getResources().getString(R.string.code_please_wait));
        progressDialog.show();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendApiRequest(Request.Method.POST, "/api/driver/login", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                // The answer of a screen left meanwhile is dropped.
                if (getActivity() == null) return;
                String title = getResources().getString(R.string.code_login_failure);
                try {
                    // The count arrives as a string, and "0" means no driver matched. A missing
                    // count key throws and ends in the connection-error alert.
                    if (response.getString("count").equals("0")) {
                        showAlert(v, title, getResources().getString(R.string.code_wrong_credentials));
                        return;
                    }

                    JSONObject driver = response.getJSONArray("drivers").getJSONObject(0);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // getString turns numbers into text, so an id of 1 is stored as "1". A missing
                    // field throws before apply, so the editor's pending edits are dropped and
                    // nothing is stored.
                    for (String[] field : DRIVER_FIELDS) {
                        editor.putString(field[0], driver.getString(field[1]));
                    }
                    // Set to "1" on every successful log-in, whatever the answer holds.
                    editor.putString("UserPaymentVerified", "1");
                    // UserActivity reads the balance back with getFloat and casts it to int
                    // minutes, so 125.7 shows as 125.
                    editor.putFloat("UserBalance", Float.parseFloat(driver.getString("balance")));
                    editor.apply();

                    // ENABLES PUSH NOTIFICATIONS, as after sign-up
                    PushNotifications.start(getContext(), "YOUR_PUSHER_INSTANCE_ID");
                    PushNotifications.subscribe("ecomove");
                    // apply has already updated the in-memory preferences, so this read sees the
                    // new id. A driver with id 1 is subscribed to the shared interest plus the one
                    // suffixed "_1".
                    PushNotifications.subscribe("ecomove_" + prefs.getString("UserID", "0"));

                    hideMenuItems();

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    // Any value other than "0" opens the map.
                    if (driver.getString("mobile_verified").equals("0")) {
                        ft.replace(R.id.content_fragment, new VerificationActivity()).addToBackStack(null);
                    } else {
                        ft.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                    }
                    ft.commit();
                } catch (JSONException e) {
                    showAlert(v, title, getResources().getString(R.string.code_connection_error));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The attach check must come before getResources, which fails on a detached
                // fragment; the dialog is dismissed either way.
                if (getActivity() == null) return;
                showAlert(v, getResources().getString(R.string.code_login_failure), getResources().getString(R.string.code_error_network));
                error.printStackTrace();
            }
        });
    }
}
