package gr.cytaza.csl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

/**
 * Account screen: the stored driver's name, e-mail, mobile, balance and PIN, with the ways to edit
 * the profile and the driving licence.
 */
public class UserActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_user, container, false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        ((TextView) v.findViewById(R.id.user_name)).setText(prefs.getString("UserFirstname", "") + " " + prefs.getString("UserLastname", ""));
        ((TextView) v.findViewById(R.id.user_email)).setText(prefs.getString("UserEmail", ""));
        ((TextView) v.findViewById(R.id.user_mobile)).setText(prefs.getString("UserMobile", ""));
        // The balance is stored in minutes
        ((TextView) v.findViewById(R.id.user_balance)).setText(calcTime((int) prefs.getFloat("UserBalance", 0)));

        // The PIN goes into the drawer header and, once this view is shown, into my_pin
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        getPINcode(navigationView.getHeaderView(0), prefs.getString("UserID", "0"));

        v.findViewById(R.id.btn_edit_profile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                open(new EditUserActivity());
            }
        });

        v.findViewById(R.id.btn_licence).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // "2" means uploaded images that await checking
                if (prefs.getString("UserLicenceVerified", "0").equals("2")) {
                    open(new LicencePendingActivity());
                } else {
                    open(new LicenceActivity());
                }
            }
        });

        return v;
    }

    private void open(Fragment screen) {
        hideMenuItems();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content_fragment, screen).addToBackStack(null);
        ft.commit();
    }
}
