/*
 * Parses the JSON string passed as the fragment argument "reservations_info" and turns each entry
 * of its "reservations" array into a three-line text row: the vehicle label, then the start and
 * end dates behind their labels. The rows are shown through an ArrayAdapter with the platform's
 * one-line list item, and the no_reservations_label is made visible when no row was built.
 */
package gr.cytaza.csl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the reservations of the day CalendarActivity hands over in "reservations_info" (one entry
 * of date_reservations), or says that there are none.
 */
public class CalendarReservationsActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_calendar_reservations, container, false);

        List<String> rows = new ArrayList<String>();
        try {
            // A missing argument, malformed JSON or an entry lacking a key throws here or in the
            // loop, and the catch below logs it. Rows added before the failing entry are still
            // shown.
            JSONArray reservations = new JSONObject(getArguments().getString("reservations_info")).getJSONArray("reservations");
            for (int i = 0; i < reservations.length(); i++) {
                JSONObject reservation = reservations.getJSONObject(i);
                rows.add(reservation.getString("vehicle_label") + "\n"
                        + getResources().getString(R.string.activity_start_date) + " " + reservation.getString("start_date") + "\n"
                        + getResources().getString(R.string.activity_end_date) + " " + reservation.getString("end_date"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is empty both when the array has no entries and when parsing failed at the
        // first one; the adapter is set either way.
        if (rows.isEmpty()) {
            ((TextView) v.findViewById(R.id.no_reservations_label)).setVisibility(View.VISIBLE);
        }
        ((ListView) v.findViewById(R.id.calendar_reservations_list)).setAdapter(
                new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));

        return v;
    }
}
