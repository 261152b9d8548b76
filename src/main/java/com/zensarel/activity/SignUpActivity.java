/*
 * Collects a new or returning customer's name, address, contact details and optional licence
 * plate, checks them, and registers the customer with a remote customer API before moving on to
 * the menu screen. onCreate fills the form from the launching intent and loads the state list, and
 * the country of the matched state decides how the zip field filters input. Submitting runs
 * validation and builds customerHash. Except for social registration, it then gets a Cognito
 * session and AWS credentials before calling PUT for a new customer or POST for an existing one,
 * and a successful PUT passes its Id and Code on to a POST. A successful POST writes the customer
 * id and code into a synced Cognito dataset, whose sync callback copies records into preferences,
 * saves the form fields and leaves the screen. The str* fields and customerHash are state shared
 * by these steps, so each step reads what the step before it left there.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.LicensePlateType;
import com.zensarel.data.SelectStateModel;
import com.zensarel.data.constant.Constants;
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
import com.zensarel.utility.JSONResponseHelper;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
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

/**
 * getDataSetAndRecord and failure are the two methods of DataSynchronization.RefreshPage.
 * moveToMenuScreen passes this activity to a DataSynchronization, and getDataSetAndRecord is the
 * place that opens the menu for an existing customer.
 */
public class SignUpActivity extends AppCompatActivity implements DataSynchronization.RefreshPage{

    private ImageView imageViewBack;
    private TextView termsOfUse;
    private LinearLayout plateContainer;
    private EditText firstName;
    private EditText lastName;
    private EditText middleName;
    private EditText email;
    private EditText phoneNumber;
    private EditText address1;
    private EditText address2;
    private EditText city;
    private EditText zipCodeUS;
    private EditText plateNumber;
    /**
     * Read once in initViews from a string resource and true only when that resource is exactly
     * "true". It decides whether the licence plate fields are shown.
     */
    private boolean fastIDEnabled;
    private TextView selectStateTextView;
    private TextView selectPlateStateTextView;
    /**
     * These hold the form values. getValuesFromIntent pre-fills them, and collectAndValidateInput
     * overwrites them from the views on every submit. createCustomerHash and saveCustomerInfo read
     * them, so they only reflect the screen after a submit.
     */
    private String strFirstName = "";
    private String strLastName = "";
    private String strMI = "";
    private String strEmail = "";
    private String strPhone = "";
    private String strAddress1 = "";
    private String strAddress2 = "";
    private String strState = "";
    private String strCity = "";
    private String strZip = "";
    private String strPlateNumber = "";
    private String strPlateState = "";
    private TextView submitButton;
    private TextView login;
    private CheckBox checkBoxTermsOfUse;
    /**
     * Mirrors the terms checkbox through its change listener. Validation refuses to submit while
     * it is false.
     */
    boolean selectTermOfServices = false;
    /**
     * Registration kind from the intent. The social kind skips the Cognito sign-in in
     * callRegisterCustomer and is recorded as the account type in the dataset after POST.
     */
    private String commingFor = "";

    /**
     * Empty for a brand-new customer until a PUT response or a plate look-up fills it.
     * isTemporaryCode treats a "W-" prefix as temporary, and that changes plate visibility and
     * which code createCustomerHash sends.
     */
    private String strCustomerCode = "";
    private String strCustomerId = "";
    /**
     * Chooses the URL shape in callGetCustomerInfobyLP and is written to the dataset after POST.
     * It is set to "CREATION_TYPE_PERMANENT" for existing customers, or taken from the PUT
     * response.
     */
    private String strCreationType = "";
    /**
     * Request body for both PUT and POST: a single "Customer" key mapped to the field map. It
     * stays null until callRegisterCustomer creates it, so createCustomerHash must not run before
     * that.
     */
    HashMap<String, Object> customerHash = null;
    /**
     * True only when the intent's coming-from extra marks an existing customer. It picks POST over
     * PUT after sign-in and makes moveToMenuScreen write the plan dataset instead of opening the
     * menu directly.
     */
    private boolean oldCustomer = false;
    /**
     * Null when the intent has no coming-from extra. In that case the sync callback hides the
     * progress bar as soon as the sync succeeds.
     */
    private String comingFrom = "";

    //------------------------to get extras data for connected services---------------------//

    private String plan_name = "";
    /**
     * These plan fields are copied from the intent extras for an existing customer.
     * moveToMenuScreen later packs them, with the customer id, code and last name, into one JSON
     * string in the plan dataset.
     */
    private String plan_description = "";
    private String plan_exp = "";
    private String wash_credit = "";
    private String sales_id = "";
    private String prepaid_code = "";
    private String plan_type = "";
    private String sale_type = "";
    private String sale_price = "";
    private String plan_status = "";
    private String slot_number = "";
    //-------------------Country work----------------------
    private final String NONE = "State";
    private final String CANADA = "Canada";
    private final String USA = "USA";
    private ArrayList<SelectStateModel> listOfStates;
    /**
     * Set from the state picker result or from the states API. It drives both the zip input filter
     * and the country-specific zip checks in validation; with any value other than USA or Canada,
     * those checks and the Canada filter branch are skipped.
     */
    private String selectedCountryFromList = NONE;
    private TextView selectCountry;
    /**
     * The email the screen was opened with. It is the Cognito user name for the session lookup,
     * and a different submitted email triggers a confirmation dialog first.
     */
    private String emailForMatching = "";
    /**
     * Last customer object returned by the plate look-up. The name and code match in that look-up
     * is checked against it.
     */
    private JSONObject customerJson;
    /**
     * Kept when Cognito asks for a new password, so the challenge can be continued later.
     */
    private NewPasswordContinuation newPasswordContinuation;

    /**
     * Wrapping the base context with ViewPump lets its interceptors act on every view this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * initViews must run before getValuesFromIntent because the latter writes into the views it
     * binds. The states request is sent only when online, otherwise a no-internet dialog is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        initViews();
        getValuesFromIntent();

        if(CheckInternet.isInternetOn(this)){
            callGetStatesAPI();
        }else{
            DialogConstant.showInternetNotWorking(SignUpActivity.this);
        }
    }

    /**
     * Get Values from Intent
     */
    public void getValuesFromIntent(){

        // For a social registration the first name, last name and email come from the intent; for
        // a simple one only the email does. Both record the email in emailForMatching so later
        // edits can be detected.
        if(getIntent() != null){
            commingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
            if(commingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())){
                strFirstName = getIntent().getStringExtra(PreferenceKeys.FIRST_NAME.getKey());
                firstName.setText(strFirstName);
                strLastName = getIntent().getStringExtra(PreferenceKeys.LAST_NAME.getKey());
                lastName.setText(strLastName);
                strEmail = getIntent().getStringExtra(PreferenceKeys.EMAIL.getKey());
                emailForMatching = strEmail;
                email.setText(strEmail);
            }else if(commingFor.equals(IntentKeys.SIMPLE_REGISTRATION.getKey())){
                strEmail = getIntent().getStringExtra(PreferenceKeys.EMAIL.getKey());
                email.setText(strEmail);
                emailForMatching = strEmail;
            }
        }



