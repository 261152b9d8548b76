/*
 * Collects a payment card's number, expiry month and year, CVV and ZIP, checks them with the
 * Stripe Card model and local rules, and hands them back to the calling screen as a result.
 * onCreate reads the intent, then the customer preferences, then builds the views, which the
 * pre-filled values and update mode depend on. The confirm button runs validateCard, which either
 * returns the entered values at once or, in update mode, sends a PATCH request to the card
 * endpoint. After a successful update it stores the masked number, expiry and ZIP in preferences
 * and removes the stored CVV. It then returns through moveToPreviousScreen. Every result is read
 * from the edit-text fields at the moment it is built, so those views are the shared state.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.data.preference.Validation;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CreditCardEditText;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.FourDigitCardFormatWatcher;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.stripe.android.model.Card;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Works in two modes: a plain editor that returns the card map to its caller, and an update mode
 * that also saves the card on the server before returning.
 */
public class EditEnteredCardDetails extends AppCompatActivity {
    private CreditCardEditText editTextCardNumber = null;
    private EditText editTextMonth = null;
    private EditText editTextYear = null;
    private EditText editTextCvv = null;
    private EditText editTextZip = null;

    private ImageView moveToHome, moveBack;
    private TextView titleForScreen;
    private TextView confirmButton;
    private PlanModel planModel = null;

    private Toolbar toolBar;
    private String comingFor = "";
    /**
     * Map received from the caller, keyed AcctNum, Month, Year, ZipCode and Cvv; the same keys are
     * used for every map this activity returns.
     */
    private HashMap<String, String> cardDetail;
    /**
     * Pre-fill values copied from cardDetail; they stay empty when no map was passed.
     */
    private String strCardNumber = "";
    private String strMonth = "";
    private String strYear = "";
    private String strZip = "";
    private String strCvv = "";
    /**
     * True only when COMING_FOR equals CC_UPDATE and no CARD_DETAIL map came with the intent,
     * because a supplied map resets it to false.
     */
    private boolean isComingForUpdate = false;
    /**
     * Text shown in cc_layout when updating; it is displayed as given and never validated or sent.
     */
    private String strCardNumberForUpdate;
    private TextView text_view_cc_card_number;
    private RelativeLayout cc_layout;

    /**
     * customerID is later parsed with Integer.valueOf for the PATCH body, so an empty or
     * non-numeric stored value throws there.
     */
    private String customerID = "", customerCode = "", customerLastName = "";

