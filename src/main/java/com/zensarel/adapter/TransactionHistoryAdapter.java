/*
 * Shows transaction history rows with the date, time and location name taken from
 * TransactionHistoryModel entries. A border view appears under every row except the last. The
 * constructor keeps the caller's list by reference, and getItemCount follows that list's current
 * size.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.data.TransactionHistoryModel;

import java.util.ArrayList;

public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.ViewHolder> {

    private CustomItemClickListener customClickListener;
    private ArrayList<TransactionHistoryModel> listOfTransactions;
    private Context context;

    public TransactionHistoryAdapter(Context context, ArrayList<TransactionHistoryModel> listOfTransactions) {
        this.context = context;
        this.listOfTransactions = listOfTransactions;

    }

    // Setting custom click listener for item click callback
    public void setOnCardItemClickListener(CustomItemClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    @Override
    public TransactionHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_transaction_history, parent, false);
        return new TransactionHistoryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionHistoryAdapter.ViewHolder holder, int position) {
        holder.date.setText(listOfTransactions.get(position).getDate());
        holder.time.setText(listOfTransactions.get(position).getTime());
        holder.location.setText(listOfTransactions.get(position).getLocationName());

        // Example: with three transactions, positions 0 and 1 show the border and position 2 hides
        // it. The else branch restores visibility on a holder recycled from a former last row.
        if (position == (listOfTransactions.size() - 1)) {
            holder.border.setVisibility(View.GONE);
        } else {
            holder.border.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {

        return listOfTransactions.size();
    }

    /**
     * Callback with the tapped view and its adapter position, the same shape as the other
     * adapters' listeners.
     */
    public interface CustomItemClickListener {
        void onCardItemClick(View v, int position);
    }

    /**
     * Looks up the four views once per holder, so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * border is a TextView used as a divider; only its visibility changes.
         */
        private TextView date, time, location, border;

        public ViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.date);
            time = (TextView) view.findViewById(R.id.time);
            location = (TextView) view.findViewById(R.id.location);
            border = (TextView) view.findViewById(R.id.border);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time and can be RecyclerView.NO_POSITION while a
            // layout update is pending.
            if (customClickListener != null) {
                customClickListener.onCardItemClick(v, getAdapterPosition());
            }
        }
    }
}
