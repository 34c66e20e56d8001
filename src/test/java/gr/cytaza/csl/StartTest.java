/*
 * Checks what the app shows at start-up, both logged out and with a stored user: the first screen
 * and which drawer items are visible. The logged-out case also checks that the API URL from
 * resources is copied into SecurePreferences and the project latitude into preferences.
 */
package gr.cytaza.csl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.junit.Test;

public class StartTest extends AppTestBase {

    private Menu drawerMenu() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void loggedOutStartsOnLoginWithOnlyLoginInTheDrawer() {
        startApp();

        assertTrue(screen() instanceof LoginActivity);
        assertEquals(activity.getString(R.string.api_url), SecurePreferences.getStringValue(activity, "api_url", ""));
        assertEquals(activity.getString(R.string.project_lat), pref("ProjectLat"));
        Menu menu = drawerMenu();
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        for (int id : new int[] {R.id.nav_map, R.id.nav_account, R.id.nav_rentals, R.id.nav_reserve, R.id.nav_logout}) {
            assertFalse(menu.findItem(id).isVisible());
        }
    }

    @Test
    public void storedUserStartsOnTheMapWithTheUserItems() {
        // Logs in first, then starts the app again, so the map must be chosen from the stored user
        // alone.
        startLoggedIn("ready@example.com", "Ready123");
        startApp();

        assertTrue(screen() instanceof MapActivity);
        Menu menu = drawerMenu();
        assertFalse(menu.findItem(R.id.nav_login).isVisible());
        for (int id : new int[] {R.id.nav_map, R.id.nav_account, R.id.nav_rentals, R.id.nav_reserve, R.id.nav_logout}) {
            assertTrue(menu.findItem(id).isVisible());
        }
    }
}
