/*
 * Lets a driver view and replace up to four licence pictures and send the new ones to the server.
 * When the view is built, stored preferences give the user id, the verification flag and a
 * bracketed list of image names, and Picasso loads those images into slots 1 to 4. Only an
 * unverified driver ("0") can tap a slot. A tap records the slot in whichImage and opens an image
 * chooser; onActivityResult then scales the picked picture, keeps it in slotBitmaps and stores its
 * JPEG Base64 text in that slot's string field, which rotateImage later rewrites. The verify
 * button calls updateDriverPhotos, which posts the non-null slot strings and moves to another
 * screen according to the licence_verified value in the reply.
 */
package gr.cytaza.csl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment screen whose parent MyFragment supplies getDriver, hideMenuItems, showAlert and the
 * isNetworkAvailable being overridden below, since none of them is declared here.
 */
public class LicenceActivity extends MyFragment {



    EditText licence1text;
    EditText licence2text;
    EditText licence3text;
    EditText licence4text;

    ImageView licence1image;
    ImageView licence2image;
    ImageView licence3image;
    ImageView licence4image;
    ImageView rotate;
    /**
     * rotate1 to rotate4 are the per-slot rotate icons; each is made visible only after its own
     * slot receives a picked picture.
     */
    ImageView rotate1;
    ImageView rotate2;
    ImageView rotate3;
    ImageView rotate4;

    /*Base64 encoded licence images*/
    String theB64string1 = null;
    /**
     * These four slot fields, from theB64string1 on, stay null until their slot gets a picture in
     * this view, and a null slot is left out of the upload body.
     */
    String theB64string2 = null;
    String theB64string3 = null;
    String theB64string4 = null;
    /**
     * Scratch holder for the latest encoded picture, written by both onActivityResult and
     * rotateImage before being copied into one slot field.
     */
    String ConvertImage = null;
    /**
     * The slot, 1 to 4, that was last tapped; it is set before the chooser opens and read when the
     * result returns, so the picture lands in the slot that asked for it.
     */
    Integer whichImage = 1;

    /*User details*/
    String UserID;
    /**
     * "0", which is also the default when nothing is stored, keeps the slots tappable and the
     * verify button shown; any other value locks them.
     */
    String UserLicenceVerified;

