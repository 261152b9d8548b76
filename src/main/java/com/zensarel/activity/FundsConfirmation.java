/*
 * Confirms an add-funds purchase: it shows the chosen amount and card, and on confirm runs a
 * two-step sale against the server, a PUT that opens the sale and then a POST that pays it. On
 * create it loads the wallet's records from a Cognito Sync dataset. Only after the sync callback
 * arrives does it bind the views and read the plan and card from the launching intent. The sale id
 * and wallet figures from a successful PUT are kept in preferences so that a failed POST can be
 * retried without another PUT. After payment the wallet dataset is rewritten with one record for
 * the new sale and FundsSuccess is started with the wallet figures.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.database.SalesBean;
import com.zensarel.data.preference.DRBDataSet;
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
import com.zensarel.webservice.EndPointInterfaceDRB;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements RefreshPage so that DataSynchronization can report back to this activity;
 * getDataSetAndRecord is where the screen carries on after a sync.
 */
public class FundsConfirmation extends AppCompatActivity implements DataSynchronization.RefreshPage {

    private Toolbar toolBar;
    private ImageView moveToHome,moveBack;
    private TextView buttonConfirm, textFundsValue, textViewCCCardNumber, textViewExpiryDate,textViewZipCodeCard;
    private ImageView editCreditCard, editFundAmount;
    /**
     * Set to the IntentKeys.ADD_FUNDS key in getValuesFromIntent. The POST and DELETE pick a
     * credit tender unless it equals the CLUB_PLAN_ZERO key, and it is forwarded to UpdateFunds
     * and stored as plan_type.
     */
    private String comingFor;
    private PlanModel planModel;
    /**
     * Card fields keyed AcctNum, Month, Year, ZipCode and Cvv, as received from the intent or from
     * EditEnteredCardDetails. The POST and DELETE reread it when they build their body, so the
     * latest edit is what gets sent.
     */
    private HashMap<String,String> cardDetail;
    /**
     * strSalesId holds the id of the sale opened by the PUT or reloaded from preferences; it must
     * be numeric because the POST and DELETE parse it with Long.valueOf.
     */
    private String strCardNumber="",strMonth="",strYear="",strZip="",strCvv="",strSalesId;
    /**
     * Wallet sales read from the Cognito dataset; only the first element is used, as the source of
     * the wallet's existing prepaid code.
     */
    private List<SalesBean> salesListForFunds;
    private Dataset dataSetForFunds;
    /**
     * codeAfterPutSales is the prepaid code sent in the PUT and stored in the new wallet record.
     * It starts as the wallet's existing code, or empty when the wallet has no sale, and is then
     * replaced by the code the PUT returns.
     */
    private String codeAfterPutSales="", customerID ="",customerCode="",customerLastName="";

