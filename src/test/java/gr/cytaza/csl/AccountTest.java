/*
 * Runs the account screens inside MainActivity under Robolectric against the API at api_url.
 * Helpers type into and tap views of the current screen and feed picked images straight to the
 * fragment. They then read back texts, stored SharedPreferences values, push interests, drawer
 * menu items and images served by the API. Tests that need a fresh driver create one through
 * callApi with an e-mail made unique by System.nanoTime, while a ready account and a blocked
 * account are expected to exist already. Network failures come from rewriting api_url in secure
 * storage, which network(true) undoes.
 */
package gr.cytaza.csl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pusher.pushnotifications.PushNotifications;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Sign up, verify, log in and out, account, edit profile and licence, from MainActivity. */
public class AccountTest extends AppTestBase {

    @Before
    public void noInterests() {
        // Clears push interests before each test, so the exact-set checks see only the current
        // test's subscriptions.
        PushNotifications.unsubscribeAll();
    }

    // ---- helpers ----

    private NavigationView nav() {
        return activity.findViewById(R.id.nav_view);
    }

    private void drawer(int item) {
        // performIdentifierAction runs the item as if tapped, reaching
        // MainActivity.onNavigationItemSelected. The transaction it commits is scheduled rather
        // than run at once, hence idle() before the next check.
        nav().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private View view(int id) {
        // Looks only inside the current screen's view. An id from another screen gives null, and
        // the caller's cast or click then throws.
        return screen().requireView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) {
        // idle() follows each tap because the handlers commit fragment transactions or start
        // requests whose effects are checked next.
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(Class<?> screenClass) {
        // Unlike screen(), this matches any fragment the manager holds.
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(screenClass::isInstance);
    }

    private String headerPin() {
        // The header PIN field lives in the drawer, outside every screen's view.
        return ((TextView) nav().getHeaderView(0).findViewById(R.id.CurrentPIN)).getText().toString();
    }

    /** Waits for a shown alert with this title and message, then closes it. */
    private void expectAlert(int title, int message) {
        // String.valueOf lets a dialog without a title or message simply fail the match instead of
        // throwing.
        waitFor(() -> {
            AlertDialog d = latestAlert();
            return d != null && d.isShowing() && activity.getString(title).equals(String.valueOf(alertTitle(d)))
                    && activity.getString(message).equals(String.valueOf(alertMessage(d)));
        });
        // Dismissed so that a later expectAlert, which needs a showing dialog, cannot match this
        // one again.
        latestAlert().dismiss();
    }

    /** Points the stored api_url at a closed port, or back at the API stand-in. */
    private void network(boolean up) {
        // The resource value is the address MainActivity stores at start-up, so network(true)
        // restores exactly that URL.
        SecurePreferences.setValue(activity, "api_url", up ? activity.getString(R.string.api_url) : "http://127.0.0.1:1");
    }

    private void logInAttempt(String email, String password) {
        type(R.id.input_email, email);
        type(R.id.input_password, password);
        // Only submits; callers then wait for the alert or the screen the answer brings.
        click(R.id.btn_login);
    }

    private void fillSignUp(String email) {
        // Every value passes the form checks, so each rule case below breaks exactly one field.
        // The password mixes upper case, lower case and digits in eight characters, and the
        // failing cases vary one of these at a time.
        type(R.id.input_first_name, "Anna");
        type(R.id.input_last_name, "Driver");
        type(R.id.input_email, email);
        type(R.id.input_password, "Pass1234");
        type(R.id.input_reEnterPassword, "Pass1234");
        type(R.id.input_mobile_main, "6900000001");
    }

    /** A driver signed up at the API whose mobile is not verified yet; password "Secret123". */
    private JSONObject unverifiedDriver() throws Exception {
        // System.nanoTime keeps each created e-mail unique, so repeated runs against the same API
        // do not clash.
        JSONObject body = new JSONObject().put("first_name", "Kostas").put("last_name", "New")
                .put("email", "new" + System.nanoTime() + "@example.com").put("password", "Secret123")
                .put("mobile_main", "6911111111").put("mobile_prefix", "+30").put("mobile_name_code", "GR").put("balance", "0");
        // The first driver of the answer supplies the id and e-mail that later calls use.
        return callApi("/api/driver/add", body).getJSONArray("drivers").getJSONObject(0);
    }

    private String serverPin(String driverId) throws Exception {
        // The PIN the API currently holds, to compare with what the header and the account screen
        // show.
        return callApi("/api/locker/pin/get", new JSONObject().put("driver_id", driverId)).getJSONObject("pin").getString("pin");
    }

    /**
     * Taps the view, checks it opened the image chooser and hands the fragment a picked w x h PNG
     * made here (legacy graphics takes a content stream's size from the hints).
     */
    private void pickImage(int viewId, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri uri = Uri.parse("content://media/picked/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, w, h);

        click(viewId);
        // The tap must have started a chooser for a result. Its answer is then handed straight to
        // the fragment with request code 1 and the picked Uri.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        screen().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Width and height of an image the API stand-in serves. */
    private int[] served(String path) throws Exception {
        // Uses the resource URL rather than the stored one, so it still works after
        // network(false).
        try (InputStream in = new URL(activity.getString(R.string.api_url) + "/images/" + path).openStream()) {
            BufferedImage image = ImageIO.read(in);
            return new int[] {image.getWidth(), image.getHeight()};
        }
    }

    // ---- the screens ----

    @Test
    public void signUpTermsFormPostStoresSubscribesAndOpensVerification() {
        startApp();
        click(R.id.link_signup);
        assertTrue(screen() instanceof RegisterActivity);
        View signUp = view(R.id.btn_signup);
        // Sign-up stays disabled until the terms checkbox is ticked.
        assertFalse(signUp.isEnabled());
        click(R.id.checkBox);
        assertTrue(signUp.isEnabled());

        click(R.id.termslink);
        AlertDialog terms = latestAlert();
        assertEquals(activity.getString(R.string.code_terms_capital), String.valueOf(alertTitle(terms)));
        assertTrue(String.valueOf(alertMessage(terms)).startsWith("Terms of use"));
        // The positive button closes the terms dialog.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(terms.isShowing());

        String email = "signup" + System.nanoTime() + "@example.com";
        fillSignUp(email);
        click(R.id.btn_signup);
        // The answer arrives asynchronously, so the test waits until the verification screen
        // replaces the form.
        waitFor(() -> screen() instanceof VerificationActivity);

        String id = pref("UserID");
        assertEquals(email, pref("UserEmail"));
        assertEquals("Anna", pref("UserFirstname"));
        // The stored mobile carries "+30" in front of the typed number.
        assertEquals("+306900000001", pref("UserMobile"));
        assertEquals("0", pref("UserMobileVerified"));
        assertTrue(server.smsCode(id) != null);
        // Exactly two interests are expected, the shared one and one suffixed with the new id, as
        // log-in also subscribes.
        assertEquals(new LinkedHashSet<>(Arrays.asList("ecomove", "ecomove_" + id)), PushNotifications.interests);
    }

    @Test
    public void verificationAlertsAWrongCodeAndTheRightOneOpensTheAccount() throws Exception {
        JSONObject driver = unverifiedDriver();
        startLoggedIn(driver.getString("email"), "Secret123");
        assertTrue(screen() instanceof VerificationActivity);

        type(R.id.input_code, "0000");
        click(R.id.btn_verify_code);
        expectAlert(R.string.code_verification_failure, R.string.code_wrong_code);
        // A wrong code leaves the flag at "0".
        assertEquals("0", pref("UserMobileVerified"));

        // The code the API issued for this driver, read from the server side.
        type(R.id.input_code, server.smsCode(driver.getString("id")));
        click(R.id.btn_verify_code);
        waitFor(() -> screen() instanceof UserActivity);
        assertEquals("1", pref("UserMobileVerified"));
    }

    @Test
    public void logInAlertsWrongCredentialsThenStoresTheDriverAndOpensTheMap() throws Exception {
        startApp();
        logInAttempt("ready@example.com", "Wrong123");
        expectAlert(R.string.code_login_failure, R.string.code_wrong_credentials);
        assertTrue(screen() instanceof LoginActivity);
        // pref reads null here because a failed log-in stores nothing.
        assertNull(pref("UserID"));

        logIn("ready@example.com", "Ready123");
        assertTrue(shown(MapActivity.class));
        // The ready account has id 1, whose PIN and interests are checked next.
        assertEquals("1", pref("UserID"));
        assertEquals("Papadopoulou", pref("UserLastname"));
        assertEquals("0", pref("UserDisability"));
        assertEquals("1", pref("UserLicenceVerified"));
        assertEquals(serverPin("1"), headerPin());
        assertEquals(new LinkedHashSet<>(Arrays.asList("ecomove", "ecomove_1")), PushNotifications.interests);
        // Logging in shows log-out in the drawer and hides log-in.
        assertTrue(nav().getMenu().findItem(R.id.nav_logout).isVisible());
        assertFalse(nav().getMenu().findItem(R.id.nav_login).isVisible());
    }

    @Test
    public void drawerLogOutClearsTheSessionAndOpensLogin() throws Exception {
        JSONObject driver = newDriver();
        startLoggedIn(driver.getString("email"), "Secret123");

        // MainActivity hands log-out to the first MyFragment the manager lists.
        drawer(R.id.nav_logout);

        assertTrue(screen() instanceof LoginActivity);
        // Each listed key must be gone, not just emptied.
        for (String key : new String[] {"UserID", "UserFirstname", "UserEmail", "UserMobile", "UserMobileVerified",
                "UserLicenceVerified", "UserAvatar", "UserDisability"}) {
            assertNull(key, pref(key));
        }
        assertTrue(PushNotifications.interests.isEmpty());
        assertTrue(nav().getMenu().findItem(R.id.nav_login).isVisible());
        assertFalse(nav().getMenu().findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void blockedDriverSeesTheBlockedDialogAndItsLogOutWorks() {
        startLoggedIn("blocked@example.com", "Blocked123");
        AlertDialog blocked = latestAlert();
        assertTrue(blocked.isShowing());
        assertEquals(activity.getString(R.string.code_blocked), String.valueOf(alertTitle(blocked)));
        // The neutral button leaves the blocked dialog open; only the negative one logs out.
        blocked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(blocked.isShowing());

        blocked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(blocked.isShowing());
        assertTrue(screen() instanceof LoginActivity);
        assertNull(pref("UserID"));
        assertNull(pref("UserDisability"));
    }

    @Test
    public void accountShowsTheDriverBalanceAndPinAndTheHeaderResetsThePin() throws Exception {
        startLoggedIn("ready@example.com", "Ready123");
        drawer(R.id.nav_account);
        assertTrue(screen() instanceof UserActivity);
        String pin = serverPin("1");
        // The PIN fills in after its request returns, so the test waits for the server's value.
        waitFor(() -> text(R.id.my_pin).equals(pin));
        assertEquals(pin, headerPin());
        assertEquals("Maria Papadopoulou", text(R.id.user_name));
        assertEquals("ready@example.com", text(R.id.user_email));
        assertEquals("+306912345678", text(R.id.user_mobile));
        // The text for 125 minutes, that is 2·60 + 5.
        assertEquals("2 hours and 5 minutes", text(R.id.user_balance));

        // Tapping requestPIN in the header asks for a new PIN. Both the account field and the
        // header must then show the server's new one.
        nav().getHeaderView(0).findViewById(R.id.requestPIN).performClick();
        waitFor(() -> !text(R.id.my_pin).equals(pin));
        String newPin = serverPin("1");
        assertNotEquals(pin, newPin);
        assertEquals(newPin, text(R.id.my_pin));
        assertEquals(newPin, headerPin());

        click(R.id.btn_edit_profile);
        assertTrue(screen() instanceof EditUserActivity);
        // Back pops the edit screen off the back stack and returns to the account.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        click(R.id.btn_licence);
        assertTrue(screen() instanceof LicenceActivity);
        // The ready account's licence is verified, so the licence screen shows the verified text
        // and hides the upload button.
        assertEquals(activity.getString(R.string.activity_photos_verified), text(R.id.main_text));
        assertEquals(View.GONE, view(R.id.btn_verify).getVisibility());
    }

    @Test
    public void editProfileUploadsTheRotatedAvatarAndStoresTheAnswer() throws Exception {
        JSONObject driver = newDriver();
        startLoggedIn(driver.getString("email"), "Secret123");
        drawer(R.id.nav_account);
        click(R.id.btn_edit_profile);
        assertEquals("Eleni", text(R.id.edit_firstname));

        pickImage(R.id.edit_avatar, 300, 200);
        // The rotate control is visible after a pick.
        assertEquals(View.VISIBLE, view(R.id.rotate).getVisibility());
        click(R.id.rotate);
        type(R.id.edit_firstname, "Elena");
        type(R.id.edit_password, "Newpass1");
        type(R.id.edit_password_again, "Newpass1");
        click(R.id.btn_edit_user);
        waitFor(() -> screen() instanceof UserActivity);

        assertEquals("Elena Test", text(R.id.user_name));
        String avatar = pref("UserAvatar");
        assertTrue(avatar, avatar.startsWith("avatars/driver" + driver.getString("id")));
        // 266×400 matches the 300×200 pick scaled to 400 wide, giving 400×266 (200·400/300 =
        // 266.67, cut to 266), then turned a quarter.
        assertArrayEquals(new int[] {266, 400}, served(avatar));
        JSONObject login = callApi("/api/driver/login", new JSONObject().put("email", driver.getString("email")).put("password", "Newpass1"));
        // The new password works at the API.
        assertEquals("1", login.getString("count"));
    }

    @Test
    public void licenceUploadsPickedImagesEachRotatedInItsSlotThenAwaitsChecking() throws Exception {
        JSONObject driver = newDriver();
        startLoggedIn(driver.getString("email"), "Secret123");
        drawer(R.id.nav_account);
        click(R.id.btn_licence);
        assertTrue(screen() instanceof LicenceActivity);

        pickImage(R.id.licence1image, 300, 200);
        pickImage(R.id.licence2image, 400, 100);
        assertEquals(View.VISIBLE, view(R.id.rotate1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rotate2).getVisibility());
        click(R.id.rotate1);
        click(R.id.btn_verify);
        waitFor(() -> screen() instanceof LicencePendingActivity);

        // The pending screen's root view is itself the TextView.
        assertEquals(activity.getString(R.string.licence_pending), ((TextView) screen().requireView()).getText().toString());
        assertEquals("2", pref("UserLicenceVerified"));
        JSONArray slots = new JSONArray(pref("UserLicenceImages"));
        // Slot 1 holds the second image, named with the driver id and licence2.
        assertTrue(slots.getString(1), slots.getString(1).startsWith("driver" + driver.getString("id") + "_licence2_"));
        // both scaled to 800 wide; only the first turned
        assertArrayEquals(new int[] {533, 800}, served("drivers/licences/" + slots.getString(0)));
        // Worked through: 300×200 at 800 wide is 800×533 (200·800/300 = 533.3), turned to 533×800.
        // 400×100 becomes 800×200 and stays upright.
        assertArrayEquals(new int[] {800, 200}, served("drivers/licences/" + slots.getString(1)));

        drawer(R.id.nav_account);
        click(R.id.btn_licence);
        // With UserLicenceVerified at "2", the account's licence button opens the pending screen.
        assertTrue(screen() instanceof LicencePendingActivity);
    }

    // ---- the rules they rest on ----

    @Test
    public void signUpFormChecksAlertInOrderAndFailedAnswersAlert() {
        startApp();
        click(R.id.link_signup);
        click(R.id.checkBox);
        // Each case breaks one field of an otherwise valid form. A blank first name or mobile
        // counts as empty, and an e-mail without @ gets the same alert as an empty one. The
        // passwords lack an upper case letter, a lower case letter or a digit, are too short, or
        // contain a space.
        Object[][] cases = {
                {R.id.input_first_name, " ", R.string.firstname_not_filled},
                {R.id.input_last_name, "", R.string.lastname_not_filled},
                {R.id.input_email, "", R.string.email_not_filled},
                {R.id.input_email, "anna.example.com", R.string.email_not_filled},
                {R.id.input_password, "pass1234", R.string.code_password_requirements},
                {R.id.input_password, "PASS1234", R.string.code_password_requirements},
                {R.id.input_password, "Password", R.string.code_password_requirements},
                {R.id.input_password, "Pa1", R.string.code_password_requirements},
                {R.id.input_password, "Pass 1234", R.string.code_password_requirements},
                {R.id.input_reEnterPassword, "Pass12345", R.string.code_update_passwords_missmatch},
                {R.id.input_mobile_main, " ", R.string.mobile_not_filled}};
        for (Object[] c : cases) {
            // A fresh form each round, so only the case's own field is wrong.
            fillSignUp("anna" + System.nanoTime() + "@example.com");
            type((int) c[0], (String) c[1]);
            click(R.id.btn_signup);
            expectAlert(R.string.code_signup_failure, (int) c[2]);
        }

        fillSignUp("ready@example.com");
        click(R.id.btn_signup);
        // An e-mail the API already knows is refused in the answer, not by the form.
        expectAlert(R.string.code_signup_failure, R.string.code_info_required);

        network(false);
        fillSignUp("anna" + System.nanoTime() + "@example.com");
        click(R.id.btn_signup);
        expectAlert(R.string.code_signup_failure, R.string.code_error_network);
        assertTrue(screen() instanceof RegisterActivity);
        // With the network down, the form stays and nothing is stored.
        assertNull(pref("UserID"));
    }

    @Test
    public void leavingTheSignUpOrProfileFormBeforeItsAnswerKeepsTheAppUp() throws Exception {
        startApp();
        click(R.id.link_signup);
        click(R.id.checkBox);
        fillSignUp("left" + System.nanoTime() + "@example.com");
        // The screen is left while the request is in flight, and the late answer must not crash
        // the app or store a driver.
        leaveBeforeTheAnswer(() -> click(R.id.btn_signup));
        assertTrue(screen() instanceof LoginActivity);
        assertNull(pref("UserID"));

        // the saved profile is still stored
        logIn(newDriver().getString("email"), "Secret123");
        drawer(R.id.nav_account);
        click(R.id.btn_edit_profile);
        type(R.id.edit_firstname, "Elena");
        leaveBeforeTheAnswer(() -> click(R.id.btn_edit_user));
        assertTrue(screen() instanceof UserActivity);
        assertEquals("Elena", pref("UserFirstname"));
    }

    @Test
    public void logInAndVerificationAlertNetworkErrors() throws Exception {
        JSONObject driver = unverifiedDriver();
        startApp();
        // The network goes down before the log-in, so its error listener gives the network alert.
        network(false);
        logInAttempt(driver.getString("email"), "Secret123");
        expectAlert(R.string.code_login_failure, R.string.code_error_network);
        assertNull(pref("UserID"));

        network(true);
        // An unverified driver's log-in lands on the verification screen, whose next request is
        // then made with the network down.
        logIn(driver.getString("email"), "Secret123");
        network(false);
        type(R.id.input_code, server.smsCode(driver.getString("id")));
        click(R.id.btn_verify_code);
        expectAlert(R.string.code_verification_failure, R.string.code_error_network);
        assertTrue(screen() instanceof VerificationActivity);
        assertEquals("0", pref("UserMobileVerified"));
    }

    @Test
    public void editProfileChecksPasswordsAndHandlesEachAnswer() throws Exception {
        JSONObject driver = newDriver();
        startLoggedIn(driver.getString("email"), "Secret123");
        drawer(R.id.nav_account);
        click(R.id.btn_edit_profile);

        // Pairs of password and repeat: too weak, mismatched, and a blank password with a filled
        // repeat, which also counts as a mismatch.
        String[][] badPasswords = {{"weak", "weak"}, {"Newpass1", "Newpass2"}, {"", "Newpass1"}};
        int[] alerts = {R.string.code_password_requirements, R.string.code_update_passwords_missmatch, R.string.code_update_passwords_missmatch};
        for (int i = 0; i < alerts.length; i++) {
            type(R.id.edit_password, badPasswords[i][0]);
            type(R.id.edit_password_again, badPasswords[i][1]);
            click(R.id.btn_edit_user);
            // Only the weak-password case uses the sign-up failure title.
            expectAlert(i == 0 ? R.string.code_signup_failure : R.string.code_update_info_fail, alerts[i]);
        }
        // Both password fields are now blank, so the later saves keep the old password.
        type(R.id.edit_password_again, "");

        network(false);
        click(R.id.btn_edit_user);
        expectAlert(R.string.code_update_info_fail, R.string.code_error_network);
        network(true);

        // another driver's e-mail: the answer holds no driver, so nothing is stored
        type(R.id.edit_email, "ready@example.com");
        click(R.id.btn_edit_user);
        AlertDialog progress = latestAlert();
        // The dialog just shown is the save's progress dialog, since ProgressDialog extends
        // AlertDialog. Once it closes, the answer has been handled.
        waitFor(() -> !progress.isShowing());
        assertTrue(screen() instanceof EditUserActivity);
        assertEquals(driver.getString("email"), pref("UserEmail"));

        // a blank password keeps the old one; a new mobile number has to be verified
        type(R.id.edit_email, driver.getString("email"));
        type(R.id.edit_mobile_main, "6922222222");
        click(R.id.btn_edit_user);
        // Changing the mobile sends the driver back to verification.
        waitFor(() -> screen() instanceof VerificationActivity);
        assertEquals("0", pref("UserMobileVerified"));
        assertEquals("+306922222222", pref("UserMobile"));
        JSONObject login = callApi("/api/driver/login", new JSONObject().put("email", driver.getString("email")).put("password", "Secret123"));
        // The old password still logs in.
        assertEquals("1", login.getString("count"));
    }

    @Test
    public void licenceNeedsAnImageAndAlertsANetworkError() throws Exception {
        JSONObject driver = newDriver();
        startLoggedIn(driver.getString("email"), "Secret123");
        drawer(R.id.nav_account);
        click(R.id.btn_licence);
        click(R.id.btn_verify);
        // Uploading with no image picked only shows an alert.
        expectAlert(R.string.code_update_info_fail, R.string.upload_images_first);

        pickImage(R.id.licence1image, 300, 200);
        network(false);
        click(R.id.btn_verify);
        expectAlert(R.string.code_update_info_fail, R.string.code_error_network);
        assertTrue(screen() instanceof LicenceActivity);
        // A failed upload leaves the licence flag at "0".
        assertEquals("0", pref("UserLicenceVerified"));
    }

    @Test
    public void balanceTextPicksHourAndMinuteWords() {
        startApp();
        // startApp with no stored user shows the login screen, a MyFragment whose calcTime is used
        // here.
        MyFragment screen = (MyFragment) screen();
        // The cases sit at the singular, plural and 60-minute borders. 61 is 1·60 + 1, giving "1
        // hour and 1 minute", and 120 has no minute part.
        String[][] cases = {{"0", "0 minutes"}, {"1", "1 minute"}, {"59", "59 minutes"}, {"60", "1 hour"},
                {"61", "1 hour and 1 minute"}, {"62", "1 hour and 2 minutes"}, {"120", "2 hours"}, {"121", "2 hours and 1 minute"}};
        for (String[] c : cases) {
            assertEquals(c[1], screen.calcTime(Integer.parseInt(c[0])));
        }
    }
}
