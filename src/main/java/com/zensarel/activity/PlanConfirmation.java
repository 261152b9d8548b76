/*
 * Shows a review screen where the signed-in customer confirms a wash plan purchase or plan change,
 * then runs the server calls that place the order. onCreate reads the customer ids from
 * preferences and clears any stored SALES_ID. It then reads the flow key, plan and optional card
 * map from the intent and fetches the customer profile, which is cached in preferences and shown
 * by setData. Confirm goes to validateFields, which picks one of two chains. One is
 * callSalesPutApi to create a sale and callSalesPostApi to tender it. The other is
 * callPassPlanPatchApi on its own. Each chain ends with a club plan or pass plan GET that starts
 * PlanSuccess. The fields comingFor, planModel, cardDetail, the str card fields and strSalesId are
 * shared by these asynchronous callbacks, and the SALES_ID preference lets an unpaid sale be
 * tendered again on the next confirm.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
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
import com.zensarel.webservice.EndPointInterfaceDRB;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity holds the whole purchase state in instance fields. The Retrofit callbacks below run
 * later and read those fields, so anything onActivityResult changes before a callback fires shapes
 * the rest of the request chain.
 */
public class PlanConfirmation extends AppCompatActivity implements DataSynchronization.RefreshPage{

    /**
     * Flow key that drives both the layout and the request chain. It is one of the six IntentKeys
     * values (CLUB_PLAN_ZERO, CLUB_PLAN, PASS_PLAN, CHANGE_MY_PASS_PLAN, SWITCH_PLAN,
     * UPGRADE_CLUB_PLAN), or stays empty when the intent carries none of them. An empty value
     * sends confirm into the card-or-checkbox branch of validateFields and matches no follow-up
     * GET after the POST.
     */
    private String comingFor = "";
    private LinearLayout layout_terms_of_service;
    private RelativeLayout borderThree;
    private TextView centerTextForPlan;
    private CardView creditCardLayout;
    /**
     * Plan read from the PLAN_DETAIL extra and replaced by the edit-plan result. Its title,
     * description, slot number and amount feed the display, the request bodies, the terms text and
     * the PlanSuccess extras, so it must be non-null before any of those run.
     */
    private PlanModel planModel = null;
    /**
     * Card map with the keys AcctNum, Month, Year, ZipCode and Cvv. When it is null,
     * callSalesPostApi tenders with the "IBTender" type instead of Credit, and validateFields asks
     * for the terms checkbox instead of card fields.
     */
    private HashMap<String, String> cardDetail = null;
    /**
     * Flat copies of the cardDetail entries used to build request bodies and the edit-card intent.
     * Exp is Month and Year joined as text and parsed as an int. For example, Month "07" and Year
     * "27" give "0727", which parses to 727.
     */
    private String strCardNumber = "", strZip = "", strMonth = "", strYear = "", strCvv = "";
    /**
     * Sale id and total taken from the "Sale" object in a server reply, or the id taken from the
     * SALES_ID preference when an earlier sale is reused. Long.valueOf parses the id, so it must
     * be numeric.
     */
    private String strSalesId = "", strTotal = "";
    /**
     * Set once in onCreate from customerID. Later calls to getCustomerPreference update customerID
     * but not this copy, and this copy is the one put into every request body and plan-detail URL.
     */
    private String strCustomerId;
    private CheckBox checkbox_terms;
    private TextView termsOfAgreement;
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack, editPersonalDetail, editSelectedPlan, editCreditCard;
    private TextView textViewName, textViewAddress, textViewPhoneNumber, textViewEmail,
            textViewCountry, textViewState, textViewCity, textViewZipCode, textViewPlanName,
            textViewDescription, textViewCreditCardNumber, textViewExpiryDate, textViewZipCodeCard;
    private View buttonConfirm;

    /**
     * Customer identity read from preferences. customerCode and customerLastName form the profile
     * lookup URL, and customerCreationType chooses between the code-only and the
     * code-plus-last-name lookup.
     */
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";
    private String customerCreationType = "";
    /**
     * Read from the boolean extra "cameFromEnteringLP", defaulting to false. It only matters in
     * determineBackButtonAction, together with a valid current plate and fastIDEnabled.
     */
    private boolean cameFromEnteringLP = false;
    /**
     * True only when the EnableFastId string resource is exactly "true". Any other text disables
     * the back-to-plan-screen path.
     */
    private boolean fastIDEnabled;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump routes this activity's view inflation through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_confirmation);

