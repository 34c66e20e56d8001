/*
 * Collects a reservation time window and hands it to the vehicle selection screen. The window
 * starts at the current moment and ends 30 to 180 minutes later, chosen from a fixed six-entry
 * duration spinner. onCreateView sets a default 30-minute window, and each spinner selection then
 * recomputes the start from the clock and the end from the chosen duration. The select button then
 * runs availableVehicles, which stores the four date and time strings in default SharedPreferences
 * and replaces the content with SelectCarActivity. Those stored strings are how this window
 * reaches the next fragment.
 */
package gr.cytaza.csl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReserveVehicleActivity extends MyFragment {

  // User
  String the_user;

  /**
   * The start and end pairs below are kept as Date plus "dd-MM-yyyy" and "HH:mm" strings, and only
   * the strings are saved for the next screen.
   */
  Date start_full;
  String start_date;
  String start_time;
  Date end_full;
  String end_date;
  String end_time;

  // Station
  String station_id;

  // Vehicles
  String[][] vehicles_array;
  Integer vehicles_count;
  Integer selected_vehicle;

  // Durations
  EditText duration;
  String[][] durations_array;
  /**
   * Holds the spinner key, which is also its position, because keys 0 to 5 are added in order.
   */
  Integer selected_duration = 0; // Initialize with 00:30 duration

  // Times - Starting Times
  String[][] start_times_array;
  Integer start_times_count;
  Integer selected_start_time;

  // Times - Ending Times
  String[][] end_times_array;
  Integer end_times_count;
  Integer selected_end_time;

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.activity_reservevehicle, container, false);
    changeLogo(v);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    the_user = prefs.getString("UserID", "");

    // Read from secure storage once, when the view is created.
    station_id = SecurePreferences.getStringValue(getContext(), "api_station", "");

    String dateStart = null;
    String dateEnd = null;

    Calendar now = Calendar.getInstance();
    // Start is the current moment at inflation, so the stored window drifts if the user waits
    // before choosing a duration.
    start_full = now.getTime();

    try {
      SimpleDateFormat fmtOut = new SimpleDateFormat("dd-MM-yyyy HH:mm");
      SimpleDateFormat fmtDateOut = new SimpleDateFormat("dd-MM-yyyy");
      SimpleDateFormat fmtTimeOut = new SimpleDateFormat("HH:mm");

      dateStart = fmtOut.format(start_full);
      start_date = fmtDateOut.format(start_full);
      start_time = fmtTimeOut.format(start_full);
    } catch (Exception e) {
      e.printStackTrace();
    }

    Calendar later = Calendar.getInstance();
    // Default end is 30 minutes after now, matching key 0; adding to a Calendar rolls the date, so
    // 23:45 gives 00:15 on the next day.
    later.add(Calendar.MINUTE, 30);
    end_full = later.getTime();

    try {
      SimpleDateFormat fmtOut2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
      SimpleDateFormat fmtDateOut2 = new SimpleDateFormat("dd-MM-yyyy");
      SimpleDateFormat fmtTimeOut2 = new SimpleDateFormat("HH:mm");

      dateEnd = fmtOut2.format(end_full);
      end_date = fmtDateOut2.format(end_full);
      end_time = fmtTimeOut2.format(end_full);
    } catch (Exception e) {
      e.printStackTrace();
    }

    Log.wtf("dateStart", dateStart);
    Log.wtf("dateEnd", dateEnd);

    Button btn_select_vehicle = v.findViewById(R.id.btn_select_vehicle);
    // Saves whatever window the most recent spinner selection, or this default, computed, then
    // navigates to SelectCarActivity.
    btn_select_vehicle.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.wtf("Selected vehicle", String.valueOf(selected_vehicle));
        availableVehicles();
      }
    });

    getDurations(v);

    return v;
  }

  /**
   * Fills the six duration rows, where key k means 30 × (k + 1) minutes, and builds the spinner
   * from them.
   */
  public void getDurations(View view) {

    start_times_count = 48;

    // Fixed list of selectable durations: key and label
    durations_array = new String[6][2];
    durations_array[0][0] = "0";
    durations_array[0][1] = "00:30";
    durations_array[1][0] = "1";
    durations_array[1][1] = "01:00";
    durations_array[2][0] = "2";
    durations_array[2][1] = "01:30";
    durations_array[3][0] = "3";
    durations_array[3][1] = "02:00";
    durations_array[4][0] = "4";
    durations_array[4][1] = "02:30";
    durations_array[5][0] = "5";
    durations_array[5][1] = "03:00";

    Log.wtf("durations_array", Arrays.deepToString(durations_array));

    populateDurationsSpinner(view);
  }

  /**
   * Binds the durations to the spinner and recomputes the window whenever the selection changes;
   * view must contain durations_spinner.
   */
  public void populateDurationsSpinner(View view) {
    Spinner mySpinner = (Spinner) view.findViewById(R.id.durations_spinner);
    List<StringWithTag> list = new ArrayList<>();
    list.clear();

    for (int i = 0; i < durations_array.length; i++) {
      // The label is shown, and the numeric key is carried as the tag read back in onItemSelected.
      StringWithTag bt_data = new StringWithTag(durations_array[i][1], Integer.valueOf(durations_array[i][0]));
      list.add(bt_data);
    }

    ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(view.getContext(), android.R.layout.simple_spinner_item,
      list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mySpinner.setAdapter(adapter);
    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
        StringWithTag duration_item = (StringWithTag) arg0.getItemAtPosition(position);
        // The tag comes back as an Object and is cast to Integer; the comparisons below unbox it.
        selected_duration = (Integer) duration_item.tag;
        Log.wtf("duration key", String.valueOf(selected_duration));

        SimpleDateFormat fmtOut = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        SimpleDateFormat fmtDateOut = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat fmtTimeOut = new SimpleDateFormat("HH:mm");

        // Initialize default date - > Start Date/Time
        Calendar now = Calendar.getInstance();
        // The start is re-taken from the clock on each selection, so choosing the same duration
        // twice can give a later window.
        start_full = now.getTime();
        start_date = fmtDateOut.format(start_full);
        start_time = fmtTimeOut.format(start_full);

        Calendar later = Calendar.getInstance();
        // The branches add 30 × (key + 1) minutes, for example key 3 at 10:45 gives 12:45; a key
        // outside 0 to 5 leaves the previous end values unchanged.
        if(selected_duration == 0)
        {
          later.add(Calendar.MINUTE, 30);
          end_full = later.getTime();
          end_date = fmtDateOut.format(end_full);
          end_time = fmtTimeOut.format(end_full);
        } else if (selected_duration == 1) {
          later.add(Calendar.MINUTE, 60);
          end_full = later.getTime();
          end_date = fmtDateOut.format(end_full);
          end_time = fmtTimeOut.format(end_full);
        } else if (selected_duration == 2) {
          later.add(Calendar.MINUTE, 90);
          end_full = later.getTime();
          end_date = fmtDateOut.format(end_full);
          end_time = fmtTimeOut.format(end_full);
        } else if (selected_duration == 3){
          later.add(Calendar.MINUTE, 120);
          end_full = later.getTime();
          end_date = fmtDateOut.format(end_full);
          end_time = fmtTimeOut.format(end_full);
        } else if (selected_duration == 4){
          later.add(Calendar.MINUTE, 150);
          end_full = later.getTime();
          end_date = fmtDateOut.format(end_full);
          end_time = fmtTimeOut.format(end_full);
        } else if (selected_duration == 5){
          later.add(Calendar.MINUTE, 180);
          end_full = later.getTime();
          end_date = fmtDateOut.format(end_full);
          end_time = fmtTimeOut.format(end_full);
        }

        Log.wtf("start_date", start_date);
        Log.wtf("start_time", start_time);
        Log.wtf("end_date", end_date);
        Log.wtf("end_time", end_time);
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
    // Restores the current key, position 0 on first creation, so the spinner opens on the matching
    // duration.
    mySpinner.setSelection(selected_duration);
  }

  /**
   * Depends on the window fields set in onCreateView or onItemSelected; apply writes
   * asynchronously, and SelectCarActivity is expected to read these same keys.
   */
  public void availableVehicles() {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("start_date", start_date);
    editor.putString("start_time", start_time);
    editor.putString("end_date", end_date);
    editor.putString("end_time", end_time);
    editor.apply();

    hideMenuItems();

    // The transaction joins the back stack, so Back returns here and onCreateView rebuilds a fresh
    // default window.
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.setCustomAnimations(R.anim.enter,
      R.anim.exit,
      R.anim.pop_enter,
      R.anim.pop_exit);
    fragmentTransaction.replace(R.id.content_fragment, new SelectCarActivity()).addToBackStack(null);
    fragmentTransaction.commit();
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
   * Reports false when there is no active network, because getActiveNetworkInfo then returns null.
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
