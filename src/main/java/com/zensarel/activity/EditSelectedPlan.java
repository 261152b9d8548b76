/*
 * Builds a single-choice list of plans from two services and hands the chosen one back to the
 * caller. onCreate reads the gift-or-pass mode and the incoming plan, then, when online,
 * callGETItemsAPI loads the DRB items and, only once they have parsed, calls callGETWLMPlans, so
 * the price join always has the item list ready. The WLM callback rebuilds listOfPlansFromWLM in
 * place, prices each plan from the item with the same slot, preselects the incoming plan by slot
 * number and refreshes the adapter. The card listener keeps at most one plan selected, and the
 * next button returns the selected plan or shows a validation message.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.data.ItemModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets the user pick another gift (USER_TYPE GIFT) or pass plan (otherwise) in place of the one in
 * PLAN_DETAIL, which starts selected. The choice goes back as PLAN_DETAIL with result 112.
 */
public class EditSelectedPlan extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView nextButton, noItemsFound;
    private RecyclerView recyclerViewPlans;
    private PlanAdapter planAdapter;
    /**
     * The same list instance is handed to PlanAdapter in initViews, so it is cleared and refilled,
     * never replaced; a new list would leave the adapter showing the old one.
     */
    private ArrayList<PlanModel> listOfPlansFromWLM;
    /**
     * Set in the items callback before callGETWLMPlans runs, which reads it for the price of each
     * plan.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private PlanModel planModelCameFromIntent;
    /**
     * Starts as "" and is set back to "" when the extra is missing, so isGift can call equals on
     * it without a null check.
     */
    private String comingFOR = "";

    /**
     * One listener serves the home, back and next views, told apart by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(EditSelectedPlan.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.next_button:
                    // Returns the first selected plan in list order and stops; the selected flags
                    // are kept by the card listener and by the preselection in the WLM callback.
                    for (int i = 0; i < listOfPlansFromWLM.size(); i++) {
                        if (listOfPlansFromWLM.get(i).isSelected()) {
                            Intent backIntent = new Intent();
                            backIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), listOfPlansFromWLM.get(i));
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                            finish();
                            return;
                        }
                    }
                    // Reached only when no plan is selected; finish is not called, so the screen
                    // stays open for a choice to be made.
                    DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(isGift() ? R.string.select_gift : R.string.select_pass_plan), false);
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_selected_plan);
        if (getIntent().getExtras() != null) {
            // Bundle.getString gives null when the key is absent, which the check below turns into
            // "".
            comingFOR = getIntent().getExtras().getString(IntentKeys.COMING_FOR.getKey());
            // May stay null; the preselection step checks for that before comparing slot numbers.
            planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        }
        if (comingFOR == null) {
            comingFOR = "";
        }
        initViews();
        // Offline, no request is sent and the list stays empty.
        if (CheckInternet.isInternetOn(EditSelectedPlan.this)) {
            callGETItemsAPI();
        } else {
            DialogConstant.showInternetNotWorking(EditSelectedPlan.this);
        }
    }

    /**
     * True only for the exact GIFT key; any other value, including "", loads pass plans and uses
     * the pass-plan message.
     */
    private boolean isGift() {
        return comingFOR.equals(IntentKeys.GIFT.getKey());
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);
        noItemsFound = findViewById(R.id.no_items_found);

        listOfPlansFromWLM = new ArrayList<>();
        recyclerViewPlans = findViewById(R.id.recycler_view_plans);
        recyclerViewPlans.setLayoutManager(new LinearLayoutManager(EditSelectedPlan.this));
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        recyclerViewPlans.setHasFixedSize(true);
        // The adapter gets the shared list before any data arrives, so it starts empty and is
        // filled by the WLM callback.
        planAdapter = new PlanAdapter(this, listOfPlansFromWLM);
        recyclerViewPlans.setAdapter(planAdapter);
        // Single selection; tapping the selected card clears it.
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                for (int i = 0; i < listOfPlansFromWLM.size(); i++) {
                    // Example with plans A, B, C and B selected: tapping B sets all three false,
                    // tapping C sets only C true, so at most one flag is ever true after a tap.
                    listOfPlansFromWLM.get(i).setSelected(i == position && !listOfPlansFromWLM.get(i).isSelected());
                }
                planAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * DRB items give the prices, joined to the WLM list on slot number.
     */
    private void callGETItemsAPI() {
        // The progress bar spans both requests; it is hidden by the WLM callback, or here on an
        // error before the second call is made.
        CustomProgressBar.showProgressBar(EditSelectedPlan.this, false);
        // A DRB GET on the site watch environment path plus "/items", with no body.
        Call<ResponseBody> call = APIFactoryDRB.getRetrofitClientDRB(EditSelectedPlan.this, "GET", getResources().getString(R.string.site_watch_api_environment) + "/items", null).create(EndPointInterfaceDRB.class).getItems();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // Expects a JSON object; the items sit under its "Items" array.
                            JSONObject result = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            listOfItemsFromDRB = new ArrayList<>();
                            // Without "Items" the list stays empty, and every plan keeps the
                            // amount "0".
                            if (result.has("Items")) {
                                JSONArray items = result.getJSONArray("Items");
                                for (int i = 0; i < items.length(); i++) {
                                    ItemModel itemModel = new ItemModel();
                                    // getString throws JSONException when one of the four fields
                                    // is missing, which lands in the catch below: the progress bar
                                    // is hidden and the plans request is never made.
                                    itemModel.setAmount(items.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(items.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(items.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(items.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Chained here instead of run in parallel so the slot join in the WLM
                            // callback sees the complete item list.
                            callGETWLMPlans();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, EditSelectedPlan.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(EditSelectedPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * WLM "gifts" or "passplans" list; the plan that came in is selected by slot number.
     */
    private void callGETWLMPlans() {
        // The second argument picks the configurable item set, "gifts" in gift mode and
        // "passplans" otherwise, under the organisation code.
        Call<ResponseBody> call = APIFactoryWLM.getRetrofitClientWLM(EditSelectedPlan.this).create(EndPointInterfaceWLM.class)
                .getConfigurableItemById(getResources().getString(R.string.api_organisation_code), isGift() ? "gifts" : "passplans");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Hidden before the outcome is checked, so every response path ends the progress
                // shown in callGETItemsAPI.
                CustomProgressBar.hideProgressBar();
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // Clearing first means a repeated load does not add the same plans
                            // twice.
                            listOfPlansFromWLM.clear();
                            // This body must be a JSON array, unlike the DRB response, which is an
                            // object.
                            JSONArray result = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject plan = result.getJSONObject(i);
                                // HTMLTitle/HTMLDescription are preferred when not empty or null.
                                String title = plan.getString("HTMLTitle");
                                if (title.equals("null") || title.isEmpty()) {
                                    title = plan.getString("Title");
                                }
                                String description = plan.getString("HTMLDescription");
                                if (description.equals("null") || description.isEmpty()) {
                                    description = plan.getString("Description");
                                }
                                // The amount starts as "0" and selection as false; both may be
                                // changed just below before the plan is added.
                                PlanModel planModel = new PlanModel(plan.getString("Item"), plan.getString("SlotNumber"), title, description,
                                        plan.getString("Notes"), "0", plan.getString("GiftPassURL"), false, plan.getString("FreeWash"));
                                // Example: a plan with slot "5" and a DRB item with slot "5" and
                                // amount "29.99" gets "29.99"; with no item on that slot it keeps
                                // "0". The first matching item wins.
                                for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                    if (listOfItemsFromDRB.get(j).getSlotNumber().equals(planModel.getSlotNumber())) {
                                        planModel.setAmount(listOfItemsFromDRB.get(j).getAmount());
                                        break;
                                    }
                                }
                                // Matched by slot number because each PlanModel here is a new
                                // object, so the one from the intent can only be found by its
                                // slot.
                                if (planModelCameFromIntent != null && planModel.getSlotNumber().equals(planModelCameFromIntent.getSlotNumber())) {
                                    planModel.setSelected(true);
                                }
                                listOfPlansFromWLM.add(planModel);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even after a parse error, so the plans read before the bad entry
                        // are still shown.
                        planAdapter.notifyDataSetChanged();
                        // The empty message depends on the list size after parsing, so a response
                        // with no plans shows it.
                        noItemsFound.setVisibility(listOfPlansFromWLM.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                } else {
                    try {
                        HelperMethods.responseNotSuccessful(response, EditSelectedPlan.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(EditSelectedPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }
}
