/*
 * Lets the user pick one wallet top-up plan and go on to card entry. initViews reads the stored
 * wallet balance, wires the list with single selection and, when online, starts a two-step load.
 * The items request fills listOfItemsFromDRB with prices keyed by slot number; only when that
 * succeeds does callGETFundsFromTheWLM fetch the wallet plans, copy each plan's price from the
 * item with the same slot number, and refresh the list. One progress bar spans both requests and
 * is hidden by whichever step ends the chain, and the Next button passes the selected plan to
 * EnterCardDetails.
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
import com.zensarel.data.preference.DRBPreference;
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

public class AddFunds extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView noItemsFound, walletBalance, nextButton, headerTitle;
    private RecyclerView recyclerViewAddFunds;
    private LinearLayoutManager linearLayoutManager;
    private PlanAdapter planAdapter;
    /**
     * Each plan's isSelected flag holds the selection state, and the card click handler keeps at
     * most one flag true.
     */
    private ArrayList<PlanModel> listOfFundPlansFromWLM;
    /**
     * Rebuilt on every successful items response and read only by the slot merge in
     * callGETFundsFromTheWLM, which is started only after this list has been assigned.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private double walletBalanceAmount;
    /**
     * Raw balance string from preferences; an empty string means no balance is stored.
     */
    private String currentBalance = "";
    private String customerID = "", customerCode = "", customerLastName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_funds);
        // Preferences are read before initViews so the customer values are set before any request
        // starts.
        getCustomerPreference();
        initViews();
    }

    private void getCustomerPreference(){
        customerID = DRBPreference.getInstance(AddFunds.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(AddFunds.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(AddFunds.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    private void initViews(){
        listOfFundPlansFromWLM = new ArrayList<>();
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome  = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        headerTitle = (TextView)toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_add_funds));
        noItemsFound = (TextView)findViewById(R.id.no_items_found);
        recyclerViewAddFunds = (RecyclerView) findViewById(R.id.recycler_view_add_funds);
        linearLayoutManager = new LinearLayoutManager(AddFunds.this);
        recyclerViewAddFunds.setLayoutManager(linearLayoutManager);
        recyclerViewAddFunds.setItemAnimator(new DefaultItemAnimator());
        recyclerViewAddFunds.setHasFixedSize(true);
        nextButton = (TextView)findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);
        walletBalance = (TextView)findViewById(R.id.wallet_balance);
        currentBalance = DRBPreference.getInstance(AddFunds.this).getValue(PreferenceKeys.WALLET_CURR_BALANCE);
        // An empty stored balance shows $0.00; any other value is formatted for display and parsed
        // with Double.parseDouble, so "12.5" gives 12.5.
        if (currentBalance.equals("")){
            walletBalance.setText("$0.00");
            walletBalanceAmount = 0.00;
        }else {
            walletBalance.setText("$" + HelperMethods.formatPrice(currentBalance));
            walletBalanceAmount = Double.parseDouble(currentBalance);
        }
        // The adapter is given listOfFundPlansFromWLM. That list is only ever cleared and refilled
        // in place, never reassigned, and each change is followed by notifyDataSetChanged.
        planAdapter = new PlanAdapter(AddFunds.this, listOfFundPlansFromWLM);
        recyclerViewAddFunds.setAdapter(planAdapter);
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view, int position) {
                // Makes the list single-select: the tapped plan flips and every other plan is
                // cleared. With three plans and plan 0 selected, tapping plan 1 gives false, true,
                // false; tapping plan 1 again gives all false.
                for (int i=0; i<listOfFundPlansFromWLM.size(); i++){
                    if (i == position){
                        if (listOfFundPlansFromWLM.get(position).isSelected()){
                            listOfFundPlansFromWLM.get(position).setSelected(false);
                        }else if (!listOfFundPlansFromWLM.get(position).isSelected()){
                            listOfFundPlansFromWLM.get(position).setSelected(true);
                        }
                    }else {
                        listOfFundPlansFromWLM.get(i).setSelected(false);
                    }
                }
                // Rebinds every row, since one tap can change up to two rows.
                planAdapter.notifyDataSetChanged();
            }
        });
        // Without a connection no request is made and the list stays empty behind the no-internet
        // dialog.
        if (CheckInternet.isInternetOn(AddFunds.this)) {
            callGETItemsAPI();
        }else {
            DialogConstant.showInternetNotWorking(AddFunds.this);
        }
    }

    //These are the click listeners for the widgets in this activity
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    AddFunds.this.finish();
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(AddFunds.this);
                    break;
                case R.id.next_button:
                    if (CheckInternet.isInternetOn(AddFunds.this)) {
                        Intent enterCardDetails = new Intent(AddFunds.this, EnterCardDetails.class);
                        enterCardDetails.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.ADD_FUNDS.getKey());
                        // Because the tap handler allows at most one selected plan, count ends as
                        // 0 or 1 and the extra holds that single plan; with 0 the next activity is
                        // not started and a validation message asks the user to pick a fund.
                        int count = 0;
                        for (int i=0; i<listOfFundPlansFromWLM.size(); i++){
                            if (listOfFundPlansFromWLM.get(i).isSelected()){
                                count = count+1;
                                PlanModel model = listOfFundPlansFromWLM.get(i);
                                enterCardDetails.putExtra(IntentKeys.PLAN_DETAIL.getKey(), model);
                            }
                        }
                        if (count > 0) {
                            startActivity(enterCardDetails);
                        }else {
                            DialogConstant.showValidationMessage(AddFunds.this, getResources().getString(R.string.select_fund), false);
                        }
                    }else {
                        DialogConstant.showInternetNotWorking(AddFunds.this);
                    }
                    break;
            }
        }
    };

    private void callGETItemsAPI(){
        // The bar stays up across both requests; each exit path below and in
        // callGETFundsFromTheWLM hides it.
        CustomProgressBar.showProgressBar(AddFunds.this, false);
        EndPointInterfaceDRB apiService;
        String methodType = "GET";
        // The items address is the environment base from resources plus "/items", handed to the
        // client factory together with the method name.
        String baseUrl = getResources().getString(R.string.site_watch_api_environment)+"/items";
        apiService = APIFactoryDRB.getRetrofitClientDRB(AddFunds.this, methodType, baseUrl, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> getItems = apiService.getItems();
        getItems.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if(response.code() == 200){
                        JSONArray jsonArray;
                        JSONObject jsonObject;
                        String respose = HelperMethods.responseYesSuccessful(response);
                        try {
                            jsonObject = new JSONObject(respose);
                            listOfItemsFromDRB = new ArrayList<>();
                            // A response without an "Items" key yields an empty price list, yet
                            // the chain still continues, so every plan then keeps its "0" amount.
                            if (jsonObject.has("Items")){
                                jsonArray = jsonObject.getJSONArray("Items");
                                for (int i=0; i<jsonArray.length(); i++){
                                    ItemModel itemModel = new ItemModel();
                                    // getString throws JSONException when an entry lacks one of
                                    // these keys, which lands in the catch below and stops the
                                    // chain before the plans are requested.
                                    itemModel.setAmount(jsonArray.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(jsonArray.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(jsonArray.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(jsonArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Chained so the DRB prices exist before WLM plans are merged. On a
                            // JSONException the chain stops and the progress bar is hidden.
                            callGETFundsFromTheWLM();
                        }catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                }else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // Errors thrown while reporting the failed response are only printed, so
                        // this callback does not crash the screen.
                        HelperMethods.responseNotSuccessful(response, AddFunds.this);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // A transport failure, such as an unreachable host, hides the bar and shows the
                // generic HTTP failure dialog.
                DialogConstant.showErrorMessageHTTP(AddFunds.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    private void callGETFundsFromTheWLM(){
        EndPointInterfaceWLM apiServicesByToken;
        // Checked again because the connection can drop between the two requests; offline, the bar
        // left up by the first step is hidden in the else branch.
        if (CheckInternet.isInternetOn(AddFunds.this)) {
            apiServicesByToken = APIFactoryWLM.getRetrofitClientWLM( AddFunds.this).create(EndPointInterfaceWLM.class);
            // Requests the configurable items of type "wallet" for the organisation code held in
            // resources.
            Call<ResponseBody> getPass = apiServicesByToken.getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "wallet");
            getPass.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        if(response.code() == 200){
                            JSONArray jsonArray;
                            String planJsonResponse;
                            try {
                                // Cleared in place at the start of each parse, so repeated loads
                                // do not duplicate plans and the adapter keeps the same list
                                // object.
                                listOfFundPlansFromWLM.clear();
                                jsonArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                                planJsonResponse = jsonArray.toString();
                                if (!planJsonResponse.equals("null") && !planJsonResponse.equals("")){
                                    jsonArray = new JSONArray(planJsonResponse);
                                    for (int i=0; i<jsonArray.length(); i++){
                                        String item = jsonArray.getJSONObject(i).getString("Item");
                                        String slotNumber = jsonArray.getJSONObject(i).getString("SlotNumber");
                                        String HTMLTitle = jsonArray.getJSONObject(i).getString("HTMLTitle");
                                        // org.json returns the text "null" for a JSON null, so a
                                        // null, "null" or empty HTMLTitle falls back to the plain
                                        // Title; the description below uses the same fallback from
                                        // HTMLDescription to Description.
                                        if (HTMLTitle == null || HTMLTitle.equals("null") || HTMLTitle.isEmpty()) {
                                            HTMLTitle = jsonArray.getJSONObject(i).getString("Title");
                                        }
                                        String desc = jsonArray.getJSONObject(i).getString("HTMLDescription");
                                        if (desc == null || desc.equals("null") || desc.isEmpty()) {
                                            desc = jsonArray.getJSONObject(i).getString("Description");
                                        }
                                        String notes = jsonArray.getJSONObject(i).getString("Notes");
                                        String gitPassUrl = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                        String freeWash = jsonArray.getJSONObject(i).getString("FreeWash");
                                        // The amount starts as "0" and selection as false; the
                                        // merge below replaces the amount when a matching slot is
                                        // found.
                                        PlanModel planModel = new PlanModel(item, slotNumber, HTMLTitle, desc, notes, "0", gitPassUrl, false, freeWash);
                                        listOfFundPlansFromWLM.add(planModel);
                                    }
                                    // For each plan, the first DRB item with an equal slot number
                                    // supplies the amount and the inner loop stops there; with no
                                    // match the plan keeps "0". For example, a plan in slot "3"
                                    // and an item with SlotNumber "3" and Amount "20.00" gives the
                                    // plan the amount "20.00".
                                    for (int j=0; j<listOfFundPlansFromWLM.size(); j++){
                                        String slNumber = listOfFundPlansFromWLM.get(j).getSlotNumber();
                                        for (int k=0; k<listOfItemsFromDRB.size(); k++){
                                            if (listOfItemsFromDRB.get(k).getSlotNumber().equals(slNumber)){
                                                listOfFundPlansFromWLM.get(j).setAmount(listOfItemsFromDRB.get(k).getAmount());
                                                break;
                                            }
                                        }
                                    }
                                }
                                listOfFundPlansFromWLM.size();
                                planAdapter.notifyDataSetChanged();
                                CustomProgressBar.hideProgressBar();
                                // The empty-state text is updated here and, for what was parsed, on
                                // errors.
                                if (listOfFundPlansFromWLM.size() == 0) {
                                    noItemsFound.setVisibility(View.VISIBLE);
                                } else {
                                    noItemsFound.setVisibility(View.GONE);
                                }
                            }catch (JSONException e) {
                                // On a parse error, plans added before the bad entry stay in the
                                // list and are shown, and the empty-state text follows that
                                // partial count.
                                planAdapter.notifyDataSetChanged();
                                noItemsFound.setVisibility(listOfFundPlansFromWLM.size() == 0 ? View.VISIBLE : View.GONE);
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }
                        }
                    }else if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, AddFunds.this);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(AddFunds.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        }else {
            // Reached when the connection dropped after the items request; the bar shown by
            // callGETItemsAPI is hidden here before the no-internet dialog.
            CustomProgressBar.hideProgressBar();
            DialogConstant.showInternetNotWorking(AddFunds.this);
        }
    }
}
