/*
 * Loads vacuum-time plans, lets the user pick one, and returns it to the calling screen. onCreate
 * reads an optional preselected plan from the intent, then initViews wires the list and, when
 * online, starts two chained requests. callGETItemsAPI fills listOfItemsFromDRB and on success
 * calls callGETWLMAddVacuumTime, which rebuilds listOfPlanFromWLM, copies each plan's amount from
 * the item with the same slot number and marks the preselected plan. The adapter, the card click
 * handler and confirm all read and change the isSelected flags of that one shared list, and
 * confirm puts the selected plan into the result intent.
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
import com.zensarel.data.constant.Constants;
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

/**
 * <p>Screen to choose a Vacuum Time plan</p>
 */
public class UpdateVacuumTime extends AppCompatActivity {

    /**
     * Wraps the base context so views inflated by this screen go through ViewPump's inflation
     * interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private Toolbar toolBar;
    private ImageView moveToHome;
    private ImageView moveBack;
    private ImageView infoPlan;
    private TextView buttonConfirm;
    /**
     * The adapter is given this instance, and every refresh changes it in place and then calls
     * notifyDataSetChanged, so assigning a new list here would leave the adapter on the old one.
     */
    private ArrayList<PlanModel> listOfPlanFromWLM;

    private PlanAdapter planAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * infoText starts empty and holds the HTML shown by showInfo; an empty value hides the info
     * icon. comingFor is set only when COMING_FOR equals ADD_FUNDS and stays null otherwise.
     */
    private String comingFor, infoText = "";
    /**
     * Filled by the items request before the plans request starts, and read only to look up each
     * plan's amount by slot number.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private RecyclerView recyclerViewUpdateVacuumTime;
    private TextView noItemsFound;
    /**
     * Plan sent by the caller, or null; its slot number decides which loaded plans start selected.
     */
    private PlanModel planModelCameFromIntent;
    private TextView walletBalance;
    /**
     * Raised by confirm for each selected plan it finds; a value above zero lets confirm return a
     * result.
     */
    private int count;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_vacuum_time);

        // Runs first so planModelCameFromIntent is set before initViews starts the requests whose
        // response reads it.
        getValuesFromIntent();
        initViews();


    }

    private void getValuesFromIntent() {
        if (getIntent() != null) {
            // When COMING_FOR is absent, PLAN_DETAIL is not read either, so no plan is
            // preselected.
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.ADD_FUNDS.getKey())) {
                    comingFor = IntentKeys.ADD_VACUUM_TIME.getKey();

                }
                // Bundle.getParcelable returns null when no PLAN_DETAIL extra was sent, which
                // leaves nothing preselected.
                planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());

            }

        }
    }

    private void initViews() {

        toolBar = findViewById(R.id.common_tool_bar);

        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        infoPlan = findViewById(R.id.infoPlan);

        buttonConfirm = findViewById(R.id.confirm_button);
        buttonConfirm.setOnClickListener(listenersForTheScreen);

        // Starts empty, so the list shows no rows until the plans response arrives.
        listOfPlanFromWLM = new ArrayList<>();
        recyclerViewUpdateVacuumTime = findViewById(R.id.recycler_view_update_vacuum_time);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewUpdateVacuumTime.setLayoutManager(linearLayoutManager);
        recyclerViewUpdateVacuumTime.setItemAnimator(new DefaultItemAnimator());
        recyclerViewUpdateVacuumTime.setHasFixedSize(true);
        noItemsFound = findViewById(R.id.no_items_found);

        // retrieve the value from preferences
        infoText = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.VACUUM_TIMES);

        planAdapter = new PlanAdapter(this, listOfPlanFromWLM);
        recyclerViewUpdateVacuumTime.setAdapter(planAdapter);
        // Selection works as a toggle with at most one plan selected: the tapped plan flips its
        // flag and all others are cleared. For example, with plans 0 to 2 and plan 1 selected,
        // tapping 2 clears 1 and selects 2, while tapping 1 again leaves none selected.
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfPlanFromWLM.get(position).isSelected()) {
                            listOfPlanFromWLM.get(position).setSelected(false);

                        } else if (!listOfPlanFromWLM.get(position).isSelected()) {
                            listOfPlanFromWLM.get(position).setSelected(true);

                        }
                    } else {
                        listOfPlanFromWLM.get(i).setSelected(false);
                    }

                }
                // Rebinds every row, since the loop may have changed any flag.
                planAdapter.notifyDataSetChanged();

            }
        });

        // The listener is attached only when there is text, so showInfo never opens with empty
        // content.
        if (!infoText.equals("")) {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }

        // Offline, no request starts and the list stays empty.
        if (CheckInternet.isInternetOn(this)) {
            callGETItemsAPI();
        }

    }




    /**
     * First of the two chained requests. It shows the progress bar and asks the DRB client for the
     * /items path under the environment string. On a 200 response it parses the Items array into
     * listOfItemsFromDRB and starts the plans request, which is where the progress bar is hidden.
     */
    private void callGETItemsAPI() {


        CustomProgressBar.showProgressBar(this, false);
        Retrofit retrofit = APIFactoryDRB.getRetrofitClientDRB(this, "GET", getResources().getString(R.string.site_watch_api_environment) + "/items", null);
        EndPointInterfaceDRB endPointInterface = retrofit.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = endPointInterface.getItems();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    // A successful code other than 200 does nothing further, so the plans request
                    // is not started.
                    if (response.code() == 200) {

                        try {
                            JSONObject object = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            // A fresh list replaces earlier items; without an Items key it stays
                            // empty, and plans then keep the amount they were built with.
                            listOfItemsFromDRB = new ArrayList<>();

                            if (object.has("Items")) {
                                JSONArray jsonArray = object.getJSONArray("Items");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ItemModel itemModel = new ItemModel();
                                    // getString throws JSONException on a missing key, which skips
                                    // the rest of this handler, the plans request included.
                                    itemModel.setAmount(jsonArray.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(jsonArray.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(jsonArray.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(jsonArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);

                                }

                            }

                            // Starts only after items are parsed, because the plans response
                            // prices each plan from listOfItemsFromDRB.
                            callGETWLMAddVacuumTime();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                } else if (!response.isSuccessful()) {
                    // Errors are reported through HelperMethods.responseNotSuccessful; any
                    // exception it throws is only printed.
                    CustomProgressBar.hideProgressBar();

                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateVacuumTime.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Retrofit calls this when no response could be obtained or processed; the
                // progress bar is hidden and a generic HTTP error dialog is shown.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Second request, started from the items success path. It fetches the configurable items with
     * id "vaccum" for the organisation code, builds a plan per array element, prices and
     * preselects the plans, then redraws the list and hides the progress bar.
     */
    private void callGETWLMAddVacuumTime() {


        Retrofit retrofit = APIFactoryWLM.getRetrofitClientWLM(this);
        EndPointInterfaceWLM endPointInterface = retrofit.create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = endPointInterface.
                getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "vaccum");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        try {
                            // Cleared first so a repeated response does not append duplicate
                            // plans.
                            listOfPlanFromWLM.clear();
                            // The body must be a JSON array; anything else throws JSONException
                            // and the rest of this handler is skipped.
                            JSONArray jsonArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String responseString = jsonArray.toString();

                            if (!(responseString.equals("null") || responseString.equals(""))) {

                                JSONArray jsonArray1 = new JSONArray(responseString);

                                // Each element needs Item, SlotNumber, HTMLTitle, HTMLDescription,
                                // Notes, GiftPassURL and FreeWash, because getString throws on a
                                // missing key.
                                for (int i = 0; i < jsonArray1.length(); i++) {
                                    PlanModel planModel;
                                    String item = jsonArray1.getJSONObject(i).getString("Item");
                                    String slotNumber = jsonArray1.getJSONObject(i).getString("SlotNumber");

                                    String hTMLTitle, description, notes = "", isFreeWash = "", giftPassUrl = "";

                                    hTMLTitle = jsonArray1.getJSONObject(i).getString("HTMLTitle");
                                    // The text "null" or an empty HTMLTitle falls back to the
                                    // plain Title field; for example HTMLTitle "" with Title
                                    // "Basic" gives "Basic".
                                    if (hTMLTitle == null || hTMLTitle.equals("null") || hTMLTitle.isEmpty()) {
                                        hTMLTitle = jsonArray1.getJSONObject(i).getString("Title");
                                    }

                                    description = jsonArray1.getJSONObject(i).getString("HTMLDescription");
                                    // Same fallback for the description, from HTMLDescription to
                                    // Description.
                                    if (description == null || description.equals("null") || description.isEmpty()) {
                                        description = jsonArray1.getJSONObject(i).getString("Description");
                                    }

                                    notes = jsonArray1.getJSONObject(i).getString("Notes");

                                    giftPassUrl = jsonArray1.getJSONObject(i).getString("GiftPassURL");

                                    isFreeWash = jsonArray1.getJSONObject(i).getString("FreeWash");

                                    // Plans start unselected; the loops below set the amount and
                                    // the selection.
                                    planModel = new PlanModel(item,
                                            slotNumber, hTMLTitle, description, notes, "0",
                                            giftPassUrl, false, isFreeWash);
                                    listOfPlanFromWLM.add(planModel);

                                }
                                // take each plan's amount from the DRB item with the same slot number
                                for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                                    String slotNumber = listOfPlanFromWLM.get(i).getSlotNumber();
                                    // The first item with an equal slot number wins; for example,
                                    // a plan in slot "3" with items in slots "1" and "3" takes the
                                    // second item's amount.
                                    for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                        if (listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumber)) {
                                            listOfPlanFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                            break;
                                        }
                                    }

                                }


                                int size = listOfPlanFromWLM.size();

                                // Preselects the plan passed in by slot number, if one was passed.
                                // If several plans share that slot, all of them are marked selected.
                                for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                                    if (planModelCameFromIntent != null && listOfPlanFromWLM.get(i).getSlotNumber().equals(planModelCameFromIntent.getSlotNumber())) {
                                        listOfPlanFromWLM.get(i).setSelected(true);
                                    }
                                }

                            }

                            // One redraw after building, pricing and preselecting, then the
                            // progress bar from callGETItemsAPI is hidden.
                            planAdapter.notifyDataSetChanged();

                            CustomProgressBar.hideProgressBar();
                            if (listOfPlanFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            } else {
                                noItemsFound.setVisibility(View.GONE);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }


                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();

                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateVacuumTime.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Shared by the home, back, info and confirm views and dispatched by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(UpdateVacuumTime.this);
                    break;

                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.infoPlan:
                    showInfo();
                    break;

                case R.id.confirm_button:
                    // Connectivity only decides between returning a result and showing the offline
                    // dialog; no request is made here.
                    if (CheckInternet.isInternetOn(UpdateVacuumTime.this)) {
                        Intent intent = new Intent();
                        // Every selected plan is put under the same PLAN_DETAIL key, so if several
                        // are selected, as after preselecting a shared slot, the last one in list
                        // order is returned.
                        for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                            if (listOfPlanFromWLM.get(i).isSelected()) {
                                count++;
                                PlanModel planModelToSend = listOfPlanFromWLM.get(i);
                                intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModelToSend);
                            }
                        }
                        // With nothing selected, the select_vacuum validation message is shown and
                        // the screen stays open.
                        if (count > 0) {
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                            finish();
                        } else {
                            DialogConstant.showValidationMessage(UpdateVacuumTime.this,
                                    getResources().getString(R.string.select_vacuum), false);
                        }




                    } else {
                        DialogConstant.showInternetNotWorking(UpdateVacuumTime.this);
                    }
                    break;
            }
        }
    };
    /**
     * Shows infoText in a WebView inside a dialog with no title, a transparent window background
     * and only the close icon to dismiss it, because back presses and outside taps are disabled.
     */
    private void showInfo() {
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alert.setContentView(R.layout.dialog_terms_signup);
        TextView tvheader = alert.findViewById(R.id.terms_header);
        tvheader.setText(getResources().getString(R.string.vacuum_time));
        tvheader.setVisibility(View.VISIBLE);
        WebView tvText = alert.findViewById(R.id.terms_text);
        // With a null base URL the page loads as about:blank, so relative links in the text have
        // no base.
        tvText.loadDataWithBaseURL(null, infoText, "text/html", "utf-8", null);

        ImageView ivCancelIcon = alert.findViewById(R.id.close);
        ivCancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }
}
