/*
 * Shows the signed-in customer's wash plan, or a lookup form that links an existing plan to the
 * account and then leads to sign-up. On creation it asks the site API for the customer's pass
 * plan. Active statuses continue to the items list and then the WLM pass plan list. Ended statuses
 * or a 404 fall through to the club plan endpoint, and "already in use" errors fall back to the
 * plan cached in a Cognito Sync dataset. The WLM callbacks match the plan by item code, price it
 * by slot number, store it with syncPlan and reveal the matching layout. Many string fields serve
 * as shared state across these asynchronous callbacks, so each step depends on values set by the
 * one before, and the step that ends the chain hides the progress bar opened at the start.
 */
package com.zensarel.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.activity.CancelPlan;
import com.zensarel.activity.EditEnteredCardDetails;
import com.zensarel.activity.ScanBarcodeNew;
import com.zensarel.activity.SignUpActivity;
import com.zensarel.activity.UpdateSelectedPlan;
import com.zensarel.cognito.CognitoSyncClientManager;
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

public class MyPlanFragment extends Fragment {
    /**
     * Root of the inflated layout. Every view lookup, including the repeated one in
     * showPlanFromCognito, goes through it, so it must be set before initViews runs.
     */
    private View viewForTheScreen;
    /**
     * Filled by callGETWLMClubPlans. The loop stops at the matched plan, so the list holds only
     * the entries up to and including that match.
     */
    private ArrayList<PlanModel> listOfClubPlanFromWLM;
    /**
     * Filled by callGETWLMPassPlans and cleared at the start of each response. As with the club
     * list, it stops growing once the customer's plan is matched.
     */
    private ArrayList<PlanModel> listOfPassPlanFromWLM;
    /**
     * Rebuilt by callGETItemsAPI before either WLM call is started from its callback. Both WLM
     * callbacks read it to turn the matched slot number into a price, so the items request must
     * finish first.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private Dataset dataset = null;
    private List<SalesBean> listOfSales;
    private RelativeLayout relative_cancel_button,update_cc_card_layout,barCodeLayout;
    private TextView text_view_plan_name, border_for_billing_date, next_billing_date_heading, text_view_next_billing_date, button_change_pass_plan, button_cancel_plan,
            button_change_plan, noPlanPurchased, text_view_cc_card_number, text_view_expiry_date, text_view_zip_code_card, text_view_description, button_update_credit_Card,lookupButton, scanButton, instructions_text, instructions_text_for_bar_code;
    /**
     * planStatusSiteWatchAPI holds the status text from the pass plan or lookup response and
     * drives the button handlers, the club plan 404 messages and the pass plan layout.
     * planNameForMatching first holds the raw PlanName, which is compared with each WLM Item, and
     * is replaced by that entry's Title once a match is found.
     */
    private String customerID = "", customerCode = "",customerLastName = "",customerLPCode="",nextBillingDateSiteWatch = "", planStatusSiteWatchAPI = "",planStatusWLMA_API="", plan_type = "", slotNumberToMatch = "",planNameForMatching;
    /**
     * Scratch values overwritten for each WLM entry while looping. After the loop they describe
     * the matched plan, or they are all empty because resetValuesForSync ran after the last entry
     * that did not match. syncPlan and moveToSignUpScreen read them later.
     */
    private String itemWLMA_API = "", slotNumberWLMA_API = "", titleWLMA_API = "", descriptionWLMA_API = "", notesWLMA_API = "", amountWLMA_API = "", giftUrlWLMA_API = "", freeWashWLMA_API = "",planExpiryWLMA_API = "",washCreditWLMA_API = "";
    /**
     * Customer data from a successful lookup response, kept until moveToSignUpScreen copies it
     * into the sign-up intent. strBarCodeNumber and strCardLastFourDigit come from the form
     * instead.
     */
    private String strCustomerCode = "", strCustomerId = "",strBarCodeNumber = "", strCardLastFourDigit = "", strFirstName = "", strLastName = "", strMI = "", strEmail = "", strPhone = "";
    private String strAddress1 = "", strAddress2 = "", strState = "", strCity = "", strZip = "";
    private CardView credit_card_layout;
    private LinearLayout layout_for_club_plan, layout_for_pass_plan, layout_button_pass_plan, plan_desc;
    private RelativeLayout layout_change_pass_plan, border_for_cc_card;
    private View plan_name_divider;
    private ImageView infoCode;
    private ScrollView customerLookupView, parentViewMyPlan;
    private EditText lastNameText, passcodeText, creditCardText;
    /**
     * Request code passed with the camera permission request made before scanning.
     */
    private static final int ZXING_CAMERA_PERMISSION=1;
    /**
     * Set only from a lookup response (PassPlan or ClubPlan) and forwarded to sign-up as
     * plan_type, plan_exp and wash_credit. customerCreationType is only read from preferences.
     */
    private String planName = "", planType = "", planDate = "", planWashCredits = "",customerCreationType;

    /**
     * Compared verbatim with the status text returned by the pass plan, club plan and lookup
     * endpoints. The active pass plan status is compared as the literal "Current" instead.
     */
    private String PLAN_STATUS_CC_UNPAID = "CC Unpaid",
            PLAN_STATUS_CC_DECLINED = "CC Declined",
            PLAN_STATUS_CC_EXPIRING = "CC Expiring",
            PLAN_STATUS_TERMINATED = "Terminated",
            PLAN_STATUS_DISCONTINUED = "Discontinued",
            PLAN_STATUS_DISCONTINUING = "Discontinuing",
            PLAN_STATUS_EXPIRED = "Expired";

    /**
     * True only when the PassPlanSwitchEnabled string resource is exactly "true". When false,
     * initViews hides both plan change buttons.
     */
    private boolean allowPlanSwitch;

