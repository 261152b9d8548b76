/*
 * Collects a payment card's number, expiry month and year, CVV and postal code, validates them
 * with Stripe's Card model plus local checks, and forwards them to a confirmation screen. The
 * target screen depends on the purpose read from the launching intent into comingFor. On creation,
 * if online, it fetches the customer record to store the customer's state code. It then fetches
 * the state list to choose a numeric or text keyboard for the postal code. onResume clears the
 * number and CVV when a failed-card flag is found in preferences. Back navigation either finishes
 * or opens a plan screen, depending on license-plate, plate-validity and FastId flags.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.SelectStateModel;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.data.preference.Validation;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CreditCardEditText;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.FourDigitCardFormatWatcher;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.utility.JSONResponseHelper;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;
import com.stripe.android.model.Card;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class EnterCardDetails extends AppCompatActivity {
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView titleForScreen, nextButton;
    /**
     * Masked with a password transformation in onCreate; ShowHideCC toggles that mask.
     */
    private CreditCardEditText editTextCardNumber = null;
    private EditText editTextMonth = null, editTextYear = null, editTextCvv = null, editTextZip = null;
    /**
     * Filled only in the gift branch of validateCard, copied from this activity's intent into the
     * next one.
     */
    private String strRecipientName, strRecipientPhone, strRecipientEmail, strRecipientMessage, strSelected;
    private PlanModel planModel = null;
    /**
     * Stays empty unless the COMING_FOR extra exactly matches one of the eight recognised keys; an
     * empty value routes to PlanConfirmation on submit and to UpdateWashPlan on back.
     */
    private String comingFor = "";
    /**
     * True only when the EnableFastId string resource is exactly "true" (case-sensitive), read in
     * initViews.
     */
    private boolean fastIDEnabled;
    // whether the user came here from entering a license plate
    private boolean cameFromEnteringLP = false;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump's interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_card_details);
        // initViews must run first because it finds the views that later steps use; it also starts
        // the customer lookup, which runs asynchronously while the intent extras are read.
        initViews();
        getValuesFromIntent();
        // Set after the views are bound so the card number starts hidden; ShowHideCC compares
        // against this same shared instance.
        editTextCardNumber.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When the flag reads "true" (any case), the number and CVV are cleared and focus returns
        // to the number field; removing the key makes this happen only once per time the flag is
        // set.
        String ccFailed = DRBPreference.getInstance(this).getValue(PreferenceKeys.CC_FAILED);
        if(ccFailed != null && ccFailed.equalsIgnoreCase("true")) {
            editTextCardNumber.setText("");
            editTextCvv.setText("");
            editTextCardNumber.requestFocus();
            DRBPreference.getInstance(this).removeValue(PreferenceKeys.CC_FAILED);
        }

    }

    /**
     * method to get values from intent
     */
    public void getValuesFromIntent() {
        if (getIntent() != null) {
            // The extra is read again for each comparison; a value matching none of the keys
            // leaves comingFor as the empty string.
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN.getKey())) {
                    comingFor = IntentKeys.CLUB_PLAN.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.PASS_PLAN.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.GIFT.getKey())) {
                    comingFor = IntentKeys.GIFT.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.ADD_FUNDS.getKey())) {
                    comingFor = IntentKeys.ADD_FUNDS.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.ADD_VACUUM_TIME.getKey())) {
                    comingFor = IntentKeys.ADD_VACUUM_TIME.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.CHANGE_MY_PASS_PLAN.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.SWITCH_PLAN.getKey())) {
                    comingFor = IntentKeys.SWITCH_PLAN.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                    comingFor = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                }
            }
            // The plan is passed unchanged to the next screen in validateCard.
            planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            // Defaults to false when the extra is absent, which makes back navigation simply
            // finish.
            cameFromEnteringLP = getIntent().getBooleanExtra("cameFromEnteringLP", false);
        }
    }

    /**
     * Inflate the views and initialize the views.
     */
    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        // The home, back and next views share one listener that dispatches on the view id.
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        titleForScreen = findViewById(R.id.title_for_screen);
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);
        editTextCardNumber = findViewById(R.id.credit_card_number);
        editTextCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());
        editTextMonth = findViewById(R.id.mm);
        editTextYear = findViewById(R.id.yy);
        editTextCvv = findViewById(R.id.cvv);
        // The postal code field's input type is changed later by updatePostalCodeField, once the
        // state list arrives.
        editTextZip = findViewById(R.id.editText_zip_code);

        String fastID = (getResources().getString(R.string.EnableFastId));
        this.fastIDEnabled = fastID.equals("true");

        loadStateCode();
    }
    /**
     * Does nothing when offline, leaving the postal field's layout input type. Otherwise it shows
     * the progress bar and requests the customer record. On a usable response it stores the state
     * code and chains to updatePostalCodeField, which takes over hiding the progress bar.
     */
    private void loadStateCode() {
        if (!CheckInternet.isInternetOn(this)) {
            return;
        }
        String customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        String customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        String creationType = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
        CustomProgressBar.showProgressBar(this, false);
        String url = null;
        try {
            // Permanent customers are addressed by the encoded customer code alone; every other
            // creation type adds the encoded last name as a second path segment.
            if(creationType.equals("CREATION_TYPE_PERMANENT")) {
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/"
                        + URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
            }else{
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/"
                        + URLEncoder.encode(customerCode, "UTF-8")+"/"
                        + URLEncoder.encode(HelperMethods.encodeLastName(customerLastName));
            }
        } catch (UnsupportedEncodingException e) {
            CustomProgressBar.hideProgressBar();
        }

        // The built URL and method go to the factory, while the endpoint call below still receives
        // the raw code and last name.
        EndPointInterfaceDRB apiInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(this, "GET", url, null)
                .create(EndPointInterfaceDRB.class);

        Call<ResponseBody> call;
        if(creationType.equals("CREATION_TYPE_PERMANENT")) {
            call = apiInterfaceDRB.getPermanentCustomerInfo(customerCode);
        }else{
            call = apiInterfaceDRB.getCustomerInfo(customerCode, customerLastName);
        }
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Both a successful status and exactly 200 are required; anything else falls
                // through to hide the progress bar.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String strResponse = HelperMethods.responseYesSuccessful(response);
                        JSONObject jsonObject = new JSONObject(strResponse);
                        if (jsonObject.has("Customer")) {
                            JSONObject customerObject = jsonObject.getJSONObject("Customer");
                            // The state is stored only when the Customer object has that key, so
                            // updatePostalCodeField otherwise reads whatever value was already in
                            // preferences.
                            if (customerObject.has(PreferenceKeys.STATE.getKey())) {
                                DRBPreference.getInstance(EnterCardDetails.this).addValue(PreferenceKeys.STATE, customerObject.optString(PreferenceKeys.STATE.getKey()));
                            }
                            // the progress bar is hidden once the states are loaded
                            updatePostalCodeField();
                            // Returning here keeps the progress bar up until the second request
                            // finishes; a response without "Customer" or a JSON error falls
                            // through and hides it.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                CustomProgressBar.hideProgressBar();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
            }
        });
    }
    /**
     * Reads the stored state code, fetches all states, turns each into a SelectStateModel, then
     * sets the postal field's input type from the matching entry's country. For example, a stored
     * code matching an entry whose Country is "usa" in any case gives a numeric keyboard. A stored
     * empty string gives a text keyboard.
     */
    private void updatePostalCodeField() {
        List<SelectStateModel> listOfStates = new ArrayList<>();
        String strState = DRBPreference.getInstance(this).getValue(PreferenceKeys.STATE);
        EndPointInterfaceWLM apiInterfaceWLM = APIFactoryWLM.getRetrofitClientWLM(this)
                .create(EndPointInterfaceWLM.class);
        apiInterfaceWLM.getAllStates().enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Hidden before parsing, so the bar is removed on any response, good or bad.
                CustomProgressBar.hideProgressBar();
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONArray jsonArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                        //Filter the JSONArray to remove blank states
                        jsonArray = JSONResponseHelper.filterStates(jsonArray);
                        Set<String> unique = new LinkedHashSet<>();
                        List<String> result = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            SelectStateModel selectStateModel = new SelectStateModel();
                            selectStateModel.setState(jsonArray.getJSONObject(i).getString(
                                    "State"));
                            selectStateModel.setStateCode(jsonArray.getJSONObject(i).getString(
                                    "Statecode"));
                            selectStateModel.setCountry(jsonArray.getJSONObject(i).getString(
                                    "Country"));
                            unique.add(jsonArray.getJSONObject(i).getString("Country"));
                            result.add(jsonArray.getJSONObject(i).getString("State")
                                    + ", "
                                    + jsonArray.getJSONObject(i).getString(
                                    "Country"));
                            listOfStates.add(selectStateModel);
                        }

                        // With an empty list the input type is left as it was.
                        if (listOfStates.size() > 0) {
                            if (!strState.equals("")) {
                                for (int i = 0; i < listOfStates.size(); i++) {
                                    // Matching is by state code, not state name; a country other
                                    // than USA or CANADA leaves the type unchanged, and if several
                                    // entries match, the last one wins.
                                    if (listOfStates.get(i).getStateCode().equals(strState)) {
                                        if (listOfStates.get(i).getCountry().equalsIgnoreCase("USA")) {
                                            editTextZip.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        } else if (listOfStates.get(i).getCountry().equalsIgnoreCase("CANADA")) {
                                            editTextZip.setInputType(InputType.TYPE_CLASS_TEXT);
                                        }
                                    }
                                }
                            } else {
                                editTextZip.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null)
                    t.printStackTrace();
                CustomProgressBar.hideProgressBar();
            }
        });
    }
    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The system back key and the toolbar back arrow share the same decision.
        determineBackButtonAction();
    }

    private void determineBackButtonAction() {
        // All three conditions must hold. This branch starts a new plan screen and passes
        // comingFor on, but does not finish this activity.
        if (cameFromEnteringLP && LicensePlateModel.shared().isCurrentPlateValid() && fastIDEnabled){
            Intent intent;
            if (comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                intent = new Intent(EnterCardDetails.this, UpdateSelectedPlan.class);
            } else {
                intent = new Intent(EnterCardDetails.this, UpdateWashPlan.class);
            }
            intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * this will perform the controls click operation
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the clicked view's id; other ids are ignored.
            switch (view.getId()) {
                case R.id.image_view_back:
                    determineBackButtonAction();
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(EnterCardDetails.this);
                    break;
                case R.id.next_button:
                    validateCard();
                    break;
            }
        }
    };

    /**
     * this will check the validation for the card details.
     */
    private void validateCard() {
        // Dashes are stripped so the Card model sees digits only; the same stripped value is what
        // gets forwarded as AcctNum.
        String strCardNum = editTextCardNumber.getText().toString().replace("-", "").trim();
        String strCvv = editTextCvv.getText().toString().trim();
        String strZipCode = editTextZip.getText().toString().trim();

        Integer month = 0, year = 0;

        // An empty field becomes 0 so a Card can still be built; the empty check below reports it
        // before any Card check runs.
        if (! (editTextMonth.getText().toString().trim().equals(""))) {
            month = Integer.parseInt((editTextMonth.getText().toString().trim()));
        } else {
            month = 0;
        }
        if (! (editTextYear.getText().toString().trim().equals(""))) {
            year = Integer.parseInt((editTextYear.getText().toString()));
        } else {
            year = 0;
        }
        // The Card object is used only for validation; the values forwarded are the raw field
        // strings.
        final Card card = new Card(strCardNum, month, year, strCvv);

        // Checks run in order and stop at the first failure, showing one message. Each field's
        // empty check comes before its format check, so a blank field gets an "enter" message
        // rather than an "invalid" one.
        if (!Validation.hasText(editTextCardNumber)) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_enter_card_number));
        } else if (!card.validateNumber()) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_valid_card_number));
        } else if (editTextCardNumber.getText().toString().trim().endsWith("-")) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_valid_card_number));
        } else if (!Validation.hasText(editTextMonth)) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_month));
        } else if (!card.validateExpMonth()) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_card_exp_month));
        } else if (!Validation.hasText(editTextYear)) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_year));
        } else if (hasYearPassed(Integer.parseInt(editTextYear.getText().toString()), Calendar.getInstance())) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_card_val_year));
        } else if (!card.validateExpiryDate()) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_card_val_date));
        } else if (!Validation.hasText(editTextCvv)) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_cvv));
        } else if (!card.validateCVC()) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_card_valid_cvv));
        } else if (!card.validateCard()) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_card_valid));
        } else if (!Validation.hasText(editTextZip)) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_zip));
        } else if (! (strZipCode.length() >= 5)) {
            DialogConstant.showValidationMessage(EnterCardDetails.this, getResources().getString(R.string.val_zip_length), false);
        } else {
            // The keys here are what the confirmation screens read; the HashMap is cast to
            // Serializable so it can travel as an intent extra.
            Map<String, String> cardDetails = new HashMap<>();
            cardDetails.put("AcctNum", strCardNum);
            cardDetails.put("Month", editTextMonth.getText().toString().trim());
            cardDetails.put("Year", editTextYear.getText().toString().trim());
            cardDetails.put("Cvv", editTextCvv.getText().toString().trim());
            cardDetails.put("ZipCode", editTextZip.getText().toString().trim());

            Intent intent;
            // ADD_FUNDS, ADD_VACUUM_TIME and GIFT each have their own screen; every other value,
            // including the empty string, goes to PlanConfirmation.
            if (comingFor.equals(IntentKeys.ADD_FUNDS.getKey())) {
                intent = new Intent(EnterCardDetails.this, FundsConfirmation.class);
            } else if (comingFor.equals(IntentKeys.ADD_VACUUM_TIME.getKey())) {
                intent = new Intent(EnterCardDetails.this, VacuumTimeConfirmation.class);
            } else if (comingFor.equals(IntentKeys.GIFT.getKey())) {
                intent = new Intent(EnterCardDetails.this, GiftConfirmation.class);
                // Recipient details exist only in the gift flow, so they are copied from this
                // activity's intent just for that branch.
                strRecipientName = getIntent().getStringExtra(IntentKeys.RECIPIENT_NAME.getKey());
                strRecipientPhone = getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey());
                strRecipientEmail = getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
                strRecipientMessage = getIntent().getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
                strSelected = getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey());
                intent.putExtra(IntentKeys.RECIPIENT_NAME.getKey(), strRecipientName);
                intent.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(), strRecipientPhone);
                intent.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(), strRecipientEmail);
                intent.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(), strRecipientMessage);
                intent.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(), strSelected);
            } else {
                intent = new Intent(EnterCardDetails.this, PlanConfirmation.class);
            }
            intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
            intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
            intent.putExtra(IntentKeys.CARD_DETAIL.getKey(), (Serializable) cardDetails);
            // Connectivity is checked only at the moment of navigation, after the intent is fully
            // built.
            if (CheckInternet.isInternetOn(EnterCardDetails.this)) {
                startActivity(intent);
            } else {
                DialogConstant.showInternetNotWorking(EnterCardDetails.this);
            }
        }
    }

    /**
     * Takes the clock as a parameter, so the result depends only on its inputs. It returns true
     * only when the normalized year is below the current year, and false for the current year or
     * any later one.
     */
    static boolean hasYearPassed(int year, Calendar now) {
        year = normalizeYear(year, now);
        // whether the given year is the current year or not
        if (year != now.get(Calendar.YEAR)) {
            return (year < now.get(Calendar.YEAR));
        } else {
            return false;
        }
    }

    /**
     * Only values from 0 to 99 are rewritten. The prefix is the current year without its last two
     * digits, and the input is zero-padded to two digits. For example, with prefix "20", an input
     * of 5 becomes "2005". Negative values and values of 100 or more are returned unchanged.
     */
    static int normalizeYear(int year, Calendar now) {
        if (year < 100 && year >= 0) {
            String currentYear = String.valueOf(now.get(Calendar.YEAR));
            String prefix = currentYear.substring(0, currentYear.length() - 2);
            year = Integer.parseInt(String.format(Locale.US, "%s%02d", prefix, year));
        }
        return year;
    }

    /**
     * Acts only for the view with id show_CC_btn. It toggles the card number between masked and
     * plain text and swaps the button icon to match.
     */
    public void ShowHideCC(View view) {

        if(view.getId() == R.id.show_CC_btn) {
            ImageView img = (ImageView )view;
            // Compares against the shared password instance set in onCreate, so the first tap
            // reveals the number.
            if(editTextCardNumber.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
            {
                img.setImageResource(R.drawable.hide_password);

                //Show Password
                editTextCardNumber.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else
            {
                img.setImageResource(R.drawable.show_password);

                //Hide Password
                editTextCardNumber.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }
}
