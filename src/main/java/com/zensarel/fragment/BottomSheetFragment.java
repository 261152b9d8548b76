/*
 * Shows one car wash location in a bottom sheet dialog: its distance, address, masked phone number
 * and whether it is open now. setupDialog does all the setup once: it reads the starting
 * coordinates and a CarWashLocation from the arguments, fills the views and registers this
 * fragment as click listener, and onClick later relies on the fields it set. Tapping the number
 * opens the dialer, the hours button opens HoursOfOperation, and directions opens a navigation URL
 * from the starting coordinates to the location.
 */
package com.zensarel.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.activity.HoursOfOperation;
import com.zensarel.data.CarWashLocation;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.google.android.gms.common.util.NumberUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.ParseException;

public class BottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    private TextView car_wash_distance, car_wash_address, hours_of_operation, directions_button, car_wash_contact,car_wash_hours;
    /**
     * lat and lng hold the starting point of the directions link, as read from the "lat" and "lng"
     * arguments.
     */
    private String strCarWashName, strCarWashAddress, lat, lng;

    TextView textCarWashName, textCarWashAddress, textCarWashDirection;
    Button textCarWashHours;
    private CarWashLocation carWashLocation;
    private final String COMMA_WITH_SPACE = ", ";

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet, null);
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from(((View) contentView.getParent()));

        DisplayMetrics displayMatrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMatrics);
        // Peek height is 85% of the screen height in pixels, multiplied before dividing so integer
        // math keeps precision, e.g. 1920 * 85 / 100 = 1632.
        mBehavior.setPeekHeight(displayMatrics.heightPixels * 85 / 100);

        //recieving data
        Bundle bundle = getArguments();
        // Arguments must be set and hold the location parcel; a missing bundle or location makes
        // the calls below throw.
        lat = bundle.getString("lat");
        lng = bundle.getString("lng");
        carWashLocation = bundle.getParcelable(IntentKeys.CAR_WASH_DETAIL.getKey());

        car_wash_distance = contentView.findViewById(R.id.car_wash_distance);
        car_wash_address = contentView.findViewById(R.id.car_wash_address);
        hours_of_operation = contentView.findViewById(R.id.hours_of_operation);
        directions_button = contentView.findViewById(R.id.directions_button);
        car_wash_contact = contentView.findViewById(R.id.car_wash_contact);
        car_wash_hours = contentView.findViewById(R.id.car_wash_hours);

        // Only the displayed text is masked; the dialer below receives the unmasked contact.
        car_wash_contact.setText(HelperMethods.maskPhoneNumber(carWashLocation.getContact()));
        SpannableString content = new SpannableString(HelperMethods.maskPhoneNumber(carWashLocation.getContact()));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        car_wash_contact.setText(content);
        car_wash_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = carWashLocation.getContact();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                // The dial intent starts only when some installed activity can handle it, so a
                // device without a dialer simply does nothing.
                if (getContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                    startActivity(intent);
            }
        });

        String distanceCoverInMiles = carWashLocation.getDistance();

        // Rounds to two decimals: "3.14159" becomes 314 after Math.round(x * 100), then 3.14,
        // shown as "3.14 Miles". A null or non-numeric distance hides both the distance and the
        // directions button.
        if (distanceCoverInMiles != null && NumberUtils.isNumeric(distanceCoverInMiles)) {
            double distanceCoverInMile = Math.round(Double.parseDouble(distanceCoverInMiles) * 100);
            distanceCoverInMile = distanceCoverInMile / 100;
            car_wash_distance.setText(distanceCoverInMile + " Miles");
        } else {
            car_wash_distance.setVisibility(View.GONE);
            directions_button.setVisibility(View.GONE);
        }

        // Joins the non-empty parts with ", ", putting a line break before the city: address1 "12
        // Main St", empty address2, city "Springfield", state "IL" give "12 Main St,
        // \nSpringfield, IL". Each getter must return non-null, since equals is called on it.
        String concatAddress = "";
        if (!carWashLocation.getAddress1().equals(""))
            concatAddress += carWashLocation.getAddress1();
        if (!carWashLocation.getAddress2().equals("")) {
            if (concatAddress.equals(""))
                concatAddress += carWashLocation.getAddress2();
            else
                concatAddress += "" + COMMA_WITH_SPACE + carWashLocation.getAddress2();
        }
        if (!carWashLocation.getCity().equals("")) {
            if (concatAddress.equals(""))
                concatAddress += carWashLocation.getCity();
            else
                concatAddress += "" + COMMA_WITH_SPACE + "\n" + carWashLocation.getCity();
        }
        if (!carWashLocation.getState().equals("")) {
            if (concatAddress.equals(""))
                concatAddress += carWashLocation.getState();
            else
                concatAddress += "" + COMMA_WITH_SPACE + carWashLocation.getState();
        }

        // Equal start and end times are shown as closed; otherwise the current time is checked
        // against the range and the closing or opening time is shown in 12-hour form, upper-cased.
        if(!carWashLocation.getStartTime().equals(carWashLocation.getEndTime()) ) {

            try {
                if(HelperMethods.isTimeBetweenTwoTime(carWashLocation.getStartTime(),carWashLocation.getEndTime())){
                    car_wash_hours.setText("Open now, closing at "+HelperMethods.getTimeIn12HoursBy24(carWashLocation.getEndTime()).toUpperCase());
                }else{
                    car_wash_hours.setText("Closed now, opening at "+HelperMethods.getTimeIn12HoursBy24(carWashLocation.getStartTime()).toUpperCase());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }else{
            car_wash_hours.setText(getActivity().getResources().getString(R.string.closed));
        }

        car_wash_address.setText(concatAddress);

        hours_of_operation.setOnClickListener(this);
        directions_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hours_of_operation:
                Intent intent = new Intent(getActivity(), HoursOfOperation.class);
                intent.putExtra(IntentKeys.LOCATION_ID.getKey(), carWashLocation.getLocationId());
                startActivity(intent);
                break;
            case R.id.directions_button:
                String source = lat + "," + lng;
                String destination = carWashLocation.getLatitude() + "," + carWashLocation.getLongitude();

                // The resource string is a URL prefix; the source coordinates are appended
                // directly, then "&daddr=" and the destination, e.g.
                // "...40.1,-75.2&daddr=40.3,-75.0".
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.google_navigation_url)+source+"&daddr="+destination)));
                break;
        }
    }

    /**
     * Dismisses the dialog when the sheet reaches the hidden state; slide progress is ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };
}
