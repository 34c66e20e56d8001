/*
 * Only inflates a fixed layout, with no data or listeners; UserActivity opens it while
 * UserLicenceVerified is "2".
 */
package gr.cytaza.csl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Says that the uploaded driving licence awaits checking.
 */
public class LicencePendingActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_licence_pending, container, false);
    }
}
