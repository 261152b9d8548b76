/*
 * Runs the confirmation step of buying a vacuum-time plan: it shows the chosen plan, the
 * customer's stored details and the card passed in, then creates and pays a sale through the site
 * web API. On open it reads customer keys from DRBPreference, fetches the customer record, writes
 * its fields back to preference and shows them through setData. Confirm runs validateFields, then
 * callSalesPutApi, which creates the sale with a PUT to /sale and stores its id and prepaid code.
 * callSalesPostApi then pays that sale with a POST to the same URL. If a PUT succeeded but its
 * payment did not, the next confirm pays the stored sale instead of creating another. Edits to the
 * plan, card or personal details open other activities whose results come back through
 * onActivityResult; after payment the sale is written to a Cognito sync dataset and VacuumSuccess
 * is started.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is also the RefreshPage listener handed to DataSynchronization after a payment, so
 * its two callback methods receive the result of the Cognito sync.
 */
public class VacuumTimeConfirmation extends AppCompatActivity implements DataSynchronization.RefreshPage {
    private Toolbar toolBar;
    /**
     * The toolbar home and back buttons and the three edit buttons all share
     * listenersForTheScreen, which tells them apart by view id.
     */
    private ImageView moveToHome, moveBack, editVacuumTime, editPersonalDetail, editCreditCard;
    private TextView vacuumTimePlanName, vacuumTimeAmount;
    /**
     * Personal-detail views are filled only by setData, after the customer record is fetched; the
     * card views are filled from cardDetail.
     */
    private TextView textViewName, textViewAddress, textViewPhoneNumber, textViewEmail, textViewCountry, textViewState, textViewCity,
            textViewZipCode, textViewCreditCardNumber, textViewExpiryDate, textViewZipCodeCard;
    private TextView buttonConfirm;

    //These variables are used to fetch and update card details
    private HashMap<String, String> cardDetail;
    private CardView creditCardLayout;
    /**
     * Card values mirror cardDetail: they are read on startup, after a card edit result and again
     * in callSalesPostApi, and they are passed back to the card editor. strZip and strCvv stay
     * null until cardDetail is read.
     */
    private String strCardNumber = "", strMonth = "", strYear = "", strZip, strCvv;
    /**
     * strCustomerId is copied from customerID once in onCreate and sent as the customer id in the
     * sale PUT; strSalesId holds the id of the sale to pay, taken from a PUT response or from
     * preference.
     */
    private String strCustomerId = "", strSalesId;
    /**
     * The plan being bought comes from the intent and is replaced by a plan-edit result. It
     * supplies the sale item, the title and amount shown, the data for the success screen and the
     * Cognito record.
     */
    private PlanModel planModel;
    /**
     * comingFor selects the validation branch and the tender type. codeAfterPutSales is the
     * prepaid code from the sale PUT: it is sent with the next PUT, saved with the pending sale
     * and passed to the success screen. The customer fields mirror preference values read by
     * getCustomerPreference.
     */
    private String comingFor = "", codeAfterPutSales = "", customerID = "", customerCode = "", customerLastName = "", customerCreationType = "";

    /**
     * Log tag used for caught exceptions and for the sync callbacks.
     */
    private String TAG = "DRB";

    /**
     * Wrapping the base context with ViewPump lets its inflation interceptors act on the views
     * this activity inflates; this has to happen before any layout is inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vacuum_time_confirmation);
        // Preferences are read first because strCustomerId is copied from customerID, and
        // callGetCustomerInfo builds its URL from the code, last name and creation type.
        getCustomerPreference();
        strCustomerId = customerID;
        // a sale left unpaid by an earlier purchase is not this purchase's sale
        clearCurrentSalesInfo();
        // Views must be bound before getValuesFromIntent writes the plan and card into them.
        initViews();
        getValuesFromIntent();
        // The customer record is fetched only when online. Offline, a dialog is shown and the
        // personal-detail views stay empty until a later fetch.
        if(CheckInternet.isInternetOn(VacuumTimeConfirmation.this)){
            callGetCustomerInfo();
        } else {
            DialogConstant.showInternetNotWorking(VacuumTimeConfirmation.this);
        }
    }

    /**
     * Here we will fetch the customer id, code, last name and creation type
     * from preference
     */
    private void getCustomerPreference(){
        // Re-run after a personal-detail edit, so that a changed code or last name is used in the
        // next customer fetch.
        customerID = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }

    /**
     * we will fetch the intent values in this method
     */
    public void getValuesFromIntent(){
        // The intent is expected to carry a PLAN_DETAIL parcelable and a CARD_DETAIL map; both
        // values are read and used directly.
        if(getIntent() != null){
            // Any non-null COMING_FOR extra, whatever its value, sets comingFor to the
            // ADD_VACUUM_TIME key; without the extra, comingFor stays empty. This value is
            // forwarded to UpdateVacuumTime and stored as plan_type after payment.
            if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null){
                comingFor = IntentKeys.ADD_VACUUM_TIME.getKey();
            }
            planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            // The title is parsed as HTML, so markup in it is rendered rather than shown as text.
            // The amount is shown as a dollar sign followed by the HelperMethods.formatPrice text.
            vacuumTimePlanName.setText(Html.fromHtml(planModel.getTitle()));
            vacuumTimeAmount.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
            // The card map uses the keys AcctNum, Month, Year, ZipCode and Cvv; the card-edit
            // click writes the same keys and callSalesPostApi reads them before payment.
            cardDetail = (HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
            /**
             * card details
             */
            strCardNumber = cardDetail.get("AcctNum");
            // Only the masked number is shown; the full number stays in strCardNumber for the
            // editor and for payment.
            textViewCreditCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            // Expiry is shown as month/year exactly as stored; for example, Month "07" and Year
            // "26" display as 07/26.
            textViewExpiryDate.setText(strMonth + "/" + strYear);
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            textViewZipCodeCard.setText(strZip);
        }
    }