        // The existing-customer branch reloads every address and contact field from the intent and
        // the plate from the shared LicensePlateModel. The email field is set from whatever
        // strEmail the branch above left, or empty.
        comingFrom = getIntent().getStringExtra(IntentKeys.COMING_FROM.getKey());
           if (comingFrom != null){
               if (comingFrom.equals(IntentKeys.EXISTING_CUSTOMER.getKey())){
                   oldCustomer = true;

               strCustomerCode = getIntent().getStringExtra(PreferenceKeys.CODE.getKey());
               strCustomerId = getIntent().getStringExtra(PreferenceKeys.CUSTOMER_ID.getKey());
               strLastName = getIntent().getStringExtra(PreferenceKeys.LAST_NAME.getKey());
               strFirstName = getIntent().getStringExtra(PreferenceKeys.FIRST_NAME.getKey());
               strMI = getIntent().getStringExtra(PreferenceKeys.MI.getKey());
               strAddress1 = getIntent().getStringExtra(PreferenceKeys.ADDRESS1.getKey());
               strAddress2 = getIntent().getStringExtra(PreferenceKeys.ADDRESS2.getKey());
               strState = getIntent().getStringExtra(PreferenceKeys.STATE.getKey());
               strCity = getIntent().getStringExtra(PreferenceKeys.CITY.getKey());
               strPhone = getIntent().getStringExtra(PreferenceKeys.PRIMARY_PHONE.getKey());
               strZip = getIntent().getStringExtra(PreferenceKeys.ZIP_EXT.getKey());
               strPlateNumber = LicensePlateModel.shared().getPlate().getNumber();
               strPlateState = LicensePlateModel.shared().getPlate().getState();
               // Marks existing customers as permanent, which makes a later plate look-up use the
               // single encoded-code URL.
               strCreationType = "CREATION_TYPE_PERMANENT";

                   // Plan values are read by literal keys from the extras, not through
                   // PreferenceKeys.
                   plan_name = getIntent().getExtras().getString("plan_name");
                   plan_description = getIntent().getExtras().getString("plan_description");
                   plan_exp = getIntent().getExtras().getString("plan_exp");
                   wash_credit = getIntent().getExtras().getString("wash_credit");
                   sales_id = getIntent().getExtras().getString("sales_id");
                   prepaid_code = getIntent().getExtras().getString("prepaid_code");
                   plan_type = getIntent().getExtras().getString("plan_type");
                   sale_type = getIntent().getExtras().getString("sale_type");
                   sale_price = getIntent().getExtras().getString("sale_price");
                   plan_status = getIntent().getExtras().getString("plan_status");
                   slot_number = getIntent().getExtras().getString("slot_number");


                   firstName.setText(strFirstName);
                   lastName.setText(strLastName);
                   email.setText(strEmail);
                   middleName.setText(strMI);
                   address1.setText(strAddress1);
                   address2.setText(strAddress2);
                   selectStateTextView.setText(strState);
                   city.setText(strCity);
                   zipCodeUS.setText(strZip);
                   // The stored phone is digits; HelperMethods masks it for display, and the text
                   // watcher then reacts to that text like any other edit.
                   phoneNumber.setText(HelperMethods.maskPhoneNumber(strPhone));
                   plateNumber.setText(strPlateNumber);
                   selectPlateStateTextView.setText(strPlateState);
               } else {
                   oldCustomer = false;
               }

           }

