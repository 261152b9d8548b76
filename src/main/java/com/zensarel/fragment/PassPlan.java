/*
 * Shows the monthly pass plans a customer can buy and sends the chosen one on to card entry,
 * licence plate entry or a confirmation screen. On creation it reads the customer's plan records
 * from a Cognito Sync dataset into SalesBean objects and sets up a DataSynchronization. From the
 * sync result it decides in getDataAfterSync whether to show the plan list or an already-purchased
 * message. Showing the list runs initViews, which chains two Retrofit calls: the first loads
 * priced items, and the second loads the plan descriptions and copies each plan's price from the
 * item on the same slot. listOfPassPlanFromWLM is one list shared by the adapter, the card-click
 * selection and the next-button handler, and listOfSales drives the already-purchased checks and
 * the preselection when a plan is changed.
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
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.PlanConfirmation;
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

/**
 * Implements DataSynchronization.RefreshPage so the sync set up in getPlanFromLocal can answer
 * through getDataSetAndRecord and failure.
 */
public class PassPlan extends Fragment implements DataSynchronization.RefreshPage {

    private TextView textView, alreadyPurchased;
    private TextView nextButton;
    private ImageView infoPlan;
    private RecyclerView recyclerViewPlans;
    private LinearLayoutManager linearLayoutManager;
    private PlanAdapter planAdapter;
    private TextView noItemsFound, descriptionText;
    private MenuScreen menuScreen;
    /**
     * Mode of the screen, taken from the COMING_FOR argument; empty means a plain purchase.
     * onCreateView turns a null value into empty, so the equals calls made on it below can run.
     */
    private String comingFOR = "";
    /**
     * Created anew by each initViews and handed to PlanAdapter by reference, so the plan call
     * clears and refills this same instance rather than assigning a new list.
     */
    private ArrayList<PlanModel> listOfPassPlanFromWLM;
    private RelativeLayout parentViewPassPlan;
    /**
     * Items with their amounts from the items endpoint, used only to price the plans by slot
     * number in callGETWLMPassPlans.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private String customerID = "", customerCode = "", customerLastName = "";
    /**
     * The customer's plan records, first read locally and replaced when the sync returns records;
     * only the first entry is ever consulted, for its plan type, status, expiry and slot number.
     */
    List<SalesBean> listOfSales;
    /**
     * Kept so that failure can hand it on to getDataSetAndRecord.
     */
    private Dataset dataset;
    /**
     * Set by the next-button loop to the last selected plan; since the card clicks allow at most
     * one selection, this is the chosen plan.
     */
    PlanModel selectedPlanModel;

    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private View viewForTheScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    // inflate the layout according to the view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a connection no layout is inflated and only the no-internet dialog is shown, so
        // neither the local read nor the network calls start.
        if (CheckInternet.isInternetOn(getActivity())) {
            viewForTheScreen = inflater.inflate(
                    R.layout.fragment_pass_plan, container, false);
            getCustomerPreference();
            if (getArguments() != null) {

                comingFOR = getArguments().getString(IntentKeys.COMING_FOR.getKey());
            }

            // Bundle.getString gives null when the key is missing; replacing it with empty keeps
            // the later equals calls working and selects plain purchase mode.
            if (comingFOR == null) {
                comingFOR = "";
            }

            // Both panels start hidden; once the plan records are known, getDataAfterSync shows
            // one of them or neither.
            parentViewPassPlan = viewForTheScreen.findViewById(R.id.parent_view_pass_plan);
            parentViewPassPlan.setVisibility(View.GONE);


            alreadyPurchased = viewForTheScreen.findViewById(R.id.already_purchased);
            alreadyPurchased.setVisibility(View.GONE);

           // Starts the local read and the sync; the plan list is built only after the sync
           // reports back.
           getPlanFromLocal();
        } else {
            // show no internet message
            DialogConstant.showInternetNotWorking(getActivity());
        }
        return viewForTheScreen;
    }

    /**
     * Reads the stored customer values into the fields.
     */
    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }


    private void showViewForAlreadyPurchased() {
        alreadyPurchased.setVisibility(View.VISIBLE);
        parentViewPassPlan.setVisibility(View.GONE);
    }

    /**
     * Besides switching panels, this runs initViews and with it the two network calls that fill
     * the list.
     */
    private void showFreshListings() {
        parentViewPassPlan.setVisibility(View.VISIBLE);
        alreadyPurchased.setVisibility(View.GONE);

        initViews();
    }

    // set the initial information to view
    private void initViews() {

        // A fresh list for this pass; the adapter created below holds this same instance.
        listOfPassPlanFromWLM = new ArrayList<>();
        infoPlan = viewForTheScreen.findViewById(R.id.infoPlan);

        // The info icon is shown only when the stored monthly-pass HTML is non-empty; otherwise
        // its listener is removed, so showInfo cannot open from it.
        String monthlyPassPlans = DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.MONTHLY_PASS_PLANS);
        if (!monthlyPassPlans.equals("")) {
            infoPlan.setVisibility(View.VISIBLE);

            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }
        noItemsFound = viewForTheScreen.findViewById(R.id.no_items_found);

        recyclerViewPlans = viewForTheScreen
                .findViewById(R.id.recycler_view_plans);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewPlans.setLayoutManager(linearLayoutManager);
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        recyclerViewPlans.setHasFixedSize(true);

        nextButton = viewForTheScreen.findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);

        planAdapter = new PlanAdapter(getActivity(), listOfPassPlanFromWLM);
        recyclerViewPlans.setAdapter(planAdapter);
        // Toggles the tapped card and clears every other one, so at most one plan is selected at a
        // time. Example: card 1 selected, tap card 2 gives card 1 false and card 2 true; tapping
        // card 2 again leaves none selected.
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
                // A whole-list refresh, since up to two rows change.
                planAdapter.notifyDataSetChanged();
            }
        });

        // Offline, the items call is skipped and the list stays empty.
        if (CheckInternet.isInternetOn(getActivity())) {
            callGETItemsAPI();
        }
    }


    private void getPlanFromLocal() {
        try {
            // The progress bar is hidden again in getDataSetAndRecord once the sync answers.
            CustomProgressBar.showProgressBar(getActivity(), false);
            listOfSales = new ArrayList<>();
            // The same dataset name is reopened in getDataAfterSync to remove an expired plan.
            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            final List<Record> records = dataset.getAllRecords();
            JSONObject jsonObject;
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                // Deleted records are skipped; every other record must hold the JSON of one sale,
                // or the parse throws.
                if (!record.isDeleted()) {
                    jsonObject = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }

            // The sync is set up only after the local list is complete, so an empty or failed sync
            // result can fall back to these local sales.
            new DataSynchronization(this, dataset);
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Parses the records delivered by the sync the same way as getPlanFromLocal, then decides the
     * screen in getDataAfterSync. On an exception the list keeps what was parsed before it, and
     * getDataAfterSync is not reached.
     */
    private void getPlanFromRemote(List<Record> records) {

        try {
            listOfSales = new ArrayList<>();

            JSONObject jsonObject;
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (!record.isDeleted()) {
                    jsonObject = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            getDataAfterSync();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * First of two chained calls: it loads the items with their amounts, then starts
     * callGETWLMPassPlans, which needs listOfItemsFromDRB filled. The progress bar shown here
     * stays up across both calls until the second one's result or an error.
     */
    private void callGETItemsAPI() {
        CustomProgressBar.showProgressBar(getActivity(), false);
        // The base URL comes from a string resource; the request type and the endpoint go to the
        // client factory with no body.
        String endpoint = getResources().getString(R.string.site_watch_api_environment) + "/items";

        EndPointInterfaceDRB retrofitApiCalls;
        Call<ResponseBody> call;
        String requestType = "GET";

        retrofitApiCalls = APIFactoryDRB
                .getRetrofitClientDRB(getActivity(), requestType, endpoint, null)
                .create(EndPointInterfaceDRB.class);
        call = retrofitApiCalls.getItems();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // The user has left the screen: the WLM call below needs the activity.
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    // Only a 200 proceeds; any other 2xx code takes neither branch.
                    if (response.code() == 200) {
                        try {
                            String jsonString = HelperMethods.responseYesSuccessful(response);
                            JSONObject responseObject = new JSONObject(jsonString);
                            // A response without an Items key leaves this list empty, so every
                            // plan keeps its default amount of zero.
                            listOfItemsFromDRB = new ArrayList<>();
                            ItemModel itemModel;
                            if (responseObject.has("Items")) {
                                JSONArray itemsArray = responseObject.getJSONArray("Items");
                                for (int i = 0; i < itemsArray.length(); i++) {
                                    itemModel = new ItemModel();
                                    // getString throws JSONException for a missing field, which
                                    // drops the whole response and skips the plan call.
                                    itemModel.setAmount(itemsArray.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(itemsArray.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(itemsArray.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(itemsArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Runs only after the items are parsed, so the plan prices can be
                            // matched by slot.
                            callGETWLMPassPlans();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }

                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }


    /**
     * Second chained call: it fetches the configurable item passplans for the organisation code,
     * builds the plan list and prices each plan from listOfItemsFromDRB.
     */
    private void callGETWLMPassPlans() {

        EndPointInterfaceWLM retrofitApiCalls;
        Call<ResponseBody> call;

        retrofitApiCalls = APIFactoryWLM
                .getRetrofitClientWLM(getActivity())
                .create(EndPointInterfaceWLM.class);
        call = retrofitApiCalls.getConfigurableItemById(getActivity().getResources().getString(R.string.api_organisation_code), "passplans");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {

                    if (response.code() == 200) {
                        try {
                            String jsonString = HelperMethods.responseYesSuccessful(response);
                            // Cleared in place because the adapter holds this list.
                            listOfPassPlanFromWLM.clear();

                            JSONArray jsonArray = new JSONArray(jsonString);

                            String jsonArrayString = jsonArray.toString();

                            // A well-formed but empty array still passes this check and simply
                            // adds no plans.
                            if (!jsonArrayString.equals("null") && !jsonArrayString.equals("")) {

                                jsonArray = new JSONArray(jsonArrayString);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Item, SlotNumber, Notes, GiftPassURL and FreeWash are
                                    // required: a missing one throws, and the catch hides the
                                    // progress bar without refreshing the adapter.
                                    String item = jsonArray.getJSONObject(i).getString("Item");
                                    String slotNumber = jsonArray.getJSONObject(i).getString("SlotNumber");
                                    String title = jsonArray.getJSONObject(i).getString("HTMLTitle");
                                    // The HTML title is preferred. A JSON null reads back through
                                    // getString as the text null, so that text or an empty value
                                    // falls back to the plain Title; the description follows the
                                    // same rule.
                                    if (title == null || title.equals("null") || title.isEmpty()) {
                                        title = jsonArray.getJSONObject(i).getString("Title");
                                    }
                                    String description = jsonArray.getJSONObject(i).getString("HTMLDescription");
                                    if (description == null || description.equals("null") || description.isEmpty()) {
                                        description = jsonArray.getJSONObject(i).getString("Description");
                                    }
                                    String notes = jsonArray.getJSONObject(i).getString("Notes");
                                    String giftPassURL = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                    String freeWash = jsonArray.getJSONObject(i).getString("FreeWash");

                                    // Each plan starts with amount 0 and unselected; the slot
                                    // match below may overwrite the amount.
                                    PlanModel planModel = new PlanModel(item, slotNumber, title, description, notes, "0", giftPassURL, false, freeWash);


                                    listOfPassPlanFromWLM.add(planModel);


                                }

                                // Each plan takes the amount of the first item with an equal slot
                                // number. Example: a plan on slot 4, with items on slots 2 and 4
                                // and the slot-4 item at 19.99, gets 19.99; a plan matching no
                                // item keeps 0, which the next button treats as free.
                                for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {

                                    String slotNumber = listOfPassPlanFromWLM.get(i).getSlotNumber();
                                    for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                        if (listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumber)) {
                                            listOfPassPlanFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                            break;
                                        }
                                    }
                                }

                                // When an existing plan is being changed, plans on the same slot
                                // as the first sale are preselected; every plan with that slot is
                                // marked, not only the first.
                                if (comingFOR.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {

                                    SalesBean salesBean = null;
                                    if (listOfSales.size() > 0) {
                                        salesBean = listOfSales.get(0);

                                    }

                                    if (salesBean != null) {
                                        for (int k = 0; k < listOfPassPlanFromWLM.size(); k++) {

                                            String slotNumberInPlan = salesBean.getSlot_number();

                                            if (slotNumberInPlan.equals(listOfPassPlanFromWLM.get(k).getSlotNumber())) {
                                                listOfPassPlanFromWLM.get(k).setSelected(true);
                                            }
                                        }
                                    }
                                }
                            }
                            // The adapter refresh, the progress hide and the empty label run for
                            // every parsed 200 response, including one that yields no plans.
                            planAdapter.notifyDataSetChanged();
                            CustomProgressBar.hideProgressBar();
                            if (listOfPassPlanFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            } else {
                                noItemsFound.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }

                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }

    // listen for all the clicks on the screen
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.next_button:
                    if (CheckInternet.isInternetOn(getActivity())) {

                        // The licence-plate flow is on only when the EnableFastId resource is
                        // exactly true. Card entry is used when the stored plate is valid or the
                        // flow is off; otherwise the plate screen comes first.
                        String enableFastId = getResources().getString(R.string.EnableFastId);
                        boolean isEnableLicenceFlowForBuyingPlan = enableFastId.equals("true") ? true : false;
                        boolean isCurrentPlateValid = LicensePlateModel.shared().isCurrentPlateValid();

                        Intent intent;
                        if (isCurrentPlateValid || !isEnableLicenceFlowForBuyingPlan) {
                            intent = new Intent(getActivity(), EnterCardDetails.class);
                        }else {
                            intent = new Intent(getActivity(), LicensePlateActivity.class);
                        }

                        // Empty mode is sent as PASS_PLAN, and SWITCH_PLAN and CHANGE_MY_PASS_PLAN
                        // go on unchanged; any other mode adds no COMING_FOR extra.
                        if (comingFOR.equals("")) {
                            intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.PASS_PLAN.getKey());
                        } else if (comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                            intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
                        } else if (comingFOR.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                            intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
                        }

                        // Counts the selected plans; with the single selection from the card
                        // clicks this is 0 or 1.
                        int count = 0;
                        for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {

                            if (listOfPassPlanFromWLM.get(i).isSelected()) {
                                count++;
                                selectedPlanModel = listOfPassPlanFromWLM.get(i);
                                String amountStr = selectedPlanModel.getAmount();
                                if (amountStr != null) {
                                    // A plan priced at zero skips card entry and every check
                                    // below: it goes straight to PlanConfirmation with the raw
                                    // mode and the plan, and the handler returns. Example: an
                                    // unpriced plan keeps amount "0", parses to 0.0 and takes this
                                    // path.
                                    Double amountDouble = Double.valueOf(amountStr);
                                    if (amountDouble == 0.0) {
                                        Intent confirmationIntent = new Intent(getContext(), PlanConfirmation.class);
                                        confirmationIntent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                                        confirmationIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                                        startActivity(confirmationIntent);
                                        return;
                                    } else {
                                        intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                                    }
                                } else {
                                    // A plan with no amount is sent on like a priced one.
                                    intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                                }
                            }
                        }

                        if (count > 0) {
                            // Only the first sale is compared. Club plans proceed whatever the
                            // slot; any other plan type blocks buying the same slot again.
                            // Example: first sale on slot 3, selected plan on slot 3 gives the
                            // already-purchased message, while slot 5 opens the next screen.
                            if (listOfSales.size() > 0) {
                                try {
                                    if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                                        startActivity(intent);
                                    } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN.getKey())) {
                                        startActivity(intent);
                                    } else {
                                        String slotNumberFromSales = "";
                                        try {
                                            slotNumberFromSales = listOfSales.get(0).getSlot_number();
                                        } catch (Exception e) {
                                            Log.e("DRB", e.toString());
                                        }
                                        if (slotNumberFromSales.equals(selectedPlanModel.getSlotNumber())) {
                                            DialogConstant.showValidationMessage(getActivity(),
                                                    getResources().getString(R.string.message_already_purchased),
                                                    false);
                                        } else {
                                            startActivity(intent);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DRB", e.toString());
                                }
                            } else {
                                // No earlier sale, so the next screen opens directly.
                                startActivity(intent);
                            }
                        } else {
                            // Nothing selected, so the user is asked to pick a plan.
                            DialogConstant.showValidationMessage(getActivity(),
                                    getResources().getString(R.string.select_pass_plan), false);
                        }
                    } else {
                        // show no internet message
                        DialogConstant.showInternetNotWorking(getActivity());
                    }
                    break;
                // The info icon only has this listener while stored HTML exists, as set in
                // initViews.
                case R.id.infoPlan:
                    showInfo();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> records) {
        // The code below touches views, so the sync callback is moved onto the UI thread.
        // Non-empty synced records replace the locally read sales. An empty result keeps the local
        // list as it is. Nothing is done once the user has left the screen.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the bar shown by getPlanFromLocal; callGETItemsAPI shows it again if the
                // list is loaded.
                CustomProgressBar.hideProgressBar();
                if (records.size() > 0) {
                    // from remote
                    getPlanFromRemote(records);
                } else {
                    // from local
                    getDataAfterSync();
                }
            }
        });

    }

    /**
     * Picks the panel from comingFOR and the first sale. Switch and change modes always show the
     * list. Otherwise no sales shows the list, a club plan or an unexpired pass plan shows the
     * already-purchased text, and a plan type matching none of the three leaves both panels
     * hidden.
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
        } else {
            if (listOfSales.size() == 0) {

                showFreshListings();
            } else if (listOfSales.size() > 0) {
                if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                    showViewForAlreadyPurchased();
                    alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_club_plan));
                } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN.getKey())) {
                    showViewForAlreadyPurchased();
                    alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_club_plan));
                } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.PASS_PLAN.getKey())) {
                    // A deactivated pass plan whose expiry has passed lets the customer buy again;
                    // any other comparison result, including an unrecognised one, still counts as
                    // purchased.
                    if (listOfSales.get(0).getPlan_status().equals("PLAN_STATUS_DE_ACTIVATED")) {

                        // check if the expiry date is passed or not and show message

                        String expiryDate = listOfSales.get(0).getPlan_exp();
                        if (HelperMethods.compareUTCDateFromCurrent(expiryDate).equals("EXPIRY_DATE_IS_PASSED")) {
                            // Expired: every record in the local dataset is removed before the
                            // list is shown, and the readers above skip deleted records.
                            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
                            List<Record> records = dataset.getAllRecords();
                            for (int i = 0; i < records.size(); i++) {
                                dataset.remove(records.get(i).getKey()); //delete the record from local storage.
                            }

                            showFreshListings();

                        } else if (HelperMethods.compareUTCDateFromCurrent(expiryDate).equals("EXPIRY_DATE_IS_EQUAL")) {
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                        } else if (HelperMethods.compareUTCDateFromCurrent(expiryDate).equals("EXPIRY_DATE_IS_VALID")) {
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                        } else {
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                        }
                    } else {
                        showViewForAlreadyPurchased();
                        alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                    }
                }
            }
        }
    }

    @Override
    public void failure(DataStorageException dse) {
        // A failed sync goes on with the sales read locally, as an empty sync result does, unless
        // a sync conflict has already handed them over and a panel is shown.
        if (parentViewPassPlan.getVisibility() != View.VISIBLE && alreadyPurchased.getVisibility() != View.VISIBLE) {
            getDataSetAndRecord(dataset, new ArrayList<Record>());
        }
    }

    /**
     * Opens a dialog that cannot be cancelled by back or an outside touch, so the close icon is
     * its only way out. It shows the stored monthly-pass HTML in a WebView, where
     * loadDataWithBaseURL with a null base URL renders the string as a page of its own.
     */
    private void showInfo() {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_terms_signup);
        TextView textViewHeader = alertDialog.findViewById(R.id.terms_header);
        textViewHeader.setText(getActivity().getResources().getString(R.string.wash_plan));
        textViewHeader.setVisibility(View.VISIBLE);
        WebView textDescription = alertDialog.findViewById(R.id.terms_text);
        String descriptionText = DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.MONTHLY_PASS_PLANS);
        textDescription.loadDataWithBaseURL(null, descriptionText, "text/html", "utf-8", null);

        ImageView btnCancel = alertDialog.findViewById(R.id.close);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

            }
        });
        alertDialog.show();
    }
}