    /**
     * No setup beyond the superclass. The view and the first request are created in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When offline, only the dialog is shown and no layout is inflated. The method then
        // returns whatever viewForTheScreen already held.
        if (CheckInternet.isInternetOn(getActivity())) {
            viewForTheScreen = inflater.inflate(R.layout.fragment_my_plan, container, false);
            // Must run before initViews, which reads allowPlanSwitch, customerLastName and
            // customerLPCode and starts the pass plan request that uses customerID.
            getCustomerPreference();
            parentViewMyPlan = (ScrollView) viewForTheScreen.findViewById(R.id.parent_view_my_plan);
            // Kept hidden until a response fills one of the plan layouts. callGETWLMPassPlans,
            // callGETWLMClubPlans and showPlanFromCognito make it visible again.
            parentViewMyPlan.setVisibility(View.GONE);
            initViews();
        } else
            DialogConstant.showInternetNotWorking(getActivity());

        return viewForTheScreen;
    }

    private void getCustomerPreference() {
        // read the signed-in customer's values from preferences
        customerID = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
        customerLPCode = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY);
        // Compared case-sensitively, so "True" or "1" leaves plan switching off.
        allowPlanSwitch = getResources().getString(R.string.PassPlanSwitchEnabled).equals("true");
    }

    private void initViews() {
        // init Views for the screen functionality
        customerLookupView = (ScrollView) viewForTheScreen.findViewById(R.id.customer_lookup_view);
        lastNameText = (EditText) viewForTheScreen.findViewById(R.id.customer_last_name);
        creditCardText = (EditText) viewForTheScreen.findViewById(R.id.credit_card_last_digits);
        passcodeText = (EditText) viewForTheScreen.findViewById(R.id.passcode);
        infoCode = (ImageView) viewForTheScreen.findViewById(R.id.info_code);
        // Opens the non-cancelable info popup built in showInfo.
        infoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo();
            }
        });
        scanButton = (TextView) viewForTheScreen.findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner opens only when the camera permission is already granted.
                int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.CAMERA);
                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                    // The request is made through the hosting activity, so the permission result
                    // is delivered to that activity. Until the permission is granted, a tap only
                    // triggers this request.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.CAMERA},
                            ZXING_CAMERA_PERMISSION);
                }else{
                    moveToScan();
                }
            }
        });
        lookupButton = (TextView) viewForTheScreen.findViewById(R.id.button_look_up_customer_record);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateFields checks the form and, when the input is valid, starts a pass or
                // club lookup.
                validateFields();
            }
        });
        noPlanPurchased = (TextView) viewForTheScreen.findViewById(R.id.no_plan_purchased);
        barCodeLayout = (RelativeLayout) viewForTheScreen.findViewById(R.id.bar_code_layout);
        layout_change_pass_plan = (RelativeLayout) viewForTheScreen.findViewById(R.id.layout_change_pass_plan);
        // The barcode area is sized to 30 percent of the screen height. Multiplying before
        // dividing keeps integer precision: a 1999 px screen gives 1999*30/100 = 599 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,HelperMethods.calculateHeightOfScreen(getActivity())*30/100);
        barCodeLayout.setLayoutParams(params);
        text_view_plan_name = (TextView) viewForTheScreen.findViewById(R.id.text_view_plan_name);
        text_view_description = (TextView) viewForTheScreen.findViewById(R.id.text_view_description);
        layout_for_pass_plan = (LinearLayout) viewForTheScreen.findViewById(R.id.layout_for_pass_plan);
        // The pass plan, club plan and card sections all start hidden. The response handlers
        // reveal only the ones that match the plan that comes back.
        layout_for_pass_plan.setVisibility(View.GONE);
        border_for_billing_date = (TextView) viewForTheScreen.findViewById(R.id.border_a);
        next_billing_date_heading = (TextView) viewForTheScreen.findViewById(R.id.next_billing_date_heading);
        text_view_next_billing_date = (TextView) viewForTheScreen.findViewById(R.id.text_view_next_billing_date);
        text_view_cc_card_number = (TextView) viewForTheScreen.findViewById(R.id.text_view_cc_card_number);
        text_view_expiry_date = (TextView) viewForTheScreen.findViewById(R.id.text_view_expiry_date);
        text_view_zip_code_card = (TextView) viewForTheScreen.findViewById(R.id.text_view_zip_code_card);
        relative_cancel_button = (RelativeLayout) viewForTheScreen.findViewById(R.id.relative_cancel_button);

        button_change_pass_plan = (TextView) viewForTheScreen.findViewById(R.id.button_change_pass_plan);
        // All four action buttons share listenersForTheScreen, which tells them apart by view id.
        button_change_pass_plan.setOnClickListener(listenersForTheScreen);
        // Hidden when switching is disabled. The click handling still exists, but the button
        // cannot be reached.
        if(!allowPlanSwitch){
            button_change_pass_plan.setVisibility(View.GONE);
        }

        button_cancel_plan = (TextView) viewForTheScreen.findViewById(R.id.button_cancel_plan);
        button_cancel_plan.setOnClickListener(listenersForTheScreen);


        button_update_credit_Card = (TextView) viewForTheScreen.findViewById(R.id.button_update_credit_Card);
        instructions_text = (TextView) viewForTheScreen.findViewById(R.id.instructions_text);

        // Opens card editing for a result. The masked number shown on screen is passed along as
        // context.
        button_update_credit_Card.setOnClickListener(listenersForTheScreen);

        layout_for_club_plan = (LinearLayout) viewForTheScreen.findViewById(R.id.layout_for_club_plan);
        layout_for_club_plan.setVisibility(View.GONE);

        layout_button_pass_plan = (LinearLayout) viewForTheScreen.findViewById(R.id.layout_button_pass_plan);
        button_change_plan = (TextView) viewForTheScreen.findViewById(R.id.button_change_plan);
        button_change_plan.setOnClickListener(listenersForTheScreen);
        // Same switch check as for the pass plan button, applied to the club plan upgrade button.
        if(!allowPlanSwitch){
            button_change_plan.setVisibility(View.GONE);
        }


        border_for_cc_card = (RelativeLayout) viewForTheScreen.findViewById(R.id.border_for_cc_card);
        // The card border, card view and update row stay hidden unless the pass plan response
        // carries a CreditCardAccount.
        border_for_cc_card.setVisibility(View.GONE);
        credit_card_layout = (CardView) viewForTheScreen.findViewById(R.id.credit_card_layout);
        credit_card_layout.setVisibility(View.GONE);
        update_cc_card_layout = (RelativeLayout) viewForTheScreen.findViewById(R.id.update_cc_card_layout);
        update_cc_card_layout.setVisibility(View.GONE);
        plan_name_divider = viewForTheScreen.findViewById(R.id.plan_name_divider);
        plan_desc = (LinearLayout) viewForTheScreen.findViewById(R.id.plan_desc);
        instructions_text_for_bar_code = (TextView) viewForTheScreen.findViewById(R.id.instructions_text_for_bar_code);

    // call get customer pass plan api
        if (CheckInternet.isInternetOn(getActivity())) {
            // Starts the request chain that ends either in a plan layout, a message in
            // noPlanPurchased, or the customer lookup form.
            callAPIForGettingPassPlan();
        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }
        if(customerLPCode!=""){
            // Prefills the lookup form with the stored last name and encoded plate code, so the
            // user only needs to confirm the lookup.
            lastNameText.setText(customerLastName);
            passcodeText.setText(customerLPCode);
        }
    }

    /**
     * Created with the fragment instance, so it already exists when initViews attaches it. Each
     * branch checks connectivity before launching the next screen.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button_change_pass_plan:
                    if (CheckInternet.isInternetOn(getActivity())) {
                        // Both the pass plan change and the cancel branches act only on four
                        // statuses. Discontinuing shows the post-cancellation message. Current, CC
                        // Expiring and CC Declined open the next screen. Any other value does
                        // nothing, including the empty status held before the pass plan response
                        // arrives.
                        if (planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUING)) {
                            DialogConstant.showValidationMessage(getActivity(),getActivity().getResources().getString(R.string.message_after_plan_cancellation));
                        }
                        else if (planStatusSiteWatchAPI.equals("Current")) {
                            Intent intentToChangePassPlan = new Intent(getActivity(), UpdateSelectedPlan.class);
                            // COMING_FOR tells UpdateSelectedPlan that this is a pass plan change
                            // rather than a club plan upgrade (button_change_plan sends
                            // UPGRADE_CLUB_PLAN).
                            intentToChangePassPlan.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
                            startActivity(intentToChangePassPlan);
                        }
                        else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_EXPIRING)) {
                            Intent intentToChangePassPlan = new Intent(getActivity(), UpdateSelectedPlan.class);
                            intentToChangePassPlan.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
                            startActivity(intentToChangePassPlan);
                        }
                        else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_DECLINED)) {
                            Intent intentToChangePassPlan = new Intent(getActivity(), UpdateSelectedPlan.class);
                            intentToChangePassPlan.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
                            startActivity(intentToChangePassPlan);
                        }
                    }
                    else {
                        DialogConstant.showInternetNotWorking(getActivity());
                    }
                    break;

                case R.id.button_cancel_plan:
                    if (CheckInternet.isInternetOn(getActivity())) {
                        // Same status gate as the change branch, so a plan already being
                        // discontinued cannot be cancelled again from here.
                        if (planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUING)) {
                            DialogConstant.showValidationMessage(getActivity(),getActivity().getResources().getString(R.string.message_after_plan_cancellation));
                        }
                        else if (planStatusSiteWatchAPI.equals("Current")) {
                            Intent intentToCancelPlan = new Intent(getActivity(), CancelPlan.class);
                            startActivity(intentToCancelPlan);

                        }
                        else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_EXPIRING)) {
                            Intent intentToCancelPlan = new Intent(getActivity(), CancelPlan.class);
                            startActivity(intentToCancelPlan);
                        }
                        else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_DECLINED)) {
                            Intent intentToCancelPlan = new Intent(getActivity(), CancelPlan.class);
                            startActivity(intentToCancelPlan);
                        }
                    }
                    else {
                        DialogConstant.showInternetNotWorking(getActivity());
                    }
                    break;

                case R.id.button_update_credit_Card:
                    if (CheckInternet.isInternetOn(getActivity())) {
                        Intent intentToProceedWithCC = new Intent(getActivity(), EditEnteredCardDetails.class);
                        intentToProceedWithCC.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CC_UPDATE.getKey());
                        intentToProceedWithCC.putExtra(IntentKeys.CC_CARD_NUM.getKey(), text_view_cc_card_number.getText().toString());
                        // Request code 102 is matched in onActivityResult together with
                        // Constants.RES_CODE_FOR_EDIT_CARD to refresh the card fields.
                        startActivityForResult(intentToProceedWithCC, 102);
                    }
                    else {
                        DialogConstant.showInternetNotWorking(getActivity());
                    }
                    break;

                case R.id.button_change_plan:
                    if (CheckInternet.isInternetOn(getActivity())) {
                        // Unlike the pass plan branch, the club plan upgrade is opened without any
                        // plan status check.
                        Intent intentToChangePassPlan = new Intent(getActivity(), UpdateSelectedPlan.class);
                        intentToChangePassPlan.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                        startActivity(intentToChangePassPlan);
                    }
                    else {
                        DialogConstant.showInternetNotWorking(getActivity());
                    }
                    break;
            }
        }
    };
    // call to API to get customer pass plan
    private void callAPIForGettingPassPlan() {
        // Fetches the pass plan and routes the flow by PlanStatus. Current, Discontinuing, CC
        // Declined and CC Expiring continue to the items and WLM pass plan chain. CC Unpaid,
        // Terminated and Discontinued go to the club plan endpoint. A 404 is split by its message.
        // The progress bar shown here stays up while the chained calls run.
        if (CheckInternet.isInternetOn(getActivity())) {
            CustomProgressBar.showProgressBar(getActivity());
            // The full URL is passed to the client factory along with the method, separately from
            // the Retrofit endpoint call built next.
            String requestURLPassPlan = getActivity().getResources().getString(R.string.site_watch_api_environment) + "/passplan/" + customerID;

            Call<ResponseBody> passPlanCall = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", requestURLPassPlan, null)
                    .create(EndPointInterfaceDRB.class)
                    .getCustomerPassPlan(customerID);
            // No request is sent when the factory yields no call.
            if (passPlanCall == null) {
                return;
            }
            passPlanCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {
                                switch (response.code()) {

                                    // Only status 200 is parsed among the successful codes.
                                    case 200:
                                        try {
                                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                            planStatusSiteWatchAPI = jsonObject.getJSONObject("PassPlan").getString("PlanStatus");
                                            planNameForMatching = jsonObject.getJSONObject("PassPlan").getString("PlanName");
                                            // NextRechargeDate is kept both as the billing date
                                            // shown on screen and as the plan_exp that syncPlan
                                            // writes to the dataset.
                                            nextBillingDateSiteWatch = jsonObject.getJSONObject("PassPlan").getString("NextRechargeDate");
                                            planExpiryWLMA_API = jsonObject.getJSONObject("PassPlan").getString("NextRechargeDate");
                                            // syncPlan reads planStatusWLMA_API, so the pass plan
                                            // status is copied there. The club plan flow
                                            // overwrites it with the ClubPlan Status.
                                            planStatusWLMA_API = planStatusSiteWatchAPI;
                                            // Stores the raw PlanName before the WLM lookup
                                            // replaces planNameForMatching with the plan title.
                                            DRBPreference.getInstance(getActivity()).addValue(PreferenceKeys.PlanName,planNameForMatching);

                                            if (planStatusSiteWatchAPI.equals("Current") ||
                                                    planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUING) ||
                                                    planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_DECLINED) ||
                                                    planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_EXPIRING)) {
                                                // The cancel row is shown for "true" and hidden for
                                                // "false". Any other stored value leaves it as laid
                                                // out.
                                                if(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL).equals("true")){
                                                    relative_cancel_button.setVisibility(View.VISIBLE);
                                                }else if(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL).equals("false")){
                                                    relative_cancel_button.setVisibility(View.GONE);
                                                }
                                                // Passing PASS_PLAN makes callGETItemsAPI continue
                                                // with callGETWLMPassPlans once the items list is
                                                // built.
                                                callGETItemsAPI(IntentKeys.PASS_PLAN.getKey());
                                            }
                                            else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_UNPAID) ||
                                                    planStatusSiteWatchAPI.equals(PLAN_STATUS_TERMINATED) ||
                                                    planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUED)){
                                                // An ended pass plan may still leave a club plan, so
                                                // the club endpoint is tried. Its 404 handler uses
                                                // the status set above to choose the message.
                                                callAPIForGettingClubPlan();
                                            }else {
                                                // For any other status, no further request runs, so
                                                // the progress bar is hidden here.
                                                CustomProgressBar.hideProgressBar();
                                            }
                                            // Runs after the status branch regardless of which
                                            // branch was taken, so the card details also appear
                                            // for ended plans.
                                            if (jsonObject.getJSONObject("PassPlan").has("CreditCardAccount")) {
                                                border_for_cc_card.setVisibility(View.VISIBLE);
                                                credit_card_layout.setVisibility(View.VISIBLE);
                                                update_cc_card_layout.setVisibility(View.VISIBLE);
                                                String fullCardNumber = jsonObject.getJSONObject("PassPlan").getString("CreditCardAccount");
                                                try {
                                                    // Splits the card text on the letter x, and only a
                                                    // two-part result is reformatted. For example,
                                                    // "411111x1234" becomes XXXX-XXXX-XXXX-1234. A value
                                                    // with several x characters, such as "xxxx1234",
                                                    // splits into five parts and is shown unchanged.
                                                    String parts[] = fullCardNumber.split("x");

                                                    if (parts.length == 2) {
                                                        String lastFourDigits = parts[1];
                                                        text_view_cc_card_number.setText("XXXX-XXXX-XXXX-" + lastFourDigits);
                                                    } else {
                                                        text_view_cc_card_number.setText(fullCardNumber);
                                                    }
                                                } catch (Exception e) {
                                                    text_view_cc_card_number.setText(fullCardNumber);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            CustomProgressBar.hideProgressBar();
                                            e.printStackTrace();
                                        }
                                        break;
                                }

                            } else if (response.code() == 404) {
                                // An error body that is not JSON or has no message hides the
                                // progress bar and stops here.
                                try {
                                    JSONObject jsonObject = new JSONObject(HelperMethods.responseErrorString(response));
                                    String errorMessage = jsonObject.getString("message").toString();
                                    // Invalid or expired tokens and unusable or unknown customers
                                    // end the flow with the server's own message.
                                    if (errorMessage.equalsIgnoreCase(getActivity().getResources().getString(R.string.security_token_invalid_error)) ||
                                            errorMessage.equalsIgnoreCase(getActivity().getResources().getString(R.string.security_token_expired_error)) ||
                                            errorMessage.contains(getActivity().getResources().getString(R.string.customer_unusable)) ||
                                            errorMessage.contains(getActivity().getResources().getString(R.string.customer_not_found)))
                                    {
                                        CustomProgressBar.hideProgressBar();
                                        DialogConstant.showMessageFromServer(getActivity(), jsonObject.getString("message").toString());
                                    }
                                    //get plan info from local but to be tried one more time with cloud.
                                    else if (errorMessage.contains(getActivity().getResources().getString(R.string.already_in_use_error_sale)) ||
                                            errorMessage.contains(getActivity().getResources().getString(R.string.already_in_use_error_terminal)))
                                    {
                                        // When the server reports the sale or terminal as already
                                        // in use, the plan is read from the Cognito Sync dataset
                                        // that syncPlan wrote on an earlier visit.
                                        getPlanFromLocal();
                                    }
                                    else {
                                        // Any other 404 message, such as no pass plan for this
                                        // customer, falls through to the club plan check.
                                        callAPIForGettingClubPlan();
                                    }
                                } catch (JSONException e) {
                                    CustomProgressBar.hideProgressBar();
                                    e.printStackTrace();
                                }
                            } else {
                                // Any other error status hides the progress bar and hands the
                                // response to the shared error handler.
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
                            // Network or parsing failures of the call itself end the chain with
                            // the generic HTTP failure dialog.
                            CustomProgressBar.hideProgressBar();
                            DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
                        }
                    });
        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }
    }

    /**
     * Loads the site's item catalogue, then hands off to the WLM plan list named by planTypeKey.
     * PASS_PLAN and CLUB_PLAN are the only keys that continue the chain; any other key stops after
     * the items are stored.
     */
    private void callGETItemsAPI(String planTypeKey) {
        String requestURLItems = getActivity().getResources().getString(R.string.site_watch_api_environment) + "/items";
        APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", requestURLItems, null)
                .create(EndPointInterfaceDRB.class)
                .getItems()
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            switch (response.code()) {
                                case 200:

                                    try {
                                        JSONObject jsonResultAfterRequest = new JSONObject(HelperMethods.responseYesSuccessful(response));

                                        // Replaced on every call. When the response has no Items
                                        // key, the list stays empty, and the WLM step then keeps
                                        // its default price.
                                        listOfItemsFromDRB = new ArrayList<>();
                                        if (jsonResultAfterRequest.has("Items")) {
                                            JSONArray jsonArrayItems = jsonResultAfterRequest.getJSONArray("Items");

                                            for (int i = 0; i < jsonArrayItems.length(); i++) {
                                                ItemModel itemModel = new ItemModel();
                                                // Only Amount and SlotNumber are used later, for
                                                // pricing by slot. The name and type are stored but
                                                // not compared.
                                                itemModel.setAmount(jsonArrayItems.getJSONObject(i).getString("Amount"));
                                                itemModel.setItemName(jsonArrayItems.getJSONObject(i).getString("ItemName"));
                                                itemModel.setItemType(jsonArrayItems.getJSONObject(i).getString("ItemType"));
                                                itemModel.setSlotNumber(jsonArrayItems.getJSONObject(i).getString("SlotNumber"));
                                                listOfItemsFromDRB.add(itemModel);
                                            }
                                        }
                                        // The items request must finish before either WLM request
                                        // starts, because both WLM callbacks loop over
                                        // listOfItemsFromDRB.
                                        if(planTypeKey.equals(IntentKeys.PASS_PLAN.getKey())){
                                            callGETWLMPassPlans();
                                        }else if(planTypeKey.equals(IntentKeys.CLUB_PLAN.getKey())){
                                            callGETWLMClubPlans();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (!response.isSuccessful()) {
                            // A failed items request ends the chain here, so the progress bar is
                            // hidden.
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
                        DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
                    }
                });

    }

    /**
     * Loads the configured pass plans, finds the customer's plan by item code, prices it from the
     * items list, stores it with syncPlan, and lays out the pass plan screen according to
     * planStatusSiteWatchAPI. When the lookup form is visible, it finishes by offering sign-up.
     */
    private void callGETWLMPassPlans() {
        // Created before the request so the list exists even if the response fails.
        listOfPassPlanFromWLM = new ArrayList<>();
        APIFactoryWLM.getRetrofitClientWLM(getActivity())
                .create(EndPointInterfaceWLM.class)
                .getConfigurableItemById(getActivity().getResources().getString(R.string.api_organisation_code), "passplans")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Errors are handled up front with an early return, so the switch below
                        // only sees successful codes.
                        if (!response.isSuccessful()) {
                            CustomProgressBar.hideProgressBar();
                            try {
                                HelperMethods.responseNotSuccessful(response, getActivity());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        switch (response.code()) {
                            case 200:
                                try {
                                    listOfPassPlanFromWLM.clear();
                                    // The body is parsed as a JSON array and serialised again
                                    // before the loop parses it once more. Text that is not an
                                    // array throws and lands in the catch below.
                                    String passPlanListFromResponse = new JSONArray(HelperMethods.responseYesSuccessful(response)).toString();
                                    if (passPlanListFromResponse.equals("null") || passPlanListFromResponse.equals("")) { }
                                    else {
                                        JSONArray passPlanArray = new JSONArray(passPlanListFromResponse);

                                        // Each entry is added to the list before the comparison.
                                        // For entries A, B and C with the plan item equal to B's
                                        // Item, A is added and its values are cleared, then B is
                                        // added and matched. planNameForMatching becomes B's
                                        // Title, slotNumberToMatch becomes B's SlotNumber, and C
                                        // is never read.
                                        for (int i = 0; i < passPlanArray.length(); i++) {
                                            itemWLMA_API = passPlanArray.getJSONObject(i).getString("Item");
                                            titleWLMA_API = passPlanArray.getJSONObject(i).getString("Title");
                                            descriptionWLMA_API = passPlanArray.getJSONObject(i).getString("Description");
                                            slotNumberWLMA_API = passPlanArray.getJSONObject(i).getString("SlotNumber");
                                            notesWLMA_API = passPlanArray.getJSONObject(i).getString("Notes");
                                            amountWLMA_API = "0";
                                            giftUrlWLMA_API = passPlanArray.getJSONObject(i).getString("GiftPassURL");
                                            freeWashWLMA_API = passPlanArray.getJSONObject(i).getString("FreeWash");

                                            PlanModel passPlanModel = new PlanModel(itemWLMA_API, slotNumberWLMA_API, titleWLMA_API, descriptionWLMA_API, notesWLMA_API, amountWLMA_API, giftUrlWLMA_API, false, freeWashWLMA_API);
                                            listOfPassPlanFromWLM.add(passPlanModel);
                                            if(planNameForMatching.equals(itemWLMA_API)){
                                                planNameForMatching = titleWLMA_API;
                                                slotNumberToMatch = slotNumberWLMA_API;
                                                break;
                                            }else
                                            {
                                                // Clears the scratch fields so a plan that does not
                                                // match leaves nothing behind. If no entry matches,
                                                // title, description, slot and amount all end up
                                                // empty.
                                                resetValuesForSync();
                                            }
                                        }

                                        // The first catalogue item with the matched slot sets the
                                        // price. With slot "7" and an item {SlotNumber "7", Amount
                                        // "29.99"}, the amount becomes "29.99". With no such item,
                                        // it stays "0".
                                        for (int n = 0; n < listOfItemsFromDRB.size(); n++) {
                                            if (listOfItemsFromDRB.get(n).getSlotNumber().equals(slotNumberToMatch)) {
                                                amountWLMA_API = listOfItemsFromDRB.get(n).getAmount();
                                                break;
                                            }
                                        }

                                        plan_type = IntentKeys.PASS_PLAN.getKey();
                                        // Called before the layout update, so the dataset record
                                        // uses the matched plan values and the status copied in
                                        // the pass plan handler.
                                        syncPlan();

                                        // The four statuses that keep a usable pass plan show the
                                        // pass layout, the billing date from NextRechargeDate and
                                        // the matched title. The nested branches then adjust the
                                        // instructions and buttons for each status.
                                        if (planStatusSiteWatchAPI.equals("Current") ||
                                                planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUING) ||
                                                planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_DECLINED) ||
                                                planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_EXPIRING)) {
                                            noPlanPurchased.setVisibility(View.GONE);
                                            parentViewMyPlan.setVisibility(View.VISIBLE);
                                            layout_for_club_plan.setVisibility(View.GONE);
                                            layout_for_pass_plan.setVisibility(View.VISIBLE);
                                            text_view_next_billing_date.setVisibility(View.VISIBLE);
                                            text_view_next_billing_date.setText(HelperMethods.getDateFromUtc(nextBillingDateSiteWatch));
                                            text_view_plan_name.setText(planNameForMatching);

                                            update_cc_card_layout.setVisibility(View.VISIBLE);
                                            // Current needs no extra guidance, so the instruction
                                            // text is hidden.
                                            if (planStatusSiteWatchAPI.equals("Current")) {
                                                instructions_text.setVisibility(View.GONE);
                                            } else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUING)) {
                                                instructions_text.setText(getActivity().getResources().getString(R.string.message_after_plan_cancellation));
                                                // A discontinuing plan cannot be changed or have its
                                                // card updated, so both the plan buttons and the
                                                // card update row are hidden.
                                                layout_button_pass_plan.setVisibility(View.GONE);
                                                instructions_text.setVisibility(View.VISIBLE);
                                                update_cc_card_layout.setVisibility(View.GONE);
                                            }
                                            else if(planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_DECLINED)){
                                                // With a declined card, only the plan change row is
                                                // hidden. The card update row stays visible so the
                                                // card can be replaced.
                                                layout_change_pass_plan.setVisibility(View.GONE);
                                                instructions_text.setText(getActivity().getResources().getString(R.string.cc_declined));
                                                instructions_text.setVisibility(View.VISIBLE);
                                            }
                                            else if(planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_EXPIRING)){
                                                instructions_text.setText(getActivity().getResources().getString(R.string.cc_expiring));
                                                instructions_text.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        else if(planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_UNPAID)){
                                            // CC Unpaid shows only a message, and the plan layout
                                            // stays hidden.
                                            noPlanPurchased.setText(getActivity().getResources().getString(R.string.cc_unpaid));
                                            noPlanPurchased.setVisibility(View.VISIBLE);
                                        }

                                        // An empty description hides the whole description block
                                        // instead of showing a blank field.
                                        if (!descriptionWLMA_API.equals("")) {
                                            text_view_description.setText(descriptionWLMA_API);
                                        }
                                        else
                                        {
                                            plan_desc.setVisibility(View.GONE);
                                        }
                                    }
                                    // The lookup form is only visible during a manual lookup, so
                                    // this is how the chain tells a lookup apart from the normal
                                    // screen load.
                                    if (customerLookupView.getVisibility() == View.VISIBLE) {
                                        customerLookupView.setVisibility(View.GONE);
                                        moveToSignUpScreen();
                                    }
                                    // This ends the pass plan chain, so the progress bar shown in
                                    // callAPIForGettingPassPlan or validateFields is hidden here.
                                    CustomProgressBar.hideProgressBar();
                                } catch (JSONException e) {
                                            CustomProgressBar.hideProgressBar();
                                    e.printStackTrace();
                                }
                                break;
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
     * Club plan counterpart of callGETWLMPassPlans. It matches the plan by item code, prices it by
     * slot, stores it with syncPlan, and always shows the club layout without a billing date,
     * whatever the status.
     */
    private void callGETWLMClubPlans() {
        APIFactoryWLM.getRetrofitClientWLM(getActivity())
                .create(EndPointInterfaceWLM.class)
                .getConfigurableItemById(getActivity().getResources().getString(R.string.api_organisation_code), "clubplans")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            switch (response.code()) {
                                case 200:
                                    try {
                                        // Recreated on each response, unlike the pass plan list,
                                        // which is created before the request.
                                        listOfClubPlanFromWLM = new ArrayList<>();
                                        String clubPlanListFromResponse = new JSONArray(HelperMethods.responseYesSuccessful(response)).toString();

                                        if (clubPlanListFromResponse.equals("null") || clubPlanListFromResponse.equals("")) { }
                                        else
                                        {
                                            JSONArray clubPlanArray = new JSONArray(clubPlanListFromResponse);
                                            // Same match-and-stop loop as for pass plans. Entries
                                            // after the match are not read, and a non-matching
                                            // last entry leaves every scratch field empty.
                                            for (int i = 0; i < clubPlanArray.length(); i++) {
                                                itemWLMA_API = clubPlanArray.getJSONObject(i).getString("Item");
                                                slotNumberWLMA_API = clubPlanArray.getJSONObject(i).getString("SlotNumber");
                                                titleWLMA_API = clubPlanArray.getJSONObject(i).getString("Title");
                                                descriptionWLMA_API = clubPlanArray.getJSONObject(i).getString("Description");
                                                notesWLMA_API = clubPlanArray.getJSONObject(i).getString("Notes");
                                                amountWLMA_API = "0";
                                                giftUrlWLMA_API = clubPlanArray.getJSONObject(i).getString("GiftPassURL");
                                                freeWashWLMA_API = clubPlanArray.getJSONObject(i).getString("FreeWash");

                                                PlanModel planModel = new PlanModel(itemWLMA_API, slotNumberWLMA_API, titleWLMA_API, descriptionWLMA_API, notesWLMA_API, amountWLMA_API, giftUrlWLMA_API, false, freeWashWLMA_API);
                                                listOfClubPlanFromWLM.add(planModel);
                                                if(planNameForMatching.equals(itemWLMA_API)){
                                                    planNameForMatching = titleWLMA_API;
                                                    slotNumberToMatch = slotNumberWLMA_API;
                                                    break;
                                                }
                                                else
                                                {
                                                    resetValuesForSync();
                                                }
                                            }
                                            // Prices the matched slot from the items list. It
                                            // keeps "0" when no item has that slot, or "" when no
                                            // plan matched.
                                            for (int n = 0; n < listOfItemsFromDRB.size(); n++) {
                                                if (listOfItemsFromDRB.get(n).getSlotNumber().equals(slotNumberToMatch)) {
                                                    amountWLMA_API = listOfItemsFromDRB.get(n).getAmount();
                                                    break;
                                                }
                                            }

                                            // Club plans also hide the divider under the plan name
                                            // when there is no description. The pass plan layout
                                            // only hides the description block.
                                            if (!descriptionWLMA_API.equals("")) {
                                                text_view_description.setText(descriptionWLMA_API);
                                            }
                                            else
                                            {
                                                plan_name_divider.setVisibility(View.GONE);
                                                plan_desc.setVisibility(View.GONE);
                                            }
                                            // plan_type is set just before syncPlan so the stored
                                            // record is labelled as a club plan.
                                            plan_type = IntentKeys.CLUB_PLAN.getKey();
                                            syncPlan();

                                            noPlanPurchased.setVisibility(View.GONE);
                                            parentViewMyPlan.setVisibility(View.VISIBLE);
                                            layout_for_club_plan.setVisibility(View.VISIBLE);
                                            text_view_plan_name.setText(planNameForMatching);
                                            text_view_description.setVisibility(View.VISIBLE);
                                            layout_for_pass_plan.setVisibility(View.GONE);
                                            // Club plans have no recurring charge, so the billing
                                            // date heading, its border and its value are all
                                            // hidden.
                                            next_billing_date_heading.setVisibility(View.GONE);
                                            border_for_billing_date.setVisibility(View.GONE);
                                            text_view_next_billing_date.setVisibility(View.GONE);

                                            // As in the pass plan path, a visible lookup form
                                            // means the user is linking an account, so sign-up is
                                            // offered next.
                                            if (customerLookupView.getVisibility() == View.VISIBLE) {
                                                customerLookupView.setVisibility(View.GONE);
                                                moveToSignUpScreen();

                                            }
                                            CustomProgressBar.hideProgressBar();
                                        }
                                    } catch (JSONException e) {
                                        CustomProgressBar.hideProgressBar();
                                        e.printStackTrace();
                                    }
                                    break;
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
                        DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
                    }
                });
    }

    /**
     * Clears every WLM scratch field, plus slotNumberToMatch and washCreditWLMA_API. Both WLM
     * loops call it after each non-matching entry.
     */
    private void resetValuesForSync() {
       itemWLMA_API = "";
       slotNumberWLMA_API = "";
       titleWLMA_API = "";
       descriptionWLMA_API = "";
       notesWLMA_API = "";
       amountWLMA_API = "";
       giftUrlWLMA_API = "";
       freeWashWLMA_API = "";
       slotNumberToMatch = "";
       washCreditWLMA_API = "";
    }

    /**
     * Replaces the contents of the customer plan dataset with a single "plan" record built from
     * the matched WLM values, then starts a sync in the background. No callback here updates the
     * screen, and exceptions are only logged.
     */
    private void syncPlan() {
        try {
            // Open a record set.
            Dataset dataset = CognitoSyncClientManager.getInstance()
                    .openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());

            // Every key is removed first, so after the put the dataset holds only the "plan"
            // record.
            List<Record> list = dataset.getAllRecords();
            // 'list' contains an unsorted list of records that may have been deleted.
            for (int i = 0; i < list.size(); i++) {
                dataset.remove(list.get(i).getKey());
            }

            // The keys mirror the plan extras sent to sign-up in moveToSignUpScreen. The empty
            // wash_credit, sales_id and prepaid_code keep the same shape for every plan.
            JSONObject jobj = new JSONObject();
            jobj.put("plan_name", titleWLMA_API);
            jobj.put("plan_description", descriptionWLMA_API);
            jobj.put("plan_exp", planExpiryWLMA_API);
            jobj.put("wash_credit", "");
            jobj.put("sales_id", "");
            jobj.put("prepaid_code", "");
            jobj.put("customer_id", customerID);
            jobj.put("customer_code", customerCode);
            jobj.put("customer_last_name", customerLastName);
            jobj.put("plan_type", plan_type);
            jobj.put("sale_type", "plan");
            // First stores the raw status. Two statuses are then overwritten, because put replaces
            // an existing key: "Current" becomes PLAN_STATUS_ACTIVE and "Discontinuing" becomes
            // PLAN_STATUS_DE_ACTIVATED. Others, such as "CC Declined", are stored as received.
            jobj.put("plan_status", planStatusWLMA_API);
            jobj.put("sale_price", amountWLMA_API);
            if(planStatusWLMA_API.equals("Current")) {
                jobj.put("plan_status", "PLAN_STATUS_ACTIVE");
            }else if(planStatusWLMA_API.equals(PLAN_STATUS_DISCONTINUING)){
                jobj.put("plan_status", "PLAN_STATUS_DE_ACTIVATED");
            }
            // slotNumberToMatch is empty when no WLM entry matched.
            jobj.put("slot_number", slotNumberToMatch);

            // Put records.
            dataset.put("plan", jobj.toString());

            // Synchronize data with the remote data store.
            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                }

                // The conflict, deletion and merge callbacks return false and take no other action
                // here. getPlanFromLocal is where conflicts are resolved.
                @Override
                public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                    return false;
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
                    // A sync failure only hides the progress bar. The record put above still stays
                    // in the local dataset.
                    CustomProgressBar.hideProgressBar();
                }
            });
        } catch (Exception ex) {
            Log.e("DRB", ex.toString());
        }
    }

    /**
     * Swaps the plan display for the lookup form. Seeing this form later is what makes the WLM
     * callbacks continue to sign-up.
     */
    private void showCustomerLookupView() {
        customerLookupView.setVisibility(View.VISIBLE);
        parentViewMyPlan.setVisibility(View.GONE);
        noPlanPurchased.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the screen by running initViews again, which finds the views once more and repeats
     * the pass plan request.
     */
    private void showPurchasedPlanDetails() {
        initViews();
    }

    /**
     * Fetches the club plan. Expired plans clear the dataset and show a message, and other
     * statuses continue to the items and WLM club plan chain. A 404 is explained using the pass
     * plan status set earlier. No progress bar is shown here, because each caller already shows
     * one.
     */
    private void callAPIForGettingClubPlan() {
        if (CheckInternet.isInternetOn(getActivity())) {
            // Built like the pass plan URL, with /clubplan/ and the customer id.
            String requestURLClubPlan = getActivity().getResources().getString(R.string.site_watch_api_environment) + "/clubplan/" + customerID;
            Call<ResponseBody> clubPlanCall = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", requestURLClubPlan, null)
                    .create(EndPointInterfaceDRB.class)
                    .getCustomerClubPlan(customerID);
            // No request is sent when the factory yields no call.
            if (clubPlanCall == null) {
                return;
            }
            clubPlanCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {
                                switch (response.code()) {
                                    case 200:
                                        try {
                                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                            // A 200 body without a ClubPlan object leads to no
                                            // further step.
                                            if (jsonObject.has("ClubPlan")) {
                                                planNameForMatching = jsonObject.getJSONObject("ClubPlan").getString("PlanName");
                                                // Overwrites the status copied from the pass plan,
                                                // so syncPlan stores the club plan status.
                                                planStatusWLMA_API = jsonObject.getJSONObject("ClubPlan").getString("Status");
                                                washCreditWLMA_API = jsonObject.getJSONObject("ClubPlan").getString("WashCredits");
                                                planExpiryWLMA_API = jsonObject.getJSONObject("ClubPlan").getString("PlanExp");
                                                // An expired club plan removes any stored plan and
                                                // ends the chain with a message. The plan layout is
                                                // never revealed.
                                                if(planStatusWLMA_API.equals(PLAN_STATUS_EXPIRED)){
                                                    HelperMethods.removePlanFromDataSet();
                                                    noPlanPurchased.setVisibility(View.VISIBLE);
                                                    noPlanPurchased.setText(getActivity().getResources().getString(R.string.club_plan_expired));
                                                    CustomProgressBar.hideProgressBar();
                                                }
                                                else{
                                                    // Any other club status, not only active ones,
                                                    // continues to pricing and display.
                                                    callGETItemsAPI(IntentKeys.CLUB_PLAN.getKey());
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    default:
                                        break;

                                }


                            } else if (!response.isSuccessful()) {
                                switch (response.code()) {
                                    case 404:
                                        // The pass plan status picks the message. For example, a
                                        // pass plan reported as Terminated followed by a club 404
                                        // shows plan_terminated. Each of these branches first
                                        // clears the stored plan.
                                        if (planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_UNPAID)) {
                                            HelperMethods.removePlanFromDataSet();
                                            noPlanPurchased.setText(getActivity().getResources().getString(R.string.cc_unpaid));
                                            noPlanPurchased.setVisibility(View.VISIBLE);
                                        } else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_TERMINATED)) {
                                            HelperMethods.removePlanFromDataSet();
                                            noPlanPurchased.setText(getActivity().getResources().getString(R.string.plan_terminated));
                                            noPlanPurchased.setVisibility(View.VISIBLE);
                                        } else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUED)) {
                                            HelperMethods.removePlanFromDataSet();
                                            noPlanPurchased.setText(getActivity().getResources().getString(R.string.plan_discontinued));
                                            noPlanPurchased.setVisibility(View.VISIBLE);
                                        } else {
                                            // With no recognised pass plan status, for example
                                            // after a pass plan 404, the customer has no plan on
                                            // record, so the lookup form is offered.
                                            HelperMethods.removePlanFromDataSet();
                                            showCustomerLookupView();
                                        }
                                        break;
                                    default:
                                        try {
                                            HelperMethods.responseNotSuccessful(response, getActivity());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                }
                                // Hidden once for every unsuccessful status, after the message or
                                // form is shown.
                                CustomProgressBar.hideProgressBar();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            CustomProgressBar.hideProgressBar();
                            DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
                        }
                    });
        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Handles two results. The card editor returns the new card details, and the barcode scanner
     * returns a code for the lookup form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches request code 102 used in the update card handler, together with the editor's own
        // result code.
        if(requestCode == 102 && resultCode == Constants.RES_CODE_FOR_EDIT_CARD){
            /*close the keyboard after the card update*/
            HelperMethods.closeKeyBoard(getActivity());
            // The extra is read as a string map with the keys AcctNum, Month, Year and ZipCode.
            HashMap<String,String> cardDetail =  (HashMap<String,String>) data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
            text_view_cc_card_number.setText(HelperMethods.maskNumber(cardDetail.get("AcctNum")));
            // The expiry is joined as month/year. For example, Month "07" and Year "27" display as
            // 07/27.
            text_view_expiry_date.setText((cardDetail.get("Month"))+"/"+(cardDetail.get("Year")));
            text_view_zip_code_card.setText(cardDetail.get("ZipCode"));
        }
        else if(requestCode == Constants.REQ_CODE_SCAN_BAR_CODE && resultCode == Constants.RES_CODE_SCAN_BAR_CODE){
             // Only a non-null code replaces the passcode field, so cancelling the scan keeps what
             // was typed.
             final String code= data.getStringExtra("code");
            if(code!=null)
            passcodeText.setText(code);


        }
    }

    /**
     * Shows the plan cached in the Cognito Sync dataset. It first reads the local records, then
     * synchronizes. New remote records replace the local list, while an empty sync or a failed one
     * shows the local list. Both paths end in showPlanOrNoPlan.
     */
    private void getPlanFromLocal() {
        try {
            // Open a record set.
            final ArrayList<SalesBean> listSales = new ArrayList<>();
            // Same dataset that syncPlan writes, so the locally cached record is the last plan
            // this device stored.
            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            List<Record> list = dataset.getAllRecords();
            // 'list' contains an unsorted list of records that may have been deleted.


            for (int i = 0; i < list.size(); i++) {
                Record record = list.get(i);
                // Skip deleted records
                if (!record.isDeleted()) {
                    JSONObject jObject = null;
                    // Each record value is the JSON written by syncPlan and is converted back into
                    // a SalesBean. A value that does not parse aborts the whole method through the
                    // outer catch.
                    jObject = new JSONObject(record.getValue());
                    SalesBean salesBean = new JsonToSalesBean(jObject).convertJsonToSalesBean();
                    listSales.add(salesBean);
                }
            }
            // Synchronize with the remote service.
            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                    // A sync that changed records shows those records instead of the local
                    // snapshot.
                    if (updatedRecords.size() > 0) {
                        getPlanFromRemote(updatedRecords);
                    } else {
                        CustomProgressBar.hideProgressBar();
                        showPlanOrNoPlan(listSales);
                    }

                }

                @Override
                public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {

                    // Resolution runs on the UI thread, keeping the local record for every
                    // conflict. Returning true asks the client to retry the sync once they are
                    // resolved.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Record> resolvedRecords = new ArrayList();

                            for (SyncConflict conflict : conflicts) {
                                // Keep the local version.
                                resolvedRecords.add(conflict.resolveWithLocalRecord());
                            }
                            // Resolve the conflicts in the local store.
                            dataset.resolve(resolvedRecords);
                        }
                    });
                    // Return true from onConflict() to retry the sync after conflicts are resolved;
                    return true;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                    // Return true to delete the local copy of the dataset.
                    return true;
                }

                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                    // Return false from onDatasetMerged() to handle dataset merges outside the
                    // synchronization callback.
                    return false;
                }

                @Override
                public void onFailure(final DataStorageException dse) {
                    // Failed to synchronize with Cognito Sync: the plan read locally above is
                    // shown, as after an empty sync result.
                    CustomProgressBar.hideProgressBar();
                    showPlanOrNoPlan(listSales);
                }
            });
        } catch (Exception ex) {
            Log.e("DRB", ex.toString());
        }
    }

    private void getPlanFromRemote(List<Record> updatedRecords) {
        ArrayList<SalesBean> listSales = new ArrayList<>();
        try {
            for (int i = 0; i < updatedRecords.size(); i++) {
                Record record = updatedRecords.get(i);
                // Skip deleted records
                if (!record.isDeleted()) {
                    JSONObject jObject = null;
                    // Same conversion as the local read, applied only to the records the sync
                    // reported as updated.
                    jObject = new JSONObject(record.getValue());
                    SalesBean salesBean = new JsonToSalesBean(jObject).convertJsonToSalesBean();
                    listSales.add(salesBean);
                }
            }
            CustomProgressBar.hideProgressBar();
            showPlanOrNoPlan(listSales);

        } catch (Exception ex) {
            Log.e("DRB", ex.toString());
        }
    }

    /**
     * Touches views, and can be reached from sync callbacks, so the work is posted to the UI
     * thread. An empty list clears the stored plan and shows the no-plan message.
     */
    public void showPlanOrNoPlan(final ArrayList<SalesBean> salesBeanArrayList) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (salesBeanArrayList.size() > 0) {
                    showPlanFromCognito(salesBeanArrayList);
                } else {
                    // Clears the stored plan so a later visit does not show one that the sync no
                    // longer returned.
                    HelperMethods.removePlanFromDataSet();
                    noPlanPurchased.setText(getActivity().getResources().getString(R.string.my_plan_you_dont_have_a_plan));
                    noPlanPurchased.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Displays the first SalesBean only. It picks the club or pass layout from plan_type, then
     * shows the screen read-only: the action buttons and card update row are hidden, and the fixed
     * terminal status message is shown.
     */
    public void showPlanFromCognito(ArrayList<SalesBean> salesBeanArrayList) {
        noPlanPurchased.setVisibility(View.GONE);
        parentViewMyPlan.setVisibility(View.VISIBLE);
        // Replaces the status with the value stored in the record, such as PLAN_STATUS_ACTIVE. The
        // button handlers compare against this field.
        planStatusSiteWatchAPI = salesBeanArrayList.get(0).getPlan_status();
        text_view_plan_name.setText(salesBeanArrayList.get(0).getPlan_name());
        // CLUB_PLAN_ZERO gets the club layout without the description handling that CLUB_PLAN does
        // next.
        if (salesBeanArrayList.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
            layout_for_pass_plan.setVisibility(View.GONE);
            layout_for_club_plan.setVisibility(View.VISIBLE);
            next_billing_date_heading.setVisibility(View.GONE);
            border_for_billing_date.setVisibility(View.GONE);
            text_view_next_billing_date.setVisibility(View.GONE);
        }
        else if (salesBeanArrayList.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN.getKey())) {
            layout_for_pass_plan.setVisibility(View.GONE);
            layout_for_club_plan.setVisibility(View.VISIBLE);
            next_billing_date_heading.setVisibility(View.GONE);
            border_for_billing_date.setVisibility(View.GONE);
            text_view_next_billing_date.setVisibility(View.GONE);
            if (!salesBeanArrayList.get(0).getPlan_description().equals("")) {
                text_view_description.setText(salesBeanArrayList.get(0).getPlan_description());
            }
            else
            {
                plan_name_divider.setVisibility(View.GONE);
                plan_desc.setVisibility(View.GONE);
            }
        }
        else if (salesBeanArrayList.get(0).getPlan_type().equals(IntentKeys.PASS_PLAN.getKey())) {
            layout_for_club_plan.setVisibility(View.GONE);
            layout_for_pass_plan.setVisibility(View.VISIBLE);
            text_view_next_billing_date.setVisibility(View.VISIBLE);

            if (!salesBeanArrayList.get(0).getPlan_description().equals("")) {
                text_view_description.setText(salesBeanArrayList.get(0).getPlan_description());
            }
            else
            {
                plan_desc.setVisibility(View.GONE);
            }
            // For pass plans, the stored plan_exp is the NextRechargeDate saved by syncPlan, shown
            // as the billing date.
            text_view_next_billing_date.setText(HelperMethods.getDateFromUtc(salesBeanArrayList.get(0).getPlan_exp()));
        }

        // Same preference rule as in the pass plan response, but applied to the cancel button
        // itself instead of its row.
        if(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL).equals("true")){
            button_cancel_plan.setVisibility(View.VISIBLE);
        }else if(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL).equals("false")){
            button_cancel_plan.setVisibility(View.GONE);
        }
        instructions_text_for_bar_code = (TextView) viewForTheScreen.findViewById(R.id.instructions_text_for_bar_code);
        // Plans shown from the cached copy cannot be changed, so the plan buttons and the card
        // update row are hidden.
        instructions_text.setText(getActivity().getResources().getString(R.string.message_after_plan_status_terminal));
        layout_button_pass_plan.setVisibility(View.GONE);
        instructions_text.setVisibility(View.VISIBLE);
        update_cc_card_layout.setVisibility(View.GONE);
    }


    /**
     * The scanner's result code and "code" extra are read in onActivityResult.
     */
    private void moveToScan() {
        Intent intent = new Intent(getContext(), ScanBarcodeNew.class);
        startActivityForResult(intent, Constants.REQ_CODE_SCAN_BAR_CODE);
    }
    /**
     * Validates the lookup form and picks the lookup type. With last four card digits, a pass plan
     * lookup runs, and a failure there can still fall back to a club lookup. Without them, a club
     * lookup runs directly. Last name and barcode are always required.
     */
    private void validateFields(){
        strLastName = lastNameText.getText().toString().trim();
        strBarCodeNumber  = passcodeText.getText().toString().trim();
        // Spaces are removed inside the code as well, so "AB 12" is sent as "AB12".
        strBarCodeNumber = strBarCodeNumber.replace(" ","");
        strCardLastFourDigit =  creditCardText.getText().toString().trim();
        if(!strCardLastFourDigit.equals("")){
            // Only a minimum length is checked. "12" fails with val_last_four_digit, while "12345"
            // passes.
            if(strCardLastFourDigit.length()<4){
                DialogConstant.showValidationMessage(getContext(), getResources().getString(R.string.val_last_four_digit),false);
                return;
            }else if (strLastName.equals("")){
                DialogConstant.showValidationMessage(getContext(), getResources().getString(R.string.val_last_name),false);
                return;
            }else if (strBarCodeNumber.equals("")){
                DialogConstant.showValidationMessage(getContext(), getResources().getString(R.string.val_bar_code),false);
                return;
            }
        }else {
            if (strLastName.equals("")){
                DialogConstant.showValidationMessage(getContext(), getResources().getString(R.string.val_last_name),false);
                return;
            }else if (strBarCodeNumber.equals("")){
                DialogConstant.showValidationMessage(getContext(), getResources().getString(R.string.val_bar_code),false);
                return;
            }
        }
        // Codes starting with $R or $C are converted into the form the API expects before the
        // lookup.
        if(strBarCodeNumber.startsWith("$R")||strBarCodeNumber.startsWith("$C")){
            strBarCodeNumber = HelperMethods.changeToApiBarCode(strBarCodeNumber);
        }
            if (CheckInternet.isInternetOn(getContext())) {
                // Shown here, and hidden by whichever later step ends the lookup chain.
                CustomProgressBar.showProgressBar(getContext(),false);
                if(!strCardLastFourDigit.equals("")){// pass plan look up if last four digit is there
                    callClubPassPlanLookUp(IntentKeys.PASS_PLAN.getKey());
                }else {
                   callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                }

            } else {
                DialogConstant.showInternetNotWorking(getContext());
            }


    }


    /**
     * Looks up an existing customer by barcode with either the last four card digits (pass) or the
     * last name (club). A hit stores the customer and plan data and continues to the items and WLM
     * chain, which ends at sign-up. Pass lookups that fail with a 400, or with certain 404
     * messages, are retried once as club lookups. Club lookups are never retried, so at most two
     * requests run.
     */
    private void callClubPassPlanLookUp(final String planTypeKey) {
        if (CheckInternet.isInternetOn(getContext())) {
            String apiPlanLookUP = "";
            try {
                // Both URLs URL-encode the encoded customer code. The pass URL appends the card
                // digits as typed, and the club URL appends the encoded last name.
                if (planTypeKey.equals(IntentKeys.PASS_PLAN.getKey())) {
                    apiPlanLookUP = getContext().getResources().getString(R.string.site_watch_api_environment) + "/command/new-passplan-lookup/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(strBarCodeNumber), "UTF-8") + "/" + strCardLastFourDigit;
                } else {
                    apiPlanLookUP = getContext().getResources().getString(R.string.site_watch_api_environment) + "/command/new-clubplan-lookup/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(strBarCodeNumber), "UTF-8") + "/"+ URLEncoder.encode(HelperMethods.encodeLastName(strLastName));
                }
            } catch (Exception e) {
                // When building the URL throws, the progress bar is hidden and the URL is left
                // empty.
                CustomProgressBar.hideProgressBar();
                apiPlanLookUP = "";
            }
            EndPointInterfaceDRB endPointInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(getContext(), "GET", apiPlanLookUP, null).create(EndPointInterfaceDRB.class);
            Call<ResponseBody> lookUpCall;
            // The endpoint call receives the raw barcode and digits or name, separately from the
            // URL passed to the factory.
            if (planTypeKey.equals(IntentKeys.PASS_PLAN.getKey())) {
                lookUpCall = endPointInterfaceDRB.getPassPlanLookUpInfo(strBarCodeNumber, strCardLastFourDigit);
            } else {
                lookUpCall = endPointInterfaceDRB.getClubPlanLookUpInfo(strBarCodeNumber, strLastName);
            }

            lookUpCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        switch (response.code()) {
                            case 200:
                                try {
                                    JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                    if (jsonObject.has("Customer")) {
                                        JSONObject jsonObjectCustomer = jsonObject.getJSONObject("Customer");
                                        // Each customer field is read only when present, so
                                        // missing keys keep the values from the previous lookup.
                                        if (jsonObjectCustomer.has(PreferenceKeys.CUSTOMER_ID.getKey())) {
                                            strCustomerId = jsonObjectCustomer.optString(PreferenceKeys.CUSTOMER_ID.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.LAST_NAME.getKey())) {
                                            // Replaces the typed last name with the server's
                                            // spelling, which is what sign-up receives.
                                            strLastName = jsonObjectCustomer.optString(PreferenceKeys.LAST_NAME.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.FIRST_NAME.getKey())) {
                                            strFirstName = jsonObjectCustomer.optString(PreferenceKeys.FIRST_NAME.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.CODE.getKey())) {
                                            strCustomerCode = jsonObjectCustomer.optString(PreferenceKeys.CODE.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.MI.getKey())) {
                                            strMI = jsonObjectCustomer.optString(PreferenceKeys.MI.getKey());
                                        }

                                        if (jsonObjectCustomer.has(PreferenceKeys.PRIMARY_PHONE.getKey())) {
                                            strPhone = jsonObjectCustomer.optString(PreferenceKeys.PRIMARY_PHONE.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.ADDRESS1.getKey())) {
                                            strAddress1 = jsonObjectCustomer.optString(PreferenceKeys.ADDRESS1.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.ADDRESS2.getKey())) {
                                            strAddress2 = jsonObjectCustomer.optString(PreferenceKeys.ADDRESS2.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.STATE.getKey())) {
                                            strState = jsonObjectCustomer.optString(PreferenceKeys.STATE.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.CITY.getKey())) {
                                            strCity = jsonObjectCustomer.optString(PreferenceKeys.CITY.getKey());
                                        }
                                        if (jsonObjectCustomer.has(PreferenceKeys.ZIP_EXT.getKey())) {
                                            strZip = jsonObjectCustomer.optString(PreferenceKeys.ZIP_EXT.getKey());
                                        }

                                        // PassPlan takes priority when both objects are present.
                                        // planNameForMatching is set here because the WLM
                                        // callbacks match on it.
                                        if (jsonObject.has("PassPlan")) {
                                            planType = IntentKeys.PASS_PLAN.getKey();
                                            planName = jsonObject.getJSONObject("PassPlan").getString("PlanName");
                                            planNameForMatching = jsonObject.getJSONObject("PassPlan").getString("PlanName");
                                            planDate = jsonObject.getJSONObject("PassPlan").getString("NextRechargeDate");
                                            planStatusSiteWatchAPI = jsonObject.getJSONObject("PassPlan").getString("PlanStatus");
                                        } else if (jsonObject.has("ClubPlan")) {
                                            planType = IntentKeys.CLUB_PLAN.getKey();
                                            planWashCredits = jsonObject.getJSONObject("ClubPlan").getString("WashCredits");
                                            planNameForMatching = jsonObject.getJSONObject("ClubPlan").getString("PlanName");
                                            planName = jsonObject.getJSONObject("ClubPlan").getString("PlanName");
                                            planDate = jsonObject.getJSONObject("ClubPlan").getString("PlanExp");
                                            planStatusSiteWatchAPI = jsonObject.getJSONObject("ClubPlan").getString("Status");
                                        }

                                        // An expired plan cannot be linked, so the lookup stops
                                        // with a message.
                                        if(planStatusSiteWatchAPI.equals(PLAN_STATUS_EXPIRED)){
                                            CustomProgressBar.hideProgressBar();
                                            DialogConstant.showMessageFromServer(getContext(), getContext().getResources().getString(R.string.look_up_plan_no_longer));

                                        }else {
                                            // The follow-up chain uses the lookup type that was
                                            // requested, not which plan object the response held.
                                            if (planTypeKey.equals(IntentKeys.PASS_PLAN.getKey())) {
                                                callGETItemsAPI(IntentKeys.PASS_PLAN.getKey());
                                            } else {
                                                callGETItemsAPI(IntentKeys.CLUB_PLAN.getKey());
                                            }
                                        }

                                    } else {
                                        CustomProgressBar.hideProgressBar();
                                    }
                                } catch (Exception e) {
                                    CustomProgressBar.hideProgressBar();
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } else {
                        if (!response.isSuccessful()) {
                            CustomProgressBar.hideProgressBar();
                            // 402 means the plan is no longer available for lookup.
                            if (response.code() == 402) {
                                DialogConstant.showMessageFromServer(getContext(), getContext().getResources().getString(R.string.look_up_plan_no_longer));
                            } else if (response.code() == 400) {
                                try {
                                    if (planTypeKey.equals(IntentKeys.PASS_PLAN.getKey())) {
                                        // The progress bar was hidden above, so it is shown again
                                        // before the club lookup retry. For example, a pass lookup
                                        // that gets 400 is retried as a club lookup with the same
                                        // barcode and last name.
                                        CustomProgressBar.showProgressBar(getContext(),false);
                                        callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                                    }
                                    else if(planTypeKey.equals(IntentKeys.CLUB_PLAN.getKey()))// Customer Not found
                                    {
                                        DialogConstant.showMessageFromServer(getContext(), getContext().getResources().getString(R.string.customer_not_found));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (response.code() == 404) {
                                try {
                                    if(planTypeKey.equals(IntentKeys.PASS_PLAN.getKey())) {
                                        JSONObject jObjError = new JSONObject(HelperMethods.responseNoSuccessfulMessage(response));
                                        // A pass lookup 404 whose message contains any of three
                                        // texts is retried as a club lookup: customer unusable,
                                        // customer not found, or no auto-recharge plan. Any other
                                        // message is reported as customer not found.
                                        if ((jObjError.getString("message").toString().contains(getResources().getString(R.string.customer_unusable))) ||
                                                (jObjError.getString("message").toString().contains(getResources().getString(R.string.customer_not_found))) ||
                                                (jObjError.getString("message").toString().contains(getResources().getString(R.string.no_auto_recharge_plan)))) {
                                            CustomProgressBar.showProgressBar(getContext(),false);
                                            callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                                        }
                                        else// Customer Not found
                                        {
                                            DialogConstant.showMessageFromServer(getContext(), getContext().getResources().getString(R.string.customer_not_found));
                                        }
                                    }
                                    else {
                                        // A club lookup 404 is final and shows customer not found.
                                        DialogConstant.showMessageFromServer(getContext(), getContext().getResources().getString(R.string.customer_not_found));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else if (response.code() == 410) {
                                // 410 and 409 map to the discontinued and discontinuing messages
                                // for lookups.
                                DialogConstant.showMessageFromServer(getContext(), getContext().getResources().getString(R.string.look_up_plan_discontinued));
                            }
                            else if (response.code() == 409) {
                                DialogConstant.showMessageFromServer(getContext(), getContext().getResources().getString(R.string.look_up_plan_discontinuing));
                            }
                            else {
                                try {
                                    HelperMethods.responseNotSuccessful(response, getContext());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(getContext(), HTTPKeys.RETROFIT_FAILURE);

                }
            });


        } else {
            DialogConstant.showInternetNotWorking(getContext());
        }
    }

    /**
     * After a successful lookup, asks for confirmation and then opens sign-up. It passes the
     * stored credentials, the customer data from the lookup and the matched plan, using the same
     * plan keys syncPlan writes.
     */
    private void moveToSignUpScreen() {
        DialogConstant.showDialogForConfirmation(getContext(), getResources().getString(R.string.look_up_successfull), new DialogConstant.OnConfirmedListener() {
            @Override
            public void onConfirmed() {
                Intent intent = new Intent(getContext(), SignUpActivity.class);
                // The account type stored in preferences becomes COMING_FOR for the sign-up
                // screen.
                String accountType = DRBPreference.getInstance(getContext().getApplicationContext()).getValue(PreferenceKeys.CUSTOMER_ACCOUNT_TYPE);
                intent.putExtra(IntentKeys.COMING_FOR.getKey(), accountType);
                intent.putExtra(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
                intent.putExtra(PreferenceKeys.LAST_NAME.getKey(), strLastName);

                String username = DRBPreference.getInstance(getContext()).getValue(PreferenceKeys.USERNAME);
                // The stored username is sent as the email for registration.
                intent.putExtra(PreferenceKeys.EMAIL.getKey(), username);

                // Sends the barcode as entered, or as converted for the API, rather than the
                // customer code from the response. That code goes to the license plate model
                // instead.
                intent.putExtra(PreferenceKeys.CODE.getKey(), strBarCodeNumber);
                intent.putExtra(PreferenceKeys.CUSTOMER_ID.getKey(), strCustomerId);
                intent.putExtra(PreferenceKeys.MI.getKey(), strMI);
                intent.putExtra(PreferenceKeys.ADDRESS1.getKey(), strAddress1);
                intent.putExtra(PreferenceKeys.ADDRESS2.getKey(), strAddress2);
                intent.putExtra(PreferenceKeys.STATE.getKey(), strState);
                intent.putExtra(PreferenceKeys.CITY.getKey(), strCity);
                intent.putExtra(PreferenceKeys.ZIP_EXT.getKey(), strZip);
                intent.putExtra(PreferenceKeys.PRIMARY_PHONE.getKey(), strPhone);
                // The stored password is forwarded so sign-up can reuse it.
                String password = DRBPreference.getInstance(getContext().getApplicationContext()).getValue(PreferenceKeys.PASSWORD);
                intent.putExtra(PreferenceKeys.PASSWORD.getKey(),password);

               //Setting license plate model for registration screen
                LicensePlateModel.shared().setPlateIfValid(strCustomerCode);
                // planNameForMatching now holds the matched WLM title, and the description, price
                // and slot come from the same matched entry.
                intent.putExtra("plan_name", planNameForMatching);
                intent.putExtra("plan_description", descriptionWLMA_API);
                intent.putExtra("plan_exp", planDate);
                intent.putExtra("wash_credit", planWashCredits);
                intent.putExtra("sales_id", "");
                intent.putExtra("prepaid_code", "");
                intent.putExtra("plan_type", planType);
                intent.putExtra("sale_type", "plan");
                intent.putExtra("sale_price", amountWLMA_API);
                // Always sent as active here, whatever status the lookup returned.
                intent.putExtra("plan_status", "PLAN_STATUS_ACTIVE");
                intent.putExtra("slot_number", slotNumberToMatch);
                // Marks this sign-up as linking an existing customer.
                intent.putExtra(IntentKeys.COMING_FROM.getKey(), IntentKeys.EXISTING_CUSTOMER.getKey());
                startActivity(intent);

            }
        });
    }

    /**
     * Shows the info popup. Back and outside taps are disabled, so the close icon is the only way
     * to dismiss it.
     */
    private void showInfo() {
        final Dialog alert  = new Dialog(getContext());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);

        alert.setCanceledOnTouchOutside(false);
        // The transparent window background lets the popup layout's own shape show without the
        // default dialog frame.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.fast_tag_popup);
        ImageView cross = alert.findViewById(R.id.close);
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

}
