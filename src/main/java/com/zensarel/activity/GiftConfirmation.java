/*
 * Runs the confirmation step of buying a gift plan. It shows the plan, the card (masked number,
 * expiry, zip) and the recipient that arrive in the launching intent, and lets the user change
 * each one through a child activity whose result replaces the values held here. Confirming runs a
 * two-call sale: a PUT opens a sale holding the plan as its item, then a POST completes it with
 * the card as tender. The open sale id is kept in preferences between attempts. A completed sale
 * opens GiftSuccess with all the gift data and the first prepaid code from the response.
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

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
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

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields are filled from the intent in onCreate and replaced in onActivityResult. The sale calls
 * read them only when confirm is pressed, so any edit made before confirming is what gets sent.
 */
public class GiftConfirmation extends AppCompatActivity {

    private TextView textViewChangeTo;
    private TextView textViewRecipientName;
    private TextView textViewRecipientMessage;
    private TextView headerTitle;
    /**
     * Card map keyed AcctNum, Month, Year, ZipCode and Cvv. The POST rebuilds its tender from this
     * map, not from the string copies below.
     */
    private HashMap<String, String> cardDetail = null;
    private ImageView moveBack;
    private ImageView moveToHome;
    private String strRecipientName;
    private String strRecipientEmail;
    private String strRecipientPhone;
    private String strRecipientMessage;
    private String strSelected;
    private ImageView editGiftDetail;
    private ImageView editRecipientDetail;
    private Toolbar toolBar;
    private TextView textViewGiftAmount;
    private TextView textViewGiftName;
    private TextView textViewCreditCardNumber;
    private TextView textViewExpiryDate;
    private TextView textViewZipCodeCard;
    private TextView border;
    private TextView buttonConfirm;
    private ImageView editCreditCard;
    private ImageView image_email_phone;
    private TextView textViewRecipientPhoneEmail;
    /**
     * Copies of the cardDetail entries, refreshed whenever the map is replaced. The edit-card
     * launch builds its outgoing map from these copies.
     */
    private String strCardNumber = "";
    private String strZip = "";
    private String strMonth = "";
    private String strYear = "";
    private String strCvv = "";
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";
    private String customerCreationType = "";
    /**
     * Copy of the stored customer id taken in onCreate. The PUT parses it with Integer.valueOf, so
     * it must hold a decimal integer or a NumberFormatException is thrown before any request is
     * sent.
     */
    private String strCustomerId;
    /**
     * Id of the sale being completed. It is set from the PUT response or from the stored SALES_ID,
     * and overwritten with the id in the POST response.
     */
    private String strSalesId;
    private PlanModel planModel;
    /**
     * Passed to EditSelectedPlan and GiftSuccess, and checked by the POST to decide whether a card
     * tender is sent. In this class it is only ever assigned the GIFT key.
     */
    private String comingFor;