    /*Bitmap & compression*/
    private Bitmap bitmap;
    /* The scaled picture of each slot (1 to 4), which its rotate icon turns */
    private Bitmap[] slotBitmaps = new Bitmap[5];
    /**
     * Content Uri of the most recently picked picture.
     */
    Uri filePath;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_licence, container, false);

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        getDriver(view, mySharedPreferences.getString("UserID","0"));

        String UserLicenceImages = mySharedPreferences.getString("UserLicenceImages", "");
        UserID = mySharedPreferences.getString("UserID","0");
        UserLicenceVerified = mySharedPreferences.getString("UserLicenceVerified","0");
        // A stored value such as ["a.jpg","b.jpg"] loses its brackets here and is split on commas
        // into "\"a.jpg\"" and "\"b.jpg\""; the quotes are removed when each URL is built, but no
        // spaces are trimmed.
        String licenceImages = UserLicenceImages.replace("[", "").replace("]", "");
        // An empty stored value splits into one empty element, so slot 1 still gets a load request
        // for the bare folder URL.
        String[] licenceArray = licenceImages.split(",");
        Log.wtf("++ LicenceImages ++", licenceArray.toString());
        Log.wtf("++ LicenceImages Array++", Arrays.toString(licenceArray));

        licence1image = (ImageView) view.findViewById(R.id.licence1image);
        licence1text = (EditText) view.findViewById(R.id.licence1text);
        licence2image = (ImageView) view.findViewById(R.id.licence2image);
        licence2text = (EditText) view.findViewById(R.id.licence2text);
        licence3image = (ImageView) view.findViewById(R.id.licence3image);
        licence3text = (EditText) view.findViewById(R.id.licence3text);
        licence4image = (ImageView) view.findViewById(R.id.licence4image);
        licence4text = (EditText) view.findViewById(R.id.licence4text);

        // Each present element goes to the slot of the same position, at api_url +
        // "/images/drivers/licences/" + name; elements past the fourth are ignored.
        if(licenceArray.length > 0){
            String theUrl = SecurePreferences.getStringValue(getContext(), "api_url","");
            Picasso.get()
                    .load(theUrl+"/images/drivers/licences/"+licenceArray[0].replace("\"", ""))
                    .into(licence1image);
        }
        if(licenceArray.length > 1){
            String theUrl = SecurePreferences.getStringValue(getContext(), "api_url","");
            Picasso.get()
                    .load(theUrl+"/images/drivers/licences/"+licenceArray[1].replace("\"", ""))
                    .into(licence2image);
        }
        if(licenceArray.length > 2){
            String theUrl = SecurePreferences.getStringValue(getContext(), "api_url","");
            Picasso.get()
                    .load(theUrl+"/images/drivers/licences/"+licenceArray[2].replace("\"", ""))
                    .into(licence3image);
        }
        if(licenceArray.length > 3){
            String theUrl = SecurePreferences.getStringValue(getContext(), "api_url","");
            Picasso.get()
                    .load(theUrl+"/images/drivers/licences/"+licenceArray[3].replace("\"", ""))
                    .into(licence4image);
        }

        rotate1 = (ImageView) view.findViewById(R.id.rotate1);
        rotate2 = (ImageView) view.findViewById(R.id.rotate2);
        rotate3 = (ImageView) view.findViewById(R.id.rotate3);
        rotate4 = (ImageView) view.findViewById(R.id.rotate4);

        // Tap handlers are attached only while unverified, so a verified driver's slots show the
        // server images but cannot be replaced.
        if(UserLicenceVerified.equals("0")) {
            licence1image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    whichImage = 1;
                    showFileChooser(licence1image);
                }
            });
            licence2image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    whichImage = 2;
                    showFileChooser(licence2image);
                }
            });
            licence3image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    whichImage = 3;
                    showFileChooser(licence3image);
                }
            });
            licence4image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    whichImage = 4;
                    showFileChooser(licence4image);
                }
            });
        }

        TextView main_text = (TextView) view.findViewById(R.id.main_text);
        Button btn_verify = (Button) view.findViewById(R.id.btn_verify);

        btn_verify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Uploading requires at least one slot picked in this view; otherwise a failure
                // alert appears and closes itself after 3000 ms.
                if((theB64string1 == null)&&(theB64string2 == null)&&(theB64string3 == null)&&(theB64string4 == null)) {
                    final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                    alertDialog.setMessage(getResources().getString(R.string.upload_images_first));
                    alertDialog.setIcon(R.drawable.user_not_found);
                    alertDialog.show();

                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                        }
                    };
                    handler.postDelayed(runnable, 3000);
                }else {
                    updateDriverPhotos();
                }
            }
        });

        // A verified driver sees the verified text instead of the instructions, and the verify
        // button is removed from the layout.
        if(!UserLicenceVerified.equals("0")) {
            main_text.setText(getResources().getString(R.string.activity_photos_verified));
            btn_verify.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Returns a new bitmap 800 wide with the height scaled by the same ratio; for example
     * 1600x1200 gives scale 2.0 and height 600, while 400x300 gives scale 0.5 and is enlarged to
     * 800x600. The int cast truncates the height.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        Log.wtf("++ Pictures ++", "Width and height are " + width + "--"
                + height);

        // Scale to a fixed width of 800, keeping the aspect ratio
        float scale = ((float) width) / 800;

        int newHeight = (int) (((float) height) / scale);

        Log.wtf("++ Pictures ++", "after scaling Width and height are 800--" + newHeight);

        bm = Bitmap.createScaledBitmap(bm, 800, newHeight, true);

        return bm;
    }

    /**
     * Sends only the slots that received a new image, as licence1 to licence4. When no network is
     * connected, the driver is told to connect.
     */
    public void updateDriverPhotos(){
        // Without an active connection only an alert is shown and nothing is sent.
        if (isNetworkAvailable()) {

            // This dialog stays up until either the success or the error listener dismisses it.
            final ProgressDialog progress=new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            String api_url = SecurePreferences.getStringValue(getContext(), "api_url","");
            // The user id read from preferences goes into the path, as api_url + "/api/driver/" +
            // UserID + "/edit_licence".
            final String url = api_url+"/api/driver/"+UserID+"/edit_licence";

            JSONObject postData = new JSONObject();
            // Keys licence1 to licence4 match slot numbers, so the body carries only the slots
            // changed since the view was built.
            try {
                if (theB64string1 != null) {
                    postData.put("licence1", theB64string1.toString());
                }
                if (theB64string2 != null) {
                    postData.put("licence2", theB64string2.toString());
                }
                if (theB64string3 != null) {
                    postData.put("licence3", theB64string3.toString());
                }
                if (theB64string4 != null) {
                    postData.put("licence4", theB64string4.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        // A screen left meanwhile has nothing to move on from.
                        if (getActivity() == null) return;
                        try{
                            // The reply's drivers[0] is read; an id of "0" leaves this screen as
                            // it is and saves nothing.
                            String driverId = (response.getJSONArray("drivers").getJSONObject(0)).getString("id");
                            if(!"0".equals(driverId)){
                                SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                                // The saved list replaces the one parsed when this view is next
                                // built.
                                myEditor.putString("UserLicenceImages", (response.getJSONArray("drivers").getJSONObject(0)).getString("licence_images").toString());
                                myEditor.apply();

                                // licence_verified "1" opens UserActivity, "2" opens
                                // LicencePendingActivity, and any other value rebuilds this
                                // screen; only the "2" branch also stores UserLicenceVerified.
                                // Each replacement goes on the back stack.
                                if ((response.getJSONArray("drivers").getJSONObject(0)).getString("licence_verified").toString().equals("1")) {

                                    hideMenuItems();
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    ft.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                                    ft.commit();
                                } else if((response.getJSONArray("drivers").getJSONObject(0)).getString("licence_verified").toString().equals("2")){
                                    myEditor.putString("UserLicenceVerified", "2");
                                    myEditor.apply();
                                    hideMenuItems();
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    ft.replace(R.id.content_fragment, new LicencePendingActivity()).addToBackStack(null);
                                    ft.commit();
                                }else{
                                    hideMenuItems();
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    ft.replace(R.id.content_fragment, new LicenceActivity()).addToBackStack(null);
                                    ft.commit();
                                }
                            }
                        } catch (Exception e) {
                            // Reached when drivers, its first object or one of the read keys is
                            // missing; the alert closes after 1600 ms.
                            final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                            alertDialog.setMessage(getResources().getString(R.string.code_info_required));
                            alertDialog.setIcon(R.drawable.user_not_found);
                            alertDialog.show();

                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            };
                            handler.postDelayed(runnable, 1600);

                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley errors, including the 20-second timeout set below, show a network
                        // alert that closes after 3000 ms.
                        progress.dismiss();
                        if (getActivity() == null) return;

                        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                        alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                        alertDialog.setIcon(R.drawable.user_not_found);
                        alertDialog.show();

                        final Handler handler = new Handler();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                            }
                        };
                        handler.postDelayed(runnable, 3000);

                        error.printStackTrace();
                    }
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Sends JSON with HTTP Basic auth built from api_username + ":" + api_password
                    // in SecurePreferences; NO_WRAP keeps the Base64 text on one line, as a header
                    // value needs.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Basic "
                            + Base64.encodeToString((SecurePreferences.getStringValue(getContext(), "api_username", "") + ":"
                            + SecurePreferences.getStringValue(getContext(), "api_password", "")).getBytes(), Base64.NO_WRAP));
                    return headers;
                }
            };
            // A 20000 ms timeout with 0 retries means a slow upload fails once instead of being
            // posted again.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The app's one request queue is used for every call.
            RequestQueue rQueue = ApiHelper.getRequestQueue(getContext());
            rQueue.add(jsonRequest);
        } else {
            showAlert(getView(), getResources().getString(R.string.code_update_info_fail), getResources().getString(R.string.code_no_wifi_text));
        }
    }

    /**
     * Opens a system chooser for any image type; the target slot comes from whichImage, which the
     * tap handler sets first, not from the view passed in.
     */
    private void showFileChooser(ImageView theLicenceImage) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 is what onActivityResult checks to recognise this result.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, changes nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // MediaStore loads the picture at full size; a read failure ends in the
                // IOException catch with the slot unchanged.
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                /*Display Image*/
                if(whichImage == 1) {
                    licence1image.setImageBitmap(bitmap);
                }
                if(whichImage == 2) {
                    licence2image.setImageBitmap(bitmap);
                }
                if(whichImage == 3) {
                    licence3image.setImageBitmap(bitmap);
                }
                if(whichImage == 4) {
                    licence4image.setImageBitmap(bitmap);
                }

                File finalFile = new File(filePath.getPath());

                if(whichImage == 1) {
                    // The bitmap is read back from the slot's view; the cast relies on
                    // setImageBitmap having just given that view a BitmapDrawable.
                    bitmap = ((BitmapDrawable)licence1image.getDrawable()).getBitmap();
                }
                if(whichImage == 2) {
                    bitmap = ((BitmapDrawable)licence2image.getDrawable()).getBitmap();
                }
                if(whichImage == 3) {
                    bitmap = ((BitmapDrawable)licence3image.getDrawable()).getBitmap();
                }
                if(whichImage == 4) {
                    bitmap = ((BitmapDrawable)licence4image.getDrawable()).getBitmap();
                }

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The scaled copy is kept per slot, so a later rotate turns this slot's own
                // picture rather than whichever was picked last.
                bitmap = scaleBitmap(bitmap);
                slotBitmaps[whichImage] = bitmap;
                // Quality 100 is the highest JPEG setting, so the upload text is as large as this
                // encoding makes it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] imageBytes = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT breaks output into lines, and the regex removes every line ending
                // so the JSON value is one unbroken string.
                ConvertImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
                // Only the picked slot's string and rotate icon change; the other slots keep their
                // earlier picks.
                if(whichImage == 1) {
                    theB64string1 = ConvertImage;
                    rotate1.setVisibility(View.VISIBLE);
                }
                if(whichImage == 2) {
                    theB64string2 = ConvertImage;
                    rotate2.setVisibility(View.VISIBLE);
                }
                if(whichImage == 3) {
                    theB64string3 = ConvertImage;
                    rotate3.setVisibility(View.VISIBLE);
                }
                if(whichImage == 4) {
                    theB64string4 = ConvertImage;
                    rotate4.setVisibility(View.VISIBLE);
                }
                // All four rotate handlers are attached again after each pick; rotateImage needs
                // slotBitmaps for its slot to be non-null.
                rotate1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateImage(1);
                    }
                });
                rotate2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateImage(2);
                    }
                });
                rotate3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateImage(3);
                    }
                });
                rotate4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateImage(4);
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns both the on-screen view and the stored bitmap; the view's rotation grows by 90 degrees
     * per tap (90, 180, 270, 360 and on) with no wrap, and the re-encoded text replaces that
     * slot's upload string.
     */
    public void rotateImage(Integer whatImage){
        if(whatImage == 1) {
            licence1image.setRotation(licence1image.getRotation() + 90);
        }
        if(whatImage == 2) {
            licence2image.setRotation(licence2image.getRotation() + 90);
        }
        if(whatImage == 3) {
            licence3image.setRotation(licence3image.getRotation() + 90);
        }
        if(whatImage == 4) {
            licence4image.setRotation(licence4image.getRotation() + 90);
        }

        // The slot's own picture is turned by EditUserActivity.RotateBitmap, kept for the next
        // turn and re-encoded into the slot given by whatImage.
        bitmap = slotBitmaps[whatImage] = EditUserActivity.RotateBitmap(slotBitmaps[whatImage]);

        // Same JPEG and Base64 steps as onActivityResult, but with no rescaling, so the upload
        // uses the turned bitmap as it is.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        ConvertImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
        if(whatImage == 1) {
            theB64string1 = ConvertImage;
        }
        if(whatImage == 2) {
            theB64string2 = ConvertImage;
        }
        if(whatImage == 3) {
            theB64string3 = ConvertImage;
        }
        if(whatImage == 4) {
            theB64string4 = ConvertImage;
        }
    }

    /**
     * These lifecycle overrides only call the parent.
     */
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
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * returns null when there is no network, which this treats as offline.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
