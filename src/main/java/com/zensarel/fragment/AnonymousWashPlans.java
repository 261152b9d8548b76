/*
 * Shows the wash-plan list in a browse-only mode on top of WashPlan. It reuses the wash-plan
 * layout and hides the next button and the already-purchased label. The parent then shows the
 * listings, and the adapter is flagged anonymous with card tap handling removed.
 */
package com.zensarel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.R;

public class AnonymousWashPlans extends WashPlan {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewForTheScreen = inflater.inflate(R.layout.fragment_wash_plan, container, false);
        return viewForTheScreen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView promptTextView = (TextView) getView().findViewById(R.id.join_unlimited_plans);
        promptTextView.setText(getString(R.string.prompt_text_view_wash_plans));

        getView().findViewById(R.id.next_button).setVisibility(View.GONE);
        parentViewPassPlan = (RelativeLayout) getView().findViewById(R.id.parent_view_pass_plan);
        alreadyPurchased = (TextView) getView().findViewById(R.id.already_purchased);
        alreadyPurchased.setVisibility(View.GONE);
        super.showFreshListings();
        planAdapter.setAnonymousWashPlans(true);
        // Null clears any card click listener, so tapping a plan runs no selection code here.
        planAdapter.setOnCardItemClickListener(null);
    }

    @Override
    protected void callGETItemsAPI() {
        super.callGETWLMWashPlans();
    }

}
