/*
 * Lets a customer either register plainly or look up an existing barcode or card record and carry
 * its plan into sign-up. For a look-up, validateFields checks the inputs. Non-social users are
 * then signed in through the Cognito user pool, and AWSSessionToken stores AWS credentials before
 * checkWhichApiNeedToCall runs; social users skip sign-in. The plan look-up, GET /items and the
 * WLM plan list calls are chained through Retrofit callbacks and share results through fields such
 * as planNameForMatching and slotNumberToMatch. moveToSignUpScreen opens SignUpActivity after
 * confirmation, and the RefreshPage callbacks send a synced user to MenuScreen.
 */
package com.zensarel.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.ItemModel;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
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

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateCustomerRecord extends AppCompatActivity implements DataSynchronization.RefreshPage {

    private Context mContext;
    private ImageView imageViewBack, infoCode;
    private WebView noteUpdateCustomerRecord;
    private TextView buttonRegisterCustomer, scanButton, buttonLookUpCustomerRecord;
    /**
     * These start empty rather than null, so the equals checks on comingFor and
     * strCardLastFourDigit work when the intent has no extras and before anything is typed.
     * strCardLastFourDigit and strBarCodeNumber are refilled from the inputs on each
     * validateFields call, while strCustomerId and strCustomerCode come only from the look-up
     * response.
     */
    private String strCustomerCode = "", strCustomerId = "", comingFor = "", strCardLastFourDigit = "", strBarCodeNumber = "";
    /**
     * Request code shared by both camera permission requests in this class;
     * onRequestPermissionsResult matches on it to pick out their answers.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    private EditText barCodeOfCustomer, creditCardOfCustomer, customerLastName;
    /**
     * Set true by validateFields and false by the register button. AWSSessionToken moves on to the
     * plan look-up only while it is true, so a sign-in that finishes after the user chose to
     * register does not start a look-up.
     */
    private boolean oldCustomer = false;
    private String planName = "", planDescription = "", planDate = "", planWashCredits = "", planType = "",
            strEmail = "", strFirstName = "", strLastName = "", strPassword, strMI = "", strPhone = "", strAddress1 = "", strAddress2 = "", strState = "", strCity = "", strZip = "";
    /**
     * The two plan lists are created by the WLM plan list calls. listOfItemsFromDRB holds the GET
     * /items result and is read afterwards to price the matched plan by its slot number.
     */
    private ArrayList<PlanModel> listOfPassPlanFromWLM, listOfClubPlanFromWLM;
    private ArrayList<ItemModel> listOfItemsFromDRB;
    /**
     * Starts as the plan name from the look-up response and is compared with each WLM entry's
     * Item; on a match it becomes that entry's Title. SignUpActivity receives it as plan_name.
     */
    private String planNameForMatching;
    /**
     * The continuations handed over by the authentication handler's callbacks are kept in these
     * fields.
     */
    private NewPasswordContinuation newPasswordContinuation;
    private ForgotPasswordContinuation forgotPasswordContinuation;
    private MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;

    /**
     * One listener serves every clickable view set up in initViews and dispatches on the view id,
     * so a new button needs both a listener registration there and a case here.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()){
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.button_register_customer:
                    if (CheckInternet.isInternetOn(UpdateCustomerRecord.this)){
                        oldCustomer = false;

                        // A social arrival passes on the names and email it received, tagged as
                        // social registration for both COMING_FOR and COMING_FROM. Any other
                        // arrival passes the email and password, which may still be empty or null
                        // if the intent carried none.
                        if (comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())){
                            //Comes from social media plugin
                            Intent intentComingFromSignIn = new Intent(UpdateCustomerRecord.this, SignUpActivity.class);
                            intentComingFromSignIn.putExtra(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
                            intentComingFromSignIn.putExtra(PreferenceKeys.LAST_NAME.getKey(), strLastName);
                            intentComingFromSignIn.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                            intentComingFromSignIn.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                            intentComingFromSignIn.putExtra(IntentKeys.COMING_FROM.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                            startActivity(intentComingFromSignIn);
                        }else {
                            //Simple registration
                            Intent intentComingFromSignIn = new Intent(UpdateCustomerRecord.this, SignUpActivity.class);
                            intentComingFromSignIn.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                            intentComingFromSignIn.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                            intentComingFromSignIn.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                            startActivity(intentComingFromSignIn);
                        }
                    }else {
                        DialogConstant.showInternetNotWorking(UpdateCustomerRecord.this);
                    }
                    break;
                // The permission is checked at each tap because the request made in onCreate may
                // have been refused. When granted, the scan screen opens at once; otherwise the
                // request is repeated, and after granting the user must tap again, because the
                // result handler does not open the scanner.
                case R.id.button_scan:
                    // Check for camera permission
                    if (ContextCompat.checkSelfPermission(UpdateCustomerRecord.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Request permission
                        ActivityCompat.requestPermissions(UpdateCustomerRecord.this, new String[]{Manifest.permission.CAMERA},
                                ZXING_CAMERA_PERMISSION);
                    } else {
                        // Go to activity
                        moveToScan();
                    }
                    break;
                case R.id.info_code:
                    showInfo();
                    break;
                case R.id.button_look_up_customer_record:
                    //move to simple registration if valid plan and code found
                    //else show alert to Look Up.
                    validateFields();
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_customer_record);
        // Request for camera permission
        ActivityCompat.requestPermissions(UpdateCustomerRecord.this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        // initViews has to run after setContentView because it looks up views in that layout;
        // getValuesFromTheIntent only sets fields, so its place after initViews does not matter.
        initViews();
        getValuesFromTheIntent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                // A grant needs no action, because scanning starts only from the scan button. A
                // refusal, or an empty result from an interrupted request, is reported with a
                // toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, getResources().getString(R.string.grant_camera), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Method to get values from the Intent.
     */
    private void getValuesFromTheIntent(){
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras comingFor keeps its empty default, which matches neither registration
        // key, so every social-only branch in this class is skipped.
        if (bundle != null){
            comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
            //for social media
            if (comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())){
                strFirstName = getIntent().getStringExtra(PreferenceKeys.FIRST_NAME.getKey());
                strLastName = getIntent().getStringExtra(PreferenceKeys.LAST_NAME.getKey());
                strEmail = getIntent().getStringExtra(PreferenceKeys.EMAIL.getKey());
            }else if (comingFor.equals(IntentKeys.SIMPLE_REGISTRATION.getKey())){
                // The email and password are copied only when the email key is present; otherwise
                // strEmail stays empty and strPassword stays null.
                if (bundle.containsKey(PreferenceKeys.EMAIL.getKey())){
                    strEmail = bundle.getString(PreferenceKeys.EMAIL.getKey());
                    strPassword = bundle.getString(PreferenceKeys.PASSWORD.getKey());
                }
            }
        }
    }

    /**
     * Method to initialize views.
     */
    private void initViews(){
        imageViewBack = (ImageView) findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listener);
        infoCode = (ImageView) findViewById(R.id.info_code);
        infoCode.setOnClickListener(listener);
        noteUpdateCustomerRecord = (WebView) findViewById(R.id.note_update_customer_record);
        noteUpdateCustomerRecord.setBackgroundColor(getResources().getColor(R.color.background_color));
        // Renders the note string resource as HTML with utf-8 encoding and no base URL, on the
        // layout's background colour.
        noteUpdateCustomerRecord.loadDataWithBaseURL(null, getString(R.string.note_update_record), "text/html", "utf-8", null);
        buttonRegisterCustomer = (TextView) findViewById(R.id.button_register_customer);
        buttonRegisterCustomer.setOnClickListener(listener);
        barCodeOfCustomer  = (EditText) findViewById(R.id.bar_code_customer);
        creditCardOfCustomer = (EditText) findViewById(R.id.credit_card_customer);
        customerLastName = (EditText) findViewById(R.id.customer_last_name);
        scanButton = (TextView) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(listener);
        buttonLookUpCustomerRecord = (TextView) findViewById(R.id.button_look_up_customer_record);
        buttonLookUpCustomerRecord.setOnClickListener(listener);
    }

    /**
     * Method to move to Scan screen.
     */
    private void moveToScan(){
        // Started for a result; onActivityResult picks up the scanned code under the same request
        // code.
        Intent intent = new Intent(UpdateCustomerRecord.this, ScanBarcodeNew.class);
        startActivityForResult(intent, Constants.REQ_CODE_SCAN_BAR_CODE);
    }

    /**
     * Show Info.
     */
    private void showInfo(){
        final Dialog fastTagDialog;
        fastTagDialog = new Dialog(this);
        fastTagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither Back nor a touch outside closes the dialog, so the close icon is the only way
        // out. The transparent window background lets the popup layout's own shape show.
        fastTagDialog.setCancelable(false);
        fastTagDialog.setCanceledOnTouchOutside(false);
        fastTagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The popup layout needs a view with the id close, because the listener below is attached
        // without a null check.
        fastTagDialog.setContentView(R.layout.fast_tag_popup);

        ImageView close = (ImageView)fastTagDialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fastTagDialog.dismiss();
            }
        });
        fastTagDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case Constants.REQ_CODE_SCAN_BAR_CODE:
                // The scanner's result code is compared with an app constant rather than
                // RESULT_OK, and the code is read from the "code" extra.
                if (resultCode == Constants.RES_CODE_SCAN_BAR_CODE) {
                    //To show bar code
                    String scannedCode = intent.getStringExtra("code");
                    // A missing code leaves whatever was already typed in the barcode field.
                    if (scannedCode != null){
                        barCodeOfCustomer.setText(scannedCode);
                    }
                }
                break;
        }
    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {

        // Any exception from hideProgressBar is only logged, so it cannot stop the move to the
        // menu below.
        try{
            // Hide CustomProgressBar
            CustomProgressBar.hideProgressBar();
        }catch (Exception e){
            Log.e("DRB", e.toString());
        }
        //move user to Menu
        Intent intent = new Intent(getApplicationContext(), MenuScreen.class);
        // NEW_TASK together with CLEAR_TASK makes MenuScreen the root of a fresh task and removes
        // this screen and everything under it, so Back cannot return to the look-up.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The slide animation replaces the default transition for this start.
        overridePendingTransition(R.anim.right_to_left_start, R.anim.right_to_left_end);
    }

    @Override
    public void failure(DataStorageException dse) {
        try{
            // Hide CustomProgressBar
            CustomProgressBar.hideProgressBar();
        }catch (Exception e){
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Multi-Factor for token.
     *
     * @param continuation
     */
    private void mfaAuth(final MultiFactorAuthenticationContinuation continuation) {
        // Keeps the continuation; getMFACode has already hidden the progress bar before calling
        // this.
        multiFactorAuthenticationContinuation = continuation;
    }

    /**
     * Authentication input.
     *
     * @param authenticationContinuation
     * @param username
     */
    private void getUserAuthentication(AuthenticationContinuation authenticationContinuation, String username) {
        // A username supplied by the SDK replaces strEmail and becomes AppHelper's current user,
        // so the details built below use the SDK's name.
        if (username != null) {
            strEmail = username;
            AppHelper.setUser(username);
        }
        // Without a password no details are set and continueTask is not called, so this sign-in
        // does not progress.
        if (strPassword == null) {
            return;
        }
        // The third argument, the validation data map, is null.
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(strEmail, strPassword, null);
        authenticationContinuation.setAuthenticationDetails(authenticationDetails);
        authenticationContinuation.continueTask();
    }

    /**
     * Method to validate the fields.
     */
    private void validateFields(){
        // With card digits entered, they need at least four characters (only the lower bound is
        // checked) plus a last name and a barcode; without them, a last name and a barcode are
        // enough. The first failing rule shows its message and stops. Example: card "12" fails the
        // length check before the name is looked at; an empty card with a last name given but an
        // empty barcode fails on the barcode.
        strLastName = customerLastName.getText().toString().trim();
        strBarCodeNumber = barCodeOfCustomer.getText().toString().trim();
        strCardLastFourDigit = creditCardOfCustomer.getText().toString().trim();
        // trim only removes outer spaces, so inner ones are stripped as well: "12 34" becomes
        // "1234".
        strBarCodeNumber = strBarCodeNumber.replace(" ", "");
        if (!strCardLastFourDigit.equals("")){
            if (strCardLastFourDigit.length() < 4){
                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_last_four_digit), false);
                return;
            }else if (strLastName.equals("")){
                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_last_name), false);
                return;
            }else if (strBarCodeNumber.equals("")){
                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_bar_code), false);
                return;
            }
        }else {
            //if last + code enter
            if (strLastName.equals("")){
                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_last_name), false);
                return;
            }else if (strBarCodeNumber.equals("")){
                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_bar_code), false);
                return;
            }
        }
        //change barcode number
        if (strBarCodeNumber.startsWith("$R")  || strBarCodeNumber.startsWith("$C")){
            // Barcodes starting with "$R" or "$C" are rewritten by
            // HelperMethods.changeToApiBarCode before they go into the look-up URL and the sign-up
            // extras.
            strBarCodeNumber = HelperMethods.changeToApiBarCode(strBarCodeNumber);
        }
        // Must be set before sign-in starts, because AWSSessionToken checks it when the
        // credentials arrive to decide whether the look-up continues.
        oldCustomer = true;
        //old registered user, old customer
        if (CheckInternet.isInternetOn(UpdateCustomerRecord.this)){
            // A non-social user is first signed in through the Cognito user pool with strEmail,
            // and the look-up runs from AWSSessionToken once credentials are stored. A social user
            // goes straight to the look-up. Both paths show the progress bar; the end of the chain
            // or an error hides it.
            if (!comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())){
                CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                AppHelper.getPool().getUser(strEmail).getSessionInBackground(authenticationHandler);
            }else {
                CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                checkWhichApiNeedToCall();
            }
        }else {
            DialogConstant.showInternetNotWorking(UpdateCustomerRecord.this);
        }
    }

    /**
     * Entered card digits select the pass plan look-up; without them the club plan look-up runs. A
     * pass plan look-up can still fall back to the club plan look-up on some error responses.
     */
    public void checkWhichApiNeedToCall(){
        if (!strCardLastFourDigit.equals("")){
            callClubPassPlanLookUp(IntentKeys.PASS_PLAN.getKey());
        }else {
            callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
        }
    }

    /**
     * Method to call Club Pass Plan Look Up.
     * @param forWhat - Key
     */
    private void callClubPassPlanLookUp(final String forWhat){
        // For a pass plan the URL is the site_watch_api_environment base, then
        // /command/new-passplan-lookup/, the URL-encoded result of
        // HelperMethods.encodeCustomerCode, a slash and the card digits as typed. The club URL
        // puts the encoded last name in place of the digits.
        if (CheckInternet.isInternetOn(UpdateCustomerRecord.this)){
            String lookupUrl = "";
            try {
                if (forWhat.equals(IntentKeys.PASS_PLAN.getKey())){
                    lookupUrl = getResources().getString(R.string.site_watch_api_environment)
                            + "/command/new-passplan-lookup/"
                            + URLEncoder.encode(HelperMethods.encodeCustomerCode(strBarCodeNumber), "UTF-8")
                            + "/" + strCardLastFourDigit;
                }else {
                    lookupUrl = getResources().getString(R.string.site_watch_api_environment)
                            + "/command/new-clubplan-lookup/"
                            + URLEncoder.encode(HelperMethods.encodeCustomerCode(strBarCodeNumber), "UTF-8")
                            + "/" + URLEncoder.encode(HelperMethods.encodeLastName(strLastName));
                }
            }catch (Exception e){
                CustomProgressBar.hideProgressBar();
            }
            // The factory gets the method and the full look-up URL along with the activity. The
            // endpoint methods below get the barcode and either the card digits or the last name
            // again, as their own arguments.
            EndPointInterfaceDRB mApiInterface = APIFactoryDRB.getRetrofitClientDRB(UpdateCustomerRecord.this, "GET", lookupUrl, null)
                    .create(EndPointInterfaceDRB.class);
            Call<ResponseBody> call;
            // The endpoint is chosen by forWhat, the same test that chose the URL above.
            if (forWhat.equals(IntentKeys.PASS_PLAN.getKey())){
                //Get Pass Plan Look Up API (new-passplan-lookup)
                call = mApiInterface.getPassPlanLookUpInfo(strBarCodeNumber, strCardLastFourDigit);
            }else {
                //Get Club Plan Look up Info API (new-clubplan-lookup)
                call = mApiInterface.getClubPlanLookUpInfo(strBarCodeNumber, strLastName);
            }
            // enqueue returns at once; the callbacks run later on Android's main thread, where the
            // dialogs below can be shown.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()){
                        //Your service will return codes from 200-299
                        if (response.code() == 200) {
                            try {
                                // The body text from HelperMethods.responseYesSuccessful is parsed
                                // as an object. Parse errors and missing plan keys, since
                                // getString throws on them, end in the catch, which hides the bar.
                                String strResponse = HelperMethods.responseYesSuccessful(response);
                                JSONObject jsonObjectResponse = new JSONObject(strResponse);
                                // Without a Customer object the progress bar is hidden and the
                                // chain stops with no message.
                                if (jsonObjectResponse.has("Customer")){
                                    JSONObject jsonObjectCustomer = jsonObjectResponse.getJSONObject("Customer");
                                    //To get license plate
                                    LicensePlateModel.shared().findFirstLicensePlate(jsonObjectCustomer, PreferenceKeys.CODE.getKey(), PreferenceKeys.ADDITIONAL_CUSTOMER_CODES.getKey());
                                    // findFirstLicensePlate above searches the customer's code and
                                    // additional codes; the encoded plate is stored in preferences
                                    // only when the plate found is valid.
                                    if (LicensePlateModel.shared().isCurrentPlateValid()) {
                                        DRBPreference.getInstance(UpdateCustomerRecord.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, LicensePlateModel.shared().encodedPlate());
                                    }
                                    // Each customer field is copied only when its key is present,
                                    // so a missing key keeps the earlier value, for example the
                                    // last name typed in validateFields.
                                    if (jsonObjectCustomer.has(PreferenceKeys.CUSTOMER_ID.getKey()))
                                        strCustomerId = jsonObjectCustomer.optString(PreferenceKeys.CUSTOMER_ID.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.LAST_NAME.getKey()))
                                        strLastName = jsonObjectCustomer.optString(PreferenceKeys.LAST_NAME.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.FIRST_NAME.getKey()))
                                        strFirstName = jsonObjectCustomer.optString(PreferenceKeys.FIRST_NAME.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.CODE.getKey()))
                                        strCustomerCode = jsonObjectCustomer.optString(PreferenceKeys.CODE.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.MI.getKey()))
                                        strMI = jsonObjectCustomer.optString(PreferenceKeys.MI.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.PRIMARY_PHONE.getKey()))
                                        strPhone = jsonObjectCustomer.optString(PreferenceKeys.PRIMARY_PHONE.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.ADDRESS1.getKey()))
                                        strAddress1 = jsonObjectCustomer.optString(PreferenceKeys.ADDRESS1.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.ADDRESS2.getKey()))
                                        strAddress2 = jsonObjectCustomer.optString(PreferenceKeys.ADDRESS2.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.STATE.getKey()))
                                        strState = jsonObjectCustomer.optString(PreferenceKeys.STATE.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.CITY.getKey()))
                                        strCity = jsonObjectCustomer.optString(PreferenceKeys.CITY.getKey());
                                    if (jsonObjectCustomer.has(PreferenceKeys.ZIP_EXT.getKey()))
                                        strZip = jsonObjectCustomer.optString(PreferenceKeys.ZIP_EXT.getKey());

                                    // PassPlan is checked first, so a response holding both
                                    // objects is treated as a pass plan. Pass plans take the date
                                    // from NextRechargeDate and the status from PlanStatus; club
                                    // plans take them from PlanExp and Status and also give wash
                                    // credits.
                                    if (jsonObjectResponse.has("PassPlan")){
                                        planType = IntentKeys.PASS_PLAN.getKey();
                                        planName = jsonObjectResponse.getJSONObject("PassPlan").getString("PlanName");
                                        planNameForMatching = jsonObjectResponse.getJSONObject("PassPlan").getString("PlanName");
                                        planDate = jsonObjectResponse.getJSONObject("PassPlan").getString("NextRechargeDate");
                                        planStatusSiteWatchAPI = jsonObjectResponse.getJSONObject("PassPlan").getString("PlanStatus");
                                    }else if (jsonObjectResponse.has("ClubPlan")){
                                        planType = IntentKeys.CLUB_PLAN.getKey();
                                        planWashCredits = jsonObjectResponse.getJSONObject("ClubPlan").getString("WashCredits");
                                        planNameForMatching = jsonObjectResponse.getJSONObject("ClubPlan").getString("PlanName");
                                        planName = jsonObjectResponse.getJSONObject("ClubPlan").getString("PlanName");
                                        planDate = jsonObjectResponse.getJSONObject("ClubPlan").getString("PlanExp");
                                        planStatusSiteWatchAPI = jsonObjectResponse.getJSONObject("ClubPlan").getString("Status");
                                    }

                                    // Only the exact status "Expired" stops the chain here. When
                                    // neither plan object is present, planStatusSiteWatchAPI keeps
                                    // its earlier value, and with its empty default the chain goes
                                    // on to GET /items.
                                    if (planStatusSiteWatchAPI.equals("Expired")){
                                        CustomProgressBar.hideProgressBar();
                                        DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_plan_no_longer));
                                    }else {
                                        // The next call is chosen by which look-up ran (forWhat),
                                        // not by planType from the response.
                                        if (forWhat.equals(IntentKeys.PASS_PLAN.getKey())){
                                            callGETItemsAPI(IntentKeys.PASS_PLAN.getKey());
                                        }else {
                                            callGETItemsAPI(IntentKeys.CLUB_PLAN.getKey());
                                        }
                                    }
                                }else {
                                    CustomProgressBar.hideProgressBar();
                                }
                            } catch (Exception e) {
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (!response.isSuccessful()){
                        //An error has occurred
                        //GENERIC DRB Error codes
                        CustomProgressBar.hideProgressBar();
                        // Status dispatch: 402 shows the no-longer message, 410 the discontinued
                        // one and 409 the discontinuing one. 400 and 404 may fall back to the club
                        // look-up, and any other code goes to HelperMethods.responseNotSuccessful.
                        // The progress bar was hidden just before this dispatch.
                        if (response.code() == 402){
                            DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_plan_no_longer));
                        }else if (response.code() == 400){
                            // Bad Request
                            try {
                                // On 400 a pass plan look-up retries as a club plan look-up, while
                                // a club look-up reports the customer as not found. A club look-up
                                // has no fallback of its own, so the retry cannot repeat.
                                if (forWhat.equals(IntentKeys.PASS_PLAN.getKey())){
                                    //call Club Plan Look Up API
                                    CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                                    // The bar is shown again, since it was hidden before the
                                    // dispatch, and the club look-up runs with the same barcode
                                    // and last name.
                                    callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                                }else {
                                    if (forWhat.equals(IntentKeys.CLUB_PLAN.getKey())){
                                        //Show message from server
                                        DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.customer_not_found));
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else if (response.code() == 404){
                            // NOT Found
                            try {
                                if (forWhat.equals(IntentKeys.PASS_PLAN.getKey())){
                                    // For a pass plan 404, the error body's "message" is searched
                                    // for three resource strings: customer unusable, customer not
                                    // found and no auto-recharge plan. Any of them sends the
                                    // request on to the club look-up; other messages, and every
                                    // club 404, report the customer as not found.
                                    JSONObject jsonObjectResponse = new JSONObject(HelperMethods.responseNoSuccessfulMessage(response));
                                    if ((jsonObjectResponse.getString("message").toString().contains(getResources().getString(R.string.customer_unusable)))
                                            || (jsonObjectResponse.getString("message").toString().contains(getResources().getString(R.string.customer_not_found)))
                                            || (jsonObjectResponse.getString("message").toString().contains(getResources().getString(R.string.no_auto_recharge_plan)))){
                                        //call Club Plan Look Up API
                                        CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                                        callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                                    }else {
                                        //Show message from server
                                        DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.customer_not_found));
                                    }
                                }else {
                                    DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.customer_not_found));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else if(response.code() == 410){
                            DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_plan_discontinued));
                        }else if(response.code() == 409){
                            DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_plan_discontinuing));
                        }else {
                            try {
                                HelperMethods.responseNotSuccessful(response, UpdateCustomerRecord.this);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    //handle errors
                    CustomProgressBar.hideProgressBar();
                    // A call that produced no response hides the progress bar and shows the
                    // generic failure dialog.
                    DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        }else {
            DialogConstant.showInternetNotWorking(UpdateCustomerRecord.this);
        }
    }

    /**
     * Show move to Sign Up
     */
    private void moveToSignUpScreen(){
        // Nothing moves until the user confirms the success dialog; the intent is built then, from
        // the fields as they stand at confirmation.
        DialogConstant.showDialogForConfirmation(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_successfull), new DialogConstant.OnConfirmedListener() {
            @Override
            public void onConfirmed() {
                if (oldCustomer = true){
                    // Carries the customer data from the look-up together with the plan data
                    // gathered by the WLM and items calls.
                    Intent intentForOldCustomer = new Intent(UpdateCustomerRecord.this, SignUpActivity.class);
                    intentForOldCustomer.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                    intentForOldCustomer.putExtra(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
                    intentForOldCustomer.putExtra(PreferenceKeys.LAST_NAME.getKey(), strLastName);
                    intentForOldCustomer.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                    // The barcode sent is the one from validateFields, converted there if needed,
                    // not strCustomerCode from the response.
                    intentForOldCustomer.putExtra(PreferenceKeys.CODE.getKey(), strBarCodeNumber);
                    intentForOldCustomer.putExtra(PreferenceKeys.CUSTOMER_ID.getKey(), strCustomerId);
                    intentForOldCustomer.putExtra(PreferenceKeys.MI.getKey(), strMI);
                    intentForOldCustomer.putExtra(PreferenceKeys.ADDRESS1.getKey(), strAddress1);
                    intentForOldCustomer.putExtra(PreferenceKeys.ADDRESS2.getKey(), strAddress2);
                    intentForOldCustomer.putExtra(PreferenceKeys.STATE.getKey(), strState);
                    intentForOldCustomer.putExtra(PreferenceKeys.CITY.getKey(), strCity);
                    intentForOldCustomer.putExtra(PreferenceKeys.ZIP_EXT.getKey(), strZip);
                    intentForOldCustomer.putExtra(PreferenceKeys.PRIMARY_PHONE.getKey(), strPhone);
                    // The password goes along only for non-social registrations, the same split
                    // the register button makes.
                    if (!comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())){
                        intentForOldCustomer.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                    }
                    // plan_name is the WLM Title when an entry matched, otherwise the look-up's
                    // plan name, and plan_description is empty when none matched. sale_price is
                    // the items amount for the matched slot, or "0" when an entry matched but no
                    // item has its slot. sales_id and prepaid_code are sent empty, and plan_status
                    // is a fixed string.
                    intentForOldCustomer.putExtra("plan_name", planNameForMatching);
                    intentForOldCustomer.putExtra("plan_description", descriptionSiteWatchAPI);
                    intentForOldCustomer.putExtra("plan_exp", planDate);
                    intentForOldCustomer.putExtra("wash_credit", planWashCredits);
                    intentForOldCustomer.putExtra("sales_id", "");
                    intentForOldCustomer.putExtra("prepaid_code", "");
                    intentForOldCustomer.putExtra("plan_type", planType);
                    intentForOldCustomer.putExtra("sale_type", "plan");
                    intentForOldCustomer.putExtra("sale_price", amountSiteWatchAPI);
                    intentForOldCustomer.putExtra("plan_status", "PLAN_STATUS_ACTIVE");
                    intentForOldCustomer.putExtra("slot_number", slotNumberToMatch);
                    intentForOldCustomer.putExtra(IntentKeys.COMING_FROM.getKey(), IntentKeys.EXISTING_CUSTOMER.getKey());
                    startActivity(intentForOldCustomer);
                }else {
                    // This branch sends only registration extras, like the register button.
                    Intent intentComingFromSignIn = new Intent(UpdateCustomerRecord.this, SignUpActivity.class);
                    intentComingFromSignIn.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                    intentComingFromSignIn.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                    if (comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())){
                        intentComingFromSignIn.putExtra(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
                        intentComingFromSignIn.putExtra(PreferenceKeys.LAST_NAME.getKey(), strLastName);
                    }else {
                        intentComingFromSignIn.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                    }
                    startActivity(intentComingFromSignIn);
                }
            }
        });
    }

    // AWS SDK Authentication Handler

    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        // These callbacks serve getSessionInBackground from validateFields; only onSuccess leads
        // on to the look-up, by starting AWSSessionToken with the new session.
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            cognitoUserSession.getIdToken().getJWTToken();

            // stashing current session
            AppHelper.setCurrSession(cognitoUserSession);
            // stashing current device
            AppHelper.newDevice(device);

            // Turning the session into AWS credentials involves a network exchange, so it runs on
            // an AsyncTask instead of inside this callback.
            AWSSessionToken awsSessionToken = new AWSSessionToken();
            awsSessionToken.execute(cognitoUserSession);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            // Changes the process-wide default locale, which stays changed for the rest of the
            // app, not only for this sign-in.
            Locale.setDefault(Locale.US);
            getUserAuthentication(authenticationContinuation, username);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            // Hide CustomProgressBar
            CustomProgressBar.hideProgressBar();
            mfaAuth(multiFactorAuthenticationContinuation);
        }

        @Override
        public void onFailure(Exception e) {
            // Hide CustomProgressBar
            CustomProgressBar.hideProgressBar();
            // A fixed message is shown; the exception itself is neither shown nor logged.
            DialogConstant.showValidationMessage(UpdateCustomerRecord.this, "Sign-in failed", false);
        }


        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Only the new-password challenge is handled: its continuation and attributes are kept
            // and the progress bar is hidden. Other challenge names are not acted on here.
            if ("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {
                // This is the first sign-in attempt for an admin created user
                newPasswordContinuation = (NewPasswordContinuation) continuation;
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                        newPasswordContinuation.getRequiredAttributes());
                // Hide CustomProgressBar
                CustomProgressBar.hideProgressBar();
            }
        }
    };

    /**
     * Runs once per successful sign-in. doInBackground exchanges the user pool ID token for AWS
     * session credentials, and onPostExecute stores them on the main thread and, for a look-up,
     * continues the chain.
     */
    class AWSSessionToken extends AsyncTask<CognitoUserSession , Void, AWSSessionCredentials> {
        private Exception exception;
        String identityId = "";

        @Override
        protected AWSSessionCredentials doInBackground(final CognitoUserSession... cognitoUserSessions) {
            CognitoCachingCredentialsProvider credentialsProvider = null;
            try {
                // The caching provider is built for the federated identity pool named in
                // resources, in region US_EAST_1.
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        UpdateCustomerRecord.this,
                        getResources().getString(R.string.aws_federated_identity_id),
                        Regions.US_EAST_1
                );

                final Map<String, String> logins = new HashMap<>();
                // The login key is the provider id and the user pool id joined with no separator,
                // mapped to the JWT ID token; the same pair is also registered with
                // CognitoSyncClientManager.
                logins.put(getResources().getString(R.string.aws_login_provider_id) +
                                getResources().getString(R.string.aws_user_pool_id),
                        cognitoUserSessions[0].getIdToken().getJWTToken());
                credentialsProvider.setLogins(logins);

                CognitoSyncClientManager.addLogins(getResources().getString(R.string.aws_login_provider_id) +
                        getResources().getString(R.string.aws_user_pool_id), cognitoUserSessions[0].getIdToken().getJWTToken());
                // getCredentials blocks during the exchange; any exception is logged and becomes a
                // null result.
                return credentialsProvider.getCredentials();
            } catch (Exception e) {
                this.exception = e;
                Log.e("DRB", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(AWSSessionCredentials creds) {
            // Null means the exchange failed: the bar is hidden, the generic failure dialog shown
            // and nothing stored.
            if (creds == null) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
                return;
            }
            // Set values to Preference
            DRBPreference.getInstance(UpdateCustomerRecord.this).addValue(PreferenceKeys.ACCESS_KEY, creds.getAWSAccessKeyId());
            DRBPreference.getInstance(UpdateCustomerRecord.this).addValue(PreferenceKeys.SECRET_KEY, creds.getAWSSecretKey());
            DRBPreference.getInstance(UpdateCustomerRecord.this).addValue(PreferenceKeys.SESSION_TOKEN, creds.getSessionToken());

            // The look-up continues only when validateFields started this sign-in; the credentials
            // are stored either way.
            if (oldCustomer){
                checkWhichApiNeedToCall();
            }
        }
    }

    // GET /items API methods

    String itemSiteWatchAPI = "", slotNumberSiteWatchAPI = "", titleSiteWatchAPI = "", descriptionSiteWatchAPI = "", notesSiteWatchAPI = "",
            amountSiteWatchAPI = "", giftUrlSiteWatchAPI = "", freeWashSiteWatchAPI = "";
    private String washCreditSiteWatchAPI = "";

    /**
     * Method to call Get /items API.
     */
    private void callGETItemsAPI(final String forWhat){
        // Fetches every item from the /items path under site_watch_api_environment so the matched
        // plan's slot can be priced later, then starts the WLM plan list call picked by forWhat.
        EndPointInterfaceDRB mApiInterface = APIFactoryDRB.getRetrofitClientDRB(UpdateCustomerRecord.this, "GET",
                getResources().getString(R.string.site_watch_api_environment) +
                        "/items", null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = mApiInterface.getItems();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()){
                    //Your service will return codes from 200-299
                    if (response.code() == 200) {
                        try {
                            String strResponse = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObjectResponse = new JSONObject(strResponse);
                            // A fresh list is made on each response; when "Items" is missing it
                            // stays empty, and the later slot search finds no price.
                            listOfItemsFromDRB = new ArrayList<>();
                            if (jsonObjectResponse.has("Items")){
                                JSONArray jsonArrayItems = jsonObjectResponse.getJSONArray("Items");
                                // Each item keeps Amount, ItemName, ItemType and SlotNumber as
                                // strings; getString throws on a missing key, which lands in the
                                // catch below.
                                for (int i = 0; i < jsonArrayItems.length(); i++){
                                    ItemModel itemModel = new ItemModel();
                                    itemModel.setAmount(jsonArrayItems.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(jsonArrayItems.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(jsonArrayItems.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(jsonArrayItems.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // forWhat arrives unchanged from the look-up, so a pass look-up reads
                            // the WLM pass plans and a club look-up the club plans.
                            if (forWhat.equals(IntentKeys.PASS_PLAN.getKey())){
                                callGETWLMPassPlans();
                            }else {
                                if (forWhat.equals(IntentKeys.CLUB_PLAN.getKey())){
                                    callGETWLMClubPlans();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (!response.isSuccessful()){
                    //An error has occurred
                    CustomProgressBar.hideProgressBar();
                    // Any non-2xx status hides the bar and leaves the message to
                    // HelperMethods.responseNotSuccessful.
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateCustomerRecord.this);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //handle errors
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * planStatusSiteWatchAPI is set by the look-up and read right after it; resetValuesForSync
     * also clears it. slotNumberToMatch is set only when a WLM entry matches and is cleared on
     * each miss.
     */
    String planStatusSiteWatchAPI = "";
    String slotNumberToMatch = "";

    /**
     * Get Pass Plans API from wash master.
     */
    private void callGETWLMPassPlans(){
        listOfPassPlanFromWLM = new ArrayList<>();
        String organisationCode = getResources().getString(R.string.api_organisation_code);
        EndPointInterfaceWLM mApiInterface = APIFactoryWLM.getRetrofitClientWLM(UpdateCustomerRecord.this).create(EndPointInterfaceWLM.class);
        // Asks WLM for the configurable item "passplans" of the organisation code held in
        // resources; the body is parsed as a JSON array.
        Call<ResponseBody> call = mApiInterface.getConfigurableItemById(organisationCode, "passplans");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    //Your service will return codes from 200-299
                    if (response.code() == 200) {
                        try {
                            listOfPassPlanFromWLM.clear();
                            JSONArray jsonArrayResult = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String strResult = jsonArrayResult.toString();
                            if (!strResult.equals("null") && !strResult.equals("")) {
                                //Verify match plan in wlm response, if matched calls other methods.
                                JSONArray jsonArray = new JSONArray(strResult);
                                // Each WLM entry's "Item" is compared with the plan name from the
                                // lookup. On the first match, the name is swapped for that entry's
                                // "Title", its slot is kept, and the loop stops with that entry's
                                // fields still set. A miss clears all the SiteWatch fields, so
                                // after a loop with no match they are all empty and
                                // planNameForMatching keeps the lookup's plan name.
                                for (int index = 0; index < jsonArray.length(); index++){
                                    // amountSiteWatchAPI is set to "0" for each entry rather than
                                    // read from WLM; the price comes from the items list
                                    // afterwards.
                                    itemSiteWatchAPI = jsonArray.getJSONObject(index).getString("Item");
                                    slotNumberSiteWatchAPI = jsonArray.getJSONObject(index).getString("SlotNumber");
                                    titleSiteWatchAPI = jsonArray.getJSONObject(index).getString("Title");
                                    descriptionSiteWatchAPI = jsonArray.getJSONObject(index).getString("Description");
                                    notesSiteWatchAPI = jsonArray.getJSONObject(index).getString("Notes");
                                    amountSiteWatchAPI = "0";
                                    giftUrlSiteWatchAPI = jsonArray.getJSONObject(index).getString("GiftPassURL");
                                    freeWashSiteWatchAPI = jsonArray.getJSONObject(index).getString("FreeWash");

                                    if (itemSiteWatchAPI.equals(planNameForMatching)){
                                        planNameForMatching = titleSiteWatchAPI;
                                        slotNumberToMatch = slotNumberSiteWatchAPI;
                                        break;
                                    }else {
                                        resetValuesForSync();
                                    }
                                }

                                // Prices the matched slot from the GET /items list, stopping at
                                // the first item with that slot. Example: a matched entry with
                                // SlotNumber "7" and an item with SlotNumber "7" and Amount
                                // "25.00" give a sale_price of "25.00"; if no item has slot "7",
                                // it stays "0".
                                for (int index = 0; index < listOfItemsFromDRB.size(); index++){
                                    if (listOfItemsFromDRB.get(index).getSlotNumber().equals(slotNumberToMatch)){
                                        amountSiteWatchAPI = listOfItemsFromDRB.get(index).getAmount();
                                        break;
                                    }
                                }

                                // The bar is hidden before the confirmation dialog opens.
                                CustomProgressBar.hideProgressBar();
                                moveToSignUpScreen();
                            } else {
                                // An empty result hides the bar and ends the chain without a
                                // message.
                                CustomProgressBar.hideProgressBar();
                            }
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    //An error has occurred
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateCustomerRecord.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //handle errors
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * To reset the values.
     */
    private void resetValuesForSync(){
        // Clears the WLM entry fields plus slotNumberToMatch, planStatusSiteWatchAPI and
        // washCreditSiteWatchAPI. planNameForMatching and the plan fields from the look-up are
        // left alone, so an unmatched plan still reaches SignUpActivity under its look-up name.
        itemSiteWatchAPI = ""; slotNumberSiteWatchAPI = ""; titleSiteWatchAPI = "";descriptionSiteWatchAPI= "";notesSiteWatchAPI= "";
        amountSiteWatchAPI= "";giftUrlSiteWatchAPI= "";freeWashSiteWatchAPI= "";slotNumberToMatch = ""; planStatusSiteWatchAPI = ""; washCreditSiteWatchAPI = "";
    }

    /**
     * Get Club Plans API from wash master.
     */
    private void callGETWLMClubPlans(){
        // Same flow as callGETWLMPassPlans, with the "clubplans" item: match by Item, take the
        // Title and slot, price it from the items list, then ask for confirmation.
        String organisationCode = getResources().getString(R.string.api_organisation_code);
        EndPointInterfaceWLM mApiInterface = APIFactoryWLM.getRetrofitClientWLM(UpdateCustomerRecord.this).create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = mApiInterface.getConfigurableItemById(organisationCode, "clubplans");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    //Your service will return codes from 200-299
                    if (response.code() == 200) {
                        try {
                            // The list is replaced with a new one on each response rather than
                            // cleared.
                            listOfClubPlanFromWLM = new ArrayList<>();
                            JSONArray jsonArrayResult = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String strResult = jsonArrayResult.toString();
                            if (!strResult.equals("null") && !strResult.equals("")) {
                                JSONArray jsonArray = new JSONArray(strResult);
                                for (int index = 0; index < jsonArray.length(); index++){
                                    itemSiteWatchAPI = jsonArray.getJSONObject(index).getString("Item");
                                    slotNumberSiteWatchAPI = jsonArray.getJSONObject(index).getString("SlotNumber");
                                    titleSiteWatchAPI = jsonArray.getJSONObject(index).getString("Title");
                                    descriptionSiteWatchAPI = jsonArray.getJSONObject(index).getString("Description");
                                    notesSiteWatchAPI = jsonArray.getJSONObject(index).getString("Notes");
                                    amountSiteWatchAPI = "0";
                                    giftUrlSiteWatchAPI = jsonArray.getJSONObject(index).getString("GiftPassURL");
                                    freeWashSiteWatchAPI = jsonArray.getJSONObject(index).getString("FreeWash");

                                    // Matching follows the pass plan loop: the first entry whose
                                    // Item equals planNameForMatching supplies its Title and slot,
                                    // and each miss clears the entry fields.
                                    if (itemSiteWatchAPI.equals(planNameForMatching)){
                                        planNameForMatching = titleSiteWatchAPI;
                                        slotNumberToMatch = slotNumberSiteWatchAPI;
                                        break;
                                    }else {
                                        resetValuesForSync();
                                    }
                                }

                                // Finds the amount for the matched slot exactly as the pass plan
                                // path does.
                                for (int index = 0; index < listOfItemsFromDRB.size(); index++){
                                    if (listOfItemsFromDRB.get(index).getSlotNumber().equals(slotNumberToMatch)){
                                        amountSiteWatchAPI = listOfItemsFromDRB.get(index).getAmount();
                                        break;
                                    }
                                }

                                // Reached only when the result text is not empty.
                                moveToSignUpScreen();
                            }
                            // Runs whether or not the result was empty, so both paths end with the
                            // bar hidden.
                            CustomProgressBar.hideProgressBar();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    //An error has occurred
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateCustomerRecord.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //handle errors
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }
}
