/*
 * Lets a customer pick a wash plan and hands the choice back to the calling screen as a result. On
 * create it reads the customer's stored plan records from a Cognito sync dataset and starts a
 * sync. When the sync reports back through getDataSetAndRecord or failure, getDataAfterSync uses
 * the caller's mode and the first stored sale to show either an "already purchased" message or the
 * plan list. Showing the list runs initViews, which fetches item prices from the DRB service and
 * then the plan catalogue from the WLM service, joining the two by slot number. The next button
 * checks the single selected plan against the mode and the stored sale before it sets the result
 * and finishes.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.ItemModel;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.database.SalesBean;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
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
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements RefreshPage so that the DataSynchronization started in getPlanFromLocal can hand back
 * the synced records or a storage failure. Both paths end in getDataAfterSync.
 */
public class UpdateWashPlan extends AppCompatActivity implements DataSynchronization.RefreshPage {

    /*
     *
     * Variable declaration & Explanation
     * */
    private Dataset dataset;
    /**
     * Sales parsed from the customer-plan dataset, local first and replaced by remote records when
     * the sync returns any. Only element 0 is ever inspected, both when choosing the screen state
     * and when validating the next button.
     */
    List<SalesBean> listOfSales;
    private Toolbar toolBar;
    private TextView nextButton;
    /**
     * Set by the next-button loop to the last selected plan it meets. The card click handler keeps
     * at most one plan selected, so in practice this is the single chosen plan.
     */
    PlanModel selectedPlanModel;

    /**
     * Plan passed in by the caller, or null when there are no extras. Its slot number preselects
     * the matching row after the WLM plans load, and the club-plan branch of the next button
     * compares against it.
     */
    private PlanModel planModelCameFromIntent;

    // Plans Listing
    private RelativeLayout parentViewPassPlan;
    private TextView alreadyPurchased;
    private RecyclerView recyclerViewPlans;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Backing list of the PlanAdapter. It is created in initViews and then cleared and refilled in
     * place by the WLM callback, so the adapter keeps seeing the same instance.
     */
    private ArrayList<PlanModel> listOfPassPlanFromWLM;
    private ImageView moveToHome;
    private ImageView moveBack;
    private TextView noItemsFound;
    /**
     * Prices and slot numbers from the DRB items call. Each WLM plan takes its amount from the
     * first entry here with the same slot number.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private PlanAdapter planAdapter;

    private TextView descriptionText;

    /**
     * Mode string from the caller's intent, normalised to "" so the equals checks never meet null.
     * getDataAfterSync reads it, and the next button rewrites it before choosing a branch.
     */
    private String comingFOR = "";

