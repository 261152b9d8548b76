/*
 * Binds a list of HoursOfOperationModel entries to rows of day name and opening times, and passes
 * card taps to an optional listener with the row's adapter position. Each row shows the day with
 * its first letter capitalised. It then shows either the start and end times joined by " to ",
 * each converted to 12-hour form and upper-cased, or the closed string when the start and end
 * times are equal.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.data.HoursOfOperationModel;
import com.zensarel.utility.HelperMethods;

import java.util.ArrayList;

public class HoursOfOperationAdapter extends RecyclerView.Adapter<HoursOfOperationAdapter.ViewHolder> {

    private CustomItemClickListener customClickListener;
    private ArrayList<HoursOfOperationModel> listOfTiming;
    private Context context;


    /**
     * Keeps the caller's list by reference; the context supplies the closed string.
     */
    public HoursOfOperationAdapter(Context context, ArrayList<HoursOfOperationModel> listOfTiming) {
        this.listOfTiming = listOfTiming;
        this.context = context;
    }

    // Setting custom click listener for item click callback
    public void setOnCardItemClickListener(CustomItemClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    @Override
    public HoursOfOperationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_item_hours_of_operation, parent, false);
        return new HoursOfOperationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HoursOfOperationAdapter.ViewHolder holder, int position) {

        holder.dayOfWeek.setText(HelperMethods.makeFirstLetterUpperCase(listOfTiming.get(position).getDay()));

        //Compare start and end time of a store

        if (!listOfTiming.get(position).getStartTime().equals(listOfTiming.get(position).getEndTime())) {
            // Example: a start of "09:00" and an end of "18:00" differ, so both go through
            // getTimeIn12HoursBy24 and are joined with " to ". Equal times, such as "00:00" and
            // "00:00", take the outer else branch and show the closed string.
            try {
                if (!listOfTiming.get(position).getStartTime().equals(listOfTiming.get(position).getEndTime())) {
                    holder.timeOfOperation.setText(HelperMethods.getTimeIn12HoursBy24(listOfTiming.get(position).getStartTime()).toUpperCase() + " to " + HelperMethods.getTimeIn12HoursBy24(listOfTiming.get(position).getEndTime()).toUpperCase());
                } else {
                    holder.timeOfOperation.setText(context.getResources().getString(R.string.closed));
                }
            } catch (Exception e) {
                // Any exception from the time conversion is only logged, and no fallback text is
                // written.
                e.printStackTrace();
            }

        } else {
            holder.timeOfOperation.setText(context.getResources().getString(R.string.closed));
        }

    }

    @Override
    public int getItemCount() {
        // The row count is the current size of the caller's list.
        return listOfTiming.size();
    }

    public interface CustomItemClickListener {
        void onCardItemClick(View v, int position);
    }

    /**
     * Only the card registers the click handler, so the view passed to the listener is always the
     * card.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView dayOfWeek, timeOfOperation;
        CardView cardView;

        public ViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_view);
            dayOfWeek = (TextView) view.findViewById(R.id.day_of_week);
            timeOfOperation = (TextView) view.findViewById(R.id.time_of_operation);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (customClickListener != null) {
                // The position is read at tap time and can be RecyclerView.NO_POSITION while a
                // layout update is pending.
                customClickListener.onCardItemClick(v, getAdapterPosition());
            }
        }
    }
}
