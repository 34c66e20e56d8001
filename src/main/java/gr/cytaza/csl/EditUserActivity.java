/*
 * Lets a signed-in driver edit their profile: it fills the form from the default
 * SharedPreferences, lets them pick, shrink and turn an avatar picture, and posts the changes as
 * JSON to the driver edit endpoint of the stored API URL. The form's click handler checks the
 * password fields first, then the network, and only then sends the request. A picked image reaches
 * the request only through the shared field theB64string, which onActivityResult and the rotate
 * button keep in step with the picture on screen. On a good answer the returned driver record
 * overwrites the cached profile keys, and the screen moves on to either the user screen or phone
 * verification, depending on the server's mobile_verified value.
 */
package gr.cytaza.csl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hbb20.CountryCodePicker;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserActivity extends MyFragment {

    ImageView edit_avatar;
    EditText imagename;
    Uri filePath;

    /**
     * Current avatar picture; onActivityResult sets it and each rotate tap replaces it with a copy
     * turned a further 90 degrees.
     */
    private Bitmap bitmap;
    ImageView rotate;
    /**
     * Base64 JPEG sent as "avatar"; it stays null until a picture is picked, so a save with no new
     * picture leaves the avatar key out of the body.
     */
    String theB64string = null;
    /**
     * Working copy of the encoded picture, copied into theB64string after its line breaks are
     * removed.
     */
    String ConvertImage = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
// init the fragment
        final View v = inflater.inflate(R.layout.activity_edituser, container, false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Captured for the request URL; with no stored id the default "0" ends up in the path.
        final String UserID = prefs.getString("UserID", "0");

        // Receives the same stored id, or "0" when none is stored.
        getDriver(v,prefs.getString("UserID", "0"));

        final EditText edit_firstname = (EditText) v.findViewById(R.id.edit_firstname);
        final EditText edit_lastname = (EditText) v.findViewById(R.id.edit_lastname);
        final CountryCodePicker edit_mobile_prefix = (CountryCodePicker) v.findViewById(R.id.edit_mobile_prefix);
        final EditText edit_mobile_main = (EditText) v.findViewById(R.id.edit_mobile_main);
        final EditText edit_email = (EditText) v.findViewById(R.id.edit_email);

        final EditText edit_password = (EditText) v.findViewById(R.id.edit_password);
        final EditText edit_password_again = (EditText) v.findViewById(R.id.edit_password_again);


         edit_avatar = (ImageView) v.findViewById(R.id.edit_avatar);
        imagename = (EditText) v.findViewById(R.id.imagename);
        rotate = (ImageView) v.findViewById(R.id.rotate);

        edit_firstname.setText(prefs.getString("UserFirstname", ""));
        edit_lastname.setText(prefs.getString("UserLastname", ""));

        edit_mobile_main.setText(prefs.getString("UserMobileMain", ""));


        // "-" marks a missing country code, so a first-time edit falls back to Greece ("GR") as
        // the phone prefix.
        String mobile_code = prefs.getString("UserMobileNameCode", "-");
        if(!mobile_code.equals("-")) {
            Log.wtf("UserMobileNameCode",mobile_code);
            edit_mobile_prefix.setCountryForNameCode(mobile_code);
        }else{
            edit_mobile_prefix.setCountryForNameCode("GR");
        }

        edit_email.setText(prefs.getString("UserEmail", ""));


        String avatar_img = prefs.getString("UserAvatar", "");
        // Any stored name containing "avatar.png" shows the bundled placeholder; other names load
        // from the server's /images/ path with both caches bypassed, so a picture just replaced is
        // fetched again and not shown stale.
        if(avatar_img.contains("avatar.png")){
            edit_avatar.setBackgroundResource(R.drawable.avatar_edit);
        }else{

            String ServerUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            Picasso.get().load(ServerUrl+"/images/"+avatar_img)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE).into( edit_avatar);
        }

        edit_avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                 showFileChooser();
            }
        });

        Button btn_edit_user = (Button) v.findViewById(R.id.btn_edit_user);
        btn_edit_user.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // An empty (or blank) password is allowed and skips this check; only a typed
                // password that fails isValidPassword shows the requirements dialog, which closes
                // itself after 2.6 seconds unless already closed.
                if (!isValidPassword(edit_password.getText().toString()) && !isEditTextEmpty(edit_password)) {

                    final android.app.AlertDialog info = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                    info.setTitle( getResources().getString(R.string.code_signup_failure));
                    info.setMessage(getResources().getString(R.string.code_password_requirements));
                    info.setIcon(R.drawable.user_not_found);
                    info.show();
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (info.isShowing()) {
                                info.dismiss();
                            }
                        }
                    }, 2600);

                }else if ( !Objects.equals(edit_password.getText().toString(), edit_password_again.getText().toString() ) && ( !isEditTextEmpty(edit_password) || !isEditTextEmpty(edit_password_again) )) {

                    final android.app.AlertDialog info = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                    info.setTitle(getResources().getString(R.string.code_update_info_fail));
                    info.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                    info.setIcon(R.drawable.user_not_found);
                    info.show();
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (info.isShowing()) {
                                info.dismiss();
                            }
                        }
                    }, 1600);

                }else{


                    // With no connected network, the driver is told to connect.
                    if (isNetworkAvailable()) {


            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            // Built from the secure-storage base URL and the id read when the view was created,
            // e.g. "<api_url>/api/driver/42/edit".
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/driver/" + UserID + "/edit";

            JSONObject body = new JSONObject();
            try {
                body.put("first_name", edit_firstname.getText().toString());
                body.put("last_name", edit_lastname.getText().toString());
                body.put("password", edit_password.getText().toString());
                body.put("mobile_main", edit_mobile_main.getText().toString());
                // The picker gives the prefix with a plus and the ISO name code separately; both
                // are sent so the same country can be reselected on the next visit.
                body.put("mobile_prefix", edit_mobile_prefix.getSelectedCountryCodeWithPlus().toString());
                body.put("mobile_name_code", edit_mobile_prefix.getSelectedCountryNameCode().toString());
                body.put("email", edit_email.getText().toString());

                // The avatar key is only added once a picture has been picked and encoded.
                if(theB64string!=null){

                    body.put("avatar", theB64string.toString());

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    Log.wtf("response", response.toString());

                    try {

                        // The first element of "drivers" carries the updated record; an id of "0"
                        // leaves preferences and the screen untouched, and a missing key throws
                        // JSONException and falls into the catch below.
                        String driverId= response.getJSONArray("drivers").getJSONObject(0).getString("id").toString();

                        if(!driverId.equals("0")) {

                            final SharedPreferences.Editor prefs_ch = prefs.edit();

                            prefs_ch.putString("UserID", response.getJSONArray("drivers").getJSONObject(0).getString("id").toString());
                            prefs_ch.putString("UserFirstname", response.getJSONArray("drivers").getJSONObject(0).getString("first_name"));
                            prefs_ch.putString("UserLastname", response.getJSONArray("drivers").getJSONObject(0).getString("last_name"));
                            prefs_ch.putString("UserEmail", response.getJSONArray("drivers").getJSONObject(0).getString("email"));
                            prefs_ch.putString("UserMobile", response.getJSONArray("drivers").getJSONObject(0).getString("mobile"));
                            prefs_ch.putString("UserMobileMain", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_main"));
                            prefs_ch.putString("UserMobilePrefix", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_prefix"));
                            prefs_ch.putString("UserMobileNameCode", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_name_code"));
                            prefs_ch.putString("UserMobileVerified", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified").toString());
                            // Payment verification is stored as "1" here, not read from the
                            // response.
                            prefs_ch.putString("UserPaymentVerified", "1");
                            prefs_ch.putString("UserLicenceVerified", response.getJSONArray("drivers").getJSONObject(0).getString("licence_verified").toString());
                            prefs_ch.putString("UserAvatar", response.getJSONArray("drivers").getJSONObject(0).getString("avatar").toString());
                            prefs_ch.putString("UserLicenceImages", response.getJSONArray("drivers").getJSONObject(0).getString("licence_images").toString());

                            // Balance arrives as a string and is stored as a float, e.g. "12.50"
                            // becomes 12.5f.
                            prefs_ch.putFloat("UserBalance",Float.parseFloat(response.getJSONArray("drivers").getJSONObject(0).getString("balance")));

                            prefs_ch.apply();

                            // The answer is kept even when the screen was left meanwhile; only a
                            // screen still attached moves on.
                            if (getActivity() == null) return;


                            // Any mobile_verified value other than "0" goes to the user screen;
                            // "0" sends the driver to phone verification, and in both cases
                            // addToBackStack lets Back return here.
                            if(!response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified").toString().equals("0")){


                                hideMenuItems();
                                final FragmentManager manager1 = getFragmentManager();
                                final FragmentTransaction transaction = manager1.beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
                                Fragment fragment = new UserActivity();
                                transaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
                                transaction.commit();


                            }else{

                                hideMenuItems();
                                final FragmentManager manager1 = getFragmentManager();
                                final FragmentTransaction transaction = manager1.beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
                                Fragment fragment = new VerificationActivity();
                                transaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
                                transaction.commit();


                            }
                        }

                    }catch(JSONException e){
                                // A detached fragment has no activity to build a dialog on, so
                                // nothing is shown in that case.
                                if (getActivity() == null) return;

                                final android.app.AlertDialog info = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                info.setTitle(getResources().getString(R.string.code_update_info_fail));
                                info.setMessage(getResources().getString(R.string.code_info_required));
                                info.setIcon(R.drawable.user_not_found);
                                info.show();
                                final Handler handler1 = new Handler();
                                handler1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (info.isShowing()) {
                                            info.dismiss();
                                        }
                                    }
                                }, 1600);


                        e.printStackTrace();
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    // The progress dialog is dismissed first so it never stays up behind a missing
                    // activity.
                    if (getActivity() == null) return;

                    final android.app.AlertDialog info = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                    info.setTitle(getResources().getString(R.string.code_update_info_fail));
                    info.setMessage(getResources().getString(R.string.code_error_network));
                    info.setIcon(R.drawable.user_not_found);
                    info.show();
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (info.isShowing()) {
                                info.dismiss();
                            }
                        }
                    }, 3000);

                    error.printStackTrace();

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();

                    String baseAuth = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String base64Auth = "Basic " + Base64.encodeToString(baseAuth.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", base64Auth);
                    return headers;
                }
            };

            // 20 second timeout with zero retries, so an edit is posted once and a slow server
            // ends in the network-error dialog.
            request_json.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiHelper.getRequestQueue(getContext()).add(request_json);


        } else {
                        showAlert(view, getResources().getString(R.string.code_update_info_fail), getResources().getString(R.string.code_no_wifi_text));
                    }





                }

            }
        });

        return v;
    }

    /**
     * Trims before checking, so a field holding only spaces counts as empty.
     */
    private boolean isEditTextEmpty(EditText pEditText){
        if(pEditText.getText().toString().trim().length()>0)
            return false;

        return true;
    }

    /**
     * Opens a system chooser for any image type; request code 1 is what onActivityResult matches
     * on.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick that carries a content Uri is handled; a cancelled chooser leaves
        // the earlier picture and theB64string as they were.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
        {
            filePath = data.getData();
            try {
                // A read failure throws IOException, caught below, so no preview, encoding or
                // rotate button appears for that pick.
                this.bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);


                // Shrinks the longer side to 400 pixels before display and upload, keeping the
                // request body small.
                this.bitmap = scaleBitmap(this.bitmap, 400,400);


                edit_avatar.setImageBitmap(this.bitmap);


                File file = new File(filePath.getPath());


                // Reads back the bitmap the ImageView now shows, which is the scaled one set just
                // above.
                this.bitmap = ((BitmapDrawable)edit_avatar.getDrawable()).getBitmap();



                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG at quality 100 keeps the scaled picture with the least loss before
                // encoding.
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();





                ConvertImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                // Base64.DEFAULT wraps output into lines; every kind of line break is removed so
                // the JSON value is one unbroken string.
                ConvertImage= ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");


                theB64string = ConvertImage;

                // The rotate control only appears after a picture has been picked, and picking
                // again sets a fresh listener on it.
                rotate.setVisibility(View.VISIBLE);
                rotate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // The preview is turned by setting view rotation while the bitmap itself
                        // is turned separately, so each tap adds 90 degrees to both and they stay
                        // matched; four taps bring both back to the start.
                        edit_avatar.setRotation( edit_avatar.getRotation() + 90);
                        bitmap = RotateBitmap(bitmap);



                        // Re-encodes after every turn so the uploaded picture always has the
                        // orientation shown.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        ConvertImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                        ConvertImage= ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");

                        theB64string = ConvertImage;



                    }
                });


            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new bitmap turned 90 degrees clockwise; width and height swap, e.g. 400x300
     * becomes 300x400.
     */
    public static Bitmap RotateBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
    /**
     * Scales so the longer side equals its maximum, keeping the aspect ratio and scaling up small
     * pictures as well. Landscape 800x600: ratio 2.0, giving 400x300. Portrait 300x900: ratio
     * 2.25, giving 133x400 after truncation. Square input always becomes exactly maxWidth x
     * maxHeight.
     */
    private Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {

        int width = bm.getWidth();
        int height = bm.getHeight();

        if (width > height) {
            // landscape
            float ratio = (float) width / maxWidth;
            width = maxWidth;
            height = (int)(height / ratio);
        } else if (height > width) {
            // portrait
            float ratio = (float) height / maxHeight;
            height = maxHeight;
            width = (int)(width / ratio);
        } else {
            // square
            height = maxHeight;
            width = maxWidth;
        }

        return Bitmap.createScaledBitmap(bm, width, height, true);
    }
    /**
     * Requires at least one digit, one lowercase and one uppercase letter, no whitespace and at
     * least four characters: "Ab12" passes, "ab12" fails for lack of an uppercase letter and "Ab1"
     * fails on length.
     */
    public boolean isValidPassword(final String password) {

        Pattern pattern;
        Matcher matcher;

    final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";

          pattern = Pattern.compile(PASSWORD_PATTERN);
           matcher = pattern.matcher(password);

        return matcher.matches();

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
     * True only when there is an active network that reports itself connected; having a network
     * with no connection counts as offline.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
