/*
 * Binds Rentals entries to rows of the rentals list. getView inflates a fresh row for each
 * position and fills start date, vehicle label and vehicle image for every entry. For entries
 * whose end station is not "-", it also shows a check animation, end date, duration, cost and km;
 * otherwise those fields are hidden. returntime turns a whole-minute duration into text built from
 * localized string resources.
 */
package gr.cytaza.csl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

public class RentalsAdapter extends BaseAdapter {
    /**
     * Replaced by the list passed to the constructor, which is the same object RentalsActivity
     * refills, so the adapter shows that list's current contents.
     */
    private List<Rentals> rentals = new ArrayList<>();
    private RentalsActivity activity;

    public RentalsAdapter(List<Rentals> list, RentalsActivity act) {
        rentals = list;
        activity = act;
    }

    @Override
    public int getCount() {
        return rentals.size();
    }

    @Override
    public Object getItem(int position) {
        return rentals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is ignored, so every call inflates a new row.
        View result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rentals_adapter_item, viewGroup, false);
        final Rentals rental = rentals.get(i);
        GifDrawable gifDrawable = null;
        if (!rental.getEndStation().toString().equals("-")) {
            try {
                // If the GIF fails to load, the exception is logged and a null background is set,
                // which leaves the icon blank.
                gifDrawable = new GifDrawable(result.getContext().getResources(), R.drawable.check_new);
            } catch (IOException e) {
                e.printStackTrace();
            }
            GifTextView gifTextView = result.findViewById(R.id.complete_icon);
            gifTextView.setBackground(gifDrawable);

            ((TextView) result.findViewById(R.id.to_date)).setText(result.getResources().getString(R.string.activity_end_date) + "\n" + rental.getEndDate());
            // Duration and cost are parsed as numbers; a non-numeric value throws
            // NumberFormatException out of getView.
            Integer durationint = Integer.parseInt(rental.getDuration());
            ((TextView) result.findViewById(R.id.duration_value)).setText(returntime(durationint, result));
            // Cost is in hundredths: "1250" becomes 12.50 with two decimals before "€" is
            // appended. String.format uses the default locale, so the decimal separator may be a
            // comma.
            String costToDisplay = String.format("%.2f", Float.parseFloat(rental.getCost()) / 100f);
            ((TextView) result.findViewById(R.id.cost_value)).setText(costToDisplay + "€");
            ((TextView) result.findViewById(R.id.km_value)).setText(rental.getKm());
            ((TextView) result.findViewById(R.id.to_date)).setVisibility(View.VISIBLE);
            ((TextView) result.findViewById(R.id.duration)).setVisibility(View.VISIBLE);
            ((TextView) result.findViewById(R.id.duration_value)).setVisibility(View.VISIBLE);
            ((TextView) result.findViewById(R.id.cost)).setVisibility(View.VISIBLE);
            ((TextView) result.findViewById(R.id.cost_value)).setVisibility(View.VISIBLE);
            ((TextView) result.findViewById(R.id.km)).setVisibility(View.VISIBLE);
            ((TextView) result.findViewById(R.id.km_value)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) result.findViewById(R.id.to_date)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.duration)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.duration_value)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.cost)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.cost_value)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.km)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.km_value)).setVisibility(View.GONE);
        }
        ((TextView) result.findViewById(R.id.from_date)).setText(result.getResources().getString(R.string.activity_start_date) + "\n" + rental.getStartDate());
        ImageView imageView = result.findViewById(R.id.vehicle_image);
        String server = SecurePreferences.getStringValue(result.getContext(), "api_url", "");
        // An image name of "-" skips loading and leaves the layout's image. Otherwise double
        // quotes are stripped from the name before it is appended to the server's
        // /images/vehicles/ path.
        if (!rental.getVehicleImage().equals("-")) Picasso.get()
                .load(server + "/images/vehicles/" + rental.getVehicleImage().replace("\"", ""))
                .into(imageView);
        ((TextView) result.findViewById(R.id.vehicle_label)).setText(rental.getVehicleLabel());
        return result;
    }

    /**
     * Under 60 minutes, it gives the count with a minute or minutes suffix (singular only for 1).
     * From 60 to 119 it uses the one-hour strings plus the remainder, and from 120 up it uses
     * duration / 60 whole hours. For example, 45 gives "45" plus the minutes text, 61 gives the
     * one-hour-and text plus "1" plus the minute text, and 135 gives "2" plus the hours-and text
     * plus "15" plus the minutes text.
     */
    public String returntime(Integer duration, View result) {
        String durationToDisplay = "";
        // Zero and negative values also take this branch and get the plural suffix.
        if (duration < 60) {
            if (duration == 1) {
                return duration + result.getResources().getString(R.string.code_minute);
            } else {
                return duration + result.getResources().getString(R.string.code_minutes);
            }
        } else if (duration < 120) {
            if (duration % 60 == 0) {
                durationToDisplay = result.getResources().getString(R.string.code_1_hour);
            } else if (duration % 60 == 1) {
                durationToDisplay = result.getResources().getString(R.string.code_1_hour_and) + duration % 60 + result.getResources().getString(R.string.code_minute);
            } else {
                durationToDisplay = result.getResources().getString(R.string.code_1_hour_and) + duration % 60 + result.getResources().getString(R.string.code_minutes);
            }
        } else {
            if (duration % 60 == 0) {
                durationToDisplay = duration / 60 + result.getResources().getString(R.string.code_hours);
            } else if (duration % 60 == 1) {
                durationToDisplay = duration / 60 + result.getResources().getString(R.string.code_hours_and) + duration % 60 + result.getResources().getString(R.string.code_minute);
            } else {
                durationToDisplay = duration / 60 + result.getResources().getString(R.string.code_hours_and) + duration % 60 + result.getResources().getString(R.string.code_minutes);
            }
        }
        return durationToDisplay;
    }
}
