/*
 * Drives the app's FAQ, terms and map screens under Robolectric through AppTestBase and checks
 * what the location code and the background fetches leave in the default shared preferences. The
 * helpers share the shadow LocationManager, whose provider switches decide which listener the next
 * screen registers, and the current screen returned by screen(). Each test sets permission and
 * providers before the startApp or drawer step whose screen must see them, and lets the looper run
 * after each action before reading the screen. Location fixes are built at fixed coordinates, so
 * stored values can be compared as strings.
 */
package gr.cytaza.csl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.navigation.NavigationView;
import com.sysdata.widget.accordion.FancyAccordionView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** FAQ, terms, and location with the background fetches, from MainActivity. */
public class FaqTermsLocationTest extends AppTestBase {

    @Before
    public void skipOnboarding() {
        // The map's first-visit slides sit on top of content_fragment; these tests don't need them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ViewedInfo", "1").commit();
    }

    /**
     * The shadow lets the tests switch providers on and off, count registered listeners and push
     * fixes into the app.
     */
    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Both providers are set on every call, so a later call in the same test changes what the next
     * screen created sees.
     */
    private void providers(boolean network, boolean gps) {
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    }

    private int listeners(String provider) {
        return locations().getLocationUpdateListeners(provider).size();
    }

    /** Picks a drawer item through the NavigationView, as a tap on it does. */
    private void drawer(int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Without settling, the fragment transaction and drawer animation may still be pending and
        // screen() would return the old screen.
        settle();
    }

    /** Runs the main looper a while, so that layout passes and animations finish. */
    private void settle() {
        // idleFor advances the looper's clock, so delayed posts such as animation steps run too,
        // unlike idle(), which only runs what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    private FancyAccordionView accordion() {
        return screen().requireView().findViewById(R.id.fancy_accordion_view);
    }

    /**
     * Only laid-out positions have a holder; in a collapsed item the expanded description view is
     * absent, so the result is null, which the accordion tests rely on.
     */
    private TextView answerAt(int position) {
        RecyclerView.ViewHolder holder = accordion().findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(R.id.sample_layout_expanded_description);
    }

    private void tap(int position) {
        accordion().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /**
     * The accuracy argument is what the listeners test against; time and elapsed realtime are set
     * to now so the fix carries a current timestamp.
     */
    private static Location fix(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(37.9755);
        location.setLongitude(23.7348);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    // ---- the screens ----

    @Test
    public void faqFromTheDrawerListsTheQuestionsAndOpensATappedAnswer() {
        startApp();
        drawer(R.id.nav_faq);

        assertTrue(screen() instanceof FAQActivity);
        // The count of questions is fixed here; changing the question list means changing this
        // number.
        assertEquals(31, accordion().getAdapter().getItemCount());
        TextView title = accordion().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sample_layout_collapsed_title);
        assertEquals(activity.getString(R.string.question1), title.getText().toString());

        // Positions are 0-based and the strings 1-based: position 2 is question3, so its answer is
        // answer3.
        tap(2);

        assertEquals(activity.getString(R.string.answer3), answerAt(2).getText().toString());
    }

    @Test
    public void termsFromTheDrawerShowTheJoinedHtmlAsText() {
        startApp();
        drawer(R.id.nav_terms);

        assertTrue(screen() instanceof TermsActivity);
        String text = ((TextView) screen().requireView().findViewById(R.id.termsText)).getText().toString();
        assertTrue(text.startsWith("Terms of use"));
        assertTrue(text.contains("Damage and fines."));
        // Checks section order as well as content, since joined parts in the wrong order would
        // still pass the contains checks.
        assertTrue(text.indexOf("Damage and fines.") < text.indexOf("Privacy"));
        assertTrue(text.trim().endsWith("contact support."));
        // No '<' left means the HTML was rendered into text rather than shown raw.
        assertFalse(text.contains("<"));
    }

    @Test
    public void mapStoresAnAccurateFixTheBackgroundDataAndTheRentalUnderWay() throws Exception {
        grantLocation();
        providers(true, true);
        startApp();
        logIn("ready@example.com", "Ready123");

        assertTrue(screen() instanceof MapActivity);
        // Waits on the background fetches: the rental id this stub account has under way and the
        // stored geofence and station answers.
        waitFor(() -> "4".equals(pref("TheRentalID")) && pref("Geofences") != null && pref("StationsInfo") != null);
        assertTrue(new JSONObject(pref("Geofences")).getJSONArray("geofences").length() > 0);
        assertTrue(new JSONObject(pref("StationsInfo")).getJSONObject("stations").length() > 0);

        // Accuracy 10 is under the 25 m limit, so the network listener stores the fix.
        locations().simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10f));
        idle();