    private ImageView infoPlan;

    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /*
     *
     * API LifeCycle and Override Methods
     * */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_wash_plan);

        // Preferences are read before the sync starts.
        getCustomerPreference();

        // Without extras, comingFOR stays "" and planModelCameFromIntent stays null, which leads
        // to the sales-based branch of getDataAfterSync and skips the preselection.
        if (getIntent().getExtras() != null) {
            comingFOR = getIntent().getExtras().getString(IntentKeys.COMING_FOR.getKey());
            planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        }

        // Bundle.getString returns null when the key is absent, so the null is replaced with ""
        // here.
        if (comingFOR == null) {
            comingFOR = "";
        }

        parentViewPassPlan = findViewById(R.id.parent_view_pass_plan);
        // Both the plan list and the "already purchased" view start hidden. Only getDataAfterSync
        // decides which one to reveal.
        parentViewPassPlan.setVisibility(View.GONE);
        alreadyPurchased = findViewById(R.id.already_purchased);
        alreadyPurchased.setVisibility(View.GONE);
        // Without a connection, only the dialog is shown. No dataset is read and no list is
        // loaded.
        if (CheckInternet.isInternetOn(UpdateWashPlan.this)) {
            getPlanFromLocal();
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    /**
     * @method getCustomerPreference
     * <P>
     *     Get the customer Preference from shared preference
     *          <ul>
     *              <li>CUSTOMER_ID_KEY</li>
     *              <li>CUSTOMER_CODE_KEY</li>
     *              <li>CUSTOMER_LAST_NAME</li>
     *              <li>CUSTOMER_ENCODED_PLATE_KEY</li>
     *          </ul>
     * </P>
     * */

    private void getCustomerPreference() {
        //Customer ID Key
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        //Customer Code Key
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        //Customer last name key
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        //Plate Number
        String plateNumberFromPreference = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY);
        // Passes the stored plate value to the shared LicensePlateModel, which applies it only
        // through its setPlateIfValid check.
        LicensePlateModel.shared().setPlateIfValid(plateNumberFromPreference);
    }

    /**
     * @method showViewForAlreadyPurchased
     * <P>
     *  Show Views for Already purchased Screen. Hiding all the views
     *  on {@link UpdateWashPlan#parentViewPassPlan}
     * </P>
     * */
    private void showViewForAlreadyPurchased() {
        // The purchased view and the list container are mutually exclusive. The caller sets the
        // message text afterwards.
        alreadyPurchased.setVisibility(View.VISIBLE);
        parentViewPassPlan.setVisibility(View.GONE);
    }

    /**
     * @method showFreshListings
     * <P>
     *     Show all the views of the plans on the screen calling {@link UpdateWashPlan#initViews()}
     * </P>
     * */
    private void showFreshListings() {
        parentViewPassPlan.setVisibility(View.VISIBLE);
        alreadyPurchased.setVisibility(View.GONE);
        // initViews rebuilds the list and adapter and, when online, starts the two network calls
        // that fill them.
        initViews();
    }

    /**
     * @method initViews
     * <P>
     *  Initializing the views on the screen.
     *      <ol>
     *          <li>{@link UpdateWashPlan#infoPlan}</li>
     *          <li>{@link UpdateWashPlan#noItemsFound}</li>
     *          <li>{@link UpdateWashPlan#recyclerViewPlans} along with</li>
     *              <ul>
     *                  <li>{@link UpdateWashPlan#linearLayoutManager}</li>
     *                  <li>{@link UpdateWashPlan#planAdapter}</li>
     *              </ul>
     *          <li>{@link UpdateWashPlan#toolBar}</li>
     *          <li>{@link UpdateWashPlan#moveToHome}</li>
     *          <li>{@link UpdateWashPlan#moveBack}</li>
     *          <li>{@link UpdateWashPlan#nextButton}</li>
     *      </ol>
     * </P>
     * */
    private void initViews() {
        // A new list is created on every call, and the adapter built below is bound to it. Later
        // refills must mutate this instance.
        listOfPassPlanFromWLM = new ArrayList<>();

        infoPlan = findViewById(R.id.infoPlan);
        // The info icon is shown only when the stored monthly-pass description is non-empty,
        // because showInfo renders that text.
        if (!DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.MONTHLY_PASS_PLANS).equals("")) {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }
        noItemsFound = findViewById(R.id.no_items_found);
        recyclerViewPlans = findViewById(R.id.recycler_view_plans);
        linearLayoutManager = new LinearLayoutManager(UpdateWashPlan.this);
        recyclerViewPlans.setLayoutManager(linearLayoutManager);
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        // The RecyclerView's own size does not depend on the adapter contents, so item changes do
        // not trigger a relayout of the view.
        recyclerViewPlans.setHasFixedSize(true);
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);

        planAdapter = new PlanAdapter(this, listOfPassPlanFromWLM);
        recyclerViewPlans.setAdapter(planAdapter);
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                // Toggles the tapped card and clears every other card, so at most one plan is ever
                // selected. Example: with B selected, tapping C selects C and clears B; tapping C
                // again leaves nothing selected.
                for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfPassPlanFromWLM.get(position).isSelected()) {
                            listOfPassPlanFromWLM.get(position).setSelected(false);
                        } else if (!listOfPassPlanFromWLM.get(position).isSelected()) {
                            listOfPassPlanFromWLM.get(position).setSelected(true);
                        }
                    } else {
                        listOfPassPlanFromWLM.get(i).setSelected(false);
                    }
                }
                // Redraws every row, because any number of rows may have changed selection.
                planAdapter.notifyDataSetChanged();
            }
        });
        // The price and plan fetch runs only when online. Otherwise the list stays empty, and
        // noItemsFound keeps whatever visibility the layout gives it.
        if (CheckInternet.isInternetOn(UpdateWashPlan.this)) {
            callGETItemsAPI();
        }
    }

    /**
     * @method getPlanFromLocal
     * <P>
     *     Read the plans stored in the local dataset and then start syncing it with remote.
     * </P>
     * */
    private void getPlanFromLocal() {
        try {
            // This progress bar stays up until a sync callback hides it.
            CustomProgressBar.showProgressBar(this, false);
            listOfSales = new ArrayList<>();
            // Open or create the dataset
            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());

            // Reads the records already on the device. The sync started below may later replace
            // listOfSales with remote data.
            List<Record> records = dataset.getAllRecords();
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                // Records flagged as deleted are skipped, so listOfSales holds only live sales.
                if (!record.isDeleted()) {
                    // Each record value is parsed as a JSON object. A malformed value throws into
                    // the catch below, which only logs, so the sync is not started on that call.
                    JSONObject jsonObject = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            // Passing this activity as the RefreshPage listener starts the sync. The merged
            // records are expected back in getDataSetAndRecord, which is also where the progress
            // bar shown above is hidden (or in failure, with the local plans).
            new DataSynchronization(UpdateWashPlan.this, dataset);
        } catch (Exception ex) {
            // The catch covers dataset access, JSON parsing and the sync start alike.
            Log.e("DRB", ex.toString());
        }
    }

    /**
     * @method getPlanFromRemote
     * <P>
     *  This is the method which is called from remote cognito database
     *  and we retrieve all the plans available on the remote cognito dataset.
     * </P>
     * */
    private void getPlanFromRemote(List<Record> remoteRecords) {
        try {
            // A fresh list is built, so the remote records fully replace the locally read sales
            // rather than merging with them.
            listOfSales = new ArrayList<>();
            for (int i = 0; i < remoteRecords.size(); i++) {
                Record record = remoteRecords.get(i);
                if (!record.isDeleted()) {
                    JSONObject jsonObject = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            // Continues with the same decision step used when the sync returns nothing or fails.
            getDataAfterSync();
        } catch (Exception ex) {
            Log.e("DRB", ex.toString());
        }
    }

    /**
     * @method callGETItemsAPI
     * <P>
     *     This procedure to get the pricing from DRB Server. This will get the prices and slot numbers
     *     of all the items on the server.
     * </P>
     * */
    private void callGETItemsAPI() {
        // The progress bar shown here stays visible through the chained WLM call and is hidden
        // there, or here on any error.
        CustomProgressBar.showProgressBar(UpdateWashPlan.this, false);
        Call<ResponseBody> call = APIFactoryDRB.getRetrofitClientDRB(UpdateWashPlan.this, "GET", getResources().getString(R.string.site_watch_api_environment) + "/items", null).create(EndPointInterfaceDRB.class).getItems();
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Only a 200 reply is parsed. The else-if branch handles unsuccessful codes.
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // The body is parsed as a JSON object. The prices are expected under
                            // its "Items" array.
                            JSONObject itemsResponse = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            listOfItemsFromDRB = new ArrayList<>();

                            // With no "Items" key the list stays empty, and the WLM plans still
                            // load but keep amount "0".
                            if (itemsResponse.has("Items")) {
                                JSONArray itemJSONArray = itemsResponse.getJSONArray("Items");
                                for (int j = 0; j < itemJSONArray.length(); j++) {
                                    ItemModel itemModel = new ItemModel();

                                    // Amount
                                    itemModel.setAmount(itemJSONArray.getJSONObject(j).getString("Amount"));
                                    // ItemName
                                    itemModel.setItemName(itemJSONArray.getJSONObject(j).getString("ItemName"));
                                    // ItemType
                                    itemModel.setItemType(itemJSONArray.getJSONObject(j).getString("ItemType"));
                                    // SlotNumber
                                    itemModel.setSlotNumber(itemJSONArray.getJSONObject(j).getString("SlotNumber"));

                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // The WLM call is chained after parsing so that listOfItemsFromDRB is
                            // filled before the slot-number join reads it.
                            callGETWLMWashPlans();
                        } catch (JSONException e) {
                            // The plan list is not fetched on this path, so the screen keeps its
                            // empty list.
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    //This will get a String response for failure case
                    try {
                        // HelperMethods handles the error body for the failed response, and any
                        // exception it throws is only printed.
                        HelperMethods.responseNotSuccessful(response, UpdateWashPlan.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                CustomProgressBar.hideProgressBar();
                // Transport failures, such as no response, show the generic HTTP error dialog.
                DialogConstant.showErrorMessageHTTP(UpdateWashPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * @method callGETWLMWashPlans
     * <P>
     *     This method to callable from the {@link UpdateWashPlan#callGETItemsAPI()} method.
     *     This is to get the information about the wash items the business has
     * </P>
     * */
    private void callGETWLMWashPlans() {
        // Asks WLM for the organisation's configurable item named "washplans". The reply body is a
        // JSON array of plan objects.
        Call<ResponseBody> call = APIFactoryWLM.getRetrofitClientWLM(UpdateWashPlan.this).create(EndPointInterfaceWLM.class).getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "washplans");
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // The list is cleared rather than replaced because planAdapter holds a
                            // reference to this instance.
                            listOfPassPlanFromWLM.clear();
                            //                        This will send response with JSONArray and have list of Items

                            /*
                             * This is the variable which is responsible for holding all the plan detail information which is received by this response.
                             * And the same response is being compared with {@link UpdateWashPlan#listOfItemsFromDRB} to get the pricing details.
                             * */
                            String currentResponseBody = new JSONArray(HelperMethods.responseYesSuccessful(response)).toString();
                            if (!currentResponseBody.equals("null") && !currentResponseBody.equals("")) {
                                JSONArray jsonArray = new JSONArray(currentResponseBody);

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    /*
                                     * This is the variable which is holding all the wash plan items which is coming from the WashPlan service of the API
                                     * */
                                    String Item = jsonArray.getJSONObject(i).getString("Item");
                                    String SlotNumber = jsonArray.getJSONObject(i).getString("SlotNumber");
                                    // The HTML title is preferred. A JSON null read as the text
                                    // "null", or an empty value, falls back to the plain "Title"
                                    // field, and "Description" follows the same rule below.
                                    String Title = jsonArray.getJSONObject(i).getString("HTMLTitle");
                                    if (Title == null || Title.equals("null") || Title.isEmpty()) {
                                        Title = jsonArray.getJSONObject(i).getString("Title");
                                    }
                                    String Description = jsonArray.getJSONObject(i).getString("HTMLDescription");
                                    if (Description == null || Description.equals("null") || Description.isEmpty()) {
                                        Description = jsonArray.getJSONObject(i).getString("Description");
                                    }
                                    String Notes = jsonArray.getJSONObject(i).getString("Notes");
                                    String GiftPassURL = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                    String FreeWash = jsonArray.getJSONObject(i).getString("FreeWash");
                                    String PlanType = jsonArray.getJSONObject(i).getString("PlanType");
                                    // Each plan starts with amount "0" and unselected. The price
                                    // join and the preselection below may change both.
                                    PlanModel plan = new PlanModel(Item, SlotNumber, Title, Description, Notes, "0", GiftPassURL, false, FreeWash, PlanType);

                                    /*
                                     * Adding the element in {@link UpdateWashPlan#listOfPassPlanFromWLM}.
                                     * This will add all the plans which is sent by WLM API.
                                     * */
                                    listOfPassPlanFromWLM.add(plan);
                                }

                                /*
                                 * Now we will check if the prices are available then we will put those in plan listings.
                                 * */
                                for (int j = 0; j < listOfPassPlanFromWLM.size(); j++) {
                                    // Joins prices by slot number, and the first DRB item with a
                                    // matching slot wins. Example: items [{slot "3", "29.99"}]
                                    // give a plan in slot "3" the amount "29.99", while a plan in
                                    // slot "5" keeps "0".
                                    String planCompareSlotNo = listOfPassPlanFromWLM.get(j).getSlotNumber();
                                    for (int l = 0; l < listOfItemsFromDRB.size(); l++) {
                                        if (listOfItemsFromDRB.get(l).getSlotNumber().equals(planCompareSlotNo)) {
                                            listOfPassPlanFromWLM.get(j).setAmount(listOfItemsFromDRB.get(l).getAmount());
                                            break;
                                        }
                                    }
                                }

                                /*
                                 * Selecting the previous selected item here from the activity
                                 * */
                                for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                                    // Preselects every plan whose slot matches the caller's plan,
                                    // so returning to this screen shows the earlier choice. No
                                    // plan is preselected when the caller passed none.
                                    if (planModelCameFromIntent != null && listOfPassPlanFromWLM.get(i).getSlotNumber().equals(planModelCameFromIntent.getSlotNumber())) {
                                        listOfPassPlanFromWLM.get(i).setSelected(true);
                                    }
                                }

                                if (listOfPassPlanFromWLM.size() > 0) {

                                }
                            }
                            // The adapter is refreshed before the progress bar is hidden. The
                            // empty-state label shows only when no plan was added.
                            planAdapter.notifyDataSetChanged();
                            CustomProgressBar.hideProgressBar();
                            if (listOfPassPlanFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            } else {
                                noItemsFound.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // A parse error part-way still shows the plans added so far, or the
                            // empty-state label if none were added.
                            planAdapter.notifyDataSetChanged();
                            noItemsFound.setVisibility(listOfPassPlanFromWLM.size() == 0 ? View.VISIBLE : View.GONE);
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    // An unsuccessful WLM reply leaves the list as cleared and hands the error
                    // body to HelperMethods.
                    CustomProgressBar.hideProgressBar();
                    //This will get a String response for failure case
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateWashPlan.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateWashPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /*
     *
     * Callback methods to helps with data from Cognito and AWS
     * Implementing two methods of interface RefreshPage
     * 1. getDataSetAndRecord
     * 2. failure
     * */

    @Override
    public void getDataSetAndRecord(Dataset updatedDataset, final List<Record> updatedRecords) {
        // Both callbacks switch to the UI thread because getDataAfterSync and initViews touch
        // views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                // An empty remote result keeps the sales read locally in getPlanFromLocal. A
                // non-empty one rebuilds listOfSales from the remote records first.
                if (updatedRecords.size() > 0) {
                    getPlanFromRemote(updatedRecords);
                } else {
                    getDataAfterSync();
                }
            }
        });
    }

    /**
     * A storage failure from the sync ends here. The progress bar is hidden and the decision runs
     * on the locally read sales.
     */
    @Override
    public void failure(DataStorageException dse) {
        // The plans read from the local dataset are used when the sync fails.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                getDataAfterSync();
            }
        });
    }


    /**
     * Decides which view to show. The switch, change-pass and upgrade-club modes always show the
     * plan list. Any other mode, including "", is decided by the first stored sale.
     */
    public void getDataAfterSync() {
        if (comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())) {
            parentViewPassPlan.setVisibility(View.VISIBLE);
            alreadyPurchased.setVisibility(View.GONE);
            initViews();
        } else if (comingFOR.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
            parentViewPassPlan.setVisibility(View.VISIBLE);
            alreadyPurchased.setVisibility(View.GONE);
            initViews();
        } else if (comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
            parentViewPassPlan.setVisibility(View.VISIBLE);
            alreadyPurchased.setVisibility(View.GONE);
            initViews();
        } else {
            // With no stored sale the customer can buy, so the plan list is shown.
            if (listOfSales.size() == 0) {
                showFreshListings();
            } else if (listOfSales.size() > 0) {
                /*
                 *
                 * If club plan Zero Or free one
                 * And already saved in AWS SYNC
                 * between Mobile app and Server
                 * */
                if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                    showViewForAlreadyPurchased();
                    alreadyPurchased.setText(getResources().getString(R.string.already_have_active_club_plan));
                } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN.getKey())) {
                    showViewForAlreadyPurchased();
                    alreadyPurchased.setText(getResources().getString(R.string.already_have_active_club_plan));
                } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.PASS_PLAN.getKey())) {
                    /*
                     * Checking here the expiry date of pass plan
                     * */
                    if (listOfSales.get(0).getPlan_status().equals("PLAN_STATUS_DE_ACTIVATED")) {
                        // The helper compares the stored UTC expiry against now and returns one of
                        // the result strings tested below. Any other string is treated as still
                        // active.
                        String result = HelperMethods.compareUTCDateFromCurrent(listOfSales.get(0).getPlan_exp());
                        if (result.equals("EXPIRY_DATE_IS_PASSED")) {
                            Dataset dataSetToRemove;
                            // Once a deactivated pass is past expiry, every record in the
                            // customer-plan dataset is removed and the list is offered.
                            // listOfSales is not cleared, so the next button still sees a stored
                            // sale and takes the switch or upgrade path.
                            dataSetToRemove = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
                            final List<Record> recsToBeRemoved = dataSetToRemove.getAllRecords();
                            for (int i = 0; i < recsToBeRemoved.size(); i++) {
                                dataSetToRemove.remove(recsToBeRemoved.get(i).getKey());
                            }
                            showFreshListings();
                        } else if (result.equals("EXPIRY_DATE_IS_EQUAL")) {
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getResources().getString(R.string.already_have_active_pass_plan));
                        } else if (result.equals("EXPIRY_DATE_IS_VALID")) {
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getResources().getString(R.string.already_have_active_pass_plan));
                        } else {
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getResources().getString(R.string.already_have_active_pass_plan));
                        }
                    } else {
                        showViewForAlreadyPurchased();
                        alreadyPurchased.setText(getResources().getString(R.string.already_have_active_pass_plan));
                    }
                }
            }
        }
    }

    /**
     * @method showInfo
     * <P>
     *     Overlay with the wash plan information
     * </P>
     * */
    private void showInfo() {
        // The dialog cannot be dismissed by back or an outside touch. Only the close icon
        // dismisses it.
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);

        TextView termsHeader = alert.findViewById(R.id.terms_header);
        termsHeader.setText(getResources().getString(R.string.wash_plan));
        termsHeader.setVisibility(View.VISIBLE);

        WebView termsText = alert.findViewById(R.id.terms_text);
        String passDesc = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.MONTHLY_PASS_PLANS);
        String clubDesc = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.CLUB_PLANS);
        // The pass and club descriptions are stored HTML, joined and loaded into the WebView as
        // one document with no base URL.
        termsText.loadDataWithBaseURL(null, passDesc + "\n\n" + clubDesc, "text/html", "utf-8", null);

        ImageView close = alert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /*
     *
     * Listeners for the screen
     * */

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id. The toolbar icons, the next button and the info
            // icon all share this listener.
            switch (v.getId()) {
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.image_view_home:
                    // Hands navigation to the menu screen via ActivityUtils. This activity is not
                    // finished here.
                    ActivityUtils.getInstance().moveToMenuScreen(UpdateWashPlan.this);
                    break;
                case R.id.next_button: {
                    // The result intent carries the chosen plan under PLAN_DETAIL and a mode under
                    // COMING_FOR, and is returned with RES_CODE_FOR_EDIT_PLAN.
                    final Intent backIntent = new Intent();
                    int selectedPlans = 0;
                    // Counts the selected plans and keeps the last one found. The card handler
                    // allows at most one.
                    for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                        if (listOfPassPlanFromWLM.get(i).isSelected()) {
                            selectedPlans++;
                            selectedPlanModel = listOfPassPlanFromWLM.get(i);
                            backIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                            // A non-empty caller mode is replaced by the plan's own kind: the
                            // "Pass Plan" type becomes PASS_PLAN and anything else becomes
                            // CLUB_PLAN. An empty mode stays empty.
                            if (!comingFOR.equals("")) {
                                if (selectedPlanModel.getPlanType().equals("Pass Plan")) {
                                    comingFOR = IntentKeys.PASS_PLAN.getKey();
                                } else {
                                    comingFOR = IntentKeys.CLUB_PLAN.getKey();
                                }
                            }
                        }
                    }

                    // Without a selection, the final else shows the select-a-plan message and the
                    // screen stays open.
                    if (selectedPlans > 0) {

                        /*
                         * If come from Already purchased then send it as different flag in comingFor
                         * */
                        if (listOfSales.size() > 0) {
                            // Pass Plan Switch
                            if (selectedPlanModel.getPlanType().equals("Pass Plan")) {
                                // A customer with a stored sale is switching or upgrading. A pass
                                // plan maps to SWITCH_PLAN and any other type to
                                // UPGRADE_CLUB_PLAN, overriding the mode set above.
                                comingFOR = IntentKeys.SWITCH_PLAN.getKey();
                                backIntent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
                            } else {
                                //Upgrade Club Plan
                                comingFOR = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                                backIntent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                            }
                        } else {
                            // With no stored sale, the mode from the loop above is returned as is.
                            backIntent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                        }

                        // Moving off a free club plan: a plan priced "0" is returned at once,
                        // while a paid plan needs the user's confirmation first.
                        if (comingFOR.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                            if (selectedPlanModel.getAmount().equals("0")) {
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                finish();
                            } else {
                                DialogConstant.showDialogForAskQuestion(UpdateWashPlan.this, getResources().getString(R.string.title_dialog_alert_validation), getResources().getString(R.string.message_moving_free_to_paid_plan), getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                    @Override
                                    public void onAccepted() {
                                        setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                        finish();
                                    }

                                    // Declining only closes the dialog, and the user stays on the
                                    // list.
                                    @Override
                                    public void onDeclined() {

                                    }
                                });
                            }
                        } else if (comingFOR.equals(IntentKeys.CLUB_PLAN.getKey())) {
                            // A "0" plan in the same slot as the caller's plan is returned flagged
                            // as CLUB_PLAN_ZERO. A different free plan asks for confirmation of
                            // the paid-to-free move, and a paid plan is returned directly.
                            if (selectedPlanModel.getAmount().equals("0")) {
                                if (planModelCameFromIntent.getSlotNumber().equals(selectedPlanModel.getSlotNumber())) {
                                    comingFOR = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                    backIntent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                    finish();
                                } else {
                                    DialogConstant.showDialogForAskQuestion(UpdateWashPlan.this, getResources().getString(R.string.title_dialog_alert_validation), getResources().getString(R.string.message_moving_paid_to_free_plan), getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                        @Override
                                        public void onAccepted() {
                                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                            finish();
                                        }

                                        @Override
                                        public void onDeclined() {

                                        }
                                    });

                                }
                            } else {
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                finish();
                            }
                        } else if (comingFOR.equals(IntentKeys.PASS_PLAN.getKey())) {

                            // Pass plans chosen without a stored sale need no further check.
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                            finish();
                        } else if (comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                            try {
                                String selectedSavedSlotNumberFromServer = listOfSales.get(0).getSlot_number();
                                // A stored sale without a slot number has nothing to compare
                                // against, so any selection is accepted.
                                if (listOfSales.get(0).getSlot_number().equals("")) {
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                    finish();
                                } else {
                                    // Picking the plan already owned shows the already-purchased
                                    // message instead of returning.
                                    if (selectedSavedSlotNumberFromServer.equals(selectedPlanModel.getSlotNumber())) {
                                        DialogConstant.showValidationMessage(UpdateWashPlan.this, getResources().getString(R.string.message_already_purchased), false);
                                    } else {

                                        // An unparsable stored price leaves 0.0, which lets any
                                        // selected plan pass the upgrade check.
                                        double savedPriceAmountDouble = 0.0;
                                        try {
                                            savedPriceAmountDouble = Double.parseDouble(listOfSales.get(0).getSale_price());
                                        } catch (Exception ex) {

                                        }

                                        double selectedPriceAmountDouble = Double.parseDouble(selectedPlanModel.getAmount());
                                        // Only an equal or higher price counts as an upgrade.
                                        // Example: a stored "49.99" blocks a "29.99" plan but
                                        // returns a "59.99" or "49.99" plan.
                                        if (savedPriceAmountDouble > selectedPriceAmountDouble) {
                                            DialogConstant.showValidationMessage(UpdateWashPlan.this, getResources().getString(R.string.club_plan_small_upgrade_plan), false);
                                        } else {
                                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                            finish();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Any exception, such as a non-numeric selected amount, is logged,
                                // and the screen stays open with no message.
                                Log.e("DRB", ex.toString());
                            }
                        } else if (comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                            // Switching pass plans uses the same slot checks as the upgrade
                            // branch, without a price comparison.
                            try {
                                String selectedSavedSlotNumberFromServer = listOfSales.get(0).getSlot_number();
                                if (listOfSales.get(0).getSlot_number().equals("")) {
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                    finish();
                                } else {
                                    if (selectedSavedSlotNumberFromServer.equals(selectedPlanModel.getSlotNumber())) {
                                        DialogConstant.showValidationMessage(UpdateWashPlan.this, getResources().getString(R.string.message_already_purchased), false);
                                    } else {
                                        setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                        finish();
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("DRB", ex.toString());
                            }
                        } else if (comingFOR.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                            // The first stored sale's slot is read before the emptiness checks
                            // below, so those checks are reached only when at least one sale
                            // exists.
                            String selectedSavedSlotNumberFromServer = listOfSales.get(0).getSlot_number();
                            if (listOfSales != null) {
                                if (listOfSales.size() > 0) {
                                    if (selectedPlanModel.getSlotNumber().equals(selectedSavedSlotNumberFromServer)) {
                                        // This overload of showValidationMessage is called without
                                        // the boolean argument that the other calls pass.
                                        DialogConstant.showValidationMessage(UpdateWashPlan.this, getResources().getString(R.string.message_already_purchased));
                                    } else {
                                        setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                        finish();
                                    }
                                } else {
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                    finish();
                                }
                            } else {
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                finish();
                            }
                        } else {
                            // An empty or unrecognised mode returns the selection without further
                            // checks.
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                            finish();
                        }
                    } else {
                        // Shown when no card is selected. The activity stays open.
                        DialogConstant.showValidationMessage(UpdateWashPlan.this, getResources().getString(R.string.select_pass_plan), false);
                    }
                }
                break;
                case R.id.infoPlan:
                    // Opens the HTML plan descriptions. The info icon is clickable only when
                    // initViews found a monthly-pass description.
                    showInfo();
                default:
                    break;
            }
        }
    };

}
