/*
 * Shows a list of VacuumTimeSingleModel entries as recycled card rows, each with its plan name and
 * a style set by the entry's selected flag. A tap on a card passes the view and the row position
 * to an optional listener. The adapter never changes the selected flags itself, so the caller
 * updates the models and notifies the adapter to restyle rows.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.data.VacuumTimeSingleModel;

import java.util.ArrayList;

public class VacuumTimeAdapter extends RecyclerView.Adapter<VacuumTimeAdapter.ViewHolder> {
    /**
     * Held by reference, so changes to the caller's list show up once the adapter is notified;
     * getItemCount and binding read it directly.
     */
    private ArrayList<VacuumTimeSingleModel> listVacuumTime;
    /**
     * Null until setOnCardItemClickListener is called; until then, taps on cards are ignored.
     */
    private CustomItemClickListener customClickListener;
    private Context context;

    public VacuumTimeAdapter(Context con, ArrayList<VacuumTimeSingleModel> listVacuum) {
        this.listVacuumTime = listVacuum;
        context = con;
    }

    public void setOnCardItemClickListener(CustomItemClickListener onCardItemClickListener) {
        this.customClickListener = onCardItemClickListener;
    }

    @Override
    public VacuumTimeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_vacuum_time, parent, false);
        return new VacuumTimeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VacuumTimeAdapter.ViewHolder holder, final int position) {
        holder.vacuumTime.setText(listVacuumTime.get(position).getPlanName());

        // Both branches set the icon, background and text color, because a recycled holder still
        // carries the style of the row it showed before.
        if (listVacuumTime.get(position).isSelected()) {
            holder.checkBoxImage.setImageResource(R.drawable.check_box);
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.button_color));
            holder.vacuumTime.setTextColor(context.getResources().getColor(R.color.white));
        } else if (!listVacuumTime.get(position).isSelected()) {
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            holder.checkBoxImage.setImageResource(R.drawable.check_box_grey);
            holder.vacuumTime.setTextColor(context.getResources().getColor(R.color.black_color));
        }

    }

    @Override
    public int getItemCount() {
        return listVacuumTime.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView checkBoxImage;
        private final CardView cardView;
        private RelativeLayout mainLayout;
        private TextView descriptionOfPlan, vacuumTime;

        public ViewHolder(View itemView) {
            super(itemView);
            this.checkBoxImage = (ImageView) itemView.findViewById(R.id.image_check_box);
            this.cardView = (CardView) itemView.findViewById(R.id.card_view);
            this.mainLayout = (RelativeLayout) itemView.findViewById(R.id.main_layout);
            this.vacuumTime = (TextView) itemView.findViewById(R.id.vacuum_time);
            // Only the card reacts to taps, and the holder itself is the listener.
            cardView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (customClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                // removed or before layout runs, and the listener receives that value unchanged.
                customClickListener.onCardItemClick(v, getAdapterPosition());
            }
        }


    }

    public interface CustomItemClickListener {
        public void onCardItemClick(View v, int position);
    }
}
