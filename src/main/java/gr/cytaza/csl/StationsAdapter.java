/*
 * Turns the stations list into ListView rows showing each station's label. Tapping a row stores
 * that station's latitude and longitude as strings under StationLat and StationLng in the default
 * SharedPreferences, then swaps the content area to MapActivity on the back stack. The list is the
 * one passed in, so the fragment's clear-and-refill of that list is what this adapter displays.
 */
package gr.cytaza.csl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class StationsAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the constructor's argument.
     */
    private List<Stations> stations = new ArrayList<Stations>();
    private StationsActivity activity;

    public StationsAdapter(List<Stations> stations, StationsActivity activity) {
        this.stations = stations;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int i) {
        return stations.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View result = inflater.inflate(R.layout.stations_adapter_item, viewGroup, false);

        final Stations item = stations.get(i);

        // set station label
        ((TextView) result.findViewById(R.id.stationlabel)).setText(item.getStationLabel());

        // add click listener
        ((LinearLayout) result.findViewById(R.id.thestation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save station and goto map
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("StationLat", item.getStationLat().toString());
                editor.putString("StationLng", item.getStationLng().toString());
                // apply updates the in-memory preferences at once, so the values are readable as
                // soon as the next fragment starts.
                editor.apply();

                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // Added to the back stack, so Back returns to the list.
                transaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                transaction.commit();
            }
        });

        return result;
    }
}
