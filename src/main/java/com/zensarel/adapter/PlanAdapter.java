/*
 * Shows a selectable list of PlanModel entries as cards with a name, a description, an optional
 * price and a checkbox image. Selection lives in each model's isSelected flag, and binding
 * restyles the row from that flag. Card taps go to the optional listener with the adapter
 * position; the adapter never changes the flags itself, so the caller updates them and refreshes
 * the list. setAnonymousWashPlans turns price display off for every row.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.utility.HelperMethods;

import java.util.ArrayList;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.ViewHolder> {

    private CustomItemClickListener customClickListener;
    private ArrayList<PlanModel> listOfPlans;
    private Context context;
    /**
     * When true, rows hide the price. A change affects each row only the next time that row is
     * bound.
     */
    private boolean mAnonymousWashPlans;

    public PlanAdapter(Context context, ArrayList<PlanModel> listOfPlans) {
        this.listOfPlans = listOfPlans;
        this.context = context;
    }

    // Setting custom click listener for item click callback
    public void setOnCardItemClickListener(CustomItemClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    /**
     * Does not notify the adapter, so call it before the list is shown or follow it with a notify
     * call.
     */
    public void setAnonymousWashPlans(boolean isAnonymous) {
        this.mAnonymousWashPlans = isAnonymous;
    }

    @Override
    public PlanAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_plan, parent, false);
        return new PlanAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlanAdapter.ViewHolder holder, int position) {


        // Both branches set every colour and the checkbox image, because a recycled holder keeps
        // the styling of the plan it showed before.
        if (listOfPlans.get(position).isSelected()) {
            holder.planPrice.setTextColor(context.getResources().getColor(R.color.white));
            holder.planName.setTextColor(context.getResources().getColor(R.color.white));
            holder.descriptionOfPlan.setTextColor(context.getResources().getColor(R.color.white));
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.button_color));
            holder.checkBoxImage.setImageResource(R.drawable.check_box);
        } else if (!listOfPlans.get(position).isSelected()) {
            holder.planPrice.setTextColor(context.getResources().getColor(R.color.black_color));
            holder.planName.setTextColor(context.getResources().getColor(R.color.black_color));
            holder.descriptionOfPlan.setTextColor(context.getResources().getColor(R.color.colorAccent));
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            holder.checkBoxImage.setImageResource(R.drawable.check_box_grey);
        }


        // Price visibility is set in both branches for the same recycling reason. The visible
        // price is the dollar-symbol string followed by formatPrice of the amount.
        if (mAnonymousWashPlans) {
            holder.planPrice.setVisibility(View.GONE);
        } else {
            holder.planPrice.setVisibility(View.VISIBLE);
            holder.planPrice.setText(context.getResources().getString(R.string.dollar_symbol) + HelperMethods.formatPrice(listOfPlans.get(position).getAmount()));
        }
        // The title and description are parsed as HTML, so markup in them shows as styled text.
        holder.planName.setText(Html.fromHtml(listOfPlans.get(position).getTitle()));
        holder.descriptionOfPlan.setText(Html.fromHtml(listOfPlans.get(position).getDescription()));

    }

    @Override
    public int getItemCount() {
        return listOfPlans.size();
    }

    public interface CustomItemClickListener {
        void onCardItemClick(View v, int position);
    }

    /**
     * Only the card view registers the click handler; the other views just display data.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CardView cardView;
        private TextView planName, planPrice, descriptionOfPlan;
        private RelativeLayout mainLayout;
        private ImageView checkBoxImage;

        public ViewHolder(View itemView) {
            super(itemView);

            checkBoxImage = (ImageView) itemView.findViewById(R.id.image_check_box);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.main_layout);
            descriptionOfPlan = (TextView) itemView.findViewById(R.id.description_of_plan);
            planName = (TextView) itemView.findViewById(R.id.plan_name);
            planPrice = (TextView) itemView.findViewById(R.id.plan_price);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps made before a listener is set do nothing. The position is read at tap time, not
            // at bind time.
            if (customClickListener != null) {
                customClickListener.onCardItemClick(v, getAdapterPosition());
            }
        }
    }
}