    /**
     * Figures from the PUT response, kept as the strings received; they are saved to preferences
     * with the sale id and passed to FundsSuccess after payment.
     */
    private String walletCodeIntent, walletCurrBalIntent, walletPrevBalIntent, walletFundAddedIntent, walletAmountChanged;
    /**
     * Bonus computed as AmountChanged minus PackageAmount; it keeps its previous value, 0.0 at
     * first, when either field cannot be parsed.
     */
    private double walletBonusAdded;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context sends layout inflation through ViewPump's interceptors for
        // this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds_confirmation);
        // Customer values are read first because the PUT body and the new wallet record both use
        // them.
        getCustomerPreference();
        // a sale left unpaid by an earlier purchase is not this purchase's sale
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
        // Shows the progress bar and starts the wallet load; the views are bound later, from the
        // sync callback, not here.
        getWalletBalanceFromLocalDB();
    }

    private void getCustomerPreference(){
        customerID =DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode =DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    /**
     * Must run after initViews, since it writes to the bound text views; it fills them from the
     * PLAN_DETAIL parcelable and the CARD_DETAIL map of the launching intent.
     */
    public void getValuesFromIntent() {
        if(getIntent() != null) {
            // The mode is set to add funds whatever the intent carries.
            comingFor = IntentKeys.ADD_FUNDS.getKey();
            planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());

            textFundsValue.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));

            //CARD DETAILS FROM PREVIOUS ACTIVITY
            cardDetail = (HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
            strCardNumber = cardDetail.get("AcctNum");
            textViewCCCardNumber.setText(strCardNumber);
            // The number is displayed through HelperMethods.maskNumber, while the full value stays
            // in strCardNumber for the edit screen and in cardDetail for the POST.
            textViewCCCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            // Expiry is shown as the stored strings joined by a slash, e.g. Month 04 and Year 27
            // display as 04/27.
            textViewExpiryDate.setText(strMonth + "/" + strYear);
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            textViewZipCodeCard.setText(strZip);
        }
    }

    /**
     * Reads each live record of the WALLET dataset into salesListForFunds, then hands the dataset
     * to DataSynchronization with this activity as the RefreshPage listener. The progress bar
     * shown here is hidden in getDataSetAndRecord.
     */
    private void getWalletBalanceFromLocalDB(){
        try {
            CustomProgressBar.showProgressBar(FundsConfirmation.this, false);
            salesListForFunds = new ArrayList<>();
            dataSetForFunds = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey());
            List<Record> allRecords = dataSetForFunds.getAllRecords();
            for (int i = 0; i<allRecords.size();i++){
                Record record = allRecords.get(i);
                // Records marked deleted are skipped; only live values are parsed as JSON sales,
                // the same shape callSalesPostApi writes.
                if(record.isDeleted()){
                    continue;
                }
                JSONObject dataMap = new JSONObject(record.getValue());
                JsonToSalesBean json = new JsonToSalesBean(dataMap);
                SalesBean salesBean = json.convertJsonToSalesBean();
                salesListForFunds.add(salesBean);
            }
            new DataSynchronization(FundsConfirmation.this,dataSetForFunds);

        }catch (Exception e){
            Log.e("DRB",e.toString());
        }
    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> updatedRecords) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                // When the sync brought changes the list is rebuilt from them; otherwise the list
                // read from the local dataset stands.
                if(updatedRecords.size()>0){
                    loadUpdatedRecordsFromAWS(updatedRecords);
                }else{
                    showTheUIAfterSycFinished();
                }
            }
        });

    }


    /**
     * Replaces salesListForFunds with the live records among updatedRecords only, not a merge with
     * the local read; e.g. three updated records of which one is deleted leave a list of two.
     */
    private void loadUpdatedRecordsFromAWS(List<Record> updatedRecords) {
        try {
            salesListForFunds = new ArrayList<>();
            for (int i = 0; i < updatedRecords.size(); i++) {
                Record record = updatedRecords.get(i);
                if (record.isDeleted()) {
                    continue;
                }
                JSONObject dataMap = new JSONObject(record.getValue());
                JsonToSalesBean jsonToSales = new JsonToSalesBean(dataMap);
                SalesBean salesBean = jsonToSales.convertJsonToSalesBean();
                salesListForFunds.add(salesBean);
            }
            showTheUIAfterSycFinished();
        }catch (Exception e){
            Log.e("DRB",e.toString());
        }
    }


    @Override
    public void failure(DataStorageException dse) {

    }

    /**
     * Takes the prepaid code of the first wallet sale so the PUT adds funds to that code; with an
     * empty list codeAfterPutSales keeps its current value, empty on first load. Then binds the
     * views.
     */
    public void showTheUIAfterSycFinished() {
        if(salesListForFunds.size()>0){
            codeAfterPutSales = salesListForFunds.get(0).getPrepaid_code();
        }
        initViews();
    }

    /**
     * Binds the toolbar buttons, text views and edit icons to the shared click listener, then
     * fills them from the intent. Button presses and onActivityResult write to these views, so
     * they rely on this having run.
     */
    private void initViews() {

        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        textFundsValue = findViewById(R.id.text_funds_value);
        textViewCCCardNumber = findViewById(R.id.text_view_cc_card_number);
        textViewExpiryDate = findViewById(R.id.text_view_expiry_date);
        textViewZipCodeCard = findViewById(R.id.text_view_zip_code_card);
        editCreditCard = findViewById(R.id.edit_credit_card);
        editCreditCard.setOnClickListener(listenersForTheScreen);
        editFundAmount = findViewById(R.id.edit_fund_amount);
        editFundAmount.setOnClickListener(listenersForTheScreen);

        buttonConfirm = findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(listenersForTheScreen);

        getValuesFromIntent();
    }

    /**
     * One listener for every clickable view on the screen, dispatched by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.button_confirm:
                    callAPI();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(FundsConfirmation.this);
                    break;

                case R.id.image_view_back:
                    // Back finishes without touching preferences; a pending sale id stays saved
                    // until the next onCreate removes it.
                    finish();
                    break;


                case R.id.edit_credit_card:
                    intent = new Intent(FundsConfirmation.this, EditEnteredCardDetails.class);
                    // A fresh map is built from the current fields rather than passing cardDetail;
                    // EditEnteredCardDetails returns its result to onActivityResult under
                    // REQ_CODE_FOR_EDIT_CARD.
                    HashMap<String, String> cardDetail = new HashMap<>();
                    cardDetail.put("AcctNum", strCardNumber);
                    cardDetail.put("Month", strMonth);
                    cardDetail.put("Year", strYear);
                    cardDetail.put("Cvv", strCvv);
                    cardDetail.put("ZipCode", strZip);

                    intent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                    startActivityForResult(intent, Constants.REQ_CODE_FOR_EDIT_CARD);
                    break;

                case R.id.edit_fund_amount:
                    // UpdateFunds gets the current plan and mode; a changed plan comes back
                    // through onActivityResult under REQ_CODE_FOR_EDIT_PLAN.
                    intent = new Intent(FundsConfirmation.this, UpdateFunds.class);
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                    intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                    startActivityForResult(intent, Constants.REQ_CODE_FOR_EDIT_PLAN);
                    break;
            }
        }
    };

    Dataset.SyncCallback sync = new Dataset.SyncCallback() {
        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
            return false;
        }

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
            return false;
        }

        @Override
        public void onFailure(DataStorageException dse) {

        }

        @Override
        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {

        }
    };

    private void callAPI() {
        // Connectivity is checked before any request, so with no connection neither the PUT nor
        // the POST is sent and a dialog is shown instead.
        if (CheckInternet.isInternetOn(this)) {
            callSalesPutApi();
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    private void callSalesPutApi() {

        // A saved sales id means an earlier PUT on this screen, for this amount, succeeded but its
        // POST did not. Reusing it skips a second PUT, which would create a duplicate sale.
        if(hasCurrentSalesInfo()) {
            loadCurrentSalesInfo();
            callSalesPostApi();
        }else {

            CustomProgressBar.showProgressBar(FundsConfirmation.this, false);

            // PUT, POST and DELETE all build the same /sale URL from the
            // site_watch_api_environment string; each passes its own method name to
            // getRetrofitClientDRB.
            String url = getResources().getString(R.string.site_watch_api_environment) + "/sale";
            HashMap<String, Object> params = new HashMap<>();

            HashMap<String, Object> customer = new HashMap<>();
            // customerID must be a decimal integer string, or Integer.valueOf throws before any
            // request is sent.
            customer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(customerID));

            HashMap<String, Object> saleRequest = new HashMap<>();


            // The body carries one item: the plan's slot number, quantity 1, the wallet's prepaid
            // code and the amount, e.g. a slot number of 3 and an amount of 25 give SlotNumber 3
            // and Amount 25.0.
            ArrayList<Object> saleItems = new ArrayList<>();
            HashMap<String, Object> saleItemsList = new HashMap<>();
            saleItemsList.put("SlotNumber",Integer.valueOf(planModel.getSlotNumber()));
            saleItemsList.put("Quantity",1);
            saleItemsList.put("PrepaidCode",codeAfterPutSales);
            saleItemsList.put("Amount",Double.valueOf(planModel.getAmount()));
            saleItems.add(saleItemsList);
            saleRequest.put("Items",saleItems);


            // Body shape: Customer holds the id under the CUSTOMER_ID key, and SaleRequest holds
            // the Items list.
            params.put("Customer",customer);
            params.put("SaleRequest", saleRequest);

            EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(FundsConfirmation.this, "PUT", url, null).create(EndPointInterfaceDRB.class);
            Call<ResponseBody> call = apiService.salesPut(params);

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // Only a 200 goes on to parsing and the POST.
                        if (response.code() == 200) {
                            try {
                                String strResponse = HelperMethods.responseYesSuccessful(response);
                                JSONObject jsonObject = new JSONObject(strResponse);

                                if (jsonObject.has("Sale")) {
                                    JSONObject saleJsonObject = jsonObject.getJSONObject("Sale");
                                    // The sale id is taken before SalePrepaids is checked, so a
                                    // response without prepaids still yields a sale id and a POST,
                                    // with the wallet figures left as they were.
                                    strSalesId = saleJsonObject.getString("Id");
                                    if (saleJsonObject.has("SalePrepaids")) {
                                        // Only the first prepaid entry and the first sale item are
                                        // read.
                                        JSONObject salePrepaidsJsonObject = saleJsonObject.getJSONArray("SalePrepaids").getJSONObject(0);
                                        if (salePrepaidsJsonObject.has("Code")) {
                                            codeAfterPutSales = salePrepaidsJsonObject.getString("Code");
                                            walletCodeIntent = codeAfterPutSales;
                                            walletCurrBalIntent = salePrepaidsJsonObject.optString("CurrentBalance");
                                            walletPrevBalIntent = salePrepaidsJsonObject.optString("PreviousBalance");
                                            walletFundAddedIntent = saleJsonObject.getJSONArray("SaleItems").getJSONObject(0).optString("PackageAmount");
                                            walletAmountChanged = salePrepaidsJsonObject.optString("AmountChanged");

                                            try{
                                                // The bonus is what the wallet gained beyond the
                                                // package price, e.g. AmountChanged 60 and
                                                // PackageAmount 50 give 10.0. A missing field gives
                                                // an empty string from optString, the parse throws,
                                                // and the bonus keeps its previous value.
                                                walletBonusAdded = Double.parseDouble(salePrepaidsJsonObject.optString("AmountChanged")) -
                                                        Double.parseDouble(saleJsonObject.getJSONArray("SaleItems").getJSONObject(0).optString("PackageAmount"));
                                            }catch (Exception e){
                                                Log.e("DRB", e.toString());
                                            }

                                        }
                                    }

                                    // Saved before the POST, so that if the POST fails the next
                                    // confirm reloads these values through hasCurrentSalesInfo
                                    // instead of sending another PUT.
                                    saveCurrentSalesInfo();

                                    callSalesPostApi();
                                }else{
                                    // Without a Sale object the progress bar is hidden and nothing
                                    // further is sent.
                                    CustomProgressBar.hideProgressBar();
                                }
                            } catch (JSONException e) {
                                Log.e("DRB", e.toString());
                            }
                        }
                    } else {
                        CustomProgressBar.hideProgressBar();
                        try{
                            HelperMethods.responseNotSuccessful(response,FundsConfirmation.this);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    CustomProgressBar.hideProgressBar();
                    // Nothing was saved on this path, so the next confirm sends a fresh PUT.
                    DialogConstant.showErrorMessageHTTP(FundsConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        }
    }

    /**
     * Stores the sale id and every figure the POST and FundsSuccess need, all as strings; the
     * bonus goes through String.valueOf, e.g. 10.0 becomes "10.0".
     */
    private void saveCurrentSalesInfo() {
        DRBPreference.getInstance(this).addValue(PreferenceKeys.SALES_ID, strSalesId);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_CODE, walletCodeIntent);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_CURR_BALANCE, walletCurrBalIntent);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_PREV_BALANCE, walletPrevBalIntent);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_FUND_ADDED, walletFundAddedIntent);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_AMT_CHANGED, walletAmountChanged);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_BONUS_ADDED, String.valueOf(walletBonusAdded));
    }

    private boolean hasCurrentSalesInfo() {
        // A pending sale exists only when SALES_ID is non-null and non-empty; the other wallet
        // keys are not checked and are read as they stand.
        String salesId = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);
        return salesId != null && !(salesId.isEmpty());
    }

    /**
     * Restores the state saveCurrentSalesInfo wrote. codeAfterPutSales is set too because the
     * POST's wallet record stores it. A missing bonus leaves walletBonusAdded unchanged, while a
     * stored "10.0" parses back to 10.0.
     */
    private void loadCurrentSalesInfo() {
        strSalesId = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);
        codeAfterPutSales = walletCodeIntent = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_CODE);
        walletCurrBalIntent = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_CURR_BALANCE);
        walletPrevBalIntent = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_PREV_BALANCE);
        walletFundAddedIntent = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_FUND_ADDED);
        walletAmountChanged = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_AMT_CHANGED);
        String bonusAdded = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_BONUS_ADDED);
        if(bonusAdded != null) {
            walletBonusAdded = Double.valueOf(bonusAdded);
        }
    }

    /**
     * Drops the unpaid sale's id and the prepaid code that its PUT handed out, so that the next
     * confirm opens a new sale on the wallet's own code.
     */
    private void dropCurrentSale() {
        // Only SALES_ID is removed; the other wallet keys stay, but hasCurrentSalesInfo ignores
        // them and the next successful PUT overwrites them. strSalesId itself stays set, which
        // callSalesDeleteApi relies on.
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
        codeAfterPutSales = salesListForFunds.size() > 0 ? salesListForFunds.get(0).getPrepaid_code() : "";
    }

    /**
     * Called only after a POST returns 200. A failed attempt keeps the pending sale, unless the
     * amount changes or the sale is cancelled.
     */
    private void clearCurrentSalesInfo() {
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_CODE);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_CURR_BALANCE);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_PREV_BALANCE);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_FUND_ADDED);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_AMT_CHANGED);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_BONUS_ADDED);
    }

    /**
     * Pays the sale in strSalesId, which the PUT or loadCurrentSalesInfo must have set and which
     * must parse as a long.
     */
    private void callSalesPostApi() {

        String url = getResources().getString(R.string.site_watch_api_environment) + "/sale";
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> saleRequest = new HashMap<>();


        saleRequest.put("Id", Long.valueOf(strSalesId));

        // Any mode other than CLUB_PLAN_ZERO is paid by credit card; CLUB_PLAN_ZERO sends an
        // IBTender with no card data.
        if (!comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
            HashMap<String, Object> tenderData = new HashMap<>();

            // Card fields are reread from cardDetail, so an edit made after the PUT is what the
            // POST sends.
            strCardNumber = cardDetail.get("AcctNum");
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");

            tenderData.put("TenderType", "Credit");
            tenderData.put("AcctNum", Long.valueOf(strCardNumber));
            // Exp is the month and year strings joined and then parsed, e.g. Month 04 and Year 27
            // give "0427", sent as the integer 427.
            tenderData.put("Exp", Integer.valueOf(strMonth + strYear));
            tenderData.put("Cvv", strCvv);

            saleRequest.put("TenderData", tenderData);
        }else{
            HashMap<String, Object> tenderData = new HashMap<>();
            tenderData.put("TenderType", "IBTender");
            saleRequest.put("TenderData", tenderData);
        }
        params.put("SaleRequest", saleRequest);

        EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(FundsConfirmation.this, "POST", url, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiService.salesPost(params);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        // Preferences are cleared as soon as the server answers 200, before any
                        // parsing, so a later confirm cannot reuse the paid sale even if what
                        // follows throws.
                        clearCurrentSalesInfo();
                        try {
                            String strResponse = HelperMethods.responseYesSuccessful(response);
                            final JSONObject jsonObject = new JSONObject(strResponse);

                            try {
                                // Every record in the wallet dataset is removed, so afterwards it
                                // holds only the record written below, keyed by the sale id.
                                Dataset walletDataSet = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey());
                                List<Record> records = walletDataSet.getAllRecords();
                                for (int i = 0; i < records.size(); i++) {
                                    Record record = records.get(i);
                                    final String recordKey = record.getKey();
                                    walletDataSet.remove(recordKey);
                                }

                                // plan_exp and wash_credit are written empty; sale_price carries
                                // the wallet's current balance from the PUT, and prepaid_code the
                                // code the PUT returned or that was reloaded.
                                JSONObject plan_detail = new JSONObject();
                                plan_detail.put("plan_name", planModel.getTitle());
                                plan_detail.put("plan_description", planModel.getDescription());
                                plan_detail.put("plan_exp", "");
                                plan_detail.put("wash_credit","");
                                plan_detail.put("sales_id",strSalesId);
                                plan_detail.put("prepaid_code",codeAfterPutSales);
                                plan_detail.put("customer_id", customerID);
                                plan_detail.put("customer_code", customerCode);
                                plan_detail.put("customer_last_name",customerLastName);
                                plan_detail.put("plan_type",comingFor);
                                plan_detail.put("sale_type", "wallet");
                                plan_detail.put("sale_price",walletCurrBalIntent);
                                plan_detail.put("plan_status", "PLAN_STATUS_ACTIVE");
                                plan_detail.put("slot_number", planModel.getSlotNumber());

                                walletDataSet.put(strSalesId, plan_detail.toString());
                                // The rewritten dataset is handed to DataSynchronization with this
                                // activity, the same way the load in onCreate does.
                                new DataSynchronization(FundsConfirmation.this, walletDataSet);

                            } catch (Exception e) {
                                // A failure while rewriting the dataset is only logged;
                                // FundsSuccess still starts because the payment has already gone
                                // through.
                                Log.e("DRB", e.toString());
                            }

                            CustomProgressBar.hideProgressBar();
                            // All wallet extras are strings; the bonus is converted by string
                            // concatenation, e.g. 10.0 becomes "10.0".
                            Intent intent = new Intent(FundsConfirmation.this, FundsSuccess.class);
                            intent.putExtra("WALLET_CODE", walletCodeIntent);
                            intent.putExtra("WALLET_CURR_BAL", walletCurrBalIntent);
                            intent.putExtra("WALLET_PREV_BAL", walletPrevBalIntent);
                            intent.putExtra("WALLET_FUND_ADDED", walletFundAddedIntent);
                            intent.putExtra("WALLET_AMT_CHANGED", walletAmountChanged);
                            intent.putExtra("WALLET_BONUS_ADDED", walletBonusAdded + "");
                            startActivity(intent);

                        } catch (JSONException e) {
                            Log.e("DRB", e.toString());
                        }

                    }
                } else {
                    CustomProgressBar.hideProgressBar();
                    try {
                        JSONObject jsonObject = HelperMethods.getResponseObject(response, FundsConfirmation.this);
                        // The server's message is passed through formatMessageFromServer before it
                        // is compared with the two another-sale strings.
                        String message = DialogConstant.formatMessageFromServer(FundsConfirmation.this, jsonObject.getString("message"));
                        // When the server reports another sale already in progress, this sale is
                        // cancelled with a DELETE, and its saved id is dropped so that a retry
                        // opens a new sale.
                        if (message.equals(FundsConfirmation.this.getResources().getString(R.string.msg_another_sw_sale)) ||
                                message.equals(FundsConfirmation.this.getResources().getString(R.string.msg_another_sale))) {
                            dropCurrentSale();
                            callSalesDeleteApi();
                        }


                        // The error is reported through responseNotSuccessful in both cases, after
                        // any cancel has been queued.
                        HelperMethods.responseNotSuccessful(response.code(), jsonObject, FundsConfirmation.this);
                    } catch (Exception e) {
                        // A body with no message field throws here, which skips both the cancel
                        // check and responseNotSuccessful.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // A network failure keeps the saved sale, so the next confirm goes straight back
                // to the POST.
                DialogConstant.showErrorMessageHTTP(FundsConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Cancels the sale in strSalesId with the same body the POST sends; callers must leave
     * strSalesId set, as dropCurrentSale does. Neither the reply nor a failure is shown to the
     * user.
     */
    private void callSalesDeleteApi() {

        String url = getResources().getString(R.string.site_watch_api_environment) + "/sale";
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> saleRequest = new HashMap<>();

        saleRequest.put("Id", Long.valueOf(strSalesId));

        if (!comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
            HashMap<String, Object> tenderData = new HashMap<>();

            strCardNumber = cardDetail.get("AcctNum");
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");

            tenderData.put("TenderType", "Credit");
            tenderData.put("AcctNum", Long.valueOf(strCardNumber));
            tenderData.put("Exp", Integer.valueOf(strMonth + strYear));
            tenderData.put("Cvv", strCvv);

            saleRequest.put("TenderData", tenderData);
        }else{
            HashMap<String, Object> tenderData = new HashMap<>();
            tenderData.put("TenderType", "IBTender");
            saleRequest.put("TenderData", tenderData);
        }

        params.put("SaleRequest", saleRequest);


        EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(FundsConfirmation.this, "DELETE", url, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiService.cancelPassPlan(params);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs both the request code and its matching result code, so an edit that
        // returns another result changes nothing; both branches write to views bound in initViews.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQ_CODE_FOR_EDIT_CARD && resultCode == Constants.RES_CODE_FOR_EDIT_CARD) {
            if (data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null) {
                HelperMethods.closeKeyBoard(this);
                // The returned map replaces cardDetail without dropping the pending sale, since
                // the PUT carries no card data and the POST rereads the card from this map.
                cardDetail = (HashMap<String, String>) data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
                strCardNumber = cardDetail.get("AcctNum");
                textViewCCCardNumber.setText(strCardNumber);
                textViewCCCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                textViewExpiryDate.setText(strMonth + "/" + strYear);
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");
                textViewZipCodeCard.setText(strZip);
            }
        } else if(requestCode==Constants.REQ_CODE_FOR_EDIT_PLAN && resultCode == Constants.RES_CODE_FOR_EDIT_PLAN){
            // The new plan replaces planModel, whose slot number and amount the next PUT sends.
            planModel = data.getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            // the unpaid sale holds the previous amount, so the next confirm opens a new one
            dropCurrentSale();
            textFundsValue.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
        }
    }
}
