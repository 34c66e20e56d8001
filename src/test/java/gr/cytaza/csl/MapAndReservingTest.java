/*
 * Drives the app's map, stations, reserving, my-reservations, rentals and calendar screens through
 * drawer items and button clicks, and checks what they show against answers fetched directly from
 * the same API with callApi. Private helpers find the map fragment whose view is up, walk view
 * trees, swipe the onboarding slides, press alert buttons and build reservation periods in the
 * dd-MM-yyyy and HH:mm form that the app keeps under start_date, start_time, end_date and
 * end_time. Tests that book vehicles at the API or in the app wrap their work in try/finally and
 * call cancelAll, so those bookings do not leave vehicles taken for later tests.
 */
package gr.cytaza.csl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.listeners.OnSwipeListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Map, stations, reserving, my reservations, rentals and calendar, and their rules. */
public class MapAndReservingTest extends AppTestBase {

    // ---- helpers ----

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Calls the activity's drawer listener with the menu item instead of tapping the drawer, then
     * idles so the resulting fragment change has run before the caller inspects the screen.
     */
    private void open(int navId) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        idle();
    }

    /** The map screen whose view is up (it may lie under the onboarding slides). */
    private MapActivity mapScreen() {
        // Keeps the last matching fragment rather than the first and skips any without a view;
        // returns null when no map view is up, which waitFor conditions rely on.
        MapActivity found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapActivity && f.getView() != null) found = (MapActivity) f;
        }
        return found;
    }

    private GoogleMap map() {
        // Reads the map held by the MapView of the visible map fragment; this throws if no map
        // fragment is up, because mapScreen then returns null.
        return ((MapView) mapScreen().requireView().findViewById(R.id.mapView)).map;
    }

    /** Swipes the slides as a finger would: towards the next slide (leftwards) or the previous one. */
    private void swipe(boolean towardsNext, int times) {
        // The onboarding library's root view carries an OnSwipeListener as its touch listener, so
        // calling onSwipeLeft or onSwipeRight on it directly stands in for a finger gesture
        // without building touch events.
        View root = screen().requireView().findViewById(com.ramotion.paperonboarding.R.id.onboardingRootView);
        OnSwipeListener listener = (OnSwipeListener) shadowOf(root).getOnTouchListener();
        for (int i = 0; i < times; i++) {
            if (towardsNext) {
                listener.onSwipeLeft();
            } else {
                listener.onSwipeRight();
            }
            // Idles after each swipe so the slide change, or the move to the map after the last
            // slide, finishes before the next swipe.
            idle();
        }
    }

    private void later(int seconds) {
        // Moves the main looper's clock forward by the given seconds, running any delayed posts
        // that fall due in that span, such as the map's location check three seconds on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean alertShown(int titleId) {
        // True only when the newest alert is showing and its title equals the resource string;
        // String.valueOf turns a null title into the text "null", so the equals call never throws.
        return latestAlert() != null && latestAlert().isShowing() && string(titleId).equals(String.valueOf(alertTitle(latestAlert())));
    }

    private void pressOk(int titleId) {
        // Waits for the matching alert first, so the click never lands on an older dialog that is
        // still the newest one.
        waitFor(() -> alertShown(titleId));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ListView list(int id) {
        ListView list = screen().requireView().findViewById(id);
        // The adapter is set only once the screen's data has arrived, so waiting on it makes later
        // row counts and row views reflect the loaded list.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private View row(ListView list, int i) {
        // Asks the adapter for a fresh view with no recycled one, so the row's text is what the
        // adapter builds for position i even if the ListView has not laid that row out.
        return list.getAdapter().getView(i, null, list);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The API JSON and the string resources both hold coordinates as strings, so both sides pass
     * through the same parse before LatLng values are compared.
     */
    private static LatLng latLng(String lat, String lng) {
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }

    private void storeLocation(String lat, String lng) {
        // commit writes synchronously, so the latitude and longitude strings are in the default
        // preferences before the app starts or next polls them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("latitude", lat).putString("longitude", lng).commit();
    }

    /** Map -> reserve button -> ReserveVehicleActivity. */
    private void openReserveVehicle() {
        // Waits until the map is up with its reserve button visible, and checks that the search
        // box is hidden at that moment, before tapping.
        waitFor(() -> mapScreen() != null && activity.findViewById(R.id.btn_reserve_vehicle).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.search_location).getVisibility());
        activity.findViewById(R.id.btn_reserve_vehicle).performClick();
        idle();
        assertTrue(screen() instanceof ReserveVehicleActivity);
    }

    private void selectDuration(int position) {
        ((Spinner) screen().requireView().findViewById(R.id.durations_spinner)).setSelection(position);
        // Idles after the selection so the spinner's listener has run before select vehicle is
        // tapped; storedMinutes and storedPeriod read the stored period after this step.
        idle();
        screen().requireView().findViewById(R.id.btn_select_vehicle).performClick();
        idle();
        assertTrue(screen() instanceof SelectCarActivity);
    }

    private long storedMinutes() throws Exception {
        // Parses the stored start and end as dd-MM-yyyy HH:mm in the default time zone and divides
        // their millisecond gap by 60000; for example 10:00 to 11:00 on one day is 3,600,000 ms,
        // giving 60.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return (format.parse(pref("end_date") + " " + pref("end_time")).getTime()
                - format.parse(pref("start_date") + " " + pref("start_time")).getTime()) / 60000;
    }

    private JSONObject storedPeriod() throws Exception {
        // Copies the app's stored period into the request shape the API helpers below take, so API
        // checks query the same window the app used.
        return new JSONObject().put("start_date", pref("start_date")).put("start_time", pref("start_time"))
                .put("end_date", pref("end_date")).put("end_time", pref("end_time"));
    }

    private JSONObject periodFromNow(int minutes) throws Exception {
        // Both ends are formatted to the minute, so seconds drop out: thirty minutes from 10:00:45
        // becomes 10:00 to 10:30.
        Date from = new Date();
        // The L suffix keeps minutes times 60000 in long arithmetic before it is added to the
        // epoch milliseconds.
        Date to = new Date(from.getTime() + minutes * 60000L);
        SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        return new JSONObject().put("start_date", date.format(from)).put("start_time", time.format(from))
                .put("end_date", date.format(to)).put("end_time", time.format(to));
    }

    private JSONArray freeVehicles(JSONObject period) throws Exception {
        // Copies the period through its string form, so adding station_id never changes the
        // caller's object, which is reused for the reserving call that follows.
        return callApi("/api/reservations/get_available_vehicles", new JSONObject(period.toString())
                .put("station_id", string(R.string.api_station))).getJSONArray("vehicles");
    }

    private JSONObject reserveAtApi(String driverId, String vehicleId, JSONObject period) throws Exception {
        // Also works on a copy of the period; returns the raw answer, whose count field one test
        // checks is "1" after a successful booking.
        return callApi("/api/reservations/reserve_vehicle", new JSONObject(period.toString())
                .put("driver_id", driverId).put("vehicle_id", vehicleId).put("locale", "en_US"));
    }

    private JSONArray reservationsOf(String driverId) throws Exception {
        // Returns the driver's reservations array from the API; tests use its length as the number
        // of bookings the driver holds.
        return callApi("/api/reservations/get_reservations_info", new JSONObject().put("driver_id", driverId)).getJSONArray("reservations");
    }

    /** Cancels the driver's active reservations at the API, so no vehicle stays taken for other tests. */
    private void cancelAll(String driverId) throws Exception {
        JSONArray list = reservationsOf(driverId);
        // The cancel request goes through HttpURLConnection rather than callApi, with HTTP Basic
        // credentials built from string resources, encoded as UTF-8 bytes and then Base64.
        String credentials = string(R.string.api_username) + ":" + string(R.string.api_password);
        for (int i = 0; i < list.length(); i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(string(R.string.api_url)
                    + "/api/reservations/cancel_reservation/" + list.getJSONObject(i).getString("id")).openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)));
            // Reading the body makes the connection send the request, and getInputStream throws on
            // an error status, so a failed cancel surfaces as an exception from the test's finally
            // block.
            try (InputStream in = c.getInputStream()) {
                in.readAllBytes();
            }
        }
    }

    private List<View> views(View v) {
        // Builds a depth-first, pre-order list of the view and all its descendants; for a view
        // that is not a ViewGroup the loop stops at once and only the view itself is returned.
        List<View> out = new ArrayList<>();
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The calendar's cell (a plain TextView) or button with this text. */
    private TextView calendarText(String text) {
        // Returns the first TextView in pre-order whose text matches exactly, which covers both
        // day cells and buttons such as ">", and throws an AssertionError when none matches.
        for (View v : views(screen().requireView().findViewById(R.id.calendar_view))) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        throw new AssertionError("no calendar text " + text);
    }

    // ---- the screens ----

    @Test
    public void mapShowsOnboardingThenEveryStationsPolygonAndMarkerCentredOnTheProject() throws Exception {
        grantLocation();
        startLoggedIn(newDriver().getString("email"), "Secret123");
        // Waits until the geofences and station info are both stored, so the map has its data by
        // the time the slides are passed.
        waitFor(() -> screen() instanceof PaperOnboardingFragment && pref("Geofences") != null && pref("StationsInfo") != null);

        swipe(true, 2); // through the three slides
        assertTrue(screen() instanceof PaperOnboardingFragment);
        swipe(true, 1); // past the last
        assertTrue(screen() instanceof MapActivity);

        // LinkedHashMap keeps stations in the order their geofence rows first appear, with each
        // station's points in row order; polygons and markers are then compared to the map's lists
        // by index in that same order.
        Map<String, List<LatLng>> polygons = new LinkedHashMap<>();
        // Asks for geofences with show_deleted_stations "NO", the same set the map is expected to
        // draw.
        JSONArray rows = callApi("/api/geofence", new JSONObject().put("show_deleted_stations", "NO")).getJSONArray("geofences");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            polygons.computeIfAbsent(r.getString("station_id"), k -> new ArrayList<>()).add(latLng(r.getString("lat"), r.getString("lng")));
        }
        JSONObject stations = callApi("/api/station/info/get_station_info", new JSONObject()).getJSONObject("stations");
        GoogleMap map = map();
        assertEquals(polygons.size(), map.polygons.size());
        assertEquals(polygons.size(), map.markers.size());
        int i = 0;
        for (Map.Entry<String, List<LatLng>> e : polygons.entrySet()) {
            JSONObject station = stations.getJSONObject(e.getKey());
            assertEquals(e.getValue(), map.polygons.get(i).points);
            assertEquals(latLng(station.getString("lat"), station.getString("lng")), map.markers.get(i++).position);
        }
        // The camera is expected on the project coordinates from resources, at zoom 16.
        assertEquals(latLng(string(R.string.project_lat), string(R.string.project_lng)), map.cameraPosition.target);
        assertEquals(16f, map.cameraPosition.zoom, 0f);

        // The info button brings the slides back; one swipe towards the previous slide from the
        // first one returns to the map.
        mapScreen().requireView().findViewById(R.id.btn_info).performClick();
        idle();
        assertTrue(screen() instanceof PaperOnboardingFragment);
        swipe(false, 1); // back past the first
        assertTrue(screen() instanceof MapActivity);
    }

    @Test
    public void storedLocationCentresTheMapAndTheClosestStationButtonGoesToTheNearestStation() throws Exception {
        grantLocation();
        storeLocation("37.9580", "23.7290"); // by Neos Kosmos
        startLoggedIn(newDriver().getString("email"), "Secret123");
        // Waits until the stored station info carries a returnClosest value of "1" before the
        // closest-station button is used.
        waitFor(() -> pref("StationsInfo") != null && pref("StationsInfo").contains("\"returnClosest\":\"1\""));
        open(R.id.nav_map);

        GoogleMap map = map();
        assertEquals(latLng("37.9580", "23.7290"), map.cameraPosition.target);
        activity.findViewById(R.id.btn_station).performClick();
        // Station "3" in the API answer is the one expected to be nearest to the stored point.
        JSONObject neosKosmos = callApi("/api/station/info/get_station_info", new JSONObject()).getJSONObject("stations").getJSONObject("3");
        assertEquals(latLng(neosKosmos.getString("lat"), neosKosmos.getString("lng")), map.cameraPosition.target);

        // a fix stored after the map opened is taken up 3 s later
        storeLocation("37.9700", "23.7200");
        later(3);
        assertEquals(latLng("37.9700", "23.7200"), map.cameraPosition.target);
    }

    @Test
    public void withoutLocationPermissionTheMapStillDrawsAndItsViewFollowsTheScreen() throws Exception {
        // No grantLocation call here, so the map must come up with my-location off yet still
        // styled, centred and drawn.
        startLoggedIn(newDriver().getString("email"), "Secret123");
        waitFor(() -> pref("Geofences") != null && pref("StationsInfo") != null);
        open(R.id.nav_map);

        GoogleMap map = map();
        assertFalse(map.myLocationEnabled);
        assertNotNull(map.mapStyle);
        assertEquals(latLng(string(R.string.project_lat), string(R.string.project_lng)), map.cameraPosition.target);
        // One polygon per station in the stored StationsInfo, and as many markers as polygons.
        assertEquals(new JSONObject(pref("StationsInfo")).getJSONObject("stations").length(), map.polygons.size());
        assertEquals(map.polygons.size(), map.markers.size());

        MapView view = mapScreen().requireView().findViewById(R.id.mapView);
        // The MapView follows the fragment's lifecycle: resumed while shown, not resumed once the
        // stations screen covers it, resumed again after going back, and destroyed once back
        // leaves the map.
        assertTrue(view.resumed);
        mapScreen().requireView().findViewById(R.id.btn_stations).performClick();
        idle();
        assertFalse(view.resumed);
        back();
        MapView again = mapScreen().requireView().findViewById(R.id.mapView);
        assertTrue(again.resumed);
        back();
        assertTrue(again.destroyed);
    }

    @Test
    public void stationsListTapCentresTheMapOnThatStationOnce() throws Exception {
        grantLocation();
        startLoggedIn(newDriver().getString("email"), "Secret123");
        waitFor(() -> mapScreen() != null);
        mapScreen().requireView().findViewById(R.id.btn_stations).performClick();
        idle();
        assertTrue(screen() instanceof StationsActivity);

        ListView list = list(R.id.stations_list);
        JSONObject stations = callApi("/api/station/info/get_station_info", new JSONObject()).getJSONObject("stations");
        List<String> labels = new ArrayList<>();
        // The list must show stations in id order 1, 2, 3, each row with the API's station_label.
        for (String id : new String[] {"1", "2", "3"}) labels.add(stations.getJSONObject(id).getString("station_label"));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(text(row(list, i), R.id.stationlabel));
        assertEquals(labels, shown);

        // Taps the second row, station "2", which must return to the map centred on that station.
        row(list, 1).findViewById(R.id.thestation).performClick();
        idle();
        assertTrue(screen() instanceof MapActivity);
        JSONObject gazi = stations.getJSONObject("2");
        assertEquals(latLng(gazi.getString("lat"), gazi.getString("lng")), map().cameraPosition.target);
        later(3);
        // Three seconds on, StationLat is stored as "0", so the next location check does not
        // centre on the tapped station again.
        assertEquals("0", pref("StationLat"));
    }

    @Test
    public void reservingFromTheMapBooksTheTappedVehicleForTheChosenDuration() throws Exception {
        JSONObject driver = newDriver();
        try {
            startLoggedIn(driver.getString("email"), "Secret123");
            openReserveVehicle();
            selectDuration(1); // 01:00
            long minutes = storedMinutes();
            // Accepts 61 as well as 60, since a minute can tick over between the app's reads of
            // the start and end times.
            assertTrue("minutes " + minutes, minutes == 60 || minutes == 61);

            ListView list = list(R.id.vehicles_list);
            JSONArray free = freeVehicles(storedPeriod());
            // The list must match the API's free vehicles for the same period row by row: label,
            // type text, and fuel and battery icons hidden exactly when the value is "0".
            assertEquals(free.length(), list.getAdapter().getCount());
            for (int i = 0; i < free.length(); i++) {
                View row = row(list, i);
                JSONObject v = free.getJSONObject(i);
                assertEquals(v.getString("vehicle_label"), text(row, R.id.vehicle_label));
                assertEquals(v.getString("vehicle_type_text"), text(row, R.id.vehicle_type));
                assertEquals(v.getString("vehicle_fuel").equals("0") ? View.GONE : View.VISIBLE, row.findViewById(R.id.vehicle_fuel).getVisibility());
                assertEquals(v.getString("vehicle_battery").equals("0") ? View.GONE : View.VISIBLE, row.findViewById(R.id.vehicle_battery).getVisibility());
            }

            // Tapping the first vehicle brings up a confirmation alert; after OK the reserve
            // screen shows a success alert, and its OK returns to the map.
            row(list, 0).findViewById(R.id.thevehicle).performClick();
            pressOk(R.string.code_create_reservation);
            assertTrue(screen() instanceof ReserveActivity);
            pressOk(R.string.code_reserve_vehicle_success);
            assertTrue(screen() instanceof MapActivity);

            JSONArray booked = reservationsOf(driver.getString("id"));
            assertEquals(1, booked.length());
            // The API must then hold exactly one booking for the driver, of the vehicle the first
            // row showed.
            assertEquals(free.getJSONObject(0).getString("vehicle_id"), booked.getJSONObject(0).getString("vehicle_id"));
        } finally {
            // Runs even when an assertion fails, so the booked vehicle is released.
            cancelAll(driver.getString("id"));
        }
    }

    @Test
    public void myReservationsListsTheDriversReservationAndCancelsItThenShowsTheMap() throws Exception {
        JSONObject driver = newDriver();
        String id = driver.getString("id");
        try {
            JSONObject period = periodFromNow(30);
            // Books the first free vehicle for the next thirty minutes at the API before logging
            // in, so the app loads it as an existing reservation.
            reserveAtApi(id, freeVehicles(period).getJSONObject(0).getString("vehicle_id"), period);
            JSONObject reservation = reservationsOf(id).getJSONObject(0);
            startLoggedIn(driver.getString("email"), "Secret123");
            open(R.id.nav_reserve);

            ListView list = list(R.id.reservations_list);
            assertEquals(View.VISIBLE, screen().requireView().findViewById(R.id.active_label).getVisibility());
            assertEquals(1, list.getAdapter().getCount());
            View row = row(list, 0);
            assertEquals(reservation.getString("vehicle_label"), text(row, R.id.vehicle_label));
            assertEquals(reservation.getString("vehicle_type_text"), text(row, R.id.vehicle_type));
            // Each date is shown under its localized label, on the next line, as the API's
            // start_date or end_date string unchanged.
            assertEquals(string(R.string.activity_start_date) + "\n" + reservation.getString("start_date"), text(row, R.id.start_date));
            assertEquals(string(R.string.activity_end_date) + "\n" + reservation.getString("end_date"), text(row, R.id.expiry_date));

            row.findViewById(R.id.cancel).performClick();
            pressOk(R.string.code_cancel_reservation);
            waitFor(() -> alertShown(R.string.code_reserve_cancelled));
            // the app goes to the background before the map is due, and comes back
            controller.pause().stop();
            later(3);
            controller.start().resume();
            idle();
            assertTrue(screen() instanceof MapActivity);
            // The cancel must have reached the API, leaving the driver with no reservations.
            assertEquals(0, reservationsOf(id).length());
        } finally {
            cancelAll(id);
        }
    }

    @Test
    public void rentalsListsTheFinishedRentalsWithDurationCostAndKm() {
        startLoggedIn("ready@example.com", "Ready123");
        open(R.id.nav_rentals);

        ListView list = list(R.id.rentals_list);
        // the seed's finished rentals, newest first; the one under way is left out
        String[][] expected = {
                {"ZT-5012", "2 hours and 15 minutes", "37.80€", "48.2"},
                {"BK-2032", "1 hour and 15 minutes", "30.00€", "21.7"},
                {"AB-1234", "32 minutes", "8.00€", "9.4"}};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = row(list, i);
            // Compares label, duration text, cost and km of each row as one list, so a mismatch
            // shows all four values together.
            assertEquals(Arrays.asList(expected[i]), Arrays.asList(text(row, R.id.vehicle_label),
                    text(row, R.id.duration_value), text(row, R.id.cost_value), text(row, R.id.km_value)));
        }
        // The hr_line separator is hidden when rentals exist; the empty-state test expects it
        // visible.
        assertEquals(View.GONE, screen().requireView().findViewById(R.id.hr_line).getVisibility());
    }

    @Test
    public void calendarMarksTheReservationDayAndATapOpensThatDaysReservations() throws Exception {
        JSONObject driver = newDriver();
        String id = driver.getString("id");
        try {
            JSONObject period = periodFromNow(30);
            reserveAtApi(id, freeVehicles(period).getJSONObject(0).getString("vehicle_id"), period);
            JSONObject reservation = reservationsOf(id).getJSONObject(0);
            startLoggedIn(driver.getString("email"), "Secret123");
            open(R.id.nav_calendar);

            Date now = new Date();
            String month = text(screen().requireView(), R.id.month_label);
            // The month label must contain the current month's full name and the year as formatted
            // in the default locale.
            assertTrue(month, month.contains(new SimpleDateFormat("MMMM").format(now)) && month.contains(new SimpleDateFormat("yyyy").format(now)));
            CalendarActivity calendar = (CalendarActivity) screen();
            // reservations_json is set once the app's answer arrives; the day cells are checked
            // only after that.
            waitFor(() -> calendar.reservations_json != null);

            // the start day is marked; a day far from it is not, and opens the "no-reservations" entry
            int startDay = Integer.parseInt(period.getString("start_date").substring(0, 2));
            String otherDay = String.valueOf(startDay <= 3 ? 8 : 1);
            TextView cell = calendarText(String.valueOf(startDay));
            // A marked day has a ColorDrawable background in holo_blue_light; an unmarked cell has
            // no background at all.
            assertEquals(activity.getColor(android.R.color.holo_blue_light), ((ColorDrawable) cell.getBackground()).getColor());
            assertNull(calendarText(otherDay).getBackground());
            calendarText(otherDay).performClick();
            idle();
            assertTrue(screen() instanceof CalendarReservationsActivity);
            assertEquals(View.VISIBLE, screen().requireView().findViewById(R.id.no_reservations_label).getVisibility());

            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            calendarText(String.valueOf(startDay)).performClick();
            idle();
            assertTrue(screen() instanceof CalendarReservationsActivity);
            assertEquals(View.GONE, screen().requireView().findViewById(R.id.no_reservations_label).getVisibility());
            ListView list = screen().requireView().findViewById(R.id.calendar_reservations_list);
            assertEquals(1, list.getAdapter().getCount());
            String shown = list.getAdapter().getItem(0).toString();
            // The adapter item's string form must contain the vehicle label and both dates of the
            // reservation.
            assertTrue(shown, shown.contains(reservation.getString("vehicle_label")) && shown.contains(reservation.getString("start_date"))
                    && shown.contains(reservation.getString("end_date")));

            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            // Setting day 1 before adding a month makes the expected month independent of today's
            // day of the month.
            calendarText(">").performClick();
            Calendar nextMonth = Calendar.getInstance();
            nextMonth.setTime(now);
            nextMonth.set(Calendar.DAY_OF_MONTH, 1);
            nextMonth.add(Calendar.MONTH, 1);
            String next = text(screen().requireView(), R.id.month_label);
            assertTrue(next, next.contains(new SimpleDateFormat("MMMM").format(nextMonth.getTime())));
        } finally {
            cancelAll(id);
        }
    }

    // ---- the rules they rest on ----

    @Test
    public void eachDurationChoiceStoresAPeriodOfThatLength() throws Exception {
        startLoggedIn(newDriver().getString("email"), "Secret123");
        openReserveVehicle();
        for (int position = 0; position < 6; position++) {
            selectDuration(position);
            long minutes = storedMinutes();
            // For example position 3 must give 120 minutes, or 121.
            int expected = (position + 1) * 30; // a minute boundary between the app's two clock reads adds one
            assertTrue(position + ": " + minutes, minutes == expected || minutes == expected + 1);
            // Pops back to the reserve screen so the next position is chosen from the same
            // spinner.
            activity.getSupportFragmentManager().popBackStackImmediate();
            idle();
        }
    }

    @Test
    public void aVehicleTakenMeanwhileShowsTheServersErrorAndNoFreeVehicleIsSaid() throws Exception {
        JSONObject driver = newDriver();
        JSONObject other = newDriver();
        try {
            startLoggedIn(driver.getString("email"), "Secret123");
            openReserveVehicle();
            selectDuration(0);
            ListView list = list(R.id.vehicles_list);
            JSONArray free = freeVehicles(storedPeriod());
            // A second driver books the first listed vehicle at the API after the app's list is
            // shown, so the tapped row is already taken; count "1" confirms that booking went
            // through.
            assertEquals("1", reserveAtApi(other.getString("id"), free.getJSONObject(0).getString("vehicle_id"), storedPeriod()).getString("count"));

            row(list, 0).findViewById(R.id.thevehicle).performClick();
            pressOk(R.string.code_create_reservation);
            waitFor(() -> alertShown(R.string.code_reserve_vehicle_failure));
            // The failure alert must carry the server's own error text word for word, and the
            // first driver must end up with no booking.
            assertEquals("This vehicle is already reserved for that period.", String.valueOf(alertMessage(latestAlert())));
            assertEquals(0, reservationsOf(driver.getString("id")).length());

            // every vehicle taken: get_available_vehicles answers count "0"
            for (int i = 1; i < free.length(); i++) {
                reserveAtApi(other.getString("id"), free.getJSONObject(i).getString("vehicle_id"), storedPeriod());
            }
            // Dismisses the failure alert and goes through the map again so a fresh vehicle query
            // runs for the same duration.
            latestAlert().dismiss();
            open(R.id.nav_map);
            openReserveVehicle();
            selectDuration(0);
            View label = screen().requireView().findViewById(R.id.no_vehicles_label);
            waitFor(() -> label.getVisibility() == View.VISIBLE);
            // With every vehicle taken, the no-vehicles label shows and the list gets no adapter.
            assertNull(((ListView) screen().requireView().findViewById(R.id.vehicles_list)).getAdapter());
        } finally {
            // Both drivers' bookings are cancelled, since the second driver holds every vehicle by
            // now.
            cancelAll(driver.getString("id"));
            cancelAll(other.getString("id"));
        }
    }

    @Test
    public void aDriverWithoutReservationsOrRentalsSeesTheEmptyStates() throws Exception {
        startLoggedIn(newDriver().getString("email"), "Secret123");
        open(R.id.nav_reserve);
        View reserve = screen().requireView();
        waitFor(() -> reserve.findViewById(R.id.no_active_label).getVisibility() == View.VISIBLE);
        // A new driver sees the no-active label, and the active label stays hidden.
        assertEquals(View.GONE, reserve.findViewById(R.id.active_label).getVisibility());

        open(R.id.nav_rentals);
        View rentals = screen().requireView();
        waitFor(() -> !latestAlert().isShowing()); // the loading dialog closes on the answer
        // With no rentals the list gets no adapter and the separator line is shown.
        assertNull(((ListView) rentals.findViewById(R.id.rentals_list)).getAdapter());
        assertEquals(View.VISIBLE, rentals.findViewById(R.id.hr_line).getVisibility());
    }

    @Test
    public void leavingTheRentalsOrStationsScreenBeforeItsAnswerKeepsTheAppUp() {
        startLoggedIn("ready@example.com", "Ready123");
        // Both the rentals screen and the stations screen, opened from the map's button, are
        // passed to leaveBeforeTheAnswer; the map fragment must still be found afterwards.
        leaveBeforeTheAnswer(() -> open(R.id.nav_rentals));
        leaveBeforeTheAnswer(() -> {
            mapScreen().requireView().findViewById(R.id.btn_stations).performClick();
            idle();
        });
        assertTrue(mapScreen() != null);
    }

    @Test
    public void rentalDurationsAndCostsAreWrittenOut() {
        startApp();
        List<Rentals> one = new ArrayList<>();
        // Builds one rental directly, with no server: 10:00 to 11:01, a duration field of "61", so
        // its row must read one hour and one minute and cost 0.05€.
        one.add(new Rentals("1", "2025-01-01 10:00:00", "2025-01-01 11:01:00", "A", "B", "61", "5", "9", "-", "XY-1", "0.5"));
        RentalsAdapter adapter = new RentalsAdapter(one, new RentalsActivity());
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals("1 hour and 1 minute", text(row, R.id.duration_value));
        assertEquals("0.05€", text(row, R.id.cost_value));

        // Checks singular and plural forms and the "and" joiner at each edge: 1, 59, 60, 119, 120
        // and 121 minutes, for example 119 reads 1 hour and 59 minutes.
        String[] expected = {"1 minute", "59 minutes", "1 hour", "1 hour and 59 minutes", "2 hours", "2 hours and 1 minute"};
        int[] minutes = {1, 59, 60, 119, 120, 121};
        for (int i = 0; i < minutes.length; i++) {
            assertEquals(expected[i], adapter.returntime(minutes[i], row));
        }
    }
}
