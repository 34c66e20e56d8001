/*
 * Fragment that shows a month calendar of the current user's reservations and opens a day's
 * details when the day is tapped. On view creation it sends one GET through the shared Volley
 * queue for every reservation of the stored station and user, with Basic auth from secure storage.
 * The response is kept in reservations_json and also turned into calendar events. Day taps read
 * that stored response, so they do nothing useful until it arrives. The month label above the
 * calendar follows the calendar's paging.
 */
package gr.cytaza.csl;

import android.content.Context;
import android.icu.util.Calendar;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEvent;
import com.yuyakaido.android.couplescalendar.model.Theme;
import com.yuyakaido.android.couplescalendar.ui.CouplesCalendarView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CalendarActivity extends MyFragment
    implements CouplesCalendarView.OnMonthChangeListener,
    CouplesCalendarView.OnDateClickListener {

  View view;
  CouplesCalendarView calendar_view;
  /**
   * Whole parsed response from the last successful fetch, set by getEvents and read by
   * onDateClick. It stays null until the first response, so an early tap throws and is caught
   * there.
   */
  JSONObject reservations_json;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the view for this fragment
    view = inflater.inflate(R.layout.activity_calendar, container,false);
    calendar_view =  view.findViewById(R.id.calendar_view);
    calendar_view.setOnMonthChangeListener(this);
    calendar_view.setOnDateClickListener(this);
    // The request is asynchronous, so events appear only once onResponse runs on the main thread.
    // The calendar may first render empty.
    getReservations();
    calendar_view.setBackgroundColor(Theme.LIGHT_BLUE.getEventColorId());
    initializeDate();
    return view;
  }

  /**
   * Builds "<api_url>/api/reservations/get_all_reservations/<api_station>/<UserID>" from stored
   * settings. UserID falls back to "0" and the other parts to empty strings when they are unset.
   */
  public void getReservations(){
    String user_id = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");
    String url = SecurePreferences.getStringValue(view.getContext(), "api_url","");
    url = url+"/api/reservations/get_all_reservations/";
    url  = url + SecurePreferences.getStringValue(getContext(), "api_station", "");
    url = url+"/";
    url = url+user_id;

    JsonObjectRequest jsObjRequest = new
        JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            try{
              // getEvents also stores the parsed JSON in reservations_json as a side effect. It
              // catches its own errors, so a malformed entry leaves the calendar with the events
              // parsed before it.
              calendar_view.setEvents(getEvents(response.toString()));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
          }
        }){

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // Credentials are read again for each header build, so changed stored credentials apply
        // without recreating the fragment. NO_WRAP keeps the Base64 text on one line, as an HTTP
        // header value requires.
        String creds = SecurePreferences.getStringValue(view.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(view.getContext(), "api_password", "");
        String auth = "Basic "
            + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", auth);
        return headers;
      }
    };

    // Waits 20 seconds with zero retries. A timeout goes straight to the error listener, which
    // only prints the stack trace.
    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
        20000,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    // add it to the RequestQueue
    RequestQueue queue = ApiHelper.getRequestQueue(view.getContext());
    queue.add(jsObjRequest);
  }

  @Override
  public void onMonthChange(Date date) {
    TextView month_label = view.findViewById(R.id.month_label);
    // The flags show month and year without the day. initializeDate uses the same flags so both
    // labels match.
    month_label.setText(DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR ));
  }

  @Override
  public void onDateClick(Date date) {
    /*
      Opens the reservations of the clicked day from reservations_json.date_reservations,
      or the "no-reservations" entry when no reservation starts on that day.
     */

    try{
      boolean call_without_date = true;
      // "count" is read as a string and parsed on every pass. If it exceeds the length of the
      // reservations array, getJSONObject throws and the catch below drops the tap silently.
      for(int idx=0;idx<Integer.parseInt(reservations_json.getString("count"));idx++){
        String time = reservations_json.getJSONArray("reservations").getJSONObject(idx).getString("start_date");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date_obj = format.parse(time);
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date_obj);
        cal2.setTime(date);
        // Compares year and day of year in the device's default time zone. Times of day are
        // ignored, so any reservation starting at any hour of the tapped day matches.
        boolean sameDay = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
            cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        if(sameDay){
          // Keeps the first ten characters, turning "yyyy-MM-dd HH:mm:ss" into the "yyyy-MM-dd"
          // key used by date_reservations.
          time = time.substring(0,10);

          Log.wtf("only_date_check",time);
          FragmentTransaction ft = getFragmentManager().beginTransaction();
          ft.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
          CalendarReservationsActivity cra = new CalendarReservationsActivity();
          String reservations_info = reservations_json.getJSONObject("date_reservations").getJSONObject(time).toString();
          Bundle bundle = new Bundle();
          bundle.putString("reservations_info",reservations_info);
          cra.setArguments(bundle);
          // Added to the back stack so Back returns to this calendar.
          ft.replace(R.id.content_fragment, cra).addToBackStack(null);
          ft.commit();
          call_without_date = false;
          // the day's entry already lists all its reservations
          break;
        }
      }

      // This also covers a count of zero. A response without a "no-reservations" entry throws and
      // is caught, so nothing opens.
      if(call_without_date){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        CalendarReservationsActivity cra = new CalendarReservationsActivity();
        String reservations_info = reservations_json.getJSONObject("date_reservations").getJSONObject("no-reservations").toString();
        Bundle bundle = new Bundle();
        bundle.putString("reservations_info",reservations_info);
        cra.setArguments(bundle);
        ft.replace(R.id.content_fragment, cra).addToBackStack(null);
        ft.commit();
      }

    }catch (Exception e){
      e.printStackTrace();
    }

  }

  /**
   * Mutable event holder handed to CouplesCalendarView. It only stores the start, end and colour
   * set in getEvents.
   */
  private static class SampleEvent implements CouplesCalendarEvent {

    private Date start_at;
    private Date end_at;
    private int event_color;

    @Override
    public int getEventColor() {
      return event_color;
    }

    @Override
    public void setEventColor(int eventColor) {
      this.event_color = eventColor;
    }

    @Override
    public Date getStartAt() {
      return start_at;
    }

    @Override
    public void setStartAt(Date startAt) {
      start_at = startAt;
    }

    @Override
    public Date getEndAt() {
      return end_at;
    }

    @Override
    public void setEndAt(Date endAt) {
      end_at = endAt;
    }

  }

  /**
   * Sets the label for the current month when the view is created. onMonthChange keeps it updated
   * after that as the user pages.
   */
  public void initializeDate(){
    Date month = new Date();
    TextView month_label = view.findViewById(R.id.month_label);
    month_label.setText(DateUtils.formatDateTime(getContext(), month.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR ));
  }
  /**
   * Makes one light-blue event per reservation from its start_date and end_date. Both dates use
   * the same pattern as onDateClick, so a date in another format stops the loop at that entry.
   */
  private List<CouplesCalendarEvent> getEvents(String data) {

    List<CouplesCalendarEvent> events = new ArrayList<>();
    try{
      events.clear();
      reservations_json = new JSONObject(data);

      for(int idx=0;idx<Integer.parseInt(reservations_json.getString("count"));idx++){
        String start_time = reservations_json.getJSONArray("reservations").getJSONObject(idx).getString("start_date");
        String end_time = reservations_json.getJSONArray("reservations").getJSONObject(idx).getString("end_date");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date start_obj = format.parse(start_time);
        Date end_obj = format.parse(end_time);
        SampleEvent adding_event = new SampleEvent();
        adding_event.setStartAt(start_obj);
        adding_event.setEndAt(end_obj);
        adding_event.setEventColor(getResources().getColor(Theme.LIGHT_BLUE.getEventColorId()));
        events.add(adding_event);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return events;
  }

  @Override
  public void onResume(){
    super.onResume();
  }

  @Override
  public void onStop(){
    super.onStop();
  }

  @Override
  public void onPause(){
    super.onPause();
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
  }

  @Override
  public void onLowMemory(){
    super.onLowMemory();
  }

  /**
   * Returns true only when an active network exists and reports itself connected. A null active
   * network counts as offline.
   */
  @Override
  public boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }
}
