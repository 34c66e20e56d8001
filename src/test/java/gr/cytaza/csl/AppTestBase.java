package gr.cytaza.csl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import apistub.ApiStubServer;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as its host would, against the API stand-in on the host and port of api_url,
 * started once for the whole run. Its data persists across tests, so each test makes its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static ApiStubServer server;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = ApiStubServer.start(context.getString(R.string.api_url), context.getString(R.string.api_username),
                    context.getString(R.string.api_password), new File("stubs"));
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Grants the location permission, as a user accepting the request would. */
    protected void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app and logs the given driver in through the login screen. */
    protected MainActivity startLoggedIn(String email, String password) {
        startApp();
        logIn(email, password);
        return activity;
    }

    protected void logIn(String email, String password) {
        View login = screen().requireView();
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> !(screen() instanceof LoginActivity));
    }

    /**
     * Signs a new driver up straight at the API stand-in, mobile verified, for tests whose flow
     * starts later; returns the answer's driver. The password is "Secret123".
     */
    protected JSONObject newDriver() throws Exception {
        JSONObject body = new JSONObject().put("first_name", "Eleni").put("last_name", "Test")
                .put("email", "driver" + System.nanoTime() + "@example.com").put("password", "Secret123")
                .put("mobile_main", "6900000000").put("mobile_prefix", "+30").put("mobile_name_code", "GR").put("balance", "0");
        JSONObject driver = callApi("/api/driver/add", body).getJSONArray("drivers").getJSONObject(0);
        String id = driver.getString("id");
        return callApi("/api/driver/" + id + "/verify_mobile", new JSONObject().put("code", server.smsCode(id)))
                .getJSONArray("drivers").getJSONObject(0);
    }

    /** Posts a body to the API stand-in as the app does and returns its answer. */
    protected JSONObject callApi(String path, JSONObject body) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.api_url) + path).openConnection();
        String credentials = context.getString(R.string.api_username) + ":" + context.getString(R.string.api_password);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    /**
     * Runs the step that sends a request and goes Back while the API stand-in holds its answer
     * (it answers under its own lock), then waits until the answer has closed the loading dialog.
     */
    protected void leaveBeforeTheAnswer(Runnable step) {
        AlertDialog[] progress = new AlertDialog[1];
        synchronized (server) {
            step.run();
            progress[0] = latestAlert();
            back();
        }
        waitFor(() -> !progress[0].isShowing());
        idle();
    }

    /** Presses Back and lets the screens' animations end, so that the screen left is destroyed. */
    protected void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected CharSequence alertTitle(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    protected CharSequence alertMessage(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }
}
