/*
 * Lists state names from a String list, one card per entry, and reports card taps to an optional
 * listener with the adapter position. The caller can then look up the chosen name in its own list.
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

import java.util.ArrayList;

public class SelectStateAdapter extends RecyclerView.Adapter<SelectStateAdapter.ViewHolder> {

    private CustomItemClickListener customClickListener;
    private ArrayList<String> listOfStates;
    private Context context;

    /**
     * Keeps the caller's list itself, so later changes appear once the caller notifies the
     * adapter.
     */
    public SelectStateAdapter(Context context, ArrayList<String> listOfStates) {
        this.listOfStates = listOfStates;
        this.context = context;
    }

    // Setting custom click listener for item click callback
    public void setOnCardItemClickListener(CustomItemClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    @Override
    public SelectStateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_state, parent, false);
        return new SelectStateAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectStateAdapter.ViewHolder holder, int position) {

        // Each row shows the string at its position exactly as stored.
        holder.stateName.setText(listOfStates.get(position));
    }

    @Override
    public int getItemCount() {
        return listOfStates.size();
    }

    public interface CustomItemClickListener {
        void onCardItemClick(View v, int position);
    }

    /**
     * Only the card registers the click handler, so the view passed to the listener is the card.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cardView;
        TextView stateName;

        public ViewHolder(View view) {
            super(view);
            stateName = (TextView) view.findViewById(R.id.state_name);
            cardView = (CardView) view.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps made before setOnCardItemClickListener is called are ignored;
            // getAdapterPosition is read at the moment of the tap.
            if (customClickListener != null) {
                customClickListener.onCardItemClick(v, getAdapterPosition());
            }
        }
    }
}