    @Override
    protected void attachBaseContext(Context base) {
        // ViewPump wraps the base context so that every view inflated by this activity passes
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_confirmation);
        // The preference read must come before the copy on the next line. Otherwise strCustomerId
        // would take the empty-string default of customerID.
        getCustomerPreference();
        strCustomerId = customerID;
        // a sale left unpaid by an earlier purchase is not this purchase's sale
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
        // Views must be bound before getValuesFromIntent, which writes straight into them.
        initViews();
        getValuesFromIntent();
    }

    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }


    /**
     * Binds the toolbar and body views. All clickable views share listenersForTheScreen, which
     * dispatches on the view id.
     */
    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        headerTitle = toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_gift_confirmation));
        border = toolBar.findViewById(R.id.border);
        textViewGiftAmount = findViewById(R.id.text_view_gift_amount);
        textViewGiftName = findViewById(R.id.text_view_gift_name);
        textViewRecipientName = findViewById(R.id.text_view_recipient_name);
        textViewRecipientMessage = findViewById(R.id.text_view_message);
        textViewChangeTo = findViewById(R.id.text_change_to);
        textViewRecipientPhoneEmail = findViewById(R.id.text_view_email_phone);
        textViewCreditCardNumber = findViewById(R.id.text_view_cc_card_number);
        textViewExpiryDate = findViewById(R.id.text_view_expiry_date);
        textViewZipCodeCard = findViewById(R.id.text_view_zip_code_card);
        buttonConfirm = findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(listenersForTheScreen);
        editGiftDetail = findViewById(R.id.edit_gift_detail);
        editGiftDetail.setOnClickListener(listenersForTheScreen);
        editCreditCard = findViewById(R.id.edit_credit_card);
        editCreditCard.setOnClickListener(listenersForTheScreen);
        editRecipientDetail = findViewById(R.id.edit_recipient_detail);
        editRecipientDetail.setOnClickListener(listenersForTheScreen);
        image_email_phone = findViewById(R.id.image_email_phone);
    }

    public void getValuesFromIntent() {
        if (getIntent() != null) {
            comingFor = IntentKeys.GIFT.getKey();
            // Requires extras holding a PlanModel under PLAN_DETAIL. Without them the next line
            // throws a NullPointerException.
            planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            textViewGiftAmount.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
            // The plan title is treated as HTML, so any markup in it is shown as styled text
            // rather than as raw tags.
            textViewGiftName.setText(Html.fromHtml(planModel.getTitle()));
            // The card extra must have been put as a HashMap of strings, or the cast fails. A
            // missing extra makes the next line throw.
            cardDetail = (HashMap<String, String>) (getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()));
            strCardNumber = cardDetail.get("AcctNum");
            textViewCreditCardNumber.setText(strCardNumber);
            // Only the masked form stays on screen. The full number is kept in strCardNumber for
            // the edit-card map and the tender.
            textViewCreditCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            // Shown as the raw strings joined by a slash, for example Month "07" and Year "27"
            // display as "07/27".
            textViewExpiryDate.setText(strMonth + "/" + strYear);
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            textViewZipCodeCard.setText(strZip);
            strRecipientName = getIntent().getStringExtra(IntentKeys.RECIPIENT_NAME.getKey());
            strRecipientPhone = getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey());
            strRecipientEmail = getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
            strRecipientMessage = getIntent().getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
            strSelected = getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey());
            // The intent must carry RECIPIENT_SELECTED, or equals throws. Any value other than
            // exactly "PHONE" shows the email, with its label and icon.
            if (strSelected.equals("PHONE")) {
                textViewChangeTo.setText(getResources().getString(R.string.recipient_mobile_confirmation));
                textViewRecipientPhoneEmail.setText(strRecipientPhone);
                image_email_phone.setImageResource(R.mipmap.my_info_phone);
            } else {
                image_email_phone.setImageResource(R.mipmap.my_info_email);
                textViewChangeTo.setText(getResources().getString(R.string.recipient_email_confirmation));
                textViewRecipientPhoneEmail.setText(strRecipientEmail);
            }
            textViewRecipientName.setText(strRecipientName);
            textViewRecipientMessage.setText(strRecipientMessage);
        }
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_home:
                    // The same ids are matched here as were registered in initViews. An id with no
                    // case does nothing.
                    ActivityUtils.getInstance().moveToMenuScreen(GiftConfirmation.this); // To Main Menu Page
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.edit_recipient_detail:
                    Intent recipeintIntent = new Intent(GiftConfirmation.this, RecipientDetail.class);
                    // Marks the launch as an edit so RecipientDetail receives the current values
                    // to prefill. The result comes back through onActivityResult under
                    // REQ_CODE_FOR_EDIT_RECIPIENT.
                    recipeintIntent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.EDIT_RECIPIENT_DETAIL.getKey());
                    recipeintIntent.putExtra(IntentKeys.RECIPIENT_NAME.getKey(), strRecipientName);
                    recipeintIntent.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(), strRecipientEmail);
                    recipeintIntent.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(), strRecipientPhone);
                    recipeintIntent.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(), strRecipientMessage);
                    recipeintIntent.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(), strSelected);
                    startActivityForResult(recipeintIntent, Constants.REQ_CODE_FOR_EDIT_RECIPIENT);
                    break;
                case R.id.edit_gift_detail:
                    // Editing the plan and the card both need connectivity first. Editing the
                    // recipient does not check it.
                    if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
                        Intent editPlanIntent = new Intent(GiftConfirmation.this, EditSelectedPlan.class);
                        editPlanIntent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                        editPlanIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                        startActivityForResult(editPlanIntent, Constants.REQ_CODE_FOR_EDIT_PLAN);
                    } else {
                        DialogConstant.showInternetNotWorking(GiftConfirmation.this);
                    }
                    break;
                case R.id.edit_credit_card:
                    if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
                        Intent creditCardIntent = new Intent(GiftConfirmation.this, EditEnteredCardDetails.class);
                        // Rebuilt from the string copies using the same five keys as the map
                        // received in the intent, so the editor gets the card as it currently
                        // stands here.
                        HashMap<String, String> cardMap = new HashMap<>();
                        cardMap.put("AcctNum", strCardNumber);
                        cardMap.put("Month", strMonth);
                        cardMap.put("Year", strYear);
                        cardMap.put("Cvv", strCvv);
                        cardMap.put("ZipCode", strZip);
                        creditCardIntent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardMap);
                        startActivityForResult(creditCardIntent, Constants.REQ_CODE_FOR_EDIT_CARD);
                    } else {
                        DialogConstant.showInternetNotWorking(GiftConfirmation.this);
                    }
                    break;
                case R.id.button_confirm:
                    if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
                        // Connectivity is checked here only for the first call. callSalesPostApi
                        // checks again because on the PUT path it runs later, from an asynchronous
                        // callback.
                        callSalesPutApi();
                    } else {
                        DialogConstant.showInternetNotWorking(GiftConfirmation.this);
                    }
                    break;
                case R.id.edit_personal_detail:
                    if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
                        Intent myDetailIntent = new Intent(GiftConfirmation.this, MyInfoUpdateActivity.class);
                        startActivity(myDetailIntent);
                    } else {
                        DialogConstant.showInternetNotWorking(GiftConfirmation.this);
                    }
                    break;
            }
        }
    };



    /**
     * Runs the sale in two calls: PUT opens a sale and returns its id, then POST completes it with
     * the card tender. A SALES_ID still stored from an earlier attempt on this screen, for this
     * plan, skips the PUT and completes that same sale.
     */
    private void callSalesPutApi() {
        String salesId = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);
        if (salesId == null || salesId.isEmpty()) {
            // The progress bar is shown only on the PUT path. Every ending of the PUT and POST
            // callbacks hides it.
            CustomProgressBar.showProgressBar(GiftConfirmation.this, false);
            StringBuilder url = new StringBuilder();
            // PUT and POST use the same URL, the base from a string resource plus "/sale". The
            // method string given to APIFactoryDRB is what sets them apart.
            url.append(getResources().getString(R.string.site_watch_api_environment)).append("/sale");
            HashMap<String, Object> params = new HashMap<>();
            HashMap<String, Object> customer = new HashMap<>();
            // The customer map is keyed by the CUSTOMER_ID preference key's string, not a literal.
            customer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));
            HashMap<String, Object> saleRequest = new HashMap<>();
            ArrayList<Object> itemsList = new ArrayList<>();
            HashMap<String, Object> items = new HashMap<>();
            // Body shape: Customer with the id, and SaleRequest holding an Items list of one
            // entry. SlotNumber and Amount come from the plan and must parse as an Integer and a
            // Double.
            items.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
            // Always one unit, so the sale total equals the plan amount, for example a plan amount
            // of "25.00" sends Amount 25.0.
            items.put("Quantity", 1);
            items.put("Amount", Double.valueOf(planModel.getAmount()));
            itemsList.add(items);
            saleRequest.put("Items", itemsList);
            params.put("Customer", customer);
            params.put("SaleRequest", saleRequest);

            APIFactoryDRB.getRetrofitClientDRB(GiftConfirmation.this, "PUT", url.toString(), null).create(EndPointInterfaceDRB.class)
                    .salesPut(params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // Only a 200 status is handled further. Other 2xx codes fall through this
                        // block without any further action.
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                if (jsonObject.has("Sale")) {
                                    JSONObject jsonSales = jsonObject.getJSONObject("Sale");
                                    strSalesId = jsonSales.getString("Id");
                                    // The id is saved before the POST starts. If the POST fails,
                                    // the next confirm completes this same sale instead of opening
                                    // another one.
                                    DRBPreference.getInstance(GiftConfirmation.this).addValue(PreferenceKeys.SALES_ID, strSalesId);
                                    callSalesPostApi();
                                } else {
                                    // A 200 body without a Sale object only hides the progress
                                    // bar. No message is shown and no id is stored.
                                    CustomProgressBar.hideProgressBar();
                                }
                            } catch (JSONException e) {
                                CustomProgressBar.hideProgressBar();
                                Log.e("DRB", e.toString());
                            }
                        }
                    } else {
                        CustomProgressBar.hideProgressBar();
                        try {
                            // Error reporting for non-2xx statuses is left to HelperMethods. Any
                            // exception it throws is only printed.
                            HelperMethods.responseNotSuccessful(response, GiftConfirmation.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport failures store no id, so the next confirm starts again with a PUT.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(GiftConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            // When a stored id is reused, the sale items sent by that earlier PUT stand. Editing the
            // plan drops the stored id, so an edited plan always gets a new sale.
            strSalesId = salesId;
            callSalesPostApi();
        }
    }

    private void callSalesPostApi() {
        if (CheckInternet.isInternetOn(this)) { // Checking Internet Connectivity
            StringBuilder url = new StringBuilder();
            url.append(getResources().getString(R.string.site_watch_api_environment)).append("/sale");
            HashMap<String, Object> params = new HashMap<>();
            HashMap<String, Object> saleRequest = new HashMap<>();
            // The id must be numeric text, whether it came from the PUT or from preferences, or
            // Long.valueOf throws.
            saleRequest.put("Id", Long.valueOf(strSalesId));
            // The card tender is left out only when comingFor equals the CLUB_PLAN_ZERO key. Here
            // comingFor holds GIFT's key, so that happens only if the two keys are equal.
            if (!comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                HashMap<String, Object> tenderData = new HashMap<>();
                // Re-read from cardDetail so the tender uses the map most recently returned by
                // EditEnteredCardDetails.
                strCardNumber = cardDetail.get("AcctNum");
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");
                tenderData.put("TenderType", "Credit");
                // The account number must be digits only, with no spaces or separators, and fit in
                // a long, or Long.valueOf throws.
                tenderData.put("AcctNum", Long.valueOf(strCardNumber));
                // Month and year are joined as text and then parsed, for example "07" and "27"
                // give "0727", which becomes the integer 727.
                tenderData.put("Exp", Integer.valueOf(strMonth + strYear));
                // The CVV is sent as a string, so leading zeros survive.
                tenderData.put("Cvv", strCvv);
                saleRequest.put("TenderData", tenderData);
            }
            params.put("SaleRequest", saleRequest);
            APIFactoryDRB.getRetrofitClientDRB(GiftConfirmation.this, "POST", url.toString(), null).create(EndPointInterfaceDRB.class)
                    .salesPost(params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            // The stored id is dropped on any 200, before the body is parsed. A
                            // completed sale is never sent again even if parsing fails below.
                            DRBPreference.getInstance(GiftConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
                            try {
                                // The progress bar is hidden before parsing, so the JSONException
                                // path below needs no hide of its own.
                                CustomProgressBar.hideProgressBar();
                                JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                if (jsonObject.has("Sale")) {
                                    JSONObject jsonSales = jsonObject.getJSONObject("Sale");
                                    // The id is replaced with the one in the POST response, which
                                    // is not used further here.
                                    strSalesId = jsonSales.getString("Id");
                                    String barcode = "";
                                    // An absent or empty SalePrepaids, or an entry without a code,
                                    // leaves barcode as the empty string passed to GiftSuccess.
                                    JSONArray salesPrepaid = jsonSales.optJSONArray("SalePrepaids");
                                    if (salesPrepaid != null && salesPrepaid.length() > 0) {
                                        JSONObject jsonObj = (JSONObject) salesPrepaid.get(0);
                                        if (jsonObj != null) {
                                            barcode = jsonObj.optString("Code");
                                        }
                                    }
                                    // GiftSuccess receives everything this screen shows, plus the
                                    // prepaid code. It is started on top of this activity.
                                    Intent successIntent = new Intent(GiftConfirmation.this, GiftSuccess.class);
                                    successIntent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                    successIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                                    successIntent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                                    successIntent.putExtra(IntentKeys.RECIPIENT_NAME.getKey(), strRecipientName);
                                    successIntent.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(), strRecipientPhone);
                                    successIntent.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(), strRecipientEmail);
                                    successIntent.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(), strRecipientMessage);
                                    successIntent.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(), strSelected);
                                    successIntent.putExtra(IntentKeys.BARCODE.getKey(), barcode);
                                    startActivity(successIntent);
                                } else {
                                    CustomProgressBar.hideProgressBar();
                                }
                            } catch (JSONException e) {
                                // A malformed body is only logged. The sale is already completed
                                // and its id cleared, so the user sees no success screen and no
                                // error.
                                Log.e("DRB", e.toString());
                            }
                        }
                    } else {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, GiftConfirmation.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(GiftConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            // Reached when the connection drops between the PUT response and this call. The stored
            // SALES_ID stays, so the next confirm skips straight to the POST.
            DialogConstant.showInternetNotWorking(GiftConfirmation.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs both the request code and the child's matching result code. A back
        // press or other cancel leaves all current values in place. The data intent must be
        // non-null when the codes match.
        if (requestCode == Constants.REQ_CODE_FOR_EDIT_CARD && resultCode == Constants.RES_CODE_FOR_EDIT_CARD) {
            if (data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null) {
                HelperMethods.closeKeyBoard(GiftConfirmation.this);
                // A new card does not clear SALES_ID. The card is used only by the POST, so an
                // already opened sale can still be completed with it.
                cardDetail = (HashMap<String, String>) (data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()));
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
        } else if (requestCode == Constants.REQ_CODE_FOR_EDIT_PLAN && resultCode == Constants.RES_CODE_FOR_EDIT_PLAN) {
            // The result must carry a PlanModel under PLAN_DETAIL. The amount and title are
            // refreshed, and the stored sale is discarded because its items were built from the
            // old plan.
            planModel = data.getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
            textViewGiftAmount.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
            textViewGiftName.setText(Html.fromHtml(planModel.getTitle()));
        } else if (requestCode == Constants.REQ_CODE_FOR_EDIT_RECIPIENT && resultCode == Constants.RES_CODE_FOR_EDIT_RECIPIENT) {
            // Recipient fields are sent in neither sale request, only to GiftSuccess, so changing
            // them leaves SALES_ID untouched. As in getValuesFromIntent, RECIPIENT_SELECTED must
            // be present or equals throws.
            strRecipientName = data.getStringExtra(IntentKeys.RECIPIENT_NAME.getKey());
            strRecipientEmail = data.getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
            strRecipientPhone = data.getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey());
            strRecipientMessage = data.getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
            strSelected = data.getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey());
            if (strSelected.equals("PHONE")) {
                textViewChangeTo.setText(getResources().getString(R.string.recipient_mobile_confirmation));
                textViewRecipientPhoneEmail.setText(strRecipientPhone);
                image_email_phone.setImageResource(R.mipmap.my_info_phone);
            } else {
                textViewChangeTo.setText(getResources().getString(R.string.recipient_email_confirmation));
                textViewRecipientPhoneEmail.setText(strRecipientEmail);
                image_email_phone.setImageResource(R.mipmap.my_info_email);
            }
            textViewRecipientName.setText(strRecipientName);
            textViewRecipientMessage.setText(strRecipientMessage);
        }
    }
}
