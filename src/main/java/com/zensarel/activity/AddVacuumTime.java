/*
 * Shows the vacuum plans a user can buy, with prices, lets them pick one, and then opens
 * EnterCardDetails with that plan. Loading runs as a chain: the items request (DRB) fills
 * listOfItemsFromDRB with amounts keyed by slot number. Only after that parses does the plans
 * request (WLM) start, and it copies each matching amount onto a plan by slot number. The plan
 * list is one object shared with PlanAdapter, so the callbacks change it in place and then notify
 * the adapter. The info icon opens a dialog with HTML stored under the VACUUM_TIMES preference.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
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
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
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
import retrofit2.Retrofit;

public class AddVacuumTime extends AppCompatActivity {
    private TextView noItemsFound, nextButton, descriptionOfVacuum;
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack, infoPlan;
    private RecyclerView recyclerViewVacuumTime;
    /**
     * Same instance handed to PlanAdapter in initViews; it is cleared and refilled, never
     * reassigned, so the adapter keeps seeing the current plans.
     */
    private ArrayList<PlanModel> listOfVacuumPlanFromWLM;
    /**
     * Stays null until the first successful items response, and is rebuilt on each one. The plans
     * callback reads it, which works only because callGETVacuumPlans is started from inside that
     * items callback after this list is set.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private PlanAdapter planAdapter;
    private LinearLayoutManager linearLayoutManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors run on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vacuum_time);
        initViews();
    }

    private void initViews() {
        infoPlan = findViewById(R.id.infoPlan);
        // The info icon is shown and clickable only when there is stored VACUUM_TIMES HTML,
        // because that text is the only content showInfo displays.
        if (!DRBRememberMePreference.getInstance(AddVacuumTime.this).getValue(PreferenceKeys.VACUUM_TIMES).equals("")) {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        listOfVacuumPlanFromWLM = new ArrayList<>();
        noItemsFound = findViewById(R.id.no_items_found);
        recyclerViewVacuumTime = (RecyclerView) findViewById(R.id.recycler_view_vacuum_time);
        linearLayoutManager = new LinearLayoutManager(AddVacuumTime.this);
        recyclerViewVacuumTime.setLayoutManager(linearLayoutManager);
        recyclerViewVacuumTime.setItemAnimator(new DefaultItemAnimator());
        recyclerViewVacuumTime.setHasFixedSize(true);
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);
        // The adapter holds a reference to listOfVacuumPlanFromWLM rather than a copy, so later
        // clear() and add() calls on that list show up after notifyDataSetChanged.
        planAdapter = new PlanAdapter(AddVacuumTime.this, listOfVacuumPlanFromWLM);
        recyclerViewVacuumTime.setAdapter(planAdapter);
        // Single-selection toggle: tapping a selected card clears it, and tapping any other card
        // selects it and clears the rest. For example, with plan 0 selected, tapping plan 2 leaves
        // only plan 2 selected; tapping plan 2 again leaves none selected.
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view, int position) {
                for (int i = 0; i < listOfVacuumPlanFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfVacuumPlanFromWLM.get(position).isSelected()) {
                            listOfVacuumPlanFromWLM.get(position).setSelected(false);
                        } else {
                            if (!listOfVacuumPlanFromWLM.get(position).isSelected()) {
                                listOfVacuumPlanFromWLM.get(position).setSelected(true);
                            }
                        }
                    } else {
                        listOfVacuumPlanFromWLM.get(i).setSelected(false);
                    }
                }
                // A full refresh is used because up to two rows change state on one tap: the row
                // that was selected before and the tapped one.
                planAdapter.notifyDataSetChanged();
            }
        });
        // Loading starts only when online. When offline, a dialog is shown and the list stays
        // empty, with no retry from this screen.
        if (CheckInternet.isInternetOn(AddVacuumTime.this)) {
            callGETItemsAPI();
        } else {
            DialogConstant.showInternetNotWorking(AddVacuumTime.this);
        }
    }

    /**
     * One listener serves the home, back, info and next views, dispatching on the clicked view's
     * id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(AddVacuumTime.this);
                    break;
                case R.id.image_view_back:
                    AddVacuumTime.this.finish();
                    break;
                case R.id.infoPlan:
                    showInfo();
                    break;
                case R.id.next_button:
                    // Counts the selected plans. Under the single-selection toggle above, the
                    // count is 0 or 1, so the PLAN_DETAIL extra ends up holding the one chosen
                    // plan.
                    int count = 0;
                    Intent intent = new Intent(AddVacuumTime.this, EnterCardDetails.class);
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.ADD_VACUUM_TIME.getKey());
                    for (int i = 0; i < listOfVacuumPlanFromWLM.size(); i++) {
                        if (listOfVacuumPlanFromWLM.get(i).isSelected()) {
                            count = count + 1;
                            PlanModel planModel = listOfVacuumPlanFromWLM.get(i);
                            intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                        }
                    }
                    // With nothing selected, a validation message is shown and the screen stays
                    // open.
                    if (count > 0) {
                        startActivity(intent);
                    } else {
                        DialogConstant.showValidationMessage(AddVacuumTime.this, getResources().getString(R.string.select_vacuum), false);
                    }
                    break;
            }

        }
    };

    /**
     * Fetches the item list from the DRB endpoint at site_watch_api_environment + "/items" and
     * builds one ItemModel per entry. It then chains into the plans request, which needs these
     * amounts.
     */
    private void callGETItemsAPI() {
        // This progress bar spans both requests. It is hidden in this callback only on failure, a
        // parse error or a lost connection; otherwise the plans callback hides it.
        CustomProgressBar.showProgressBar(AddVacuumTime.this, false);
        String url = getResources().getString(R.string.site_watch_api_environment) + "/items";
        Retrofit retrofitClient = APIFactoryDRB.getRetrofitClientDRB(AddVacuumTime.this, "GET", url, null);
        EndPointInterfaceDRB apiService = retrofitClient.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiService.getItems();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Only a 200 body is parsed. Any other successful status takes neither branch.
                    if (response.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            listOfItemsFromDRB = new ArrayList<>();
                            // A body without "Items" leaves listOfItemsFromDRB empty rather than
                            // failing. The plans still load, but all of them keep their default
                            // amount.
                            if (jsonObject.has("Items")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("Items");
                                for (int itemsArrayCounter = 0; itemsArrayCounter < jsonArray.length();
                                     itemsArrayCounter++) {
                                    ItemModel itemModel = new ItemModel();
                                    // getString throws JSONException when a key is missing, which
                                    // abandons the whole parse, skips the plans request and shows
                                    // the error.
                                    itemModel.setAmount(jsonArray.getJSONObject(itemsArrayCounter)
                                            .getString("Amount"));
                                    itemModel.setItemName(jsonArray.getJSONObject(itemsArrayCounter)
                                            .getString("ItemName"));
                                    itemModel.setItemType(jsonArray.getJSONObject(itemsArrayCounter)
                                            .getString("ItemType"));
                                    itemModel.setSlotNumber(jsonArray.getJSONObject(itemsArrayCounter)
                                            .getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Connectivity is checked again before the second request. The
                            // progress bar is hidden here because the plans callback, which would
                            // normally hide it, will not run.
                            if (CheckInternet.isInternetOn(AddVacuumTime.this)) {
                                callGETVacuumPlans();
                            } else {
                                CustomProgressBar.hideProgressBar();
                                DialogConstant.showInternetNotWorking(AddVacuumTime.this);
                            }
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            DialogConstant.showErrorMessageHTTP(AddVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
                            e.printStackTrace();
                        }
                    }
                } else {
                    // For a non-2xx status, the error display is left to
                    // HelperMethods.responseNotSuccessful, and any exception it throws is only
                    // logged.
                    if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, AddVacuumTime.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport-level failures, such as no route or a timeout, end up here rather than
                // in onResponse.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(AddVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Requests the configurable items for the organisation code under the key "vaccum" from WLM
     * and turns each entry into a PlanModel. It then prices each plan from the DRB items and
     * refreshes the list or the empty-state label.
     */
    private void callGETVacuumPlans() {
        Retrofit retrofitClient = APIFactoryWLM.getRetrofitClientWLM(AddVacuumTime.this);
        EndPointInterfaceWLM apiService = retrofitClient.create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = apiService.getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "vaccum");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // Cleared first so that a second successful load replaces the plans
                            // instead of appending duplicates.
                            listOfVacuumPlanFromWLM.clear();
                            // Expects a top-level JSON array. An object or malformed body throws
                            // JSONException and ends in the catch block, which shows the
                            // empty-state label.
                            JSONArray jsonArrayResponse = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String activePlanResponseString = jsonArrayResponse.toString();
                            if (activePlanResponseString != null && !activePlanResponseString.equals("null") && !activePlanResponseString.equals("")) {
                                JSONArray jsonArray = new JSONArray(activePlanResponseString);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String item = jsonArray.getJSONObject(i).getString("Item");
                                    String slotNumber = jsonArray.getJSONObject(i).getString("SlotNumber");
                                    String title = jsonArray.getJSONObject(i).getString("HTMLTitle");
                                    // The HTML title and description are preferred. The plain
                                    // fields are used when the HTML value is empty or the literal
                                    // text "null".
                                    if (title == null || title.equals("null") || title.isEmpty()) {
                                        title = jsonArray.getJSONObject(i).getString("Title");
                                    }
                                    String description = jsonArray.getJSONObject(i).getString("HTMLDescription");
                                    if (description == null || description.equals("null") || description.isEmpty()) {
                                        description = jsonArray.getJSONObject(i).getString("Description");
                                    }
                                    String notes = jsonArray.getJSONObject(i).getString("Notes");
                                    String giftPassUrl = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                    String freeWash = jsonArray.getJSONObject(i).getString("FreeWash");
                                    // Each plan starts with amount "0" and unselected. The amount
                                    // is replaced below only when a DRB item has the same slot
                                    // number.
                                    PlanModel vacuumPlan = new PlanModel(item, slotNumber, title, description, notes, "0", giftPassUrl, false, freeWash);
                                    listOfVacuumPlanFromWLM.add(vacuumPlan);
                                }
                                // Joins plans to items by slot number, and the first matching item
                                // wins. For example, a plan in slot "12" with items in slots "5"
                                // ("3.00") and "12" ("4.00") gets amount "4.00".
                                for (int i = 0; i < listOfVacuumPlanFromWLM.size(); i++) {
                                    String slotNumber = listOfVacuumPlanFromWLM.get(i).getSlotNumber();
                                    for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                        if (listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumber)) {
                                            listOfVacuumPlanFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                            break;
                                        }
                                    }
                                }
                                listOfVacuumPlanFromWLM.size();
                                planAdapter.notifyDataSetChanged();
                                // The empty-state label mirrors the final list size, so an array
                                // with no entries shows the label.
                                if (listOfVacuumPlanFromWLM.size() == 0) {
                                    noItemsFound.setVisibility(View.VISIBLE);
                                } else {
                                    noItemsFound.setVisibility(View.GONE);
                                }
                                CustomProgressBar.hideProgressBar();
                            } else {
                                CustomProgressBar.hideProgressBar();
                                if (listOfVacuumPlanFromWLM.size() == 0) {
                                    noItemsFound.setVisibility(View.VISIBLE);
                                } else {
                                    noItemsFound.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            // A missing key or malformed entry is shown as the empty state, not as
                            // an error dialog.
                            noItemsFound.setVisibility(View.VISIBLE);
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    } else {
                        // A successful status other than 200 is treated as having no plans to
                        // show.
                        noItemsFound.setVisibility(View.VISIBLE);
                        CustomProgressBar.hideProgressBar();
                    }
                } else {
                    if (!response.isSuccessful()) {
                        // Unlike the other branches here, this one does not touch noItemsFound; it
                        // hides the progress bar and leaves messaging to
                        // HelperMethods.responseNotSuccessful.
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, AddVacuumTime.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(AddVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Builds a dialog on the shared terms layout, retitled with the vacuum_time string, and
     * renders the VACUUM_TIMES preference HTML in its WebView.
     */
    private void showInfo() {
        final Dialog alert = new Dialog(AddVacuumTime.this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling and outside touches disabled, the close icon is the only way to dismiss
        // the dialog.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // A color value of 0 is fully transparent, so only the layout's own background is visible
        // around the content.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alert.setContentView(R.layout.dialog_terms_signup);
        TextView textView = alert.findViewById(R.id.terms_header);
        textView.setText(getResources().getString(R.string.vacuum_time));
        textView.setVisibility(View.VISIBLE);
        WebView terms = alert.findViewById(R.id.terms_text);
        // The stored text is loaded as HTML with a null base URL, so it renders exactly as saved
        // in preferences.
        terms.loadDataWithBaseURL(null, DRBRememberMePreference.getInstance(AddVacuumTime.this).getValue(PreferenceKeys.VACUUM_TIMES), "text/html", "utf-8", null);
        ImageView close = alert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.show();
    }
}