    private String strRecipientName, strRecipientEmail, strRecipientPhone, strRecipientMessage, strSelected;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_entered_card_details);
        // Must run before initViews, which reads isComingForUpdate and the pre-fill strings.
        getValuesFromIntent();
        getCustomerPreference();
        initViews();
        // The card number starts masked; ShowHideCC switches between this and plain display.
        editTextCardNumber.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    /**
     * Sets update mode from COMING_FOR, then lets a CARD_DETAIL map override it and supply the
     * pre-fill values.
     */
    public void getValuesFromIntent() {
        if (getIntent() != null) {
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CC_UPDATE.getKey())) {
                    isComingForUpdate = true;
                    strCardNumberForUpdate = getIntent().getStringExtra(IntentKeys.CC_CARD_NUM.getKey());
                }
            } else {
                isComingForUpdate = false;
            }
            if (getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null) {
                isComingForUpdate = false;
                // Unchecked cast. Any key missing from the map leaves the matching field null
                // rather than empty.
                cardDetail = (HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
                strCardNumber = cardDetail.get("AcctNum");
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");
            }
        }
    }

    /**
     * this method will initialize the views
     */
    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        titleForScreen = (TextView) findViewById(R.id.header_title);
        cc_layout = (RelativeLayout) findViewById(R.id.cc_layout);
        text_view_cc_card_number = (TextView) findViewById(R.id.text_view_cc_card_number);
        // The existing-card row is shown only in update mode.
        if (isComingForUpdate) {
            text_view_cc_card_number.setText(strCardNumberForUpdate);
            cc_layout.setVisibility(View.VISIBLE);
        } else {
            cc_layout.setVisibility(View.GONE);
        }
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(listenersForTheScreen);
        editTextCardNumber = (CreditCardEditText) findViewById(R.id.credit_card_number);
        // Whatever the watcher puts into the text, every later read of the number strips "-"
        // characters before use.
        editTextCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());
        editTextMonth = (EditText) findViewById(R.id.mm);
        editTextYear = (EditText) findViewById(R.id.yy);
        editTextCvv = (EditText) findViewById(R.id.cvv);
        editTextZip = (EditText) findViewById(R.id.editText_zip_code);
        // Fills the fields from the received map so a card can be reopened and edited after a
        // round trip.
        editTextCardNumber.setText(strCardNumber);
        editTextMonth.setText(strMonth);
        editTextYear.setText(strYear);
        editTextCvv.setText(strCvv);
        editTextZip.setText(strZip);
    }

    /**
     * Runs the checks in a fixed order and shows the message for the first one that fails, so only
     * one error appears per tap; on success it either sends the update or returns the values.
     */
    private void validateCard() {
        String strCardNumber;
        String strCvv;
        String strZip;
        int nMonth;
        int nYear;
        // Dashes are removed so the Stripe Card sees digits only; "4242-4242" becomes "42424242".
        strCardNumber = editTextCardNumber.getText().toString().replace("-", "").trim();
        strCvv = editTextCvv.getText().toString().trim();
        strZip = editTextZip.getText().toString().trim();
        // Empty month or year becomes 0 so the Card can still be built; the later hasText checks
        // report the empty field. Non-numeric text makes parseInt throw.
        if (!editTextMonth.getText().toString().trim().equals("")) {
            nMonth = Integer.parseInt(editTextMonth.getText().toString().trim());
        } else {
            nMonth = 0;
        }
        if (!editTextYear.getText().toString().trim().equals("")) {
            nYear = Integer.parseInt(editTextYear.getText().toString());
        } else {
            nYear = 0;
        }

        /***********To check card validation*****************/
        Card card = new Card(strCardNumber, nMonth, nYear, strCvv);
        /***********To check card validation ends*****************/

        if (!Validation.hasText(editTextCardNumber)) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_enter_card_number));
        } else if (!card.validateNumber()) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_valid_card_number));
        } else if (editTextCardNumber.getText().toString().trim().endsWith("-")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_valid_card_number));
        } else if (!Validation.hasText(editTextMonth)) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_month));
        } else if (!card.validateExpMonth()) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_card_exp_month));
        } else if (!Validation.hasText(editTextYear)) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_year));
        } else if (hasYearPassed(Integer.parseInt(editTextYear.getText().toString()), Calendar.getInstance())) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_card_val_year));
        } else if (!card.validateExpiryDate()) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_card_val_date));
        } else if (!Validation.hasText(editTextCvv)) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_cvv));
        } else if (!card.validateCVC()) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_card_valid_cvv));
        } else if (!card.validateCard()) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_card_valid));
        } else if (!Validation.hasText(editTextZip)) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_zip));
        } else if (strZip.length() < 5) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_zip_length), false);
        } else {
            // Keyboard is closed before either a network call or finishing.
            HelperMethods.closeKeyBoard(this);
            // Both branches require a connection, even the one that only returns data to the
            // caller.
            if (isComingForUpdate) {
                if (CheckInternet.isInternetOn(this)) {
                    callPatchAPIForUpdateCard();
                } else {
                    DialogConstant.showInternetNotWorking(this);
                }
            } else {
                if (CheckInternet.isInternetOn(this)) {
                    // Same five keys that getValuesFromIntent reads, so the caller can pass this
                    // map back in to pre-fill the form.
                    Intent passCardDetailsBackToIntent = new Intent();
                    HashMap<String, String> paramsForCard = new HashMap<>();
                    paramsForCard.put("AcctNum", editTextCardNumber.getText().toString().replace("-", ""));
                    paramsForCard.put("Month", editTextMonth.getText().toString().trim());
                    paramsForCard.put("Year", editTextYear.getText().toString().trim());
                    paramsForCard.put("Cvv", editTextCvv.getText().toString().trim());
                    paramsForCard.put("ZipCode", editTextZip.getText().toString().trim());
                    passCardDetailsBackToIntent.putExtra(IntentKeys.CARD_DETAIL.getKey(), paramsForCard);
                    // Custom result code that the caller can recognize; no RESULT_OK is set.
                    setResult(Constants.RES_CODE_FOR_EDIT_CARD, passCardDetailsBackToIntent);
                    finish();
                } else {
                    DialogConstant.showInternetNotWorking(this);
                }
            }
        }
    }

    /**
     * Builds a nested body, Customer holding the customer ID and TenderData holding AcctNum, Exp
     * and Cvv, then sends it as a PATCH through Retrofit. The reply drives the preference writes
     * and the return to the previous screen.
     */
    private void callPatchAPIForUpdateCard() {
        // Progress bar stays up until a callback branch hides it.
        CustomProgressBar.showProgressBar(this, false);
        String baseUrl = this.getResources().getString(R.string.site_watch_api_environment);
        String finalUrl = baseUrl + "/passplan/creditcard";
        HashMap<String, Object> paramsForCard = new HashMap<>();
        HashMap<String, Object> customerValues = new HashMap<>();
        customerValues.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(customerID));
        paramsForCard.put("Customer", customerValues);
        HashMap<String, Object> paramsForCardDetail = new HashMap<>();
        // The dash-free number is sent as a Long. Input that still holds non-digit characters
        // throws here.
        paramsForCardDetail.put("AcctNum", Long.valueOf(editTextCardNumber.getText().toString().replace("-", "")));
        // Month and year text are joined and parsed as an integer, so "07" and "29" give "0729"
        // and then 729; the leading zero is dropped.
        paramsForCardDetail.put("Exp", Integer.valueOf(editTextMonth.getText().toString().trim() + editTextYear.getText().toString().trim()));
        paramsForCardDetail.put("Cvv", editTextCvv.getText().toString().trim());
        paramsForCard.put("TenderData", paramsForCardDetail);
        Retrofit retrofit = APIFactoryDRB.getRetrofitClientDRB(this, "PATCH", finalUrl, null);
        EndPointInterfaceDRB apiService = retrofit.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> responseBodyCall;
        responseBodyCall = apiService.updateCreditCard(paramsForCard);
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Only status 200 writes the preferences. Any other successful code goes
                    // straight back without saving.
                    if (response.code() == 200) {
                        try {
                            CustomProgressBar.hideProgressBar();
                            JSONObject jsonObjectBecauseItIsSuccessful;
                            // The body is turned into JSON first; if that parse throws, the
                            // preferences are not written and the screen stays open.
                            jsonObjectBecauseItIsSuccessful = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            try {
                                // Stores a masked form of the number, plus expiry and ZIP, and
                                // removes any stored CVV. A failure here is only logged, so
                                // navigation still proceeds.
                                DRBPreference.getInstance(EditEnteredCardDetails.this).addValue(PreferenceKeys.CC_CARD_NUM, HelperMethods.maskNumber(editTextCardNumber.getText().toString().replace("-", "")));
                                DRBPreference.getInstance(EditEnteredCardDetails.this).addValue(PreferenceKeys.CC_CARD_EXP_MONTH, editTextMonth.getText().toString().trim());
                                DRBPreference.getInstance(EditEnteredCardDetails.this).addValue(PreferenceKeys.CC_CARD_EXP_YEAR, editTextYear.getText().toString().trim());
                                DRBPreference.getInstance(EditEnteredCardDetails.this).removeValue(PreferenceKeys.CC_CVV);
                                DRBPreference.getInstance(EditEnteredCardDetails.this).addValue(PreferenceKeys.CC_CARD_ZIP, editTextZip.getText().toString().trim());
                            } catch (Exception e) {
                                Log.e("DRB", e.toString());
                            }
                            // When the server sends a Message, the screen closes only after the
                            // user confirms the dialog.
                            if (jsonObjectBecauseItIsSuccessful.has("Message")) {
                                DialogConstant.showDialogForConfirmation(EditEnteredCardDetails.this, jsonObjectBecauseItIsSuccessful.getString("Message"), new DialogConstant.OnConfirmedListener() {
                                    @Override
                                    public void onConfirmed() {
                                        moveToPreviousScreen();
                                    }
                                });
                            } else {
                                moveToPreviousScreen();
                            }
                        } catch (JSONException jsonException) {
                            // On a JSON error the progress bar is already hidden but nothing is
                            // shown to the user and the activity stays open.
                            jsonException.printStackTrace();
                        }
                    } else {
                        CustomProgressBar.hideProgressBar();
                        moveToPreviousScreen();
                    }
                } else if (!response.isSuccessful()) {
                    // Progress bar is hidden before the error helper runs, so it never stays
                    // visible after a failure reply.
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, EditEnteredCardDetails.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport-level failures, such as no response, show the generic Retrofit failure
                // message.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(EditEnteredCardDetails.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }

    /**
     * Waits 400 ms on the main thread, then returns the current field values under the same keys
     * and result code as the non-update path and finishes.
     */
    private void moveToPreviousScreen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent passCardDetailsBackToIntent = new Intent();
                HashMap<String, String> paramsForCard = new HashMap<>();
                paramsForCard.put("AcctNum", editTextCardNumber.getText().toString().replace("-", ""));
                paramsForCard.put("Month", editTextMonth.getText().toString().trim());
                paramsForCard.put("Year", editTextYear.getText().toString().trim());
                paramsForCard.put("Cvv", editTextCvv.getText().toString().trim());
                paramsForCard.put("ZipCode", editTextZip.getText().toString().trim());
                passCardDetailsBackToIntent.putExtra(IntentKeys.CARD_DETAIL.getKey(), paramsForCard);
                setResult(Constants.RES_CODE_FOR_EDIT_CARD, passCardDetailsBackToIntent);
                finish();
            }
        }, 400);

    }

    /****************************************************
     * Check if the year has passed (for expiration years)
     *****************************************************/

    static boolean hasYearPassed(int year, Calendar c) {
        // A year is passed only when, after expansion, it is strictly before the current calendar
        // year; the current year itself counts as valid, and month checks are left to the Card
        // model.
        int calendarYear = c.get(Calendar.YEAR);
        int normalizedYear = normalizeYear(year, c);

        if (normalizedYear != calendarYear) {
            return normalizedYear < calendarYear;
        }
        return false;
    }

    /**
     * Only values from 0 to 99 are expanded. The first two digits of the current year are used as
     * the century prefix, and %02d pads the input, so 7 in 2030 becomes "20" + "07", giving 2007.
     * Four-digit years pass through unchanged.
     */
    static int normalizeYear(int year, Calendar c) {
        if (year < 100 && year >= 0) {
            String currentCentury = String.valueOf(c.get(Calendar.YEAR));
            currentCentury = currentCentury.substring(0, currentCentury.length() - 2);
            year = Integer.parseInt(String.format(Locale.US, "%s%02d", currentCentury, year));
        }
        return year;
    }

    /**
     * To hide or unhide the selected card number.
     *
     * @param view View
     */
    public void ShowHideCC(View view) {
        // Decides the state by comparing with the shared PasswordTransformationMethod instance
        // that onCreate sets. Any other view id is ignored.
        if (view.getId() == R.id.show_CC_btn) {
            if (editTextCardNumber.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                ((ImageView) (view)).setImageResource(R.drawable.hide_password);
                //Show card number
                editTextCardNumber.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((ImageView) (view)).setImageResource(R.drawable.show_password);
                //Hide card number
                editTextCardNumber.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    /**
     * Single listener shared by the home, back and confirm views, dispatched on view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(EditEnteredCardDetails.this);
                    break;

                case R.id.image_view_back:
                    // Back closes without calling setResult, so the caller gets no card map.
                    finish();
                    break;
                case R.id.confirm_button:

                    // Confirm returns or saves only when every check in validateCard passes.
                    validateCard();

                    break;
            }
        }
    };
}