        // Must run before the profile request, because callGetCustomerInfo builds its URL from the
        // fields this fills.
        getCustomerPreference();
        strCustomerId = customerID;
        // a sale left unpaid by an earlier purchase is not this purchase's sale
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);

        // initViews has to come before getValuesFromIntent, which sets text and visibility on the
        // views found there. Swapping the two calls would dereference null view fields.
        initViews();
        getValuesFromIntent();

        // Without a connection the profile is never fetched, so the personal-detail views keep
        // whatever the layout shows until an edit result triggers a reload.
        if (CheckInternet.isInternetOn(this)) {
            callGetCustomerInfo();
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    /**
     * Each key is read fresh from the DRBPreference singleton. CUSTOMER_LAST_NAME is also written
     * by callGetCustomerInfo, so re-reading after a profile edit picks up the last name from the
     * latest fetch.
     */
    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }

    /**
     * Matches the COMING_FOR extra against the six flow keys and sets both comingFor and the
     * visibility of the terms section. Terms are shown only for PASS_PLAN, CHANGE_MY_PASS_PLAN and
     * SWITCH_PLAN, and validateFields then demands the checkbox. CLUB_PLAN_ZERO also hides
     * borderThree. An unmatched value leaves comingFor empty and the terms hidden, as initViews
     * left them.
     */
    public void getValuesFromIntent() {
        if (getIntent() != null) {
            if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                    comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                    borderThree.setVisibility(View.GONE);
                    layout_terms_of_service.setVisibility(View.GONE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN.getKey())) {
                    comingFor = IntentKeys.CLUB_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.GONE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.PASS_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.CHANGE_MY_PASS_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.SWITCH_PLAN.getKey())) {
                    comingFor = IntentKeys.SWITCH_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())){
                    comingFor = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.GONE);
                }
            }

            // The extras bundle is assumed present and to hold PLAN_DETAIL. planModel is
            // dereferenced right away for its title and description, which are rendered as HTML.
            Bundle bundle = getIntent().getExtras();
            planModel = bundle.getParcelable(IntentKeys.PLAN_DETAIL.getKey());

            textViewPlanName.setText(Html.fromHtml(planModel.getTitle()));
            textViewDescription.setText(Html.fromHtml(planModel.getDescription()));

            // The card map travels as a Serializable extra and is cast back to HashMap. When it is
            // absent, the card section is hidden and the str card fields keep their initial empty
            // strings.
            HashMap<String, String> cardDetailTemp = (HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
            cardDetail = cardDetailTemp;
            if (cardDetailTemp != null) {
                strCardNumber = cardDetailTemp.get("AcctNum");
                // The view shows the number in masked form while strCardNumber keeps the full
                // digits for the POST or PATCH body.
                textViewCreditCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
                strMonth = cardDetailTemp.get("Month");
                strYear = cardDetailTemp.get("Year");
                // Expiry is displayed as month and year joined by a slash. For example, "07" and
                // "27" show as "07/27".
                textViewExpiryDate.setText(strMonth + "/" + strYear);
                strZip = cardDetailTemp.get("ZipCode");
                strCvv = cardDetailTemp.get("Cvv");
                textViewZipCodeCard.setText(strZip);
                creditCardLayout.setVisibility(View.VISIBLE);

            } else {
                creditCardLayout.setVisibility(View.GONE);
            }

            // Read inside the null-intent guard, so it keeps its false default when no intent is
            // available.
            cameFromEnteringLP = getIntent().getBooleanExtra("cameFromEnteringLP", false);
        }
    }

    /**
     * One listener serves the confirm button, the two toolbar icons and the three edit icons,
     * dispatching on view id. Each edit action first checks connectivity and uses
     * startActivityForResult, so onActivityResult can apply whatever the child screen returns.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.button_confirm:
                    validateFields();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(PlanConfirmation.this);
                    break;

                case R.id.image_view_back:
                    determineBackButtonAction();
                    break;

                case R.id.edit_personal_detail:
                    if (CheckInternet.isInternetOn(PlanConfirmation.this)) {
                        Intent intent1 = new Intent(PlanConfirmation.this, MyInfoUpdateActivity.class);
                        startActivityForResult(intent1, Constants.REQ_CODE_FOR_EDIT_MY_INFO);
                    } else {
                        DialogConstant.showInternetNotWorking(PlanConfirmation.this);
                    }
                    break;

                case R.id.edit_selected_plan:
                    if (CheckInternet.isInternetOn(PlanConfirmation.this)) {
                        // Five flow keys open UpdateWashPlan. Every other value, which includes
                        // CHANGE_MY_PASS_PLAN and the empty default, opens EditSelectedPlan. Both
                        // receive the current comingFor and plan, and both reply under
                        // REQ_CODE_FOR_EDIT_PLAN.
                        if(comingFor.equals(IntentKeys.PASS_PLAN.getKey())
                                || comingFor.equals(IntentKeys.CLUB_PLAN.getKey())
                                || comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())
                                || comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())
                                || comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                            Intent intent2 = new Intent(PlanConfirmation.this, UpdateWashPlan.class);
                            intent2.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                            intent2.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                            startActivityForResult(intent2, Constants.REQ_CODE_FOR_EDIT_PLAN);
                        }
                        else {
                            Intent intent2 = new Intent(PlanConfirmation.this, EditSelectedPlan.class);
                            intent2.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                            intent2.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                            startActivityForResult(intent2, Constants.REQ_CODE_FOR_EDIT_PLAN);
                        }
                    } else {
                        DialogConstant.showInternetNotWorking(PlanConfirmation.this);
                    }
                    break;

                case R.id.edit_credit_card:
                    if (CheckInternet.isInternetOn(PlanConfirmation.this)) {
                        // The card editor gets a new map built from the str fields rather than the
                        // cardDetail field, which this local variable shadows. With no card
                        // entered, every value is the initial empty string.
                        Intent intent3 = new Intent(PlanConfirmation.this, EditEnteredCardDetails.class);
                        HashMap<String,String> cardDetail = new HashMap<>();
                        cardDetail.put("AcctNum", strCardNumber);
                        cardDetail.put("Month", strMonth);
                        cardDetail.put("Year", strYear);
                        cardDetail.put("Cvv", strCvv);
                        cardDetail.put("ZipCode", strZip);
                        intent3.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                        startActivityForResult(intent3, Constants.REQ_CODE_FOR_EDIT_CARD);
                    } else {
                        DialogConstant.showInternetNotWorking(PlanConfirmation.this);
                    }
                    break;

                default:break;
            }
        }
    };

    /**
     * Looks up every view and attaches the shared listener. The home and back icons are searched
     * inside the toolbar view.
     */
    private void initViews(){

        toolBar = findViewById(R.id.common_tool_bar);

        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        textViewName = findViewById(R.id.text_view_name);
        textViewAddress = findViewById(R.id.text_view_address);
        textViewPhoneNumber = findViewById(R.id.text_view_phone_number);
        textViewEmail = findViewById(R.id.text_view_email);
        textViewCountry = findViewById(R.id.text_view_country);
        textViewState = findViewById(R.id.text_view_state);
        textViewCity = findViewById(R.id.text_view_city);
        textViewZipCode = findViewById(R.id.text_view_zip_code);

        textViewPlanName = findViewById(R.id.text_view_plan_name);
        textViewDescription = findViewById(R.id.text_view_description);

        textViewCreditCardNumber = findViewById(R.id.text_view_cc_card_number);
        textViewExpiryDate = findViewById(R.id.text_view_expiry_date);
        textViewZipCodeCard = findViewById(R.id.text_view_zip_code_card);

        buttonConfirm = findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(listenersForTheScreen);

        creditCardLayout = findViewById(R.id.credit_card_layout);

        editPersonalDetail = findViewById(R.id.edit_personal_detail);
        editPersonalDetail.setOnClickListener(listenersForTheScreen);
        editSelectedPlan = findViewById(R.id.edit_selected_plan);
        editSelectedPlan.setOnClickListener(listenersForTheScreen);
        editCreditCard = findViewById(R.id.edit_credit_card);
        editCreditCard.setOnClickListener(listenersForTheScreen);
        borderThree = findViewById(R.id.border_three);
        centerTextForPlan = findViewById(R.id.center_text_for_plan);

        layout_terms_of_service = findViewById(R.id.layout_terms_of_service);
        // The terms section starts hidden, and getValuesFromIntent or onActivityResult reveals it
        // for the pass plan flows. validateFields checks this visibility to decide whether the
        // checkbox is required.
        layout_terms_of_service.setVisibility(View.GONE);
        checkbox_terms = findViewById(R.id.checkbox_terms);
        termsOfAgreement = findViewById(R.id.terms_of_agreement);
        // Link span for the terms text. A tap opens the pass plan terms dialog, and
        // updateDrawState keeps the default link styling but swaps the color for
        // background_text_color.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick( View textView) {
                showPassPlanTerms();
            }

            @Override
            public void updateDrawState( TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.background_text_color));
            }
        };
        // The phrase array and span array are passed side by side, one span for the single phrase
        // "Pass Plan Terms" in termsOfAgreement.
        HelperMethods.makeLinks(termsOfAgreement, new String[]{"Pass Plan Terms"}, new ClickableSpan[]{clickableSpan});
        fastIDEnabled = getResources().getString(R.string.EnableFastId).equals("true");

    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same decision as the toolbar back icon, so the two
        // always behave alike.
        determineBackButtonAction();
    }

    private void determineBackButtonAction() {
        Intent intent = null;
        // All three conditions must hold. The target is UpdateSelectedPlan for CHANGE_MY_PASS_PLAN
        // and UpdateWashPlan otherwise, and only comingFor is passed, not the plan. This screen is
        // not finished on that path, so it stays on the back stack under the new screen.
        if(cameFromEnteringLP && LicensePlateModel.shared().isCurrentPlateValid() && fastIDEnabled) {
            if(comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())){
                intent = new Intent(PlanConfirmation.this, UpdateSelectedPlan.class);
            } else {
                intent = new Intent(PlanConfirmation.this, UpdateWashPlan.class);
            }
            intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
            startActivity(intent);
        } else {
            // In every other case this screen closes and the user returns to whichever activity
            // started it.
            finish();
        }
    }

    /**
     * Checks run in a fixed order: connectivity, then the terms checkbox when the terms section is
     * visible, then a dispatch by flow key. A failing check shows a validation dialog and sends
     * nothing.
     */
    private void validateFields() {
        if (!CheckInternet.isInternetOn(this)) {
            DialogConstant.showInternetNotWorking(this);
            return;
        }

        if (layout_terms_of_service.getVisibility() == View.VISIBLE &&
                !checkbox_terms.isChecked()) {
            String message = getResources().getString(R.string.check_plan_terms);
            DialogConstant.showValidationMessage(this, message, false);
            return;
        }

        // SWITCH_PLAN and CLUB_PLAN_ZERO go straight to the sale chain with no card check.
        // CHANGE_MY_PASS_PLAN uses the single PATCH request, which reads the str card fields
        // directly.
        if (comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
            callSalesPutApi();
        } else if (comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
            callPassPlanPatchApi();
        } else if (comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())){
            callSalesPutApi();
        }
        else{

            // This branch covers CLUB_PLAN, PASS_PLAN, UPGRADE_CLUB_PLAN and the empty flow key.
            boolean isValidationEmpty;
            if(cardDetail != null){
                // The check reads the displayed texts rather than the map. A field counts as empty
                // when its text is "" or equals the blank_hyphen resource. Any one empty field
                // among number, expiry and zip blocks the sale.
                isValidationEmpty =  (textViewCreditCardNumber.getText().toString().equals("") || textViewCreditCardNumber.getText().toString().equals(getResources().getString(R.string.blank_hyphen)) ||

                        textViewExpiryDate.getText().toString().equals("") || textViewExpiryDate.getText().toString().equals(getResources().getString(R.string.blank_hyphen)) ||

                        textViewZipCodeCard.getText().toString().equals("") || textViewZipCodeCard.getText().toString().equals(getResources().getString(R.string.blank_hyphen)));

                if (isValidationEmpty){
                    DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_cc_enter_card_details), false);
                } else {
                    callSalesPutApi();
                }
            } else {
                // With no card map, the sale goes ahead only if the terms checkbox is ticked. That
                // checkbox state is read whether or not its section is visible.
                if (checkbox_terms.isChecked()) callSalesPutApi();
                else DialogConstant.showValidationMessage(this, getResources().getString(R.string.check_plan_terms), false);
            }

        }
    }

    /**
     * Fetches the customer profile, caches selected fields in DRBPreference and then fills the
     * personal-detail views. The progress bar shown here is hidden in every callback path that
     * reaches a response or failure.
     */
    private void callGetCustomerInfo() {
        CustomProgressBar.showProgressBar(PlanConfirmation.this, false);
        String mainUrl = null;

        try {
            // Permanent customers are looked up by code alone, after
            // HelperMethods.encodeCustomerCode and UTF-8 URL encoding. Others are looked up by
            // code plus encoded last name as two path segments, and the last name goes through the
            // one-argument URLEncoder.encode, which uses the platform default charset.
            if(customerCreationType.equals("CREATION_TYPE_PERMANENT")){
                mainUrl = getResources().getString(R.string.site_watch_api_environment) + "/customer/"+URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
            } else {
                mainUrl = getResources().getString(R.string.site_watch_api_environment) + "/customer/"+URLEncoder.encode(customerCode, "UTF-8") + "/"+URLEncoder.encode(HelperMethods.encodeLastName(customerLastName));
            }
        } catch (UnsupportedEncodingException e) {
            // Only the progress bar is hidden here. Execution continues, and the request below is
            // still built and sent.
            CustomProgressBar.hideProgressBar();
        }
        String path = null;
        // The client factory gets the HTTP verb and full URL with a null path. The endpoint method
        // below still receives the code, and the last name in the non-permanent case, as
        // arguments.
        EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(PlanConfirmation.this, "GET", mainUrl, path).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call;
        // The same creation-type test as the URL decides which endpoint method is called, so the
        // URL shape and the call always agree.
        if(customerCreationType.equals("CREATION_TYPE_PERMANENT")){
            call = apiService.getPermanentCustomerInfo(customerCode);
        } else {
            call = apiService.getCustomerInfo(customerCode, customerLastName);
        }
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                String result = null;
                // Only status 200 is handled inside the success branch. Any other 2xx code matches
                // no case and does nothing, so the progress bar shown earlier stays as it is.
                if( response.isSuccessful()){
                    switch (response.code())
                    {
                        case 200:
                            try {
                                // The bar is hidden before parsing, so a JSONException below only
                                // prints a trace and leaves the screen usable.
                                CustomProgressBar.hideProgressBar();
                                result = HelperMethods.responseYesSuccessful(response);
                                JSONObject jsonObject = new JSONObject(result);
                                if(jsonObject.has("Customer")){
                                    JSONObject customerObject = jsonObject.getJSONObject("Customer");

                                    // The shared LicensePlateModel is handed the customer object
                                    // and the two code keys. That plate state is what
                                    // determineBackButtonAction later checks with
                                    // isCurrentPlateValid.
                                    LicensePlateModel.shared().findFirstLicensePlate(customerObject, PreferenceKeys.CODE.getKey(), PreferenceKeys.ADDITIONAL_CUSTOMER_CODES.getKey());

                                    // Each field is copied only when the reply has it. An absent
                                    // field keeps whatever value was stored before, except MI and
                                    // ADDRESS2, which are removed below.
                                    if(customerObject.has(PreferenceKeys.CODE.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CODE, customerObject.optString(PreferenceKeys.CODE.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.CUSTOMER_ID.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CUSTOMER_ID, customerObject.optString(PreferenceKeys.CUSTOMER_ID.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.FIRST_NAME.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.FIRST_NAME, customerObject.optString(PreferenceKeys.FIRST_NAME.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.LAST_NAME.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.LAST_NAME, customerObject.optString(PreferenceKeys.LAST_NAME.getKey()));
                                        // The last name is written under two keys.
                                        // CUSTOMER_LAST_NAME is the one getCustomerPreference
                                        // reads back for the next lookup URL.
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME, customerObject.optString(PreferenceKeys.LAST_NAME.getKey()));
                                    }

                                    // MI is removed when missing so that setData does not show a
                                    // middle initial left over from an earlier profile. ADDRESS2
                                    // is handled the same way for the address line.
                                    if(customerObject.has(PreferenceKeys.MI.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.MI, customerObject.optString(PreferenceKeys.MI.getKey()));
                                    } else {
                                        DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.MI);
                                    }

                                    if(customerObject.has(PreferenceKeys.EMAIL.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.EMAIL, customerObject.optString(PreferenceKeys.EMAIL.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.PRIMARY_PHONE.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.PRIMARY_PHONE, customerObject.optString(PreferenceKeys.PRIMARY_PHONE.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.ADDRESS1.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.ADDRESS1, customerObject.optString(PreferenceKeys.ADDRESS1.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.ADDRESS2.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.ADDRESS2, customerObject.optString(PreferenceKeys.ADDRESS2.getKey()));
                                    } else {
                                        DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.ADDRESS2);
                                    }

                                    if(customerObject.has(PreferenceKeys.STATE.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.STATE, customerObject.optString(PreferenceKeys.STATE.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.CITY.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CITY, customerObject.optString(PreferenceKeys.CITY.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.ZIP_EXT.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.ZIP_EXT, customerObject.optString(PreferenceKeys.ZIP_EXT.getKey()));
                                    }

                                    if(customerObject.has(PreferenceKeys.DO_NOT_MAIL.getKey())){
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.DO_NOT_MAIL, customerObject.optString(PreferenceKeys.DO_NOT_MAIL.getKey()));
                                    }

                                    // The views are filled only when the reply contains
                                    // "Customer". A 200 reply without it leaves the previous texts
                                    // showing.
                                    setData();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }else if( !response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Renders the profile from preferences, so it shows the values cached by callGetCustomerInfo
     * together with any keys that reply did not overwrite.
     */
    private void setData(){

        DRBPreference.getInstance(this).getValue(PreferenceKeys.CODE);
        DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID);
        String firstName = DRBPreference.getInstance(this).getValue(PreferenceKeys.FIRST_NAME);
        String lastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.LAST_NAME);
        String middleInitial = DRBPreference.getInstance(this).getValue(PreferenceKeys.MI);
        // The middle initial is inserted only when it is not the empty string. For example, "Ann",
        // "B" and "Lee" give "Ann B Lee". With MI empty the same names give "Ann Lee".
        if(!middleInitial.equals("")){
            textViewName.setText(firstName +" "+ middleInitial+ " " +lastName);
        } else {
            textViewName.setText(firstName +" "+ lastName);
        }

        String email = DRBPreference.getInstance(this).getValue(PreferenceKeys.EMAIL);
        textViewEmail.setText(email);

        String phoneNumber = DRBPreference.getInstance(this).getValue(PreferenceKeys.PRIMARY_PHONE);
        // The phone number is shown through HelperMethods.maskPhoneNumber rather than as stored.
        textViewPhoneNumber.setText(HelperMethods.maskPhoneNumber(phoneNumber));

        String address1 = DRBPreference.getInstance(this).getValue(PreferenceKeys.ADDRESS1);
        String address2 = DRBPreference.getInstance(this).getValue(PreferenceKeys.ADDRESS2);
        // When the second address line is the empty string, only the first line is shown.
        // Otherwise the two are joined with ", ".
        if(address2.equals("")){
            textViewAddress.setText(address1);
        } else {
            textViewAddress.setText(address1 + ", " + address2);
        }

        // COUNTRY is not written by callGetCustomerInfo, so this shows whatever an earlier screen
        // stored under that key.
        String countryCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.COUNTRY);
        textViewCountry.setText(countryCode);

        String stateCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.STATE);
        textViewState.setText(stateCode);

        String city = DRBPreference.getInstance(this).getValue(PreferenceKeys.CITY);
        textViewCity.setText(city);

        String zipCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.ZIP_EXT);
        textViewZipCode.setText(zipCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch applies only when both the request code and its matching result code agree.
        // Any other pair, such as a cancelled child screen, changes nothing.
        if (requestCode == Constants.REQ_CODE_FOR_EDIT_CARD && resultCode == Constants.RES_CODE_FOR_EDIT_CARD) {
            // A card result without the CARD_DETAIL extra is ignored. Otherwise the map and every
            // str field are replaced, and callSalesPostApi reads the new values on the next
            // confirm. The card section's visibility is not changed here.
            if(data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null){
                HelperMethods.closeKeyBoard(PlanConfirmation.this);
                cardDetail = (HashMap<String, String>) data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
                strCardNumber = cardDetail.get("AcctNum");
                textViewCreditCardNumber.setText(strCardNumber);
                // The masked number is the text left on screen, while strCardNumber keeps the full
                // digits.
                textViewCreditCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                textViewExpiryDate.setText(strMonth + "/" + strYear);
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");
                textViewZipCodeCard.setText(strZip);
            }

        }
        else if(requestCode == Constants.REQ_CODE_FOR_EDIT_PLAN && resultCode ==Constants.RES_CODE_FOR_EDIT_PLAN)
        {
            // The result intent must carry extras with PLAN_DETAIL, since getExtras is
            // dereferenced without a check.
            planModel = data.getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            // the unpaid sale holds the previous plan, so the next confirm opens a new one
            DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);

            // comingFor changes only when the result names a flow. PASS_PLAN, UPGRADE_CLUB_PLAN
            // and SWITCH_PLAN keep their key and set the visibility of the terms and card
            // sections. Any other key becomes CLUB_PLAN. For example, a returned CLUB_PLAN_ZERO
            // turns into CLUB_PLAN, so the next confirm goes through the card-or-checkbox branch
            // instead of straight to the PUT.
            if(data.getExtras().getString(IntentKeys.COMING_FOR.getKey()) != null){
                comingFor = data.getExtras().getString(IntentKeys.COMING_FOR.getKey());
                if(comingFor.equals(IntentKeys.PASS_PLAN.getKey())){
                    comingFor = IntentKeys.PASS_PLAN.getKey();
                    creditCardLayout.setVisibility(View.VISIBLE);
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else if(comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())){
                    comingFor = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                    creditCardLayout.setVisibility(View.VISIBLE);
                    borderThree.setVisibility(View.VISIBLE);
                    layout_terms_of_service.setVisibility(View.GONE);
                } else if(comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())){
                    comingFor = IntentKeys.SWITCH_PLAN.getKey();
                    creditCardLayout.setVisibility(View.VISIBLE);
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else {
                    comingFor = IntentKeys.CLUB_PLAN.getKey();
                }
            }

            // An amount that fails to parse is logged and treated as 0.0. These visibility changes
            // run after the branch above, so they have the final say on the card section and
            // border. For example, "19.99" shows both, while "0" or unparseable text hides both.
            double planAmount = 0.0;
            try {
                planAmount = Double.parseDouble(planModel.getAmount());
            } catch (Exception e){
                Log.e("DRB", e.toString());
            }
            if (planAmount > 0) {
                creditCardLayout.setVisibility(View.VISIBLE);
                borderThree.setVisibility(View.VISIBLE);
            } else {
                creditCardLayout.setVisibility(View.GONE);
                borderThree.setVisibility(View.GONE);
            }

            textViewPlanName.setText(Html.fromHtml(planModel.getTitle()));
            textViewDescription.setText(Html.fromHtml(planModel.getDescription()));
        }
        else if(requestCode == Constants.REQ_CODE_FOR_EDIT_MY_INFO && resultCode ==Constants.RES_CODE_FOR_UPDATE_MY_INFO)
        {
            // After a profile edit, the preference fields are re-read so the reload below builds
            // its URL from the current code and last name.
            if (CheckInternet.isInternetOn(PlanConfirmation.this)) {
                getCustomerPreference();

                callGetCustomerInfo();
            } else {
                DialogConstant.showInternetNotWorking(PlanConfirmation.this);
            }
        }
    }

    /**
     * Changes an existing pass plan with one PATCH to /passplan that carries the customer id, one
     * item for the plan and credit tender data together. A 200 reply leads to
     * callGetPassPlanDetail. validateFields calls this only for CHANGE_MY_PASS_PLAN.
     */
    private void callPassPlanPatchApi() {
        CustomProgressBar.showProgressBar(PlanConfirmation.this, false);

        String mainUrl = getResources().getString(R.string.site_watch_api_environment) + "/passplan";
        String path = null;

        HashMap<String, Object> request = new HashMap<>();
        HashMap<String, Object> customerInfo = new HashMap<>();
        // strCustomerId must parse as an int, or Integer.valueOf throws before any request is
        // sent.
        customerInfo.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));
        request.put("Customer", customerInfo);

        HashMap<String, Object> saleRequest = new HashMap<>();
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        HashMap<String, Object> item = new HashMap<>();
        // A single item with quantity 1. The slot number and amount come from the plan's strings
        // and must parse as an int and a double.
        item.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
        item.put("Quantity", 1);
        item.put("Amount", Double.valueOf(planModel.getAmount()));
        items.add(item);
        saleRequest.put("Items", items);

        HashMap<String, Object> cardInfo = new HashMap<>();
        cardInfo.put("TenderType", "Credit");
        // The card fields are parsed with no null check: a non-numeric or empty card number or
        // expiry throws NumberFormatException here, before any request is sent, and the progress
        // bar shown at the top stays up.
        cardInfo.put("AcctNum", Long.valueOf(strCardNumber));
        cardInfo.put("Exp", Integer.valueOf(strMonth+strYear));
        cardInfo.put("Cvv", strCvv);
        saleRequest.put("TenderData", cardInfo);

        if(comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
            saleRequest.put("Id", Long.valueOf(strSalesId));
        }
        request.put("SaleRequest", saleRequest);

        EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(PlanConfirmation.this, "PATCH", mainUrl, path).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiService.changePassPlan(request);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                String result = null;
                if( response.isSuccessful()){

                    switch (response.code())
                    {
                        case 200:
                            try {
                                result = HelperMethods.responseYesSuccessful(response);
                                JSONObject jsonObject = new JSONObject(result);
                                // The sale id and total from the reply are kept in fields, and the
                                // total is stored under TOTAL. SALES_ID is not stored on this
                                // path, unlike the PUT path.
                                if(jsonObject.has("Sale")) {
                                    JSONObject saleObject = jsonObject.getJSONObject("Sale");
                                    strSalesId = saleObject.getString("Id");
                                    strTotal = saleObject.getString("Total");

                                    DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.TOTAL, strTotal);

                                } else {
                                    CustomProgressBar.hideProgressBar();
                                }

                                // Both steps run after any 200 reply, whether or not it held
                                // "Sale". When "Sale" was present, the progress bar stays up until
                                // callGetPassPlanDetail hides it.
                                saveCardInPreference(jsonObject);

                                callGetPassPlanDetail();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }else if( !response.isSuccessful()){
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Sale chain step one. A PUT to /sale creates a sale for the customer with one plan item and
     * no tender, and callSalesPostApi then pays it. The SALES_ID preference ties the two steps
     * together across attempts.
     */
    private void callSalesPutApi() {
        String sales_id = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);

        // A sale that was created earlier on this screen for this plan but not yet paid is reused
        if (sales_id != null && !sales_id.isEmpty()) {
            strSalesId = sales_id;
            callSalesPostApi();
        } else {
            // A progress bar is shown only on this path. The reuse branch above goes straight to
            // the POST without showing one.
            CustomProgressBar.showProgressBar(PlanConfirmation.this, false);

            String mainUrl = getResources().getString(R.string.site_watch_api_environment) + "/sale";
            String path = null;

            HashMap<String, Object> request = new HashMap<>();

            // strCustomerId must parse as an int for the body's customer entry. The body holds no
            // card data, because tender is sent only in the POST.
            HashMap<String, Object> customerInfo = new HashMap<>();
            customerInfo.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));

            HashMap<String, Object> saleRequest = new HashMap<>();
            ArrayList<HashMap<String, Object>> items = new ArrayList<>();
            HashMap<String, Object> item = new HashMap<>();
            // One item with quantity 1. The plan's slot number and amount must parse as an int and
            // a double, or the request is never built.
            item.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
            item.put("Quantity", 1);
            item.put("Amount", Double.valueOf(planModel.getAmount()));
            items.add(item);
            saleRequest.put("Items", items);

            request.put("Customer", customerInfo);
            request.put("SaleRequest", saleRequest);

            EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(PlanConfirmation.this, "PUT", mainUrl, path).create(EndPointInterfaceDRB.class);
            Call<ResponseBody> call = apiService.salesPut(request);

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    String result = null;
                    if (response.isSuccessful()) {

                        switch (response.code()) {
                            case 200:
                                try {
                                    result = HelperMethods.responseYesSuccessful(response);
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.has("Sale")) {
                                        JSONObject saleObject = jsonObject.getJSONObject("Sale");
                                        strSalesId = saleObject.getString("Id");
                                        strTotal = saleObject.getString("Total");

                                        // The id is saved before the POST so that a failed POST
                                        // leaves it stored. For example, if the PUT returns Id
                                        // 5012 and the card is then declined, SALES_ID stays 5012,
                                        // and the next confirm skips the PUT and retries the POST
                                        // for sale 5012.
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.SALES_ID, strSalesId);
                                        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.TOTAL, strTotal);

                                        callSalesPostApi();

                                    } else {
                                        // A 200 reply without "Sale" ends the chain here with only
                                        // the progress bar hidden.
                                        CustomProgressBar.hideProgressBar();
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } else if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        }
    }

    /**
     * Sale chain step two. A POST to /sale carries only the sale id and the tender data. On
     * success, the card is cached and the plan detail GET that matches comingFor runs, and that
     * GET opens PlanSuccess.
     */
    private void callSalesPostApi() {

        String mainUrl = getResources().getString(R.string.site_watch_api_environment) + "/sale";
        String path = null;

        HashMap<String, Object> request = new HashMap<>();

        HashMap<String, Object> saleRequest = new HashMap<>();
        saleRequest.put("Id", Long.valueOf(strSalesId));
        // The str fields are refreshed from cardDetail right before use, so a card changed through
        // onActivityResult is the one charged. The map's entries must be present and numeric where
        // parsed.
        if (cardDetail != null) {
            HashMap<String, Object> cardInfo = new HashMap<>();
            strCardNumber = cardDetail.get("AcctNum");
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            cardInfo.put("TenderType", "Credit");
            cardInfo.put("AcctNum", Long.valueOf(strCardNumber));
            cardInfo.put("Exp", Integer.valueOf(strMonth + strYear));
            cardInfo.put("Cvv", strCvv);
            saleRequest.put("TenderData", cardInfo);
        } else{
            // With no card map the tender carries only the "IBTender" type, with no account data.
            HashMap<String, Object> cardInfo = new HashMap<>();
            cardInfo.put("TenderType", "IBTender");
            saleRequest.put("TenderData", cardInfo);
        }


        request.put("SaleRequest", saleRequest);

        EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(PlanConfirmation.this, "POST", mainUrl, path).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiService.salesPost(request);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String result = null;
                if (response.isSuccessful()) {
                    // SALES_ID is cleared only on a 200, so a later confirm opens a new sale.
                    // Another 2xx code is logged and still processed below, but it keeps the
                    // stored id.
                    if (response.code() == 200) {
                        DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
                    } else {
                        Log.e("DRB", "Unexpected response code returned for POST Sale: " + response.code());
                    }
                } else {
                    // On an unsuccessful reply the stored SALES_ID is kept and the method returns,
                    // so the next confirm retries the POST for the same sale.
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                try {
                    result = HelperMethods.responseYesSuccessful(response);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("Sale")) {
                        JSONObject saleObject = jsonObject.getJSONObject("Sale");
                        strSalesId = saleObject.getString("Id");
                        strTotal = saleObject.getString("Total");

                        // The card is cached only when one was used. An IBTender sale leaves the
                        // stored card preferences untouched.
                        if (cardDetail != null)
                            saveCardInPreference(jsonObject);

                        // Club flows (CLUB_PLAN_ZERO, CLUB_PLAN, UPGRADE_CLUB_PLAN) continue to
                        // the club plan GET, and pass flows (PASS_PLAN, CHANGE_MY_PASS_PLAN,
                        // SWITCH_PLAN) continue to the pass plan GET. An empty flow key matches
                        // neither, so nothing further runs and the progress bar is not hidden.
                        if (comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                            callGetClubPlanDetail();
                        }else if(comingFor.equals(IntentKeys.CLUB_PLAN.getKey())){
                            callGetClubPlanDetail();
                        }else if (comingFor.equals(IntentKeys.PASS_PLAN.getKey())) {
                            callGetPassPlanDetail();
                        } else if(comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())){
                            callGetPassPlanDetail();
                        }else if (comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                            callGetPassPlanDetail();
                        }  else if(comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())){
                            callGetClubPlanDetail();
                        }

                    } else {
                        CustomProgressBar.hideProgressBar();
                    }
                } catch (JSONException e) {
                    Log.e("DRB", "Error processing POST Sale result", e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Caches the card for later screens. Only the masked number is written, together with month,
     * year and zip, and any stored CVV is removed rather than replaced. The JSON argument is not
     * read.
     */
    private void saveCardInPreference(JSONObject jsonObject) {
        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CC_CARD_NUM, HelperMethods.maskNumber(strCardNumber));
        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CC_CARD_EXP_MONTH, strMonth);
        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CC_CARD_EXP_YEAR, strYear);
        DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.CC_CVV);
        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CC_CARD_ZIP, strZip);
    }

    /**
     * Final step for club flows. It fetches the customer's club plan by id and, when the 200 reply
     * holds "ClubPlan", opens PlanSuccess. This screen is not finished on that path, so it stays
     * on the back stack.
     */
    private void callGetClubPlanDetail(){
        String mainUrl = getResources().getString(R.string.site_watch_api_environment) + "/clubplan/"+strCustomerId;
        String path = null;
        EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(PlanConfirmation.this, "GET", mainUrl, path).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiService.getCustomerClubPlan(strCustomerId);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                String result = null;
                if( response.isSuccessful()){

                    switch (response.code())
                    {
                        case 200:
                            try {
                                // The progress bar is hidden on any 200, including one without
                                // "ClubPlan", which then opens nothing.
                                CustomProgressBar.hideProgressBar();

                                result = HelperMethods.responseYesSuccessful(response);
                                JSONObject jsonObject = new JSONObject(result);
                                if(jsonObject.has("ClubPlan")) {
                                    jsonObject.getJSONObject("ClubPlan");

                                    // UPGRADE_CLUB_PLAN is reported to PlanSuccess as CLUB_PLAN.
                                    // The other two club keys pass through unchanged.
                                    if(comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())){
                                        comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                    }else if(comingFor.equals(IntentKeys.CLUB_PLAN.getKey())){
                                        comingFor = IntentKeys.CLUB_PLAN.getKey();
                                    }else if(comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())){
                                        comingFor = IntentKeys.CLUB_PLAN.getKey();
                                    }

                                    // PlanSuccess receives the flow key, the plan and the card
                                    // map. The card map is null for IBTender sales.
                                    Intent intent = new Intent(PlanConfirmation.this, PlanSuccess.class);
                                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                    intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                                    intent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                                    startActivity(intent);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }else if( !response.isSuccessful()){
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Final step for pass flows. It fetches the pass plan by customer id and opens PlanSuccess
     * with the next recharge date.
     */
    private void callGetPassPlanDetail(){
        String mainUrl = getResources().getString(R.string.site_watch_api_environment) + "/passplan/"+strCustomerId;
        String path = null;
        EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(PlanConfirmation.this, "GET", mainUrl, path).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiService.getCustomerPassPlan(strCustomerId);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                String result = null;
                // Error handling and the switch below both run for every reply. The switch acts
                // only on status 200, which a non-successful reply never has, so the two never
                // overlap.
                if( !response.isSuccessful()){
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A 2xx reply other than 200 matches no case, so neither the progress bar nor the
                // screen changes.
                switch (response.code())
                {
                    case 200:
                        try {
                            CustomProgressBar.hideProgressBar();

                            result = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject.has("PassPlan")) {
                                JSONObject passPlanObject = jsonObject.getJSONObject("PassPlan");

                                // CHANGE_MY_PASS_PLAN and SWITCH_PLAN are both reported to
                                // PlanSuccess as PASS_PLAN.
                                if(comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())){
                                    comingFor = IntentKeys.PASS_PLAN.getKey();
                                }else if(comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())){
                                    comingFor = IntentKeys.PASS_PLAN.getKey();
                                }

                                Intent intent = new Intent(PlanConfirmation.this, PlanSuccess.class);
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                                intent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                                // PLAN_EXPIRY comes from the NextRechargeDate key via optString,
                                // which returns a default instead of throwing when the key is
                                // absent.
                                intent.putExtra(IntentKeys.PLAN_EXPIRY.getKey(), passPlanObject.optString(PreferenceKeys.NextRechargeDate.getKey()));
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {

    }

    @Override
    public void failure(DataStorageException dse) {

    }

    Dataset.SyncCallback sync = new Dataset.SyncCallback() {

        @Override
        public void onSuccess(Dataset dataset, List<Record> newRecords) {
        }

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Return true to retry the synchronization, false otherwise.
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset arg0, String arg1) {return false;}

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {return false;}

        @Override
        public void onFailure(DataStorageException dse) {
        }

    };

    Dataset.SyncCallback syncDelete = new Dataset.SyncCallback() {
        @Override
        public void onSuccess(Dataset dataset, List<Record> newRecords) {
            // After a successful sync, each record in the returned list is removed from the local
            // dataset by its key, walked by index.
            for (int i = 0; i < newRecords.size(); i++)
                dataset.remove(newRecords.get(i).getKey());
        }

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Return true to retry the synchronization, false otherwise.
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset arg0, String arg1) {return false;}

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {return false;}
        @Override
        public void onFailure(DataStorageException dse) {
        }

    };

    /**
     * Builds a modal dialog with the pass plan terms for the current plan. Back presses and
     * outside taps are both disabled, so the close icon is the only way to dismiss it.
     */
    private void showPassPlanTerms() {
        final Dialog termsDialog = new Dialog(PlanConfirmation.this);
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setCancelable(false);
        termsDialog.setCanceledOnTouchOutside(false);
        termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        termsDialog.setContentView(R.layout.dialog_terms_signup);

        final TextView termsHeader = termsDialog.findViewById(R.id.terms_header);
        // The header is given the blank_hyphen text and then hidden, so only the web view body
        // shows.
        termsHeader.setText(getResources().getString(R.string.blank_hyphen));
        termsHeader.setVisibility(View.GONE);

        WebView termsTextView = termsDialog.findViewById(R.id.terms_text);
        // The terms HTML is read from DRBRememberMePreference, a different store from the one used
        // elsewhere on this screen.
        String termsText = DRBRememberMePreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.PASS_PLAN_TERM);
        String price = getResources().getString(R.string.dollar_symbol) + HelperMethods.formatPrice(planModel.getAmount());
        String name = planModel.getTitle();
        // The literal placeholders "<plan price>" and "<plan name>" are replaced at every
        // occurrence. The price is the dollar_symbol string followed by HelperMethods.formatPrice
        // of the plan amount.
        termsText = termsText.replace("<plan price>", price).replace("<plan name>", name);
        // The text is loaded as UTF-8 HTML with a null base URL, so any relative links in it have
        // no base to resolve against.
        termsTextView.loadDataWithBaseURL(null, termsText, "text/html", "utf-8", null);

        ImageView closeTermsDialog = termsDialog.findViewById(R.id.close);
        closeTermsDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsDialog.dismiss();
            }
        });

        termsDialog.show();
    }
}
