/*
 * Builds the sign-up form screen, checks its fields in a fixed order, and posts them as JSON to
 * the account-creation endpoint under the stored API address, with Basic credentials. The terms
 * checkbox drives itemClicked, which enables the register button and paints it green, or disables
 * it and paints it gray; onResume reruns it so the button matches the box. When the reply's count
 * is not 0, the first entry of its drivers array is copied into default shared preferences, push
 * interests are subscribed using the stored id, and the verification screen replaces the form.
 * Otherwise a short-lived failure dialog appears. The login link swaps in the login screen
 * instead.
 */
package gr.cytaza.csl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hbb20.CountryCodePicker;
import com.pusher.pushnotifications.PushNotifications;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyFragment {

    /**
     * Kept as fields rather than locals because itemClicked and onResume reach them after
     * onCreateView has returned.
     */
    CheckBox terms_checkbox;
    Button registerButton;

    // Show's "create account" activity
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false so the fragment manager, not this method, adds the view
        // to the container.
        final View view = inflater.inflate(R.layout.activity_register, container, false);
        changeLogo(view);

        // Get the views
        terms_checkbox = view.findViewById(R.id.checkBox);
        registerButton = view.findViewById(R.id.btn_signup);

        // Two gray stops drawn left to right; itemClicked rebuilds the same pair with the same 45
        // corner radius, so both places must change together.
        int[] bgColorGray = new int[]{Color.parseColor("#d9d9d9"), Color.parseColor("#c8c8c8")};

        // Create a new gradient in gray colors and set it to the button
        GradientDrawable gDGray = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, bgColorGray);
        gDGray.setCornerRadius(45f);
        // The button starts disabled, so nothing can be submitted until the terms box is ticked.
        registerButton.setEnabled(false);
        registerButton.setBackground(gDGray);


        // Set a click listener for the checkbox
        terms_checkbox.setOnClickListener(new View.OnClickListener() {
            // Each tap re-reads the box state rather than toggling a flag, so the button cannot
            // drift out of step with isChecked.
            @Override
            public void onClick(View v) {itemClicked(v);
            }
        });

        // Get the textview element
        TextView termslink = view.findViewById(R.id.termslink);

        // Set an onClick listener for the text view
        termslink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                android.app.AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(RegisterActivity.this.getActivity(), R.style.MyDialog);

                DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the dialog box on "ok" button click
                        dialog.dismiss();
                    }
                };

                alertbox.setPositiveButton(getResources().getString(R.string.code_ok), myClickListener);

                android.app.AlertDialog alert = alertbox.create();
                alert.setTitle(getResources().getString(R.string.code_terms_capital));
                // Html.fromHtml parses the joined text once, so the order of the string resources
                // below is the reading order of the dialog.
                alert.setMessage(Html.fromHtml(
                        getResources().getString(R.string.terms) +
                        getResources().getString(R.string.terms2) +
                        getResources().getString(R.string.terms3) +
                        getResources().getString(R.string.terms4) +

                        getResources().getString(R.string.privacy1) +
                        getResources().getString(R.string.privacy2) +
                        getResources().getString(R.string.privacy3) +
                        getResources().getString(R.string.privacy4) +
                        getResources().getString(R.string.privacy5) +
                        getResources().getString(R.string.privacy6) +
                        getResources().getString(R.string.privacy7) +
                        getResources().getString(R.string.privacy8) +
                        getResources().getString(R.string.privacy9) +

                        getResources().getString(R.string.privacy10) +
                        getResources().getString(R.string.privacy11) +
                        getResources().getString(R.string.privacy12) +

                        getResources().getString(R.string.privacy13) +
                        getResources().getString(R.string.privacy14) +
                        getResources().getString(R.string.privacy15) +
                        getResources().getString(R.string.privacy16) +

                        getResources().getString(R.string.privacy17)));
                alert.setIcon(R.drawable.terms);
                // Not cancelable, so Back or a tap outside won't close it and only the OK button
                // does.
                alert.setCancelable(false);
                alert.show();
            }
        });

        TextView link_login = view.findViewById(R.id.link_login);
        link_login.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // Replaces the form with the login screen and adds the swap to the back stack, so
                // Back returns to this form; the four animations cover entering, leaving and both
                // directions of popping.
                hideMenuItems();
                FragmentTransaction ft;
                ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                ft.commit();
            }
        });

        final EditText input_first_name = view.findViewById(R.id.input_first_name);
        final EditText input_last_name = view.findViewById(R.id.input_last_name);
        final EditText input_email = view.findViewById(R.id.input_email);
        final EditText input_password = view.findViewById(R.id.input_password);
        final EditText input_reenter_password = view.findViewById(R.id.input_reEnterPassword);
        final CountryCodePicker input_mobile_prefix = view.findViewById(R.id.input_mobile_prefix);
        // Preselects Greece in the prefix picker; the user can still pick another country before
        // submitting.
        input_mobile_prefix.setCountryForNameCode("GR");
        final EditText input_mobile_main = view.findViewById(R.id.input_mobile_main);

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run top to bottom and only the first failing one is shown, so their order
                // decides the message; e.g. an empty first name together with a bad email reports
                // only the first name.
                if (isEditTextEmpty(input_first_name)) {
                    String title = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.firstname_not_filled);
                    showAlert(v, title, message);
                } else if (isEditTextEmpty(input_last_name)) {
                    String title = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.lastname_not_filled);
                    showAlert(v, title, message);
                } else if (isEditTextEmpty(input_email) || !isValidEmail(input_email.getText().toString())) {
                    String title = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.email_not_filled);
                    showAlert(v, title, message);
                } else if (!isValidPassword(input_password.getText().toString())) {
                    String title = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.code_password_requirements);
                    showAlert(v, title, message);
                } else if (!Objects.equals(input_password.getText().toString(), input_reenter_password.getText().toString()) || isEditTextEmpty(input_password)) {
                    String title = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.code_update_passwords_missmatch);
                    showAlert(v, title, message);
                } else if (isEditTextEmpty(input_mobile_main)) {
                    String title = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.mobile_not_filled);
                    showAlert(v, title, message);
                } else if (isNetworkAvailable()==false) {
                    String title = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.code_no_wifi_text);
                    showAlert(v, title, message);
                }
                else {

                    // Shown before the request is queued; the success and error listeners each
                    // dismiss it as their first step.
                    final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyProgressDialog);
                    progressDialog.setTitle(getResources().getString(R.string.code_loading));
                    progressDialog.setMessage(getResources().getString(R.string.code_please_wait));
                    progressDialog.show();

                    // The base address is read from secure storage on each submit and the endpoint
                    // path is appended to it.
                    String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/driver/add";

                    JSONObject jsonBody = new JSONObject();

                    // These keys are what the request body carries; balance is always sent as the
                    // string 0 for a new account.
                    try {
                        jsonBody.put("first_name" ,input_first_name.getText().toString());
                        jsonBody.put("last_name", input_last_name.getText().toString());
                        jsonBody.put("email", input_email.getText().toString());
                        jsonBody.put("password", input_password.getText().toString());
                        jsonBody.put("mobile_main", input_mobile_main.getText().toString());
                        // The picker gives the prefix with a plus sign, e.g. +30 for the
                        // preselected GR, and its two-letter name code is sent separately.
                        jsonBody.put("mobile_prefix", input_mobile_prefix.getSelectedCountryCodeWithPlus().toString());
                        jsonBody.put("mobile_name_code", input_mobile_prefix.getSelectedCountryNameCode().toString());
                        jsonBody.put("balance", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Volley delivers these listener calls on the main thread once the reply
                    // arrives or the request fails.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressDialog.dismiss();
                            // The answer of a form left meanwhile is dropped.
                            if (getActivity() == null) return;

                            try {
                                Log.wtf("++ THE RESPONSE ++",response.toString());
                                // count is compared as text, so any value other than the literal 0
                                // is treated as success and drivers[0] is read; e.g. count 1 takes
                                // the first driver.
                                if (!response.getString("count").toString().equals("0")) {

                                    // get the shared prefs
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // A missing key in drivers[0] throws JSONException into the
                                    // catch below before apply runs, so none of the queued puts
                                    // are saved.
                                    editor.putString("UserID", response.getJSONArray("drivers").getJSONObject(0).getString("id").toString());
                                    editor.putString("UserFirstname", response.getJSONArray("drivers").getJSONObject(0).getString("first_name"));
                                    editor.putString("UserLastname", response.getJSONArray("drivers").getJSONObject(0).getString("last_name"));
                                    editor.putString("UserEmail", response.getJSONArray("drivers").getJSONObject(0).getString("email"));
                                    editor.putString("UserMobile", response.getJSONArray("drivers").getJSONObject(0).getString("mobile"));
                                    editor.putString("UserMobileMain", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_main"));
                                    editor.putString("UserMobilePrefix", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_prefix"));
                                    editor.putString("UserMobileNameCode", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_name_code"));
                                    editor.putString("UserMobileVerified", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified").toString());
                                    // Payment verified is set to 1 locally rather than read from
                                    // the reply.
                                    editor.putString("UserPaymentVerified", "1");
                                    editor.putString("UserLicenceVerified", response.getJSONArray("drivers").getJSONObject(0).getString("licence_verified").toString());
                                    editor.putString("UserAvatar", response.getJSONArray("drivers").getJSONObject(0).getString("avatar").toString());
                                    editor.putString("UserLicenceImages", response.getJSONArray("drivers").getJSONObject(0).getString("licence_images").toString());
                                    // The balance string is parsed to a float, e.g. "12.50"
                                    // becomes 12.5f.
                                    editor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("drivers").getJSONObject(0).getString("balance")));
                                    // apply writes to disk in the background, but the in-memory
                                    // preferences already hold the new values, so the UserID read
                                    // below sees the new id.
                                    editor.apply();

                                    // ENABLES PUSH NOTIFICATIONS
                                    PushNotifications.start(getContext(), "YOUR_PUSHER_INSTANCE_ID");
                                    // Subscribes to a shared interest and to one built from the
                                    // stored id, e.g. id 42 gives ecomove_42.
                                    PushNotifications.subscribe("ecomove");
                                    PushNotifications.subscribe("ecomove_"+ prefs.getString("UserID","0"));


                                    hideMenuItems(); // <- Hide "burger icons"

                                    // Go to the User Verification page in order to verify the account
                                    FragmentTransaction ft;
                                    // Added to the back stack, so Back from verification returns
                                    // to this form.
                                    ft = getFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    ft.replace(R.id.content_fragment, new VerificationActivity()).addToBackStack(null);
                                    ft.commit();

                                } else {
                                    // ACCOUNT WAS NOT CREATED
                                    String title = getResources().getString(R.string.code_signup_failure);
                                    // The dialog closes itself after 2000 ms through a Handler
                                    // bound to the main thread; the user may also dismiss it
                                    // sooner.
                                    final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                    dialog.setTitle(title);
                                    dialog.setMessage(getResources().getString(R.string.code_info_required));
                                    dialog.setIcon(R.drawable.user_not_found);
                                    dialog.show();
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    }, 2000);
                                }



                            } catch (JSONException e) {
                                // Reached when a key is missing or has the wrong type in the
                                // reply; shows a connection-error message and closes itself after
                                // 2000 ms.
                                String title = getResources().getString(R.string.code_signup_failure);
                                final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                dialog.setTitle(title);
                                dialog.setMessage(getResources().getString(R.string.code_connection_error));
                                dialog.setIcon(R.drawable.user_not_found);
                                dialog.show();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 2000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley calls this on timeouts, connection failures and replies
                            // outside the 2xx range; this dialog stays 3000 ms, longer than the
                            // two above.
                            progressDialog.dismiss();
                            if (getActivity() == null) return;
                            String title = getResources().getString(R.string.code_signup_failure);
                            final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            dialog.setTitle(title);
                            dialog.setMessage(getResources().getString(R.string.code_error_network));
                            dialog.setIcon(R.drawable.user_not_found);
                            dialog.show();
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    }   ) {
                        // Volley asks for headers when sending, so the stored API username and
                        // password are read from secure storage for each request.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<String, String>();

                            String creds = String.format("%s:%s", SecurePreferences.getStringValue(getContext(), "api_username", ""), SecurePreferences.getStringValue(getContext(), "api_password", ""));
                            // user:pass is Base64-encoded without line breaks, e.g. username a and
                            // password b give Basic YTpi.
                            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);

                            return headers;
                        }
                    };

                    // A 20 second timeout with zero retries, so a POST that times out is never
                    // sent a second time; with no retries the backoff multiplier has no effect.
                    request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // The app's one request queue is used for every submit.
                    ApiHelper.getRequestQueue(getContext()).add(request);
                }
            }
        });

        return view;
    }

    // If the given field is empty
    private boolean isEditTextEmpty(EditText text) {
        // Trims first, so a field holding only spaces counts as empty; a length is never negative,
        // so <= 0 works as == 0.
        return text.getText().toString().trim().length() <= 0;
    }

    // If the Email format is fine, true is returned
    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty covers both null and empty text; matches() needs the whole text to fit
        // the address pattern, so extra characters around an address fail.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    // If the password requirements were full-filled, true is returned
    public boolean isValidPassword(String password) {

        String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";
        //Min 4 characters, at least one digit, one lowercase and one uppercase letter, no whitespace

        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        // matches() needs the whole input to fit, e.g. Abc1 passes, abc1 fails for lack of an
        // uppercase letter and Ab1 is too short.
        Matcher matcher = pattern.matcher(password);

        return  matcher.matches();
    }

    /**
     * Ignores its argument and reads terms_checkbox directly: unchecked gives the disabled gray
     * button, checked the enabled green-to-blue one, matching the start state set in onCreateView.
     */
    public void itemClicked(View view) {
        //code to check if this checkbox is checked!
        if(!terms_checkbox.isChecked()){
            int[] bgColorGray = new int[]{Color.parseColor("#d9d9d9"), Color.parseColor("#c8c8c8")};

            // Create a new gradient with the gray colors and add it to the button
            GradientDrawable gDGray = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, bgColorGray);
            gDGray.setCornerRadius(45f);
            registerButton.setEnabled(false);
            registerButton.setBackground(gDGray);
        }else{
            int[] bgColorGreen = new int[]{Color.parseColor("#00ce7c"), Color.parseColor("#0095b6")};

            // Create a new gradient with the green colors and add it to the button
            GradientDrawable gDGreen = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, bgColorGreen);
            gDGreen.setCornerRadius(45f);
            registerButton.setEnabled(true);
            registerButton.setBackground(gDGreen);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The box may come back ticked from the back stack; the button follows it.
        itemClicked(terms_checkbox);
    }

    /**
     * These lifecycle overrides only call the parent; nothing is saved or released here.
     */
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
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is none, which the first test guards.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