        // New customers and existing customers with a permanent code see the plate fields only
        // when fast ID is enabled. An existing customer with a "W-" code and fast ID enabled sees
        // them only while the shared plate is not yet valid. For example, code "W-12" with a valid
        // plate hides the container, and with fast ID off it is always hidden.
        if (!oldCustomer) {
            int vis = fastIDEnabled ? View.VISIBLE : View.GONE;
            plateContainer.setVisibility(vis);
        } else {
            if (isTemporaryCode()) {
                if (fastIDEnabled) {
                    boolean vis = LicensePlateModel.shared().isCurrentPlateValid();
                    plateContainer.setVisibility(vis ? View.GONE : View.VISIBLE);
                } else {
                    plateContainer.setVisibility(View.GONE);
                }

            } else {
                int vis = fastIDEnabled ? View.VISIBLE : View.GONE;
                plateContainer.setVisibility(vis);
            }
        }
    }

    /**
     * Temporary codes are recognised only by the literal "W-" prefix, compared case-sensitively.
     */
    private boolean isTemporaryCode() {
        return strCustomerCode.startsWith("W-");
    }

    /**
     * Initialize the Views
     */
    private void initViews(){
        // Every clickable view shares listenersForTheScreen, which tells them apart by view id.
        imageViewBack = (ImageView)findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listenersForTheScreen);

        selectStateTextView = (TextView)findViewById(R.id.select_state);
        selectStateTextView.setOnClickListener(listenersForTheScreen);
        selectPlateStateTextView = (TextView) findViewById(R.id.select_plate_state);
        selectPlateStateTextView.setOnClickListener(listenersForTheScreen);
        // One drop-down arrow drawable is placed at the end of both state pickers.
        Drawable dropDownArrow = AppCompatResources.getDrawable(this, R.drawable.down_arrow);
        selectStateTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownArrow, null);
        selectPlateStateTextView.setCompoundDrawablesWithIntrinsicBounds(null,null,dropDownArrow,null);

        selectCountry = (TextView)findViewById(R.id.select_country);
        selectCountry.setOnClickListener(listenersForTheScreen);
        login = (TextView) findViewById(R.id.login_here);
        login.setOnClickListener(listenersForTheScreen);
        submitButton = (TextView) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(listenersForTheScreen);

        firstName = (EditText) findViewById(R.id.editText_first_name);

        middleName = (EditText) findViewById(R.id.editText_middle_name);

        lastName = (EditText) findViewById(R.id.editText_last_name);

        address1 = (EditText) findViewById(R.id.editText_address1);

        address2 = (EditText) findViewById(R.id.editText_address2);

        city = (EditText) findViewById(R.id.editText_city);

        zipCodeUS = (EditText) findViewById(R.id.editText_zip_code_us);

        plateNumber = (EditText) findViewById(R.id.editText_plate_number);

        plateContainer = (LinearLayout) findViewById(R.id.plate_number_container);

        fastIDEnabled = getResources().getString(R.string.EnableFastId).equals("true");

        email = (EditText) findViewById(R.id.editText_email);

        checkBoxTermsOfUse = (CheckBox)findViewById(R.id.checkbox_terms_of_service);

        termsOfUse = (TextView) findViewById(R.id.terms_of_service);
        // Each span opens the URL saved under its own remember-me preference key, terms or privacy
        // policy, in showTermsOfUse. It also recolours the link text after the default underline
        // styling.
        ClickableSpan clickableSpanForTermsUse = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                showTermsOfUse(DRBRememberMePreference.getInstance(SignUpActivity.this).getValue(PreferenceKeys.TERMS_AND_CONDITION));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.background_text_color));
            }
        };

        ClickableSpan clickableSpanForPrivacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                showTermsOfUse(DRBRememberMePreference.getInstance(SignUpActivity.this).getValue(PreferenceKeys.PRIVACY_POLICY_URL));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.background_text_color));
            }
        };

        // The listener stores the checked state for collectAndValidateInput, which reads the flag,
        // not the checkbox.
        checkBoxTermsOfUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectTermOfServices = true;
                }else {
                    selectTermOfServices = false;
                }
            }
        });

        // Attaches the two spans to those exact phrases in the text view, so the phrases must
        // appear verbatim in its text.
        HelperMethods.makeLinks(termsOfUse,
                new String[] {"Terms of Use", "Privacy Policy"},
                new ClickableSpan[] {clickableSpanForTermsUse, clickableSpanForPrivacyPolicy});


        phoneNumber = (EditText)findViewById(R.id.phone_number);
        // None of these overrides call the superclass, so the base watcher's own formatting never
        // runs and the dashes come only from afterTextChanged.
        phoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            // True while the last edit removed characters, so dashes are not re-inserted while the
            // user deletes.
            private boolean backspacingFlag = false;
            // Calling setText inside afterTextChanged fires afterTextChanged again. This flag
            // makes that nested call only reset itself instead of formatting twice.
            private boolean editedFlag = false;
            // Number of characters after the cursor before the edit, used to put the cursor back
            // at the same distance from the end.
            private int cursorComplement;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // For example, text "555-12" with the cursor at the end gives 0, so after
                // reformatting the cursor goes to the new end.
                cursorComplement = s.length()-phoneNumber.getSelectionStart();
                // characters are being deleted
                if (count > after )
                {
                    // An edit that replaces more characters than it adds counts as a deletion.
                    backspacingFlag = true;

                } else
                {
                    backspacingFlag = false;
                }
            }

            /**
             * @param s :Code for automatically add "-" after 3 digit and 6 digit.
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Formatting starts from the digits alone, so existing dashes or other typed
                // symbols are dropped and re-inserted.
                String string = s.toString().replaceAll("[^\\d]", "");
                if (!editedFlag) {
                    // Six or more digits become three groups. For example, "5551234" becomes
                    // "555-123-4", and four or five digits take the next branch, for example
                    // "5551" becomes "555-1".
                    if (string.length() >= 6 && !backspacingFlag) {
                        editedFlag = true;
                        String phone = string.substring(0, 3) + "-" + string.substring(3, 6) + "-" + string.substring(6);
                        phoneNumber.setText(phone);
                        // Text length minus the saved tail count keeps the cursor in place
                        // relative to the end of the reformatted text.
                        phoneNumber.setSelection(phoneNumber.getText().length()-cursorComplement);
                    } else if (string.length() >= 3 && !backspacingFlag) {
                        editedFlag = true;
                        String phone = string.substring(0, 3) + "-" + string.substring(3);
                        phoneNumber.setText(phone);
                        phoneNumber.setSelection(phoneNumber.getText().length()-cursorComplement);
                    }
                }
                else {
                    // This is the nested callback caused by setText; clearing the flag lets the
                    // next real edit be formatted.
                    editedFlag = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });
    }

    /**
     * setFilters replaces any earlier filters, so it is called again whenever the country changes.
     * The length limit is fixed when the filter is built: 6 for Canada, 5 otherwise.
     */
    private void addFilterToZipCode() {
        zipCodeUS.setFilters(new InputFilter[]{new InputFilter() {

            @Override
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {
                // The Canada check is repeated on each keystroke, so it follows
                // selectedCountryFromList even between rebuilds.
                if(selectedCountryFromList.equals(CANADA)) {
                    if (src.equals("")) { // for backspace
                        return src;
                    }
                    // Insertions made only of letters, digits and spaces are kept whole; any other
                    // insertion is dropped entirely by returning an empty string.
                    if (src.toString().matches("[a-zA-Z 0-9]+")) {
                        return src;
                    }
                    return "";
                }else{
                    // For other countries, hyphens in the inserted text are turned into spaces and
                    // everything else is kept.
                    return src.toString().replace("-"," ");
                }
            }
        },new InputFilter.LengthFilter(selectedCountryFromList.equals(CANADA) == true ? 6 : 5)});
    }

    /**
     * Handles the click events of the screen's views
     */
     View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The back button clears the shared plate model before finishing, so no plate survives
            // into another screen.
            switch (view.getId()){
                case R.id.image_view_back:
                    LicensePlateModel.shared().clearData();
                    finish();
                    break;
                case R.id.login_here:
                    // CLEAR_TOP returns to an existing login screen in the back stack rather than
                    // stacking a new one on top.
                    Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case R.id.submit_button:
                    collectAndValidateInput();
                    break;
                case R.id.select_state:
                    // Both state pickers open the same list screen and differ only by request
                    // code, which onActivityResult uses to decide which label gets the result.
                    // Unlike the country picker, they need a connection.
                    if(CheckInternet.isInternetOn(SignUpActivity.this)){
                        Intent intent2 = new Intent(SignUpActivity.this, SelectState.class);
                        intent2.putExtra(IntentKeys.COMING_FOR.getKey(),IntentKeys.STATE_LIST.getKey());
                        startActivityForResult(intent2,Constants.REQ_CODE_SELECT_STATE);
                    }else{
                        DialogConstant.showInternetNotWorking(SignUpActivity.this);
                    }
                    break;
                case R.id.select_plate_state:
                    if(CheckInternet.isInternetOn(SignUpActivity.this)){
                        Intent intent3 = new Intent(SignUpActivity.this, SelectState.class);
                        intent3.putExtra(IntentKeys.COMING_FOR.getKey(),IntentKeys.STATE_LIST.getKey());
                        startActivityForResult(intent3,Constants.REQ_CODE_SELECT_PLATE_STATE);
                    }else{
                        DialogConstant.showInternetNotWorking(SignUpActivity.this);
                    }
                    break;
                case R.id.select_country:
                    Intent intent1 = new Intent(SignUpActivity.this, SelectState.class);
                    intent1.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.COUNTRY_LIST.getKey());
                    startActivityForResult(intent1,Constants.REQ_CODE_SELECT_COUNTRY);
                    break;
            }
        }
    };

    /**
     * Returns false after showing a message for a missing plate state, a missing number or a
     * malformed number. When the plate is complete, or when both parts are empty, it stores the
     * new plate in the shared model and returns true.
     */
    private boolean isPlateAcceptable(String number, String state) {
        // if plate set and valid number or state
        LicensePlateType newPlate = new LicensePlateType(number, state);
        LicensePlateModel.InvalidCode code = LicensePlateModel.shared().validPlateByParts(newPlate);
        String message = "";
        switch (code) {
            case stateMissing:
                message = getResources().getString(R.string.val_select_plate_state);
                break;
            case numberMissing:
                message = getResources().getString(R.string.val_enter_valid_plate_number);
                break;
            // Falls through into allGood, so an empty plate also replaces the shared plate.
            case bothMissing:
                // both missing is OK
            case allGood:
                LicensePlateModel.shared().setPlate(newPlate);
                break;
            case numberMalformed:
                message = getResources().getString(R.string.val_enter_valid_plate_number);
                break;
        }
        // An empty message means a case that sets none; only then is the plate accepted.
        if (!message.isEmpty()) {
            DialogConstant.showValidationMessage(SignUpActivity.this, message);
            return false;
        }
        return true;
    }

    /**
     *This method is called to collect and validate the input
     */
    private void collectAndValidateInput(){

        // Values are trimmed, and the phone has its dashes removed, so "555-123-4567" is stored as
        // "5551234567".
        strFirstName = firstName.getText().toString().trim();
        strLastName = lastName.getText().toString().trim();
        strMI = middleName.getText().toString().trim();
        strEmail = email.getText().toString().trim();
        strPhone = phoneNumber.getText().toString().trim().replace("-","");
        strAddress1 = address1.getText().toString().trim();
        strAddress2 = address2.getText().toString().trim();
        strState = selectStateTextView.getText().toString().trim();
        strCity = city.getText().toString().trim();
        strZip = zipCodeUS.getText().toString().trim();

        strPlateState = selectPlateStateTextView.getText().toString().trim();
        strPlateNumber = plateNumber.getText().toString().trim();

        // The plate is checked first, so a plate problem is reported before any name or address
        // problem, and the shared plate is already updated when the other checks start.
        if (!isPlateAcceptable(strPlateNumber, strPlateState)) {
            return;
        }

        //Validation
        if(strFirstName.equals("")){
            // Each check below shows one message and stops, so the user sees only the first
            // failing field, in the order written here.
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_first_name),false);
        }else if(strFirstName.matches("[0-9]+")){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_first_name_only_numbers),false);
        }else if(strLastName.equals("")){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_last_name),false);
        }else if(strLastName.matches("[0-9]+")){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_last_name_only_numbers),false);
        }else if(strAddress1.equals("")){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_address1),false);
        }else if(strCity.equals("")){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_city),false);
        }else if(strState.equals("")){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_state),false);
        }else if(strZip.equals("")){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_zip),false);
        }else if (strZip.length() < 5) {
            // Any zip shorter than five characters fails, whatever the country.
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_zip_length),false);
        }else if(strZip.matches("^([0-9]+[a-zA-Z]+|[a-zA-Z]+[0-9]+)[0-9a-zA-Z]*$")  && (selectedCountryFromList.equals(USA))){
            // For USA, a zip mixing letters and digits is rejected, for example "12a45"; an
            // all-digit "12345" passes.
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.valid_zipcode),false);
        }else if(strZip.matches("^[0-9]{5,6}$") && (selectedCountryFromList.equals(CANADA))){
            // For Canada, an all-digit zip of five or six characters is rejected, for example
            // "123456", while "K1A0B1" passes.
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.valid_zipcode),false);
        }else if(strEmail.equals("")){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email),false);
        }else if(HelperMethods.checkEmailManually(strEmail)){
            // A true result from checkEmailManually counts as an invalid email, and the pattern
            // check in isEmailValid follows it.
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email_not_valid),false);
        }else if(!HelperMethods.isEmailValid(strEmail)){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email_not_valid),false);
        }else if (strPhone.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_phone), false);
        } else if (strPhone.length() < 10) {
            // The phone is compared by length after the dashes are removed, so ten or more
            // characters are needed.
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_phone_digits), false);

        }else if (selectTermOfServices == false){
           // Terms acceptance is checked last, after every field is valid.
           DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_terms_of_service), false);
       } else{
            if(CheckInternet.isInternetOn(SignUpActivity.this)){
                // When the submitted email differs from the one the screen was opened with,
                // registration waits for the user to confirm the change.
                if(!emailForMatching.equals(strEmail)){
                    DialogConstant.showDialogForConfirmation(SignUpActivity.this,getResources().getString(R.string.email_is_edited),
                            new DialogConstant.OnConfirmedListener() {
                                @Override
                                public void onConfirmed() {
                                    callRegisterCustomer();
                                }
                            });
                }else{
                    callRegisterCustomer();
                }

                        }else{
                DialogConstant.showInternetNotWorking(SignUpActivity.this);
            }
        }
    }

    private void createCustomerHash(){
        // A new field map is built on every call and replaces the "Customer" entry, so any
        // CUSTOMER_ID added earlier by callPostCustomer is dropped until it is added again.
        HashMap<String, Object> customerDetail = new HashMap<>();
        customerDetail.put(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
        customerDetail.put(PreferenceKeys.MI.getKey(), strMI);
        customerDetail.put(PreferenceKeys.LAST_NAME.getKey(), strLastName);
        // The search name is upper-cased last name and first name joined by a comma, for example
        // "Doe" and "Jane" give "DOE,JANE".
        customerDetail.put(PreferenceKeys.SEARCH_NAME.getKey(), strLastName.toUpperCase()+","+strFirstName.toUpperCase());
        customerDetail.put(PreferenceKeys.PRIMARY_PHONE.getKey(), strPhone);
        customerDetail.put(PreferenceKeys.EMAIL.getKey(), strEmail);
        customerDetail.put(PreferenceKeys.STATE.getKey(), strState);
        customerDetail.put(PreferenceKeys.CITY.getKey(), strCity);
        customerDetail.put(PreferenceKeys.ADDRESS1.getKey(), strAddress1);
        customerDetail.put(PreferenceKeys.ADDRESS2.getKey(), strAddress2);
        customerDetail.put(PreferenceKeys.ZIP_EXT.getKey(), strZip);
        // Any known customer code is sent as is, and may be replaced just below.
        if (!strCustomerCode.isEmpty()) {
            customerDetail.put(PreferenceKeys.CODE.getKey(), strCustomerCode);
        }
        // A valid plate replaces the code when the current code is temporary or empty. For
        // example, code "W-9" with a valid plate sends the encoded plate as CODE.
        if (LicensePlateModel.shared().isCurrentPlateValid()) {
            if (isTemporaryCode() || strCustomerCode.isEmpty()) {
                customerDetail.put(PreferenceKeys.CODE.getKey(), LicensePlateModel.shared().encodedPlate());
            }
        }
        // An existing customer whose code is not the encoded plate also sends the plate as an
        // additional code, for example again the "W-9" case above.
        boolean insertPlate = false;
        if (LicensePlateModel.shared().isCurrentPlateValid() &&
                oldCustomer &&
                !strCustomerCode.equalsIgnoreCase(LicensePlateModel.shared().encodedPlate())) {
            insertPlate = true;
        }
        if (insertPlate) {
            customerDetail.put(PreferenceKeys.ADDITIONAL_CUSTOMER_CODE.getKey(),
                               LicensePlateModel.shared().encodedPlate());
        }
        // Needs customerHash to be non-null; callRegisterCustomer creates it just before the first
        // call.
        customerHash.remove("Customer");
        customerHash.put("Customer", customerDetail);
    }

    /**
     * This method is called to call Register Customer API
     */
    private void callRegisterCustomer(){
        // A new request body is made on every submit, so nothing from an earlier attempt is
        // carried over.
        customerHash = new HashMap<>();
        createCustomerHash();
        // Non-social registrations first sign in as the original email; the PUT or POST then runs
        // from AWSSessionToken once credentials arrive. Social registrations call the API straight
        // away.
        if(!commingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())){
            if (CheckInternet.isInternetOn(SignUpActivity.this)) {

                CustomProgressBar.showProgressBar(SignUpActivity.this, false);
                // The progress bar shown above stays up until one of the handler's paths or a
                // later API callback hides it.
                AppHelper.getPool().getUser(emailForMatching).getSessionInBackground(authenticationHandler);

            }else{
                DialogConstant.showInternetNotWorking(SignUpActivity.this);
            }
        }else{
            // Without a sign-in here, the API calls rely on whatever credentials APIFactoryDRB
            // already has.
            CustomProgressBar.showProgressBar(SignUpActivity.this,false);
            if(oldCustomer) {
                callPostCustomer();
            } else {
                callPutCustomer();
            }
        }
    }

    /**
     * Authentication Handler
     */
     AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            cognitoUserSession.getIdToken().getJWTToken();
            // The session and device are recorded in AppHelper before credentials are fetched off
            // the main thread.
            AppHelper.setCurrSession(cognitoUserSession);
            AppHelper.newDevice(device);
            // The ID token of this session becomes the login for the federated identity in the
            // background task.
            new AWSSessionToken().execute(cognitoUserSession);

        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            // The API needs user sign-in credentials to continue
            Locale.setDefault(Locale.US);
            // Sets the default locale to US first, then hands the continuation and user id to
            // getUserAuthentication.
            getUserAuthentication(authenticationContinuation, userId);
        }

        // Hides the progress bar before handing the continuation to mfaAuth.
        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            // Multi-factor authentication is required
            CustomProgressBar.hideProgressBar();
            mfaAuth(multiFactorAuthenticationContinuation);
        }

        // Any sign-in error gets the same fixed message, and the progress bar is hidden.
        @Override
        public void onFailure(Exception e) {
            // Sign-in failed
            CustomProgressBar.hideProgressBar();
            DialogConstant.showValidationMessage(SignUpActivity.this, "Sign-in failed", false);
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Only a new-password challenge is acted on: its continuation is kept and its current
            // and required attributes are passed to AppHelper for display.
            if("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {
                newPasswordContinuation = (NewPasswordContinuation) continuation;
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                        newPasswordContinuation.getRequiredAttributes());
                CustomProgressBar.hideProgressBar();
            }


        }
    };

    private void mfaAuth (MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
    return;
    }


    /**
     * Supplies the sign-in details to the authentication continuation
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String userId) {
        // A user id from Cognito replaces strEmail, so that value is the email later saved to
        // preferences and the dataset.
        if (userId != null) {
            strEmail = userId;
            AppHelper.setUser(strEmail);
        }
        // The password comes only from the launching intent, under the password preference key.
        String password = getIntent().getStringExtra(PreferenceKeys.PASSWORD.getKey());
        // The third argument, the validation data, is null.
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(strEmail, password, null);
        continuation.setAuthenticationDetails(authenticationDetails);
        // Resumes the sign-in, which ends in onSuccess or onFailure of authenticationHandler.
        continuation.continueTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is the country, 102 the address state and 103 the plate state, and only
        // result code 110 counts as a selection. The address result also carries the country.
        if(requestCode == Constants.REQ_CODE_SELECT_COUNTRY && resultCode == Constants.RES_CODE_SELECTED){
            // The country picker changes only the label; the zip rules follow the country returned
            // with a state instead.
            selectCountry.setText(data.getStringExtra(IntentKeys.SELECTED.getKey()));
        }else if(requestCode == Constants.REQ_CODE_SELECT_STATE && resultCode == Constants.RES_CODE_SELECTED){
            //Receiving set state values
            selectStateTextView.setText(data.getStringExtra(IntentKeys.SELECTED.getKey()));
            // A country that is neither USA nor Canada keeps the current zip input type and
            // filters.
            selectedCountryFromList = data.getStringExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey());
            if(selectedCountryFromList.equalsIgnoreCase(USA)){
                zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                addFilterToZipCode();
            }else if(selectedCountryFromList.equalsIgnoreCase(CANADA)){
                // Canadian postal codes contain letters, so a text keyboard replaces the numeric
                // one, and the filter is rebuilt with its 6-character limit.
                zipCodeUS.setInputType(InputType.TYPE_CLASS_TEXT);
                addFilterToZipCode();
            }

        }else if(requestCode == Constants.REQ_CODE_SELECT_PLATE_STATE && resultCode == Constants.RES_CODE_SELECTED){
            // The plate state is only displayed; it is read back from the label on the next
            // submit.
            selectPlateStateTextView.setText(data.getStringExtra(IntentKeys.SELECTED.getKey()));
        }
    }

    /**
     * Call PUT CUSTOMER API
     */
    private void callPutCustomer(){
        // The Retrofit client is built for the PUT method and the customer URL of the configured
        // environment, then the hash is sent as the body.
        EndPointInterfaceDRB apiService =
                APIFactoryDRB.getRetrofitClientDRB(SignUpActivity.this, "PUT",getResources().getString(R.string.site_watch_api_environment)+"/customer",null).create(EndPointInterfaceDRB.class);

        Call<ResponseBody> call = apiService.customerPut(customerHash);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Only a 200 is handled on the success side. A response with a Customer object
                // moves on to POST, and one without it just hides the progress bar.
                if(response.isSuccessful()){ if(response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                        if(jsonObject.has("Customer")){
                            JSONObject customerObject = jsonObject.getJSONObject("Customer");
                            // The new customer's Id, Code and CreationType are kept in fields
                            // because callPostCustomer and the later dataset writes read them from
                            // there.
                            strCustomerId = customerObject.getString("Id");
                            strCustomerCode = customerObject.getString("Code");
                            strCreationType = customerObject.getString("CreationType");

                            // The same hash is posted again; callPostCustomer adds the new
                            // customer id to it first.
                            callPostCustomer();
                        }else{
                            CustomProgressBar.hideProgressBar();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                } }
                else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                try{
                   // A 409 while a valid plate is set means the plate may belong to an existing
                   // record, so the customer is looked up by plate instead of showing an error.
                   if (response.code() == 409 && LicensePlateModel.shared().isCurrentPlateValid()){
                       callGetCustomerInfobyLP();
                   }else {
                       HelperMethods.responseNotSuccessful(response, SignUpActivity.this);
                   }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SignUpActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Call POST CUSTOMER API
     */
    private void callPostCustomer(){
        // The URL is the same customer path as PUT; only the method differs.
        String URLPost = getResources().getString(R.string.site_watch_api_environment)+"/customer";
        //--------------------to add customer_id in hashmap-----------
        HashMap<String, Object> customerFields = (HashMap) customerHash.get("Customer");
        // strCustomerId must be a number, since it is parsed with Long.valueOf and sent as a
        // number. An empty id here throws NumberFormatException.
        customerFields.put(PreferenceKeys.CUSTOMER_ID.getKey(), Long.valueOf(strCustomerId));
        customerHash.remove("Customer");
        customerHash.put("Customer", customerFields);

        EndPointInterfaceDRB apiService =
                APIFactoryDRB.getRetrofitClientDRB(SignUpActivity.this, "POST",URLPost,null).create(EndPointInterfaceDRB.class);

        // The body is the Customer map with the id added above.
        Call<ResponseBody> call = apiService.customerPost(customerHash);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if(response.isSuccessful()){ if(response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                        if(jsonObject.has("Customer")){
                            jsonObject.getJSONObject("Customer");
                        }else{
                            CustomProgressBar.hideProgressBar();
                        }

                        // On 200 the email is saved as the user name before the dataset write,
                        // whether or not the response has a Customer object.
                        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.USERNAME, strEmail);
                        // The customer id and code, the account type, the last name and the
                        // creation type go into the customer dataset. The sync callback then takes
                        // over saving and navigation.
                        Dataset dataSet = CognitoSyncClientManager.getInstance()
                                .openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                        dataSet.put(PreferenceKeys.CUSTOMER_ID_KEY.getKey(), strCustomerId);
                        dataSet.put(PreferenceKeys.CUSTOMER_CODE_KEY.getKey(), strCustomerCode);
                        // Records which registration path created the account, using the intent
                        // key strings as values.
                        if(commingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())){
                            dataSet.put(PreferenceKeys.CUSTOMER_ACCOUNT_TYPE.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                        }else{
                            dataSet.put(PreferenceKeys.CUSTOMER_ACCOUNT_TYPE.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                        }
                        dataSet.put(PreferenceKeys.CUSTOMER_LAST_NAME.getKey(),strLastName);
                        dataSet.put(PreferenceKeys.CUSTOMER_CREATION_TYPE.getKey(),strCreationType);
                        dataSet.synchronize(sync);
                    }catch (JSONException e){
                        CustomProgressBar.hideProgressBar();
                        e.printStackTrace();
                    }
                } }
                else if (!response.isSuccessful()) {
                    // The progress bar is hidden first, including when a retry follows.
                    CustomProgressBar.hideProgressBar();
                    try{
                        JSONObject jsonObject = new JSONObject(HelperMethods.responseNoSuccessfulMessage(response));
                        // When the message mentions both "CustomerCode" and "is already in use",
                        // the plate model is cleared and the hash is rebuilt, so the plate-derived
                        // code fields are recomputed from the cleared model. The POST is then
                        // repeated.
                        if(jsonObject.getString("message").toString().contains("CustomerCode") && jsonObject.getString("message").toString().contains("is already in use")){
                            LicensePlateModel.shared().clearData();
                            createCustomerHash();
                            callPostCustomer();
                        }else{
                            HelperMethods.responseNotSuccessful(response, SignUpActivity.this);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SignUpActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * This method is used to save the Customer info in data store or shared preferences
     */
    private void saveCustomerInfo(){
        // Each field is written separately; the last name goes under both LAST_NAME and
        // CUSTOMER_LAST_NAME.
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.CODE, strCustomerCode);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.CUSTOMER_ID, strCustomerId);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.FIRST_NAME, strFirstName);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.LAST_NAME, strLastName);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME, strLastName);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.MI, strMI);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.EMAIL, strEmail);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.PRIMARY_PHONE, strPhone);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.ADDRESS1, strAddress1);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.ADDRESS2, strAddress2);
        // The country is the picker's, else the one that the state pick returned.
        String country = selectCountry.getText().length() > 0 ? selectCountry.getText().toString() : selectedCountryFromList.equals(NONE) ? "" : selectedCountryFromList;
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.COUNTRY, country);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.STATE, strState);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.CITY, strCity);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.ZIP_EXT, strZip);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.PLATE_NUMBER, strPlateNumber);
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.PLATE_STATE, strPlateState);
        // The plate encoding is taken from the shared model at save time, so it reflects any
        // clearData done before.
        DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, LicensePlateModel.shared().encodedPlate());
    }

    private void moveToMenuScreen(){
        // Existing customers go through the plan dataset, and this branch starts no screen itself;
        // getDataSetAndRecord is where their menu is opened.
        if(oldCustomer) {
            try {
                Dataset dataSet1 = CognitoSyncClientManager.getInstance()
                        .openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
                // The plan JSON adds the customer id, code and last name from this screen to the
                // plan values from the intent.
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("plan_name",plan_name);
                jsonObject.put("plan_description",plan_description);
                jsonObject.put("plan_exp",plan_exp);
                jsonObject.put("wash_credit",wash_credit);
                jsonObject.put("sales_id",sales_id);
                jsonObject.put("prepaid_code",prepaid_code);
                jsonObject.put("customer_id",strCustomerId);
                jsonObject.put("customer_code",strCustomerCode);
                jsonObject.put("customer_last_name",strLastName);
                jsonObject.put("plan_type",plan_type);
                jsonObject.put("sale_type",sale_type);
                jsonObject.put("sale_price",sale_price);
                jsonObject.put("plan_status",plan_status);
                jsonObject.put("slot_number",slot_number);
                // The whole plan is stored as one string under the key "plan".
                dataSet1.put("plan", jsonObject.toString());

                // The DataSynchronization object receives this activity as its RefreshPage, which
                // links it to getDataSetAndRecord and failure.
                DataSynchronization dataSynchronization = new DataSynchronization(SignUpActivity.this, dataSet1);
            } catch (Exception e) {
                Log.e("DRB", e.toString());
            }

        }else {
            try {
                // New customers go straight to the menu once the progress bar is hidden.
                CustomProgressBar.hideProgressBar();
            } catch (Exception e) {
                Log.e("DRB", e.toString());
            }
            Intent intent_move = new Intent(getApplicationContext(), MenuScreen.class);
            // CLEAR_TASK with NEW_TASK empties the task's back stack, so Back from the menu cannot
            // return to this form.
            intent_move.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent_move);
            overridePendingTransition(R.anim.right_to_left_start, R.anim.right_to_left_end);
        }
    }

    /**
     * To access the data from dataset through cloud data sync
     */
     Dataset.SyncCallback sync = new Dataset.SyncCallback() {
        @Override
        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
           // With a coming-from extra, the progress bar stays up during the sync and is hidden
           // later in getDataSetAndRecord or failure.
           if (comingFrom == null) {
               CustomProgressBar.hideProgressBar();
           }

            // Exactly the first five records are copied into preferences, so the update list is
            // used only when it holds at least five. Their order decides which keys are written.
            if (updatedRecords.size() >= 5) {

                DRBPreference.getInstance(SignUpActivity.this)
                        .addValue(updatedRecords.get(0).getKey(), updatedRecords.get(0).getValue());
                DRBPreference.getInstance(SignUpActivity.this)
                        .addValue(updatedRecords.get(1).getKey(), updatedRecords.get(1).getValue());
                DRBPreference.getInstance(SignUpActivity.this)
                        .addValue(updatedRecords.get(2).getKey(), updatedRecords.get(2).getValue());
                DRBPreference.getInstance(SignUpActivity.this)
                        .addValue(updatedRecords.get(3).getKey(), updatedRecords.get(3).getValue());
                DRBPreference.getInstance(SignUpActivity.this)
                        .addValue(updatedRecords.get(4).getKey(), updatedRecords.get(4).getValue());

                // Form values are saved after the record copy, so where keys overlap, the form's
                // values are the ones left in preferences.
                saveCustomerInfo();
                moveToMenuScreen();
            } else {

                // When fewer than five changed in this sync, the locally stored records are used
                // instead, under the same five-record rule. With fewer (the plate look-up puts two
                // before its POST puts all five) the screen stays where it is.
                List<Record> result = CognitoSyncClientManager.getInstance()
                        .openOrCreateDataset(DRBDataSet.CUSTOMER.getKey()).getAllRecords();

                // Otherwise nothing is saved, and neither saveCustomerInfo nor moveToMenuScreen
                // runs.
                if (result.size() >= 5) {
                    DRBPreference.getInstance(SignUpActivity.this)
                            .addValue(result.get(0).getKey(), result.get(0).getValue());
                    DRBPreference.getInstance(SignUpActivity.this)
                            .addValue(result.get(1).getKey(), result.get(1).getValue());
                    DRBPreference.getInstance(SignUpActivity.this)
                            .addValue(result.get(2).getKey(), result.get(2).getValue());
                    DRBPreference.getInstance(SignUpActivity.this)
                            .addValue(result.get(3).getKey(), result.get(3).getValue());
                    DRBPreference.getInstance(SignUpActivity.this)
                            .addValue(result.get(4).getKey(), result.get(4).getValue());


                    saveCustomerInfo();
                    moveToMenuScreen();
                }
            }

        }

        @Override
        public void onFailure(DataStorageException dse) {
            // A failed sync hides the progress bar and shows the generic HTTP failure message.
            CustomProgressBar.hideProgressBar();
            DialogConstant.showErrorMessageHTTP(SignUpActivity.this, HTTPKeys.RETROFIT_FAILURE);
        }

        // Conflicts, a deleted dataset and merged datasets are each answered with false.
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
    };

    /**
     * to access data from dataset
     */
    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> list_records) {

        // Runs as the RefreshPage callback. It hides the progress bar and then opens the menu with
        // the task cleared, like the new-customer path of moveToMenuScreen.
        try {
            Log.e("DRB", "Success");
            CustomProgressBar.hideProgressBar();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }

        Intent intent_move = new Intent(getApplicationContext(), MenuScreen.class);
        intent_move.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent_move);
        overridePendingTransition(R.anim.right_to_left_start, R.anim.right_to_left_end);
    }

    @Override
    public void failure(DataStorageException dse) {
        // A failed plan sync only hides the progress bar and leaves the user on this screen.
        try{
            CustomProgressBar.hideProgressBar();
        }catch (Exception e){
            Log.e("DRB", e.toString());
        }
    }
    /**
     *
     * @param htmlString
     * @param type, to differentiate either Terms And condition String is comming for Terms Dialog Or Privacy Policy Dialog
     */
    private void showPrivacyAndTermDialog(final String htmlString, String type){
        // The dialog cannot be dismissed by Back or by touching outside; only the close icon or a
        // load error closes it.
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_privacy_policy);
        RelativeLayout mainLayout = (RelativeLayout)alert.findViewById(R.id.main_layout);
        TextView textView = (TextView)alert.findViewById(R.id.terms_header);
        // The header text is set but hidden right away, so it never shows.
        textView.setText("Privacy Policy");
        textView.setVisibility(View.GONE);
        WebView webView = (WebView)alert.findViewById(R.id.terms_text);
        // For the "PRIVACY" type, the plain text taken from Html.fromHtml is loaded as HTML data
        // and shown at once. Any other type treats the string as a URL.
        if(type.equals("PRIVACY")){
            String text = Html.fromHtml(htmlString).toString();
            webView.loadData(text, "text/html", "UTF-8");
            alert.show();
        }else{
            // A string that fails the web URL pattern is dismissed and never shown. Only this URL
            // branch sets the WebViewClient below.
            if (Patterns.WEB_URL.matcher(htmlString).matches()){
                alert.show();
                webView.loadUrl(htmlString);
            }else{
                alert.dismiss();
            }

            // Links open inside the same WebView. Any load or HTTP error hides the progress bar
            // and closes the dialog, and page start and finish show and hide it.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    try{
                        CustomProgressBar.hideProgressBar();
                    }catch (Exception e){
                        Log.e("DRB", e.toString());
                    }

                    alert.dismiss();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    try{
                        CustomProgressBar.hideProgressBar();
                    }catch (Exception e){
                        Log.e("DRB", e.toString());
                    }
                    alert.dismiss();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    CustomProgressBar.showProgressBar(SignUpActivity.this);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    CustomProgressBar.hideProgressBar();
                }
            });


        }

        ImageView close = (ImageView)alert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

    }

    /**
     * To call get states API
     */
    private void callGetStatesAPI(){
        // The list is rebuilt on each call, and the progress bar blocks the form until the states
        // response arrives.
        listOfStates = new ArrayList<>();
        CustomProgressBar.showProgressBar(SignUpActivity.this,false);
        EndPointInterfaceWLM apiServiceGetStates =
                APIFactoryWLM.getRetrofitClientWLM(SignUpActivity.this).create(EndPointInterfaceWLM.class);

        Call<ResponseBody> callGetStates = apiServiceGetStates.getAllStates();

        callGetStates.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if(response.isSuccessful()){ if(response.code() == 200){
                    try{
                        // The progress bar is hidden before parsing, so a JSON error leaves the
                        // form usable but without zip rules.
                        CustomProgressBar.hideProgressBar();
                        //------------JSON response filtered----------//
                        JSONArray jsonArray = JSONResponseHelper.filterStates(new JSONArray(HelperMethods.responseYesSuccessful(response)));
                        LinkedHashSet<String> hs = new LinkedHashSet<>();
                        ArrayList<String> listStateWithCountry = new ArrayList<>();
                        // Each filtered row becomes a model holding its State, Statecode and
                        // Country, and any missing key throws JSONException.
                        for(int i = 0; i < jsonArray.length(); i++){
                            SelectStateModel model = new SelectStateModel();
                            model.setState(jsonArray.getJSONObject(i).getString("State"));
                            model.setStateCode(jsonArray.getJSONObject(i).getString("Statecode"));
                            model.setCountry(jsonArray.getJSONObject(i).getString("Country"));
                            hs.add(jsonArray.getJSONObject(i).getString("Country"));
                            listStateWithCountry.add(jsonArray.getJSONObject(i).getString("State")+", "+jsonArray.getJSONObject(i).getString("Country"));
                            listOfStates.add(model);
                        }
                        // An empty list leaves the zip field with its default settings.
                        if(listOfStates.size() > 0){

                            // A pre-filled state, from an existing customer, is matched by state
                            // code to learn its country and set the zip rules.
                            if(!strState.equals("")){
                                for(int i = 0; i < listOfStates.size(); i++){
                                    // For example, a stored code whose row has Country "Canada"
                                    // switches to a text keyboard with a 6-character limit.
                                    if(listOfStates.get(i).getStateCode().equals(strState)){

                                        if(listOfStates.get(i).getCountry().equalsIgnoreCase(USA)){
                                            zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                                            selectedCountryFromList = USA;
                                            addFilterToZipCode();
                                        }else if(listOfStates.get(i).getCountry().equalsIgnoreCase(CANADA)){
                                            zipCodeUS.setInputType(InputType.TYPE_CLASS_TEXT);
                                            selectedCountryFromList = CANADA;
                                            addFilterToZipCode();
                                        }
                                    }
                                }

                            }else {
                                // With no pre-filled state, the form assumes USA: a numeric
                                // keyboard with a 5-character limit.
                                zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                                selectedCountryFromList = USA;
                                addFilterToZipCode();
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                } }
                else if(!response.isSuccessful()){
                    CustomProgressBar.hideProgressBar();
                    try{
                        HelperMethods.responseNotSuccessful(response,SignUpActivity.this);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SignUpActivity.this,HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    WebView webViewTermsOfUse;
    /**
     * Opens the given terms or privacy URL in a dialog that cannot be cancelled. An empty or
     * unusable URL never shows the dialog.
     */
    private void showTermsOfUse(String htmlString){
        final Dialog alertTermsOfUse = new Dialog(this);
        alertTermsOfUse.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertTermsOfUse.setCancelable(false);
        alertTermsOfUse.setCanceledOnTouchOutside(false);
        alertTermsOfUse.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertTermsOfUse.setContentView(R.layout.dialog_terms_of_use);
        // Kept in a field that each call overwrites, so only the latest dialog's WebView is
        // reachable through it.
        webViewTermsOfUse = (WebView)alertTermsOfUse.findViewById(R.id.terms_text);

        try{
            if(!htmlString.equals("")){
                // Splitting the URL and rebuilding it with the multi-argument URI constructor
                // percent-encodes characters that are illegal in a URI, for example "terms of
                // use.pdf" becomes "terms%20of%20use.pdf".
                URL url = new URL(htmlString);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                        url.getQuery(), url.getRef());
                // A malformed URL throws before the dialog is shown, and the outer catch only logs
                // it.
                String sUrl = uri.toURL().toString();
                // The rebuilt string must still pass the web URL pattern before the dialog is
                // shown.
                if (Patterns.WEB_URL.matcher(sUrl).matches()){
                    try{
                        alertTermsOfUse.show();
                        // PDF and Word links are wrapped in an embedded online document viewer
                        // because WebView does not render those files itself.
                        String googleDocs = "https://docs.google.com/gview?embedded=true&url=";

                        // Suffixes are compared case-sensitively, so ".PDF" loads directly.
                        if (sUrl.endsWith(".pdf") || sUrl.endsWith(".docx") || sUrl.endsWith(".doc")) {
                            webViewTermsOfUse.getSettings().setJavaScriptEnabled(true);
                            webViewTermsOfUse.getSettings().setPluginState(WebSettings.PluginState.ON);
                            webViewTermsOfUse.getSettings().setUseWideViewPort(true);
                            webViewTermsOfUse.getSettings().setLoadWithOverviewMode(true);
                            webViewTermsOfUse.getSettings().setDomStorageEnabled(true);
                            webViewTermsOfUse.getSettings().setSupportZoom(true);
                            webViewTermsOfUse.getSettings().setBuiltInZoomControls(true);
                            webViewTermsOfUse.loadUrl(googleDocs +sUrl);
                        }else {
                            webViewTermsOfUse.loadUrl(sUrl);
                        }

                    }catch (Exception e){
                        Log.e("DRB",e.toString());
                    }

                }else{
                    alertTermsOfUse.dismiss();
                }

            } else {
                // An empty URL string closes the dialog without ever showing it.
                alertTermsOfUse.dismiss();
            }
        }catch (Exception e){
            Log.e("DRB",e.toString());
        }


        // Links clicked inside stay in this WebView. A load error, or an HTTP error of the page
        // itself, clears the spinner and dismisses the dialog.
        webViewTermsOfUse.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try{
                    CustomProgressBar.hideProgressBar();
                }catch (Exception e){
                    Log.e("DRB", e.toString());
                }
                alertTermsOfUse.dismiss();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // An image or script that fails does not mean the page itself failed.
                if (!request.isForMainFrame()) {
                    return;
                }
                try{
                    CustomProgressBar.hideProgressBar();
                }catch (Exception e){
                    Log.e("DRB", e.toString());
                }
                alertTermsOfUse.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                    // Every main-page or link load shows the progress bar again, and
                    // onPageFinished or an error hides it.
                    CustomProgressBar.showProgressBar(SignUpActivity.this);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CustomProgressBar.hideProgressBar();

            }
        });
        // The close icon is the only user-driven way out, since the dialog cannot be cancelled.
        ImageView close = (ImageView)alertTermsOfUse.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertTermsOfUse.dismiss();
            }
        });
    }

    private void callGetCustomerInfobyLP() {
        // The first name and encoded plate are captured now, so the response is compared with the
        // values of this request.
        final String requestFirstName = strFirstName;
        final String plateCode = LicensePlateModel.shared().encodedPlate();

        // use strCreationType to find out how to construct URL
        String url = null;
        // Permanent customers are looked up by the encoded customer code alone; others by plate
        // code and encoded last name as two path segments.
        try {
            if (strCreationType.equals("CREATION_TYPE_PERMANENT")) {
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(plateCode), "UTF-8");

            } else {
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/" +
                        URLEncoder.encode(plateCode, "UTF-8") + "/" + URLEncoder.encode(HelperMethods.encodeLastName(strLastName));
            }

        } catch (Exception e) {
            // An encoding error hides the progress bar but still carries on with a null URL.
            CustomProgressBar.hideProgressBar();
        }

        EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(SignUpActivity.this,
                "GET", url, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = null;
        // The call method follows the same creation-type choice as the URL above.
        if (strCreationType.equals("CREATION_TYPE_PERMANENT")) {
            call = apiService.getPermanentCustomerInfo(plateCode);
        } else {
            call = apiService.getCustomerInfo(plateCode, strLastName);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if(response.isSuccessful()){ if(response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                        if(jsonObject.has("Customer")){
                            // The record is accepted only if code, first name and last name all
                            // match, ignoring case.
                            customerJson = jsonObject.getJSONObject("Customer");
                            //--------to check customer & lastname present in database------
                            if (customerJson.optString(PreferenceKeys.CODE.getKey()).equalsIgnoreCase(plateCode) &&
                                    customerJson.optString(PreferenceKeys.FIRST_NAME.getKey()).equalsIgnoreCase(requestFirstName) &&
                                    customerJson.optString(PreferenceKeys.LAST_NAME.getKey()).equalsIgnoreCase(strLastName)) {
                                // A match adopts the existing customer's id and uses the plate as
                                // the code.
                                strCustomerId = customerJson.optString(PreferenceKeys.CUSTOMER_ID.getKey());
                                strCustomerCode = plateCode;
                                Dataset dataSet = CognitoSyncClientManager.getInstance()
                                        .openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                                dataSet.put(PreferenceKeys.CUSTOMER_ID_KEY.getKey(), strCustomerId);
                                dataSet.put(PreferenceKeys.CUSTOMER_CODE_KEY.getKey(), strCustomerCode);
                                // This sync holds only the id and code, so the five-record rule in
                                // the sync callback holds it back until the POST below writes the
                                // rest.
                                dataSet.synchronize(sync);
                                // Preferences get the form values and the adopted id and code
                                // before the update is sent.
                                saveCustomerInfo();
                                callPostCustomer();
                            } else {
                                // A mismatch clears the plate and creates a new customer through
                                // PUT, without the plate code.
                                LicensePlateModel.shared().clearData();
                                createCustomerHash();
                                callPutCustomer();
                            }
                        }
                    }catch (Exception e){
                        CustomProgressBar.hideProgressBar();
                        e.printStackTrace();
                    }
                } }
                else if (!response.isSuccessful()) {
                    // A failed look-up takes the same fallback as a mismatch.
                    LicensePlateModel.shared().clearData();
                    createCustomerHash();
                    callPutCustomer();
                }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // A network failure only hides the progress bar, and no message is shown.
                CustomProgressBar.hideProgressBar();
            }
        });
    }

    /**
     * Turns a Cognito user session into temporary AWS credentials on a background thread, then
     * continues the registration on the main thread.
     */
    class AWSSessionToken extends AsyncTask<CognitoUserSession,Void, AWSSessionCredentials> {
        private Exception exception;
        String identityId = "";
        @Override
        protected AWSSessionCredentials doInBackground(CognitoUserSession... params) {
            CognitoCachingCredentialsProvider credentialsProvider=null;

            try {
                // The provider targets the federated identity pool named in resources, in the US
                // East 1 region.
                credentialsProvider = new CognitoCachingCredentialsProvider(
                         SignUpActivity.this,
                        getResources().getString(R.string.aws_federated_identity_id),
                        Regions.US_EAST_1
                );


                // The login map key is the provider id followed by the user pool id, and its value
                // is the session's ID token.
                Map<String, String> logins = new HashMap<String, String>();
                logins.put(getResources().getString(R.string.aws_login_provider_id)+getResources().getString(R.string.aws_user_pool_id),
                        params[0].getIdToken().getJWTToken());


                credentialsProvider.setLogins(logins);
                // The same login is registered with the sync client manager, so the datasets
                // written later sync as this identity.
                CognitoSyncClientManager.addLogins(getResources().getString(R.string.aws_login_provider_id)+getResources().getString(R.string.aws_user_pool_id),params[0].getIdToken().getJWTToken());


                 // getCredentials blocks on the network, which is why it runs in doInBackground.
                 return  credentialsProvider.getCredentials();


            } catch (Exception e) {
                // Any error returns null, which onPostExecute reports as a failure.
                this.exception = e;
                Log.e("DRB", e.toString());
                return null;
            }

        }

        @Override
        protected void onPostExecute(AWSSessionCredentials sessionToken) {
            // Without credentials the progress bar is hidden and the generic failure message is
            // shown.
            if (sessionToken == null) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SignUpActivity.this, HTTPKeys.RETROFIT_FAILURE);
                return;
            }
            // Store the AWS credentials in preferences
            DRBPreference.getInstance(SignUpActivity.this)
                    .addValue(PreferenceKeys.ACCESS_KEY, sessionToken.getAWSAccessKeyId());
            // The access key, secret key and session token are saved before the API call, and
            // APIFactoryDRB builds its client after this point.
            DRBPreference.getInstance(SignUpActivity.this)
                    .addValue(PreferenceKeys.SECRET_KEY, sessionToken.getAWSSecretKey());
            DRBPreference.getInstance(SignUpActivity.this)
                    .addValue(PreferenceKeys.SESSION_TOKEN, sessionToken.getSessionToken());

            // The same choice as for social registration: POST for an existing customer, PUT for a
            // new one.
            if (oldCustomer) {
                callPostCustomer();
            } else {
                callPutCustomer();
            }

        }

    }
}
