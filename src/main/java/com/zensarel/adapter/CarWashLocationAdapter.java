/*
 * Binds each CarWashLocation in the given list to a row that shows an underlined one-line address,
 * a distance in miles, an underlined masked contact number and an open or closed hours line.
 * onBindViewHolder reads every value from the list element at its position. The ViewHolder passes
 * taps on the address, directions, hours and contact views to a single CustomItemClickListener,
 * along with the row's current adapter position. The constructor keeps the caller's list itself,
 * so the caller changes that list and then notifies the adapter.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.data.CarWashLocation;
import com.zensarel.utility.HelperMethods;
import com.google.android.gms.common.util.NumberUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class CarWashLocationAdapter extends RecyclerView.Adapter<CarWashLocationAdapter.ViewHolder> {

    /**
     * Separator placed between non-empty address parts.
     */
    private final String COMMA_WITH_SPACE = ", ";
    /**
     * Optional; while it is null, taps on rows do nothing.
     */
    private CustomItemClickListener customClickListener;
    private ArrayList<CarWashLocation> locations;
    private Context context;


    /**
     * Stores the caller's list reference, not a copy, and the context later used for string
     * resources.
     */
    public CarWashLocationAdapter(Context context, ArrayList<CarWashLocation> locations) {
        this.locations = locations;
        this.context = context;
    }

    // Setting custom click listener for item click callback
    public void setOnCardItemClickListener(CustomItemClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    @Override
    public CarWashLocationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_carwash_locations, parent, false);
        return new CarWashLocationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CarWashLocationAdapter.ViewHolder holder, int position) {
        CarWashLocation location = locations.get(position);

        //Get carWash address and make it single string
        String carWashAddress = "";
        // Empty parts are skipped, and a separator is added only when something comes before it,
        // so the text never starts with a comma. The city starts a new line. Example: address1 "12
        // Main St", address2 "", city "Springfield", state "IL" gives "12 Main St, " then a line
        // break, then "Springfield, IL". Each getter must return non-null for equals to work.
        if (!location.getAddress1().equals("")) {
            carWashAddress = location.getAddress1();
        }
        if (!location.getAddress2().equals("")) {
            if (carWashAddress.equals("")) {
                carWashAddress = location.getAddress2();
            } else {
                carWashAddress += COMMA_WITH_SPACE + location.getAddress2();
            }
        }
        if (!location.getCity().equals("")) {
            if (carWashAddress.equals("")) {
                carWashAddress = location.getCity();
            } else {
                carWashAddress += COMMA_WITH_SPACE + "\n" + location.getCity();
            }
        }

        if (!location.getState().equals("")) {
            if (carWashAddress.equals("")) {
                carWashAddress = location.getState();
            } else {
                carWashAddress += COMMA_WITH_SPACE + location.getState();
            }
        }
        // The underline covers the whole address, from index 0 to its length.
        SpannableString string = new SpannableString(carWashAddress);
        string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        //Set carWash address
        holder.addressOfCarWash.setText(string);


        //Get distance and set to distanceOfCarWash
        String distance = location.getDistance();
        // A null or non-numeric distance hides both the distance and the directions views, so
        // directions appear only together with a distance.
        if (distance != null && NumberUtils.isNumeric(distance)) {
            // For rounding off in 0.0 format then multiply by 100
            double calculated = Math.round(Double.parseDouble(distance) * 100);
            // Example: "2.456" times 100 is 245.6, which rounds to 246, and 246 divided by 100
            // gives 2.46. String.valueOf drops trailing zeros, so 2.50 prints as "2.5".
            holder.distanceOfCarWash.setText(String.valueOf(calculated / 100) + " " + context.getResources().getString(R.string.miles));
            // A recycled row may have hidden both.
            holder.distanceOfCarWash.setVisibility(View.VISIBLE);
            holder.getDirections.setVisibility(View.VISIBLE);
        } else {
            holder.distanceOfCarWash.setVisibility(View.GONE);
            holder.getDirections.setVisibility(View.GONE);
        }

        holder.car_wash_contact.setText(HelperMethods.maskPhoneNumber(location.getContact()));

        // Underlines the masked number across its full length and replaces the plain text set just
        // above.
        SpannableString spannableString = new SpannableString(HelperMethods.maskPhoneNumber(location.getContact()));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

        holder.car_wash_contact.setText(spannableString);

        // Equal start and end times show the closed string. Otherwise
        // HelperMethods.isTimeBetweenTwoTime on the two times chooses "Open now" with the end time
        // or "Closed now" with the start time, each converted by getTimeIn12HoursBy24 and
        // upper-cased.
        if (!location.getStartTime().equals(location.getEndTime())) {
            try {
                if (HelperMethods.isTimeBetweenTwoTime(location.getStartTime(), location.getEndTime())) {
                    holder.car_wash_hours.setText("Open now, closing at " + HelperMethods.getTimeIn12HoursBy24(location.getEndTime()).toUpperCase());

                } else {
                    holder.car_wash_hours.setText("Closed now, opening at " + HelperMethods.getTimeIn12HoursBy24(location.getStartTime()).toUpperCase());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            holder.car_wash_hours.setText(context.getResources().getString(R.string.closed));
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the list size at the moment RecyclerView asks for it.
        return locations.size();
    }

    /**
     * One callback for every row; it receives the tapped view, so a single handler can tell
     * address, directions, hours and contact taps apart.
     */
    public interface CustomItemClickListener {
        void onCardItemClick(View v, int position);
    }

    /**
     * Looks up the row's views once per holder and registers itself as the click handler for four
     * of them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView addressOfCarWash, contactCarWash, distanceOfCarWash, getDirections, hoursOfOperation, car_wash_hours;
        private TextView car_wash_contact;

        public ViewHolder(View view) {
            super(view);
            addressOfCarWash = (TextView) view.findViewById(R.id.address_of_car_wash);
            contactCarWash = (TextView) view.findViewById(R.id.contact_car_wash);
            distanceOfCarWash = (TextView) view.findViewById(R.id.distance_car_Wash);
            getDirections = (TextView) view.findViewById(R.id.get_directions);
            addressOfCarWash.setOnClickListener(this);
            getDirections.setOnClickListener(this);
            hoursOfOperation = (TextView) view.findViewById(R.id.hours_of_operation);
            hoursOfOperation.setOnClickListener(this);
            car_wash_contact = (TextView) view.findViewById(R.id.car_wash_contact);
            car_wash_hours = (TextView) view.findViewById(R.id.car_wash_hours);
            car_wash_contact.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so it reflects adapter changes made since
            // binding; it can be RecyclerView.NO_POSITION while a layout update is pending.
            if (customClickListener != null) {
                customClickListener.onCardItemClick(v, getAdapterPosition());
            }
        }
    }
}