        assertEquals("37.9755", pref("latitude"));
        assertEquals("23.7348", pref("longitude"));
    }

    // ---- the rules they rest on ----

    @Test
    public void theOpenFaqItemClosesWhenAnotherOpensAndSurvivesRecreation() {
        startApp();
        drawer(R.id.nav_faq);
        tap(0);
        tap(1);

        // Opening item 1 collapsed item 0, so only one answer is open at a time.
        assertNull(answerAt(0));
        assertEquals(activity.getString(R.string.answer2), answerAt(1).getText().toString());

        // recreate builds a new activity, so the field must be refreshed; screen() and the other
        // helpers read it.
        controller.recreate();
        activity = controller.get();
        settle();

        assertTrue(screen() instanceof FAQActivity);
        assertEquals(activity.getString(R.string.answer2), answerAt(1).getText().toString());
        assertNull(answerAt(0));
    }

    @Test
    public void listenersStoreOnlyFixesMoreAccurateThan25mAndAbove0() {
        grantLocation();
        providers(true, true);
        startApp();
        MyFragment login = (MyFragment) screen();

        // Preferences and got_location are reset on each pass, so the second listener cannot pass
        // on what the first stored.
        for (LocationListener listener : Arrays.asList(login.locationListenerNetwork, login.locationListenerGps)) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("latitude").remove("longitude").commit();
            login.got_location = "0";

            // Both are rejected: the limit is strict at 25 and an accuracy of 0 is refused; 24.5
            // below is the first value accepted.
            listener.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 0f));
            listener.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 25f));
            assertNull(pref("latitude"));
            assertEquals("0", login.got_location);

            listener.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 24.5f));
            assertEquals("37.9755", pref("latitude"));
            assertEquals("23.7348", pref("longitude"));
            assertEquals("1", login.got_location);
        }
    }

    @Test
    public void permissionIsAskedWhenMissingElseTheNetworkListenerWinsOverGps() {
        providers(true, true);
        startApp();
        // Without the permission granted, the first screen asks for it and registers no listener
        // at all.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(0, listeners(LocationManager.NETWORK_PROVIDER) + listeners(LocationManager.GPS_PROVIDER));

        grantLocation();
        // With the permission granted and both providers on, the new screen registers only the
        // network listener.
        drawer(R.id.nav_faq);
        assertEquals(1, listeners(LocationManager.NETWORK_PROVIDER));
        assertEquals(0, listeners(LocationManager.GPS_PROVIDER));

        // With the network provider off, the terms screen falls back to GPS; the FAQ screen's
        // network listener stays registered.
        providers(false, true);
        drawer(R.id.nav_terms);
        assertEquals(1, listeners(LocationManager.NETWORK_PROVIDER));
        assertEquals(1, listeners(LocationManager.GPS_PROVIDER));
        // The GPS listener registered is the terms screen's own, so it is the one removed when
        // that screen goes.
        assertSame(((MyFragment) screen()).locationListenerGps, locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0));

        // a screen left for good stops its updates
        back();
        // Back destroys the terms screen, which removes its GPS listener; the FAQ screen's network
        // listener is kept.
        assertTrue(screen() instanceof FAQActivity);
        assertEquals(1, listeners(LocationManager.NETWORK_PROVIDER));
        assertEquals(0, listeners(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void bothProvidersOffAskForLocationUntilGpsIsOnOrTheDriverSaysNo() {
        grantLocation();
        providers(false, false);
        startApp();
        AlertDialog dialog = latestAlert();
        assertEquals(activity.getString(R.string.code_gps_request), alertTitle(dialog).toString());
        assertEquals(0, listeners(LocationManager.NETWORK_PROVIDER) + listeners(LocationManager.GPS_PROVIDER));

        // Yes: the location settings; back with GPS still off, the dialog comes again
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Yes starts the location settings for a result; a cancelled result while both providers
        // are still off brings a new dialog.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        AlertDialog again = latestAlert();
        assertTrue(again != dialog && again.isShowing());

        // Yes again, back with GPS on: no new dialog
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        providers(false, true);
        // GPS is on when the result arrives, so the latest dialog stays the same one and no new
        // dialog is shown.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertSame(again, latestAlert());

        // Both off on the next screen, No: the rentals screen
        providers(false, false);
        drawer(R.id.nav_terms);
        AlertDialog onTerms = latestAlert();
        assertTrue(onTerms != again && onTerms.isShowing());
        // No on the dialog sends the driver to the rentals screen instead of asking again.
        onTerms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(screen() instanceof RentalsActivity);
    }

    @Test
    public void everyScreensFetchesShareOneRequestQueue() {
        startLoggedIn("ready@example.com", "Ready123");
        waitFor(() -> "4".equals(pref("TheRentalID")) && pref("StationsInfo") != null);
        // Each started Volley RequestQueue runs its own NetworkDispatcher threads, so an unchanged
        // count after four more screens shows none of them made a new queue.
        long threads = volleyThreads();

        drawer(R.id.nav_faq);
        drawer(R.id.nav_account);
        // Waits until the account screen's fetch has filled the PIN, so its request is done before
        // the next screen opens.
        waitFor(() -> ((TextView) screen().requireView().findViewById(R.id.my_pin)).getText().length() > 0);
        drawer(R.id.nav_rentals);
        drawer(R.id.nav_reserve);

        assertEquals(threads, volleyThreads());
    }

    private static long volleyThreads() {
        // Counts live dispatcher threads across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void backgroundFetchesStoreTheAnswersAndDropThemOnANetworkError() throws Exception {
        startLoggedIn("ready@example.com", "Ready123");
        waitFor(() -> "4".equals(pref("TheRentalID")) && pref("Geofences") != null && pref("StationsInfo") != null);
        JSONObject geofences = new JSONObject(pref("Geofences"));
        // The stored answer keeps its own count field, which must match the array it came with.
        assertEquals(geofences.getString("count"), String.valueOf(geofences.getJSONArray("geofences").length()));

        // A driver with no rental under way: "0"
        JSONObject driver = newDriver();
        drawer(R.id.nav_logout);
        logIn(driver.getString("email"), "Secret123");
        waitFor(() -> "0".equals(pref("TheRentalID")));

        // A network error removes both stored answers
        SecurePreferences.setValue(activity, "api_url", "http://127.0.0.1:1");
        drawer(R.id.nav_faq);
        // Opening another screen starts the background fetches again, and their failure removes
        // both stored answers.
        waitFor(() -> pref("Geofences") == null && pref("StationsInfo") == null);
    }
}
