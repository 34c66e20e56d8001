package gr.cytaza.csl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * The one activity: it stores the API settings, holds the drawer and shows every screen as a
 * fragment in content_fragment.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawer;

    public MainActivity() {
        // Set up once the context is there, before onCreate brings back the screens saved in a
        // recreation: their own onCreate reads the settings and looks up nav_view.
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(@NonNull Context context) {
                setUp();
            }
        });
    }

    private void setUp() {
        // API settings, read by every screen from secure storage
        SecurePreferences.setValue(this, "api_url", getString(R.string.api_url));
        SecurePreferences.setValue(this, "api_username", getString(R.string.api_username));
        SecurePreferences.setValue(this, "api_password", getString(R.string.api_password));
        SecurePreferences.setValue(this, "api_station", getString(R.string.api_station));
        ApiHelper.setupContext(this);

        // Project centre and logo
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = SP.edit();
        edit.putString("ProjectLat", getString(R.string.project_lat));
        edit.putString("ProjectLng", getString(R.string.project_lng));
        edit.putString("ProjectLogo", getString(R.string.project_logo));
        edit.apply();

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored user starts on the map, anybody else on the login screen. After a recreation
        // the fragment manager brings back the screen that was shown.
        if (savedInstanceState == null) {
            String UserID = PreferenceManager.getDefaultSharedPreferences(this).getString("UserID", "0");
            Fragment first = UserID.equals("0") ? new LoginActivity() : new MapActivity();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, first).commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Fragment screen = null;

        if (id == R.id.nav_map) {
            screen = new MapActivity();
        } else if (id == R.id.nav_reserve) {
            screen = new ReserveActivity();
        } else if (id == R.id.nav_rentals) {
            screen = new RentalsActivity();
        } else if (id == R.id.nav_account) {
            screen = new UserActivity();
        } else if (id == R.id.nav_faq) {
            screen = new FAQActivity();
        } else if (id == R.id.nav_login) {
            screen = new LoginActivity();
        } else if (id == R.id.nav_terms) {
            screen = new TermsActivity();
        } else if (id == R.id.nav_calendar) {
            screen = new CalendarActivity();
        } else if (id == R.id.nav_logout) {
            // The shown screen logs out, as the blocked-driver dialog does, and opens the login
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MyFragment) {
                    ((MyFragment) fragment).logout();
                    break;
                }
            }
        }

        if (screen != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.replace(R.id.content_fragment, screen).addToBackStack(null);
            ft.commit();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
