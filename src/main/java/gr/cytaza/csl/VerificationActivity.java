/*
 * Posts the trimmed code typed by the driver to a path built from the stored UserID, and handles
 * the answer in two listeners that first close the progress dialog. A count other than "0" copies
 * the first returned driver's mobile_verified into UserMobileVerified and replaces
 * content_fragment with the account screen. A "0" count, an unreadable answer or a network error
 * shows a verification-failure alert and stores nothing.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile verification: the code sent by SMS after sign-up (or a changed number) is posted to
 * api/driver/<UserID>/verify_mobile; the right one opens UserActivity.
 */
public class VerificationActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_verification, container, false);
        final EditText input_code = view.findViewById(R.id.input_code);

        view.findViewById(R.id.btn_verify_code).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The code is only trimmed, so an empty code is posted as well.
                verifyMobile(v, input_code.getText().toString().trim());
            }
        });

        return view;
    }

    public void verifyMobile(final View v, String code) {
        // Final so that both listeners can read UserID now and write UserMobileVerified later.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progressDialog.setTitle(getResources().getString(R.string.code_loading));
        progressDialog.setMessage(getResources().getString(R.string.code_please_wait));
        progressDialog.show();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A driver with id 1 posts to /api/driver/1/verify_mobile; without a stored id, the path
        // uses "0".
        sendApiRequest(Request.Method.POST, "/api/driver/" + prefs.getString("UserID", "0") + "/verify_mobile", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                // The answer of a screen left meanwhile is dropped.
                if (getActivity() == null) return;
                String title = getResources().getString(R.string.code_verification_failure);
                try {
                    if (response.getString("count").equals("0")) {
                        showAlert(v, title, getResources().getString(R.string.code_wrong_code));
                        return;
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    // Stores the value the answer carries rather than a fixed "1", so the stored
                    // flag matches the server's record.
                    editor.putString("UserMobileVerified", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified"));
                    editor.apply();

                    hideMenuItems();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    // Added to the back stack, so Back returns to this form.
                    ft.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                    ft.commit();
                } catch (JSONException e) {
                    // A missing drivers array or field lands here before apply, so
                    // UserMobileVerified keeps its old value.
                    showAlert(v, title, getResources().getString(R.string.code_connection_error));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Checked before getResources, which fails once the fragment is detached.
                if (getActivity() == null) return;
                showAlert(v, getResources().getString(R.string.code_verification_failure), getResources().getString(R.string.code_error_network));
                error.printStackTrace();
            }
        });
    }
}
