/*
 * Shows the wash plans a customer can buy, or a message that a plan is already held. When the view
 * is built, the customer's stored sales are read from the CUSTOMER_PLAN dataset into listOfSales
 * and a DataSynchronization is started; the screen goes on only through the RefreshPage callbacks
 * getDataSetAndRecord and failure, which lead to getDataAfterSync. That method either shows the
 * already-purchased text or calls initViews, which calls callGETItemsAPI for item prices, which in
 * turn calls callGETWLMWashPlans for plan definitions and joins prices onto plans by slot number.
 * The Next button then picks the selected plan and opens the next purchase activity based on
 * comingFOR, the first stored sale and the licence plate state.
 */
package com.zensarel.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.activity.EnterCardDetails;
import com.zensarel.activity.LicensePlateActivity;
import com.zensarel.activity.PlanConfirmation;
import com.zensarel.activity.SwitchPassPlan;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.ItemModel;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.database.SalesBean;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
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

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The fragment is its own RefreshPage listener, so results of the sync started in getPlanFromLocal
 * come back to getDataSetAndRecord or failure on this instance.
 */
public class WashPlan extends Fragment implements
        DataSynchronization.RefreshPage {
    /*Main parent view for the screen*/
    protected View viewForTheScreen;

    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerViewPlans;
    private TextView noItemsFound;
    private TextView nextButton;
    private ImageView infoPlan;
    private TextView joinUnlimitedPlans;
    protected RelativeLayout parentViewPassPlan;
    /**
     * Plans shown in the list, built from the WLM washplans response; the same list instance is
     * handed to the adapter, so it is changed in place and the adapter is notified.
     */
    private ArrayList<PlanModel> listOfPassPlanFromWLM;
    /**
     * Items from the DRB items call; read only to copy each item's Amount onto the plan with the
     * same slot number.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    protected PlanAdapter planAdapter;
    /**
     * Sales read from the dataset records, replaced when the sync returns updated records; only
     * element 0 is ever consulted, as the customer's current plan.
     */
    List<SalesBean> listOfSales;
    protected TextView alreadyPurchased;
    /**
     * Set by the Next handler to the plan chosen on that click, and sent on to the next activity.
     */
    PlanModel selectedPlanModel;
    /**
     * Dataset opened in getPlanFromLocal; kept so failure can hand it to getDataSetAndRecord.
     */
    private Dataset dataset;
    /**
     * Starts empty, is read from the arguments in onCreateView and is rewritten by the Next
     * handler; getDataAfterSync, the WLM preselection and the intent routing all branch on it.
     */
    private String comingFOR = ""; /*This field help you to identify the coming for*/
    /**
     * Set while parsing the WLM plans and read by showInfo to pick which info text to show;
     * nothing in this class resets them to false.
     */
    private boolean hasPassPlans = false, hasClubPlans = false;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Without internet nothing is inflated and viewForTheScreen stays null, so the fragment gets
     * no view and only the no-internet dialog is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (CheckInternet.isInternetOn(getActivity())) {
            viewForTheScreen = inflater.inflate(R.layout.fragment_wash_plan, container, false);
            joinUnlimitedPlans = (TextView) viewForTheScreen.findViewById(R.id.join_unlimited_plans);
            if(getArguments() != null) {
                // The caller's flow is kept here; for the switch and upgrade flows the header text
                // changes to the change-plan wording.
                comingFOR = getArguments().getString(IntentKeys.COMING_FOR.getKey());
                if(comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey()) || comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                    joinUnlimitedPlans.setText(getActivity().getResources().getString(R.string.change_wash_plan));
                }
            }
            parentViewPassPlan = (RelativeLayout) viewForTheScreen.findViewById(R.id.parent_view_pass_plan);
            alreadyPurchased = (TextView) viewForTheScreen.findViewById(R.id.already_purchased);
            // Both areas start hidden until the sync result decides which one to show; failure
            // relies on both still being hidden to know no result has been shown yet.
            parentViewPassPlan.setVisibility(View.GONE);
            alreadyPurchased.setVisibility(View.GONE);

            /*Call for the already stored data if exist*/
            getPlanFromLocal();

        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }
        return viewForTheScreen;
    }

    /*Show views for already purchased plan*/
    private void showViewForAlreadyPurchased() {
        // Only the message area stays visible; the plan list, its Next button and the network
        // calls are never set up on this path.
        parentViewPassPlan.setVisibility(View.GONE);
        alreadyPurchased.setVisibility(View.VISIBLE);
    }

    /*Call for the pass listing and club listing api*/
    protected void showFreshListings() {
        // The list becomes visible before initViews so the progress bar and later results appear
        // over it.
        parentViewPassPlan.setVisibility(View.VISIBLE);
        alreadyPurchased.setVisibility(View.GONE);
        /*Set initial values for the screen*/
        initViews();
    }

    /*Set listeners and object initialization*/
    private void initViews() {
        // A new list is made on each initViews call and a new adapter is built on it below, so the
        // list and adapter always refer to the same list.
        listOfPassPlanFromWLM = new ArrayList<>();
        infoPlan = (ImageView) viewForTheScreen.findViewById(R.id.infoPlan);

        // The info icon is shown when either the pass plan or the club plan info text is stored in
        // preferences; with both empty it is hidden and not clickable.
        if(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.MONTHLY_PASS_PLANS).equals("") && DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.CLUB_PLANS).equals("")) {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        } else {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        }

        noItemsFound = (TextView) viewForTheScreen.findViewById(R.id.no_items_found);
        recyclerViewPlans = (RecyclerView) viewForTheScreen.findViewById(R.id.recycler_view_plans);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewPlans.setLayoutManager(linearLayoutManager);
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        // Card size does not depend on the adapter contents, so the RecyclerView can skip
        // re-measuring itself when items change.
        recyclerViewPlans.setHasFixedSize(true);
        nextButton = (TextView) viewForTheScreen.findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);
        /*The list is empty at first; it is filled later and the adapter is notified*/
        planAdapter = new PlanAdapter(getActivity(), listOfPassPlanFromWLM);
        recyclerViewPlans.setAdapter(planAdapter);
        // Keeps at most one card selected by toggling the tapped card and clearing all others.
        // Example with three cards and card 1 selected: tapping card 2 clears card 1 and selects
        // card 2; tapping card 2 again leaves none selected.
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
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
                // The whole list is rebound because several cards may have changed selection.
                planAdapter.notifyDataSetChanged();
            }
        });

         /*Call for the passes and club plan if internet is there*/
        if (CheckInternet.isInternetOn(getActivity())) {
          // Offline, no fetch is made and the list stays empty without the no-items text.
          callGETItemsAPI();
        }

    }

    /*Get stored plan data from the local dataset*/
    private void getPlanFromLocal() {
        // The progress bar shown here is hidden in getDataSetAndRecord, once the sync has
        // answered.
        try {
            CustomProgressBar.showProgressBar(getActivity(), false);
            listOfSales = new ArrayList<>();
            // The dataset is stored in the field so failure can pass it on later.
            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            List<Record> records = dataset.getAllRecords();
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                // Records marked deleted are skipped; each remaining record value must be a JSON
                // object text, which JsonToSalesBean turns into one SalesBean.
                if (!record.isDeleted()) {
                     /*Need to convert json data to salesBean class*/
                    JSONObject jsonObject = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            // Only the construction is done here; screen content is decided later in the
            // RefreshPage callbacks.
            new DataSynchronization(this, dataset);
        } catch (Exception e) {
            // Any error, such as a record that is not valid JSON, is only logged; listOfSales
            // keeps the sales parsed before it and the sync is not started if the error came
            // first.
            Log.e("DRB", e.toString());
        }

    }

    /*Get data from remote*/
    private void getPlanFromRemote(List<Record> records) {
        // The updated records replace what was read locally rather than being merged. Example: two
        // local sales and one updated record give a listOfSales of one.
        try {
            listOfSales = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (!record.isDeleted()) {
                       /*Need to convert json data to salesBean class*/
                    JSONObject jsonObject = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            /*Now act according to the data*/
            getDataAfterSync();
        } catch (Exception e) {
            // On a parse error getDataAfterSync is not reached, so neither area is shown.
            Log.e("DRB", e.toString());
        }

    }

    /*Get items from DRB server*/
    protected void callGETItemsAPI() {
        // The progress bar stays up across both chained calls and is hidden only on an error or at
        // the end of the WLM call.
        CustomProgressBar.showProgressBar(getActivity(), false);
        final StringBuilder urlBuilder = new StringBuilder();
        // The URL is the site_watch_api_environment string followed by "/items".
        urlBuilder.append(getResources().getString(R.string.site_watch_api_environment));
        urlBuilder.append("/");
        urlBuilder.append("items");
        // The DRB client is built for a GET with no body.
        Retrofit retrofitDRB = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", urlBuilder.toString(), null);
        EndPointInterfaceDRB endPointInterfaceDRB = retrofitDRB.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = endPointInterfaceDRB.getItems();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The user has left the screen: the WLM call below needs the activity.
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    // Only a 200 answer is parsed and leads on to the WLM call.
                    if (response.code() == 200) {
                        try {
                            String resourceAsString = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObject = new JSONObject(resourceAsString);
                            // A fresh list is made each time; if the response has no "Items" key
                            // it stays empty, and every plan keeps the amount "0".
                            listOfItemsFromDRB = new ArrayList<ItemModel>();
                            if (jsonObject.has("Items")) {
                                JSONArray itemArray = jsonObject.getJSONArray("Items");
                                for (int i = 0; i < itemArray.length(); i++) {
                                    ItemModel itemModel = new ItemModel();
                                    // getString throws JSONException if an item lacks one of these
                                    // four keys; the catch below then stops the chain.
                                    itemModel.setAmount(itemArray.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(itemArray.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(itemArray.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(itemArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }

                            // The WLM call is started only after the prices are stored, since it
                            // joins them onto the plans by slot number.
                            callGETWLMWashPlans();

                        } catch (JSONException e) {
                            // A parse failure ends the chain here, so no plans are fetched and the
                            // list stays empty.
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // Non-success answers are handed to the shared helper together with the
                        // activity.
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures show the generic HTTP error dialog.
                CustomProgressBar.hideProgressBar();
                /*If calls get failure*/
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }

        });
    }

    /*Get wash plans from WLM server through REST service*/
    protected void callGETWLMWashPlans() {
        // Asks the WLM server for the configurable item "washplans" under this app's organisation
        // code.
        Retrofit retrofitWLM = APIFactoryWLM.getRetrofitClientWLM(getActivity());
        EndPointInterfaceWLM endPointInterfaceWLM = retrofitWLM.create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = endPointInterfaceWLM.getConfigurableItemById(getActivity().getResources().getString(R.string.api_organisation_code), "washplans");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // The list is cleared before refilling so repeated loads do not
                            // duplicate plans; it is the adapter's list, so the clear takes effect
                            // at the next notify.
                            listOfPassPlanFromWLM.clear();
                            String responseYesSuccessful = HelperMethods.responseYesSuccessful(response);
                            // The body must be a top-level JSON array; any other shape throws
                            // JSONException and is handled in the catch below.
                            JSONArray jsonArray = new JSONArray(responseYesSuccessful);
                            String responseData = jsonArray.toString();
                            if (responseData.equals("null") || responseData.equals("")) {

                            } else {
                                JSONArray dataArray = new JSONArray(responseData);
                                for (int i = 0; i < dataArray.length(); i++) {
                                    /*Fetching data from remote*/

                                    String Item = dataArray.getJSONObject(i).getString("Item"), SlotNumber = dataArray.getJSONObject(i).getString("SlotNumber"),
                                            Title, Description, HTMLDesctiption = dataArray.getJSONObject(i).getString("HTMLDescription"), htmlTitle = dataArray.getJSONObject(i).getString("HTMLTitle");
                                    // HTMLDescription is used when it is non-empty and not the
                                    // text "null" (what org.json's getString gives for a JSON
                                    // null); otherwise the plain Description is used. Example:
                                    // HTMLDescription "" falls back to Description.
                                    if (HTMLDesctiption == null || HTMLDesctiption.equals("null") || HTMLDesctiption.isEmpty()) {
                                        Description = dataArray.getJSONObject(i).getString("Description");
                                    } else {
                                        Description = dataArray.getJSONObject(i).getString("HTMLDescription");
                                    }
                                    // The title is chosen the same way, HTMLTitle before Title.
                                    if (htmlTitle == null || htmlTitle.equals("null") || htmlTitle.isEmpty()) {
                                        Title = dataArray.getJSONObject(i).getString("Title");
                                    } else {
                                        Title = dataArray.getJSONObject(i).getString("HTMLTitle");
                                    }
                                    // All four keys are required; a missing one throws
                                    // JSONException and stops the whole load.
                                    String Notes = dataArray.getJSONObject(i).getString("Notes"),
                                            GiftPassURL = dataArray.getJSONObject(i).getString("GiftPassURL"),
                                            FreeWash = dataArray.getJSONObject(i).getString("FreeWash"),
                                            PlanType = dataArray.getJSONObject(i).getString("PlanType");
                                    /*For Pass Plan Status*/
                                    if(PlanType.equals("Pass Plan")) {
                                        // PlanType is matched exactly against "Pass Plan" and
                                        // "Club Plan"; other values set neither flag.
                                        hasPassPlans = true;
                                    }
                                    /*For Club Plan Status*/
                                    if(PlanType.equals("Club Plan")) {
                                        hasClubPlans = true;
                                    }
                                    // Each plan starts unselected with amount "0"; the real amount
                                    // is filled in from the DRB items below.
                                    PlanModel passPlanModel = new PlanModel(Item, SlotNumber, Title, Description, Notes, "0", GiftPassURL, false, FreeWash, PlanType);
                                    listOfPassPlanFromWLM.add(passPlanModel);
                                }

                                /*   **************** Now working on the items coming from DRB from WLM ************************ */
                                if (listOfItemsFromDRB != null) {
                                    // For each plan the first DRB item with the same slot number
                                    // supplies its amount. Example: plan slot "3" and a DRB item
                                    // with slot "3" and amount "19.99" give the plan 19.99; a plan
                                    // with no matching slot keeps "0".
                                    for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                                        String wlmSlotNo = listOfPassPlanFromWLM.get(i).getSlotNumber();
                                        for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                            if (listOfItemsFromDRB.get(j).getSlotNumber().equals(wlmSlotNo)) {
                                                listOfPassPlanFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                                break;
                                            }
                                        }
                                    }
                                }
                                /*If screen coming for SWITCH or UPGRADE Plan
                                * then selection will be showed*/

                                if (comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey()) || comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                                    // In the switch and upgrade flows, every plan whose slot
                                    // matches the first stored sale is preselected, so the current
                                    // plan appears ticked; with no sales nothing is preselected.
                                    SalesBean salesBean = null;
                                    if (listOfSales.size() > 0) {
                                        salesBean = listOfSales.get(0);
                                    }
                                    for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                                        if (salesBean != null && salesBean.getSlot_number().equals(listOfPassPlanFromWLM.get(i).getSlotNumber())) {
                                            listOfPassPlanFromWLM.get(i).setSelected(true);
                                        }
                                    }
                                }
                            }
                            // One notify covers the clear, the refill, the new amounts and any
                            // preselection.
                            planAdapter.notifyDataSetChanged();
                            CustomProgressBar.hideProgressBar();
                            // The no-items text shows only when the parsed list is empty.
                            if (listOfPassPlanFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            } else {
                                noItemsFound.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            // On a parse error the list keeps whatever was added before the
                            // failing entry, but the adapter is not notified of it.
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                /*If calls get failure*/
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }

        });
    }

    /*Set click listeners for the screen*/
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Next runs the purchase routing; the info icon opens the plan info dialog.
            int viewId = v.getId();
            if (viewId == R.id.next_button) {
                    if (CheckInternet.isInternetOn(getActivity())) {

                        // Every plan is scanned, so if several are marked the last selected one
                        // becomes selectedPlanModel.
                        int selectedCount = 0;

                        /*From here you will get the selected model*/
                        for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                            if (listOfPassPlanFromWLM.get(i).isSelected()) {
                                ++selectedCount;
                                selectedPlanModel = listOfPassPlanFromWLM.get(i);
                                // The type is inferred while comingFOR is empty or holds a type
                                // inferred here before, so each Next sends the type of the plan
                                // picked now. A flow given to the fragment, or set by the branches
                                // below, is kept.
                                if (comingFOR.equals("") || comingFOR.equals(IntentKeys.PASS_PLAN.getKey()) || comingFOR.equals(IntentKeys.CLUB_PLAN.getKey()) || comingFOR.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                                    // Example: with comingFOR empty, picking a "Pass Plan" sets
                                    // PASS_PLAN and picking any other type sets CLUB_PLAN.
                                    if (selectedPlanModel.getPlanType().equals("Pass Plan")) {
                                        comingFOR = IntentKeys.PASS_PLAN.getKey();
                                    } else {
                                        comingFOR = IntentKeys.CLUB_PLAN.getKey();
                                    }
                                }

                            }
                        }

                        // With nothing selected a validation message is shown and no activity is
                        // started.
                        if (selectedCount == 0) {
                            DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.select_pass_plan), false);
                            return;
                        } else {

                            // The stored encoded plate is offered to the shared plate model, which
                            // decides whether a valid current plate exists.
                            String localStoredPlate = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY);
                            LicensePlateModel.shared().setPlateIfValid(localStoredPlate);
                            // The plate step applies only when the EnableFastId string resource is
                            // exactly "true".
                            boolean isEnableLicenceFlowForBuyingPlan = getResources().getString(R.string.EnableFastId).equals("true");

                            Intent i = null;
                            // A stored sale means the customer already has a plan: a pass plan
                            // choice goes to SwitchPassPlan and a club plan choice is an upgrade,
                            // through the plate screen when the plate step applies and no valid
                            // plate exists.
                            if (listOfSales.size() > 0) {
                                /*If user already has a purchased plan*/
                                if (selectedPlanModel.getPlanType().equals("Pass Plan")) {
                                    i = new Intent(getActivity(), SwitchPassPlan.class);
                                    comingFOR = IntentKeys.SWITCH_PLAN.getKey();
                                    i.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
                                } else {
                                    /*If user have already purchased plan and now buy club plan*/
                                    comingFOR = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                                    if (LicensePlateModel.shared().isCurrentPlateValid() || !isEnableLicenceFlowForBuyingPlan) {
                                        i = new Intent(getActivity(), EnterCardDetails.class);
                                        i.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                                    } else {
                                        i = new Intent(getActivity(), LicensePlateActivity.class);
                                        i.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                                    }
                                }
                            } else {
                                /*If user buying plan for the first time or user dont have active plan or old plan*/
                                if (LicensePlateModel.shared().isCurrentPlateValid() || !isEnableLicenceFlowForBuyingPlan) {
                                    // First purchase with a usable plate: a club plan whose amount
                                    // parses to zero skips card entry and goes to
                                    // PlanConfirmation; every other choice goes to card entry.
                                    if (selectedPlanModel.getPlanType().equals("Club Plan")) {
                                        // Example: amount "0.00" parses to 0 and leads to
                                        // PlanConfirmation with CLUB_PLAN turned into
                                        // CLUB_PLAN_ZERO; "19.99" leads to card entry.
                                        if (Double.parseDouble(selectedPlanModel.getAmount()) == 0) {
                                            i = new Intent(getActivity(), PlanConfirmation.class);
                                            if (comingFOR.equals(IntentKeys.CLUB_PLAN.getKey())) {
                                                comingFOR = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                            }
                                            i.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                                        } else {
                                            i = new Intent(getActivity(), EnterCardDetails.class);
                                        }
                                    } else {
                                        i = new Intent(getActivity(), EnterCardDetails.class);
                                    }
                                    // This puts comingFOR again on every branch, so card entry
                                    // also receives the current flow.
                                    i.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                                } else {
                                    // The plate step applies and no valid plate is stored, so the
                                    // plate screen comes first.
                                    i = new Intent(getActivity(), LicensePlateActivity.class);
                                    i.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                                }
                            }
                            /*Now you have the existing passplan and selected plan so now i know which condition to check*/

                            i.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);

                            // Without a stored sale there is nothing to compare against, so the
                            // chosen activity starts at once.
                            if (listOfSales.size() <= 0) {
                                startActivity(i);
                            } else {
                                try {
                                /*First check: the current plan is not a club plan and its slot equals the selected one*/
                                    String currentSlot = "";
                                    // When the current plan is neither kind of club plan, only
                                    // re-buying the same slot is blocked. Example: current slot
                                    // "2" and selected slot "2" show the already-purchased
                                    // message; slot "5" starts the activity.
                                    if (!listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN_ZERO.getKey()) && !listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN.getKey())) {
                                        try {
                                            currentSlot = listOfSales.get(0).getSlot_number();
                                        } catch (Exception e) {
                                            Log.e("DRB", e.toString());
                                        }
                                        String userSlot = selectedPlanModel.getSlotNumber();
                                        if (currentSlot.equals(userSlot)) {
                                            DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.message_already_purchased), false);
                                            return;
                                        } else {
                                            startActivity(i);
                                            return;
                                        }
                                    }
                                    try {
                                        // Current plan is a club plan and a club plan is chosen:
                                        // the same slot is blocked and a cheaper plan is refused.
                                        if (selectedPlanModel.getPlanType().equals("Club Plan")) {
                                            currentSlot = listOfSales.get(0).getSlot_number();
                                            if (!listOfSales.get(0).getSlot_number().equals("")) {
                                                // Equal slot numbers mean the customer picked the
                                                // club plan already held.
                                                if (currentSlot.equals(selectedPlanModel.getSlotNumber())) { /*Means selected plan slot number is equal to same which i have now called under UpGRADE_PLAN*/
                                                    DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.message_already_purchased), false);
                                                    return;
                                                } else { /*Means user selected different plan from what user have in hands*/

                                                /*Now here check you are selecting from existed slot and already purchased plan*/
                                                    double amountUserPurchased = 0;
                                                    try {
                                                        // An unparsable stored sale price is treated as 0,
                                                        // so any selected price is then allowed.
                                                        amountUserPurchased = Double.parseDouble(listOfSales.get(0).getSale_price());
                                                    } catch (Exception e) {

                                                    }
                                                    double selectedAmount = Double.parseDouble(selectedPlanModel.getAmount());

                                                    // Example: current price 29.99 and selected 19.99
                                                    // are refused; selected 39.99 or an equal 29.99 go
                                                    // ahead as an upgrade.
                                                    if (amountUserPurchased > selectedAmount) { /*You can not upgrade to less price plan*/
                                                        DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.club_plan_small_upgrade_plan), false);
                                                        return;
                                                    } else {
                                                        // This replaces the COMING_FOR extra set above with
                                                        // UPGRADE_CLUB_PLAN before starting.
                                                        i.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                                                        startActivity(i);
                                                    }
                                                }
                                            } else {
                                                startActivity(i); /*Current plan has no slot number*/
                                            }
                                        } else {
                                            // A pass plan chosen while a club plan is held goes to
                                            // the SwitchPassPlan intent built above.
                                            startActivity(i);
                                        }

                                    } catch (Exception e) {
                                        // Errors while comparing, such as a selected amount that
                                        // does not parse, are only logged and no activity starts.
                                        Log.e("DRB", e.toString());
                                    }
                                } catch (Exception e) {
                                    Log.e("DRB", e.toString());
                                }
                            }
                        }
                    } else {
                        DialogConstant.showInternetNotWorking(getActivity());
                    }
            } else if (viewId == R.id.infoPlan) {
                    // Only the info icon shares this listener, and it is wired only when some info
                    // text exists.
                    showInfo();
            }

        }
    };

    @Override
    public void failure(DataStorageException dataStorageException) {
        // A failed sync goes on with the sales read locally, as an empty sync result does, unless
        // a sync conflict has already handed them over and an area is shown.
        if (parentViewPassPlan.getVisibility() != View.VISIBLE && alreadyPurchased.getVisibility() != View.VISIBLE) {
            // An empty record list sends getDataSetAndRecord to getDataAfterSync with the locally
            // read sales.
            getDataSetAndRecord(dataset, new ArrayList<Record>());
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void getDataSetAndRecord(final Dataset dataset, final List<Record> updatedRecords) {
        // The views below are changed, so the callback work is posted to the UI thread. Nothing is
        // done once the user has left the screen.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This hides the progress bar shown in getPlanFromLocal.
                CustomProgressBar.hideProgressBar();

                // Updated records replace the local sales before the screen is decided; with none,
                // the locally read list is used as is.
                if (updatedRecords.size() > 0) {
                    getPlanFromRemote(updatedRecords);
                } else {
                    getDataAfterSync();
                }
            }

        });

    }

    /**
     * The switch, change and upgrade flows always show the plan list; otherwise the first stored
     * sale's plan type decides, and a type matching none of the three checked values leaves both
     * areas hidden.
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
            // No stored sale means a first purchase, so the plan list is shown and loaded.
            if (listOfSales.size() == 0) {
                showFreshListings();
            } else {
                if (listOfSales.size() > 0) {
                    // Either kind of club plan blocks this screen with the active club plan
                    // message.
                    if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                        showViewForAlreadyPurchased();
                        alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_club_plan));
                    } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN.getKey())) {
                        showViewForAlreadyPurchased();
                        alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_club_plan));
                    } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.PASS_PLAN.getKey())) {
                        // A deactivated pass plan is offered for purchase again only after its
                        // expiry has passed; until then it still counts as active.
                        if (listOfSales.get(0).getPlan_status().equals("PLAN_STATUS_DE_ACTIVATED")) { /*it means cancelled*/
                            String checkDate;
                            checkDate = HelperMethods.compareUTCDateFromCurrent(listOfSales.get(0).getPlan_exp());
                            if (checkDate.equals("EXPIRY_DATE_IS_PASSED")) {

                                // The dataset is opened again here and every record key is
                                // removed, then the plan list is shown for a new purchase.
                                Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
                                List<Record> records = dataset.getAllRecords();
                                for (int i = 0; i < records.size(); i++) {
                                    Record record = records.get(i);
                                    dataset.remove(record.getKey());
                                }
                                showFreshListings();

                            } else if (checkDate.equals("EXPIRY_DATE_IS_EQUAL")) {
                                showViewForAlreadyPurchased();
                                alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                            } else if (checkDate.equals("EXPIRY_DATE_IS_VALID")) {
                                showViewForAlreadyPurchased();
                                alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                            } else {
                                showViewForAlreadyPurchased();
                                alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                            }
                        } else { /*Means purchased plan*/
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a full-screen style dialog with a transparent background that holds the plan info
     * HTML in a WebView.
     */
    private void showInfo() {
        final Dialog alert = new Dialog(getActivity());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog, so the close icon is the only
        // way to dismiss it.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);
        TextView terms_header = (TextView) alert.findViewById(R.id.terms_header);
        terms_header.setText(getActivity().getResources().getString(R.string.wash_plan));
        terms_header.setVisibility(View.VISIBLE);

        WebView textTerms = (WebView) alert.findViewById(R.id.terms_text);

        StringBuilder passPlansAndClubs = new StringBuilder("");
        // The flags come from the last WLM load, so only the info for plan kinds actually listed
        // is shown. Example: only club plans listed gives just the CLUB_PLANS text; both kinds
        // gives pass text, a blank line, then club text.
        if(hasPassPlans) {
            passPlansAndClubs.append(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.MONTHLY_PASS_PLANS));
        }
        if(hasPassPlans && hasClubPlans) {
            passPlansAndClubs.append("\n\n");
        }
        if(hasClubPlans) {
            passPlansAndClubs.append(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.CLUB_PLANS));
        }
        // The joined text is loaded as UTF-8 HTML with no base URL.
        textTerms.loadDataWithBaseURL(null, passPlansAndClubs.toString(), "text/html", "utf-8", null);

        final ImageView close = (ImageView) alert.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.show();
    }


}