    /**
     * initializing views and condition related to views
     */
    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        // The home and back icons are looked up inside the toolbar rather than in the whole
        // activity view.
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        /**
         * Text views for showing plan detail
         */
        vacuumTimePlanName = (TextView) findViewById(R.id.vacuum_time_plan_name);
        vacuumTimeAmount = (TextView) findViewById(R.id.vacuum_time_amount);
        /**
         * Text views for showing personal detail
         */
        textViewName = (TextView) findViewById(R.id.text_view_name);
        textViewAddress = (TextView) findViewById(R.id.text_view_address);
        textViewPhoneNumber = (TextView) findViewById(R.id.text_view_phone_number);
        textViewEmail = (TextView) findViewById(R.id.text_view_email);
        textViewCountry = (TextView) findViewById(R.id.text_view_country);
        textViewState = (TextView) findViewById(R.id.text_view_state);
        textViewCity = (TextView) findViewById(R.id.text_view_city);
        textViewZipCode = (TextView) findViewById(R.id.text_view_zip_code);
        /**
         * Text views for showing credit card detail
         */
        creditCardLayout = (CardView) findViewById(R.id.credit_card_layout);
        textViewCreditCardNumber = (TextView) findViewById(R.id.text_view_cc_card_number);
        textViewExpiryDate = (TextView) findViewById(R.id.text_view_expiry_date);
        textViewZipCodeCard = (TextView) findViewById(R.id.text_view_zip_code_card);
        /**
         * Image views
         */
        editVacuumTime = (ImageView) findViewById(R.id.edit_vacuum_time);
        editVacuumTime.setOnClickListener(listenersForTheScreen);
        editPersonalDetail = (ImageView) findViewById(R.id.edit_personal_detail);
        editPersonalDetail.setOnClickListener(listenersForTheScreen);
        editCreditCard = (ImageView) findViewById(R.id.edit_credit_card);
        editCreditCard.setOnClickListener(listenersForTheScreen);
        /**
         * Buttons
         */
        buttonConfirm = (TextView) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(listenersForTheScreen);
    }

    /**
     * Clicks Listeners
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            // Edit clicks open other activities for a result, which onActivityResult handles by
            // matching request code; the confirm click goes through validateFields.
            switch (v.getId()){
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(VacuumTimeConfirmation.this);
                    break;
                case R.id.image_view_back:
                    // Back only finishes the activity. A pending sale stays in preference, but
                    // onCreate clears it the next time this screen opens.
                    finish();
                    break;
                case R.id.edit_vacuum_time:
                    // The plan editor gets the current comingFor and plan. A
                    // RES_CODE_FOR_EDIT_PLAN result replaces the plan and drops the pending sale.
                    intent = new Intent(VacuumTimeConfirmation.this, UpdateVacuumTime.class);
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                    intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                    startActivityForResult(intent, Constants.REQ_CODE_FOR_EDIT_PLAN);
                    break;
                case R.id.edit_personal_detail:
                    // A successful update triggers a fresh preference read and customer fetch, so
                    // the details shown reflect the edit.
                    intent = new Intent(VacuumTimeConfirmation.this, MyInfoUpdateActivity.class);
                    startActivityForResult(intent, Constants.REQ_CODE_FOR_EDIT_MY_INFO);
                    break;
                case R.id.edit_credit_card:
                    intent = new Intent(VacuumTimeConfirmation.this, EditEnteredCardDetails.class);
                    // A new map is built from the current fields, so the editor starts with the
                    // values on screen, CVV included. The cardDetail field is replaced only when
                    // an edited map comes back.
                    HashMap<String, String> cardDetail = new HashMap<>();
                    cardDetail.put("AcctNum", strCardNumber);
                    cardDetail.put("Month", strMonth);
                    cardDetail.put("Year", strYear);
                    cardDetail.put("Cvv", strCvv);
                    cardDetail.put("ZipCode", strZip);
                    intent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                    startActivityForResult(intent, Constants.REQ_CODE_FOR_EDIT_CARD);
                    break;
                case R.id.button_confirm:
                    validateFields();
                    break;
            }
        }
    };

    /**
     * validating the fields according to the requirements
     */
    private void validateFields() {
        // CLUB_PLAN_ZERO pays with IBTender in callSalesPostApi, so no card view is checked before
        // the sale calls.
        if(comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())){
            // no validation needed
            if(CheckInternet.isInternetOn(VacuumTimeConfirmation.this)){
                callSalesPutApi();
            } else {
                DialogConstant.showInternetNotWorking(VacuumTimeConfirmation.this);
            }
        } else if(comingFor.equals(IntentKeys.CLUB_PLAN.getKey())){
            // For CLUB_PLAN, each card view (number, expiry, card zip) must be neither empty nor
            // the blank_hyphen placeholder. The first one that fails shows the same card-details
            // message, and nothing is sent.
            if(!textViewCreditCardNumber.getText().toString().equals("") && !textViewCreditCardNumber.getText().toString().equals(getResources().getString(R.string.blank_hyphen))){
                if(!textViewExpiryDate.getText().toString().equals("") && !textViewExpiryDate.getText().toString().equals(getResources().getString(R.string.blank_hyphen))){
                    if(!textViewZipCodeCard.getText().toString().equals("") && !textViewZipCodeCard.getText().toString().equals(getResources().getString(R.string.blank_hyphen))){
                        if(CheckInternet.isInternetOn(VacuumTimeConfirmation.this)){
                            callSalesPutApi();
                        } else {
                            DialogConstant.showInternetNotWorking(VacuumTimeConfirmation.this);
                        }
                    } else {
                        DialogConstant.showValidationMessage(VacuumTimeConfirmation.this, getResources().getString(R.string.val_cc_enter_card_details), false);
                    }
                } else {
                    DialogConstant.showValidationMessage(VacuumTimeConfirmation.this, getResources().getString(R.string.val_cc_enter_card_details), false);
                }
            } else {
                DialogConstant.showValidationMessage(VacuumTimeConfirmation.this, getResources().getString(R.string.val_cc_enter_card_details), false);
            }
        } else {
            // Any other comingFor, including the empty default, goes to the sale calls without
            // checking the card views; callSalesPostApi then pays by credit card.
            if(CheckInternet.isInternetOn(VacuumTimeConfirmation.this)){
                callSalesPutApi();
            } else {
                DialogConstant.showInternetNotWorking(VacuumTimeConfirmation.this);
            }
        }




    }

    /**
     * Here we will call get customer details api
     */
    private void callGetCustomerInfo(){
        // The progress bar shown here is hidden on transport failure, on an error response, and
        // just before a 200 body is parsed.
        CustomProgressBar.showProgressBar(VacuumTimeConfirmation.this, false);
        String url = null;
        try {
            // A permanent customer is looked up by the encoded code alone; any other creation type
            // uses the code plus the encoded last name. Each path part is URL-encoded as UTF-8, so
            // reserved characters such as '/' are escaped.
            if(customerCreationType.equals("CREATION_TYPE_PERMANENT")){
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
            } else {
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(customerCode, "UTF-8") + "/" + URLEncoder.encode(HelperMethods.encodeLastName(customerLastName), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            CustomProgressBar.hideProgressBar();
        }
        // The factory receives the HTTP method and the full URL. The same creation-type test then
        // picks the matching endpoint method and its arguments.
        EndPointInterfaceDRB endPointInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(VacuumTimeConfirmation.this, "GET", url, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> responseBodyCall = null;
        if(customerCreationType.equals("CREATION_TYPE_PERMANENT")){
            responseBodyCall = endPointInterfaceDRB.getPermanentCustomerInfo(customerCode);
        } else {
            responseBodyCall = endPointInterfaceDRB.getCustomerInfo(customerCode, customerLastName);
        }
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful response whose code is exactly 200 is parsed, and the customer
                // object is expected under the Customer key.
                if(response.isSuccessful()){
                    if(response.code() == 200){
                        try {
                            CustomProgressBar.hideProgressBar();
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            if(jsonObject.has("Customer")){
                                jsonObject = jsonObject.getJSONObject("Customer");
                                // Each field present in the record overwrites its preference
                                // value. A field missing from the record keeps whatever was stored
                                // earlier, except MI and ADDRESS2.
                                if(jsonObject.has(PreferenceKeys.CODE.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.CODE, jsonObject.optString(PreferenceKeys.CODE.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.CUSTOMER_ID.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.CUSTOMER_ID, jsonObject.optString(PreferenceKeys.CUSTOMER_ID.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.FIRST_NAME.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.FIRST_NAME, jsonObject.optString(PreferenceKeys.FIRST_NAME.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.LAST_NAME.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.LAST_NAME, jsonObject.optString(PreferenceKeys.LAST_NAME.getKey()));
                                    // The last name is also stored under CUSTOMER_LAST_NAME, which
                                    // getCustomerPreference reads for the next lookup and which
                                    // goes into the Cognito record.
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME, jsonObject.optString(PreferenceKeys.LAST_NAME.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.MI.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.MI, jsonObject.optString(PreferenceKeys.MI.getKey()));
                                } else {
                                    // MI and ADDRESS2 are removed when absent, so setData shows no
                                    // middle initial or second address line left over from an
                                    // earlier record.
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).removeValue(PreferenceKeys.MI);
                                }
                                if(jsonObject.has(PreferenceKeys.EMAIL.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.EMAIL, jsonObject.optString(PreferenceKeys.EMAIL.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.PRIMARY_PHONE.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.PRIMARY_PHONE, jsonObject.optString(PreferenceKeys.PRIMARY_PHONE.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.ADDRESS1.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.ADDRESS1, jsonObject.optString(PreferenceKeys.ADDRESS1.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.ADDRESS2.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.ADDRESS2, jsonObject.optString(PreferenceKeys.ADDRESS2.getKey()));
                                } else {
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).removeValue(PreferenceKeys.ADDRESS2);
                                }
                                if(jsonObject.has(PreferenceKeys.STATE.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.STATE, jsonObject.optString(PreferenceKeys.STATE.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.CITY.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.CITY, jsonObject.optString(PreferenceKeys.CITY.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.ZIP_EXT.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.ZIP_EXT, jsonObject.optString(PreferenceKeys.ZIP_EXT.getKey()));
                                }
                                if(jsonObject.has(PreferenceKeys.DO_NOT_MAIL.getKey())){
                                    DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.DO_NOT_MAIL, jsonObject.optString(PreferenceKeys.DO_NOT_MAIL.getKey()));
                                }
                                // setData reads back from preference rather than from this JSON,
                                // so values stored by earlier writes also show, such as COUNTRY,
                                // which this response never writes.
                                setData();
                            }
                        } catch (JSONException e) {
                            // A malformed body is only printed; the progress bar was already
                            // hidden before parsing began.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Error responses hide the progress bar and go to
                    // HelperMethods.responseNotSuccessful; any exception it throws is only
                    // printed.
                    if(!response.isSuccessful()){
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, VacuumTimeConfirmation.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network or conversion failure hides the progress bar and shows the generic
                // HTTP failure dialog.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(VacuumTimeConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * after success of get customer Call
     * it will set the details
     */
    private void setData(){
        DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.CODE);
        DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.CUSTOMER_ID);
        // The name is built with or without the middle initial: first "A", MI "B" and last "C"
        // give "A B C", while an empty MI gives "A C".
        String firstName = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.FIRST_NAME);
        String lastName = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.LAST_NAME);
        String mi = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.MI);
        if(!mi.equals("")){
            textViewName.setText(firstName + " " + mi + " " + lastName);
        } else {
            textViewName.setText(firstName + " " + lastName);
        }
        String email = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.EMAIL);
        textViewEmail.setText(email);
        String primaryPhone = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.PRIMARY_PHONE);
        // The phone is shown through HelperMethods.maskPhoneNumber, not as stored.
        textViewPhoneNumber.setText(HelperMethods.maskPhoneNumber(primaryPhone));
        String address1 = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.ADDRESS1);
        String address2 = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.ADDRESS2);
        // An empty second line shows address1 alone; otherwise the two lines are joined with ", ",
        // so "X" and "Y" show as "X, Y".
        if(address2.equals("")){
            textViewAddress.setText(address1);
        } else {
            textViewAddress.setText(address1 + ", " + address2);
        }
        String country = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.COUNTRY);
        textViewCountry.setText(country);
        String state = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.STATE);
        textViewState.setText(state);
        String city = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.CITY);
        textViewCity.setText(city);
        String zipCode = DRBPreference.getInstance(VacuumTimeConfirmation.this).getValue(PreferenceKeys.ZIP_EXT);
        // The ZIP_EXT value is what the personal zip code view shows.
        textViewZipCode.setText(zipCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs both the matching request code and the editor's own result code; any
        // other result, including a cancel, changes nothing.
        if(requestCode == Constants.REQ_CODE_FOR_EDIT_CARD && resultCode == Constants.RES_CODE_FOR_EDIT_CARD) {
            // The card editor must return an intent with this result code; a returned intent
            // without the CARD_DETAIL extra is ignored.
            if(data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null){
                HelperMethods.closeKeyBoard(VacuumTimeConfirmation.this);
                // The returned map replaces cardDetail, which callSalesPostApi reads at payment
                // time, and the number is shown masked as it is at startup.
                cardDetail = (HashMap<String, String>) data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
                strCardNumber = cardDetail.get("AcctNum");
                textViewCreditCardNumber.setText(strCardNumber);
                textViewCreditCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                textViewExpiryDate.setText(strMonth + "/" + strYear);
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");
                textViewZipCodeCard.setText(strZip);
            }
        } else if(requestCode == Constants.REQ_CODE_FOR_EDIT_PLAN && resultCode == Constants.RES_CODE_FOR_EDIT_PLAN) {
            // The updated plan replaces the one shown and sold. Its title and amount are shown the
            // same way as at startup. A sale created for the earlier plan is no longer the one to pay,
            // nor is the prepaid code that it was given.
            planModel = data.getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            clearCurrentSalesInfo();
            codeAfterPutSales = "";
            vacuumTimePlanName.setText(Html.fromHtml(planModel.getTitle()));
            vacuumTimeAmount.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
        } else if(requestCode == Constants.REQ_CODE_FOR_EDIT_MY_INFO && resultCode == Constants.RES_CODE_FOR_UPDATE_MY_INFO) { // my info updated is success from activity
            // After a personal-detail update the preference keys are re-read before the fetch, so
            // a changed code or last name builds the new URL.
            if(CheckInternet.isInternetOn(VacuumTimeConfirmation.this)){
                getCustomerPreference();
                callGetCustomerInfo();
            } else {
                DialogConstant.showInternetNotWorking(VacuumTimeConfirmation.this);
            }
        }
    }

    /**
     * creates the sale, or reuses a pending sale stored in preference,
     * and then continues with the sales post call
     */
    private void callSalesPutApi(){
        // A stored SALES_ID means an earlier PUT on this screen succeeded but its POST did not. In
        // that case the PUT is skipped and the saved id and prepaid code are paid. The stored values
        // are cleared when the screen opens, after a POST returns 200, when the plan is changed or
        // when the created sale cannot be read.
        if (hasCurrentSalesInfo()) {
            // This path shows no progress bar before the POST; callSalesPostApi only hides one.
            loadCurrentSalesInfo();
            callSalesPostApi();
        }
        else {
            CustomProgressBar.showProgressBar(VacuumTimeConfirmation.this, false);

            // PUT and POST share the same /sale URL; only the HTTP method passed to the factory
            // tells them apart.
            String url = getResources().getString(R.string.site_watch_api_environment) + "/sale";
            HashMap<String, Object> rootParamsOfSalesPut = new HashMap<>();
            HashMap<String, Object> paramsOfCustomer = new HashMap<>();
            // strCustomerId must parse as an int. An empty or non-numeric id makes Integer.valueOf
            // throw NumberFormatException before any request is built, and nothing here catches
            // it.
            paramsOfCustomer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));
            HashMap<String, Object> saleObject = new HashMap<>();
            // Body shape: Customer holds the customer id under the CUSTOMER_ID key, and
            // SaleRequest.Items holds exactly one item with SlotNumber, Quantity 1, PrepaidCode
            // and Amount.
            ArrayList<HashMap<String, Object>> item = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> itemObject = new HashMap<>();
            // The plan's slot number must parse as an int, or Integer.valueOf throws here.
            itemObject.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
            itemObject.put("Quantity", 1);
            // The prepaid code goes out with the sale item. It is the field value at this moment,
            // which starts as "", is set by a previous PUT response or by loadCurrentSalesInfo, and is
            // "" again after a plan edit.
            itemObject.put("PrepaidCode", codeAfterPutSales);
            try {
                // Amount is sent as a double; for example, "12.50" becomes 12.5. If it does not
                // parse, the item goes out without an Amount and only a log entry records it.
                itemObject.put("Amount", Double.valueOf(planModel.getAmount()));
            }catch (Exception e){
                Log.e(TAG, e.toString());
            }
            item.add(itemObject);
            saleObject.put("Items", item);
            rootParamsOfSalesPut.put("Customer", paramsOfCustomer);
            rootParamsOfSalesPut.put("SaleRequest", saleObject);

            EndPointInterfaceDRB endPointInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(VacuumTimeConfirmation.this, "PUT", url, null).create(EndPointInterfaceDRB.class);
            Call<ResponseBody> responseBodyCall = endPointInterfaceDRB.salesPut(rootParamsOfSalesPut);
            responseBodyCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // An error response ends the flow without storing a sale; only a 200 goes on
                    // to parse the body.
                    if(!response.isSuccessful()){
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, VacuumTimeConfirmation.this);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        return;
                    } else if(response.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            if(jsonObject.has("Sale")){
                                jsonObject = jsonObject.getJSONObject("Sale");
                                // getString throws if Id is missing, which sends control to the
                                // catch below.
                                strSalesId = jsonObject.getString("Id");
                                DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.SALES_ID, strSalesId);
                                JSONArray jsonArray;
                                // Without SalePrepaids, codeAfterPutSales keeps its previous
                                // value, which is "" on the first PUT after opening or after a
                                // plan edit.
                                if(jsonObject.has("SalePrepaids")){
                                    jsonArray = jsonObject.getJSONArray("SalePrepaids");
                                    // Only the first prepaid entry is read. An empty SalePrepaids
                                    // array makes getJSONObject(0) throw JSONException, which is
                                    // caught below and shown as an error.
                                    jsonObject = jsonArray.getJSONObject(0);
                                    if(jsonObject.has("Code")){
                                        codeAfterPutSales = jsonObject.getString("Code");
                                    }
                                }
                                // Saving the id and code together lets a later confirm skip the
                                // PUT and pay this sale if the POST below does not succeed.
                                saveCurrentSalesInfo();
                                callSalesPostApi();
                            } else {
                                // A 200 body without a Sale object stops here after hiding the
                                // progress bar, with no dialog.
                                CustomProgressBar.hideProgressBar();
                            }
                        } catch (JSONException e) {
                            // A sale id saved above without its prepaid code is not paid on the next confirm.
                            clearCurrentSalesInfo();
                            CustomProgressBar.hideProgressBar();
                            DialogConstant.showErrorMessageHTTP(VacuumTimeConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
                            Log.e(TAG, e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A transport failure leaves no stored sale from this PUT, so the next confirm
                    // sends a new PUT.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(VacuumTimeConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        }
    }

    /**
     * this api is subsequent call of
     * salesPutApi, it pays the sale
     * with credit card, or with IBTender for club plan zero
     */
    private void callSalesPostApi(){
        String url = getResources().getString(R.string.site_watch_api_environment) + "/sale";
        HashMap<String, Object> rootParamsOfSalesPost = new HashMap<>();
        HashMap<String, Object> params = new HashMap<>();
        // strSalesId must be numeric because it is sent as a long; for example, "123456" becomes
        // 123456.
        params.put("Id", Long.valueOf(strSalesId));
        // CLUB_PLAN_ZERO pays with an IBTender and no card data; every other comingFor pays by
        // credit card from cardDetail.
        if(comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())){
            HashMap<String, Object> saleObject = new HashMap<>();
            saleObject.put("TenderType", "IBTender");
            params.put("TenderData", saleObject);
        } else {
            HashMap<String, Object> cardObject = new HashMap<>();
            // Card values are re-read from cardDetail, the map last set from the intent or from
            // the card editor, so payment uses the latest edit.
            strCardNumber = cardDetail.get("AcctNum");
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            cardObject.put("TenderType", "Credit");
            // AcctNum is sent as a long, which holds up to 19 digits, so a 16-digit number fits.
            // Any non-digit, such as a space, makes Long.valueOf throw.
            cardObject.put("AcctNum", Long.valueOf(strCardNumber));
            // Exp joins month and year before parsing, so a leading zero is lost: Month "07" and
            // Year "26" give "0726", sent as 726. The CVV stays a string, so its leading zeros
            // survive.
            cardObject.put("Exp", Integer.valueOf(strMonth + strYear));
            cardObject.put("Cvv", strCvv);
            params.put("TenderData", cardObject);
        }
        rootParamsOfSalesPost.put("SaleRequest", params);

        EndPointInterfaceDRB endPointInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(VacuumTimeConfirmation.this, "POST", url, null).create(EndPointInterfaceDRB.class);
        // The POST reuses the progress bar shown before the PUT, or runs with none when a stored
        // sale is paid; the outcomes below hide it.
        Call<ResponseBody> responseBodyCall = endPointInterfaceDRB.salesPost(rootParamsOfSalesPost);
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(!response.isSuccessful()){
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, VacuumTimeConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else if(response.code() == 200) {
                    // The pending sale is dropped here, on a 200 from the payment call (and see
                    // clearCurrentSalesInfo). Any failed or non-200 POST leaves it stored for the next attempt.
                    clearCurrentSalesInfo();
                    DRBPreference.getInstance(VacuumTimeConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
                    try {
                        JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                        if(jsonObject.has("Sale")){
                            jsonObject = jsonObject.getJSONObject("Sale");
                            // strSalesId is overwritten with the Id from the payment response, and
                            // that Id keys the Cognito record below.
                            strSalesId = jsonObject.getString("Id");
                            //code here to sync data to cognito
                            try {
                                // The record holds the plan, sale id, prepaid code, customer keys
                                // and comingFor as plan_type; plan_exp and wash_credit are stored
                                // empty.
                                JSONObject salesJson = new JSONObject();
                                salesJson.put("plan_name", planModel.getTitle());
                                salesJson.put("plan_description", planModel.getDescription());
                                salesJson.put("plan_exp", "");
                                salesJson.put("wash_credit", "");
                                salesJson.put("sales_id", strSalesId);
                                salesJson.put("prepaid_code", codeAfterPutSales);
                                salesJson.put("customer_id", customerID);
                                salesJson.put("customer_code", customerCode);
                                salesJson.put("customer_last_name", customerLastName);
                                salesJson.put("plan_type", comingFor);
                                salesJson.put("sale_type", "vacuum");
                                salesJson.put("sale_price", planModel.getAmount());
                                salesJson.put("plan_status", "PLAN_STATUS_ACTIVE");
                                salesJson.put("slot_number", planModel.getSlotNumber());
                                // The record is put into the VACUUM dataset keyed by sale id, so a
                                // repeated sale id replaces the earlier record.
                                // DataSynchronization is given this activity, whose callbacks
                                // receive the sync result.
                                Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.VACUUM.getKey());
                                dataset.put(strSalesId, salesJson.toString());
                                new DataSynchronization(VacuumTimeConfirmation.this, dataset);
                            }catch (Exception e){
                                // Sync errors are only logged, so a paid sale still reaches the
                                // success screen.
                                Log.e(TAG, e.toString());
                            }
                            CustomProgressBar.hideProgressBar();
                            // The success screen gets the prepaid code under SELECTED, along with
                            // the plan. This activity is not finished, so going back returns here
                            // with no pending sale stored.
                            Intent intent = new Intent(VacuumTimeConfirmation.this, VacuumSuccess.class);
                            intent.putExtra(IntentKeys.SELECTED.getKey(), codeAfterPutSales);
                            intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                            startActivity(intent);
                        } else {
                            // A 200 without a Sale object only hides the progress bar; the pending
                            // sale has already been cleared above.
                            CustomProgressBar.hideProgressBar();
                        }
                    } catch (JSONException e) {
                        // A payment response that fails to parse hides the progress bar without an
                        // error dialog, and the sale is already cleared from preference.
                        CustomProgressBar.hideProgressBar();
                        Log.e(TAG, e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure during payment keeps the stored sale, so the next confirm
                // repeats only the POST.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(VacuumTimeConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * A sync success is only logged; the screen is not refreshed.
     */
    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> newRecords) {
        Log.e(TAG, "success");
    }

    /**
     * Sync failures are only logged, since by then the success screen has already been started.
     */
    @Override
    public void failure(DataStorageException dse) {
        Log.e(TAG, dse.toString());
    }

    /**
     * Stores the pending sale id and its prepaid code together, so that loadCurrentSalesInfo can
     * restore both.
     */
    private void saveCurrentSalesInfo() {
        DRBPreference.getInstance(this).addValue(PreferenceKeys.SALES_ID, strSalesId);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.VACUUM_CODE, codeAfterPutSales);
    }

    /**
     * A null or empty SALES_ID means no pending sale. Any other value makes callSalesPutApi skip
     * the PUT, whether or not VACUUM_CODE is set.
     */
    private boolean hasCurrentSalesInfo() {
        String currentSalesId = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);
        if (currentSalesId == null || currentSalesId.isEmpty())
            return false;

        return  true;
    }

    /**
     * Restores the pair saved by saveCurrentSalesInfo into the fields that callSalesPostApi and
     * the Cognito record read.
     */
    private void loadCurrentSalesInfo() {
        strSalesId = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);
        codeAfterPutSales = DRBPreference.getInstance(this).getValue(PreferenceKeys.VACUUM_CODE);
    }

    /**
     * Called when the screen opens, after a payment returns 200, when the plan is changed or when
     * the created sale cannot be read, so that the next confirm creates a new sale.
     */
    private void clearCurrentSalesInfo() {
        // Both keys are removed together, which keeps the stored id and prepaid code in step.
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.VACUUM_CODE);
    }

}
