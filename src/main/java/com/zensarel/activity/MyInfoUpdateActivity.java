/*
 * Shows the signed-in customer's stored profile in editable fields, checks the edits and posts
 * them to the customer web service. onCreate builds the views and fills them from preferences,
 * reads the customer id, then fetches the state list. That list, or a state picked later in the
 * SelectState screen, sets selectedCountryFromList, which chooses the zip field's keyboard,
 * filters and country-specific zip checks. Confirm runs an ordered chain of checks and, when all
 * pass, sends the update. After the server reports Updated as true and the user confirms, the last
 * name and country are saved locally, the last name also goes to a Cognito dataset, and a result
 * code is returned to the caller.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.SelectStateModel;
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
import com.zensarel.utility.JSONResponseHelper;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The RefreshPage callbacks at the end of the class have empty bodies, so sync results reported
 * through that interface change nothing on this screen.
 */
public class MyInfoUpdateActivity extends AppCompatActivity implements DataSynchronization.RefreshPage {

    private ImageView moveToHome, moveBack;
    private Toolbar toolBar;
    private TextView headerTitle, confirmUpdate, buttonConfirm;
    private EditText editFirstName, editLastName, editMiddleName, editPhone, editEmail, editAddress1, editAddress2, editCity, zipCodeUS;
    private TextView selectCountryTextView, selectStateTextView;
    private ArrayList<SelectStateModel> listOfStates;
    /**
     * The fields start as empty strings. setData overwrites them with stored values,
     * collectAndValidateInput overwrites them with trimmed field text, and callUpdateCustomer
     * sends whatever they hold at that moment.
     */
    private String strCustomerId = "", strFirstName = "", strLastName = "", strMI = "", strEmail = "", strPhone = "", strAddress1 = "", strAddress2 = "", strCountry = "", strState = "", strCity = "", strZip = "", strDoNotMail = "";
    /**
     * Holds the email as loaded from preferences. At confirm it is compared with the current field
     * to decide whether the extra confirmation dialog is needed.
     */
    private String emailForMatching = "";
    /**
     * NONE matches neither USA nor CANADA. Until the state list or a state selection sets
     * selectedCountryFromList, both country-specific zip checks are skipped and no zip filter is
     * installed.
     */
    private final String NONE = "State", CANADA = "Canada", USA = "USA";
    private String selectedCountryFromList = NONE;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation for this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because every findViewById there looks up
        // views in it.
        setContentView(R.layout.activity_my_info_update_acitvity);
        // initViews ends in setData, which fills strState. This must happen before the state list
        // response compares strState with each entry's state code.
        initViews();
        // Loads the customer id that callUpdateCustomer later parses as an integer.
        getPref();
        // When offline, the state list is never fetched. selectedCountryFromList then stays NONE,
        // and the zip field keeps no filters.
        if (CheckInternet.isInternetOn(this))
            callGetStatesAPI();
        else
            DialogConstant.showInternetNotWorking(this);
    }

    /**
     * Initializes the views and sets up event listeners.
     */
    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        // The home button, back button and title are looked up inside the shared toolbar layout,
        // not in the activity's root view.
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listener);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listener);
        headerTitle = toolBar.findViewById(R.id.header_title);
        headerTitle.setText(
                getResources().getString(R.string.tool_bar_header_edit_my_info));

        editFirstName = findViewById(R.id.editText_first_name);
        editLastName = findViewById(R.id.editText_last_name);
        editMiddleName = findViewById(R.id.editText_middle_name);
        editAddress1 = findViewById(R.id.editText_address1);
        editAddress2 = findViewById(R.id.editText_address2);
        editEmail = findViewById(R.id.editText_email);
        editPhone = findViewById(R.id.editText_phone);
        editCity = findViewById(R.id.editText_city);
        zipCodeUS = findViewById(R.id.editText_zip_code_us);
        selectCountryTextView = findViewById(R.id.textView_country);
        selectCountryTextView.setOnClickListener(listener);
        selectStateTextView = findViewById(R.id.textView_state);
        selectStateTextView.setOnClickListener(listener);
        // The down arrow is drawn at the end of the state view only, marking it as a picker that
        // opens a list rather than an input.
        Drawable dArrow = AppCompatResources.getDrawable(this, R.drawable.down_arrow);
        selectStateTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, dArrow, null);
        confirmUpdate = findViewById(R.id.button_confirm);
        confirmUpdate.setOnClickListener(listener);
        // setData has to run last, because it writes into every field assigned above and attaches
        // the formatting watcher to editPhone.
        setData();
    }

    /**
     * OnClick Listener for Country, State, Home, Back, and Confirm Buttons.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textView_country:
                    // Both pickers open the same SelectState screen. COMING_FOR selects the list
                    // to show, and the request code tells onActivityResult which field the answer
                    // belongs to.
                    Intent toCountry = new Intent(MyInfoUpdateActivity.this, SelectState.class);
                    toCountry.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.COUNTRY_LIST.getKey());
                    startActivityForResult(toCountry, Constants.REQ_CODE_SELECT_COUNTRY);
                    break;
                case R.id.textView_state:
                    Intent toState = new Intent(MyInfoUpdateActivity.this, SelectState.class);
                    toState.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.STATE_LIST.getKey());
                    startActivityForResult(toState, Constants.REQ_CODE_SELECT_STATE);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(MyInfoUpdateActivity.this);
                    break;
                case R.id.button_confirm:
                    // Confirm only starts validation. The network update is sent only after every
                    // check in collectAndValidateInput passes.
                    collectAndValidateInput();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sync callback for the Cognito dataset; conflicts are resolved with the local records.
     */
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {
        @Override
        public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Record> resolvedRecords = new ArrayList<>();
                    // Takes the local record of every conflict. For example, three conflicts
                    // produce three local records in one resolve call, and the toast reports the
                    // count 3.
                    for (SyncConflict conflict : conflicts) {
                        resolvedRecords.add(conflict.getLocalRecord());
                    }
                    dataset.resolve(resolvedRecords);
                    Toast.makeText(MyInfoUpdateActivity.this,
                            String.format("%s records in conflict. Resolve by taking remote records", conflicts.size()),
                            Toast.LENGTH_LONG).show();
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

    /**
     * Gets preferences.
     */
    private void getPref() {
        // The stored id must be a decimal integer string, because callUpdateCustomer converts it
        // with Integer.valueOf, which throws NumberFormatException on anything else, including an
        // empty string.
        strCustomerId = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID);
    }

    /**
     * Collects input data from views and validates it.
     */
    private void collectAndValidateInput() {
        strFirstName = editFirstName.getText().toString().trim();
        strLastName = editLastName.getText().toString().trim();
        strMI = editMiddleName.getText().toString().trim();
        strEmail = editEmail.getText().toString().trim();
        strPhone = editPhone.getText().toString().trim();
        strAddress1 = editAddress1.getText().toString().trim();
        strAddress2 = editAddress2.getText().toString().trim();
        // Country is not read from its view here. strCountry changes only in setData and when a
        // country is picked in onActivityResult.
        strState = selectStateTextView.getText().toString().trim();
        strCity = editCity.getText().toString().trim();
        strZip = zipCodeUS.getText().toString().trim();

        // The checks run in a fixed order, and only the first failure is shown. For example, an
        // empty first name together with a bad email shows only the first-name message.
        if (strFirstName.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_first_name), false);
        } else if (strFirstName.matches("[0-9]+")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_first_name_only_numbers), false);
        } else if (strLastName.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_last_name), false);
        } else if (strLastName.matches("[0-9]+")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_last_name_only_numbers), false);
        } else if (strAddress1.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_address1), false);
        } else if (strCity.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_city), false);
        } else if (strState.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_state), false);
        } else if (strZip.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_zip), false);
        } else if (strZip.length()<5){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_zip_length), false);
        } else if (strZip.matches("^([0-9]+[a-zA-Z]+|[a-zA-Z]+[0-9]+)[0-9a-zA-Z]*$") && selectedCountryFromList.equals(USA)) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.valid_zipcode), false);
        } else if (strZip.matches("^[0-9]{5,6}$") && selectedCountryFromList.equals(CANADA)) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.valid_zipcode), false);
        } else if (strEmail.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email), false);
        } else if(HelperMethods.checkEmailManually(strEmail)){
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email_not_valid), false);
        }else if (!HelperMethods.isEmailValid(strEmail)) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_email_not_valid), false);
        } else if (strPhone.equals("")) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_phone), false);
        } else if (strPhone.length()<12) {
            DialogConstant.showValidationMessage(this, getResources().getString(R.string.val_phone_digits), false);
        } else {
            // When the email differs from the loaded one, callUpdateCustomer runs only from the
            // dialog's confirm callback.
            if(!emailForMatching.equals(strEmail)){
               DialogConstant.showDialogForConfirmation(this,
                       getResources().getString(R.string.email_is_edited), new DialogConstant.OnConfirmedListener() {
                           @Override
                           public void onConfirmed() {
                               callUpdateCustomer();
                           }
                       });
            }else{
                callUpdateCustomer();
            }
        }
    }

    /**
     * Sets data in views from preferences.
     */
    private void setData() {
        // Each value is read from preferences, kept in its field for later comparison or sending,
        // and shown in its view.
        strFirstName = DRBPreference.getInstance(this).getValue(PreferenceKeys.FIRST_NAME);
        editFirstName.setText(strFirstName);
        strLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.LAST_NAME);
        editLastName.setText(strLastName);
        strMI = DRBPreference.getInstance(this).getValue(PreferenceKeys.MI);
        editMiddleName.setText(strMI);
        strEmail = DRBPreference.getInstance(this).getValue(PreferenceKeys.EMAIL);
        editEmail.setText(strEmail);
        emailForMatching = strEmail;
        strPhone = DRBPreference.getInstance(this).getValue(PreferenceKeys.PRIMARY_PHONE);
        // The stored phone is displayed through maskPhoneNumber, while strPhone keeps the raw
        // stored value until confirm reads the field again.
        editPhone.setText(HelperMethods.maskPhoneNumber(strPhone));
        strAddress1 = DRBPreference.getInstance(this).getValue(PreferenceKeys.ADDRESS1);
        editAddress1.setText(strAddress1);
        strAddress2 = DRBPreference.getInstance(this).getValue(PreferenceKeys.ADDRESS2);
        editAddress2.setText(strAddress2);
        strCountry = DRBPreference.getInstance(this).getValue(PreferenceKeys.COUNTRY);
        selectCountryTextView.setText(strCountry);
        strState = DRBPreference.getInstance(this).getValue(PreferenceKeys.STATE);
        selectStateTextView.setText(strState);
        strCity = DRBPreference.getInstance(this).getValue(PreferenceKeys.CITY);
        editCity.setText(strCity);
        strZip = DRBPreference.getInstance(this).getValue(PreferenceKeys.ZIP_EXT);
        zipCodeUS.setText(strZip);
        strDoNotMail = DRBPreference.getInstance(this).getValue(PreferenceKeys.DO_NOT_MAIL);

        // Add a TextChanged Listener to display phone numbers in a desired format
        editPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            // editedFlag marks the reentrant callback caused by this watcher's own setText.
            // cursorComplement holds how many characters were after the cursor before the edit.
            private boolean backspacingFlag = false;
            private boolean editedFlag = false;
            private int cursorComplement;

            // These methods override the platform watcher's callbacks without calling super, so
            // only the formatting written here is applied.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Set cursor placement
                cursorComplement = s.length() - editPhone.getSelectionStart();

                // More characters removed than inserted means a deletion. afterTextChanged then
                // skips reformatting, so the user can delete dashes without them being added back.
                if (count > after) {
                    backspacingFlag = true;
                } else {
                    backspacingFlag = false;
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // Drops every non-digit. For example, "555-12" becomes "55512".
                String phone = string.replaceAll("[^\\d]", "");
                if (!editedFlag) {
                    // With six or more digits, "5551234567" becomes "555-123-4567". substring(6)
                    // keeps every remaining digit, so "55512345678" becomes "555-123-45678".
                    if (phone.length() >= 6 && !backspacingFlag) {
                        // The flag is set before setText because setText calls this watcher again
                        // synchronously. That inner call sees the flag, clears it and returns
                        // without reformatting again.
                        editedFlag = true;
                        editPhone.setText(phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6));
                        editPhone.setSelection(editPhone.getText().length() - cursorComplement);
                    } else if (phone.length() >= 3 && !backspacingFlag) {
                        editedFlag = true;
                        editPhone.setText(phone.substring(0, 3) + "-" + phone.substring(3));
                        editPhone.setSelection(editPhone.getText().length() - cursorComplement);
                    }
                } else {
                    // Clearing the flag on the reentrant call lets the next user edit be formatted
                    // again.
                    editedFlag = false;
                }
            }
        });
    }

    /**
     * Calls the API to update customer information.
     */
    private void callUpdateCustomer() {
        // Connectivity is checked before the progress bar is shown. When offline, only the dialog
        // at the else branch appears and nothing is sent.
        if (CheckInternet.isInternetOn(MyInfoUpdateActivity.this)) {
            CustomProgressBar.showProgressBar(this, false);
            // The endpoint is the environment base string from resources with "/customer"
            // appended.
            String site_watch_url_env = getResources().getString(R.string.site_watch_api_environment) + "/customer";
            HashMap<String, Object> mainMap = new HashMap<String, Object>();
            HashMap<String, Object> nestedMap = new HashMap<String, Object>();
            // Throws NumberFormatException when the stored customer id is not a decimal integer.
            nestedMap.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));
            nestedMap.put(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
            nestedMap.put(PreferenceKeys.MI.getKey(), strMI);
            nestedMap.put(PreferenceKeys.LAST_NAME.getKey(), strLastName);
            // For example, last name "Smith" and first name "Ann" give "SMITH,ANN".
            String SearchName = strLastName.toUpperCase() + "," + strFirstName.toUpperCase();
            nestedMap.put(PreferenceKeys.SEARCH_NAME.getKey(), SearchName);
            // The dashed display form is sent as digits only. For example, "555-123-4567" is sent
            // as "5551234567".
            nestedMap.put(PreferenceKeys.PRIMARY_PHONE.getKey(), strPhone.replace("-", ""));
            nestedMap.put(PreferenceKeys.EMAIL.getKey(), strEmail);
            nestedMap.put(PreferenceKeys.STATE.getKey(), strState);
            nestedMap.put(PreferenceKeys.CITY.getKey(), strCity);
            nestedMap.put(PreferenceKeys.ADDRESS1.getKey(), strAddress1);
            nestedMap.put(PreferenceKeys.ADDRESS2.getKey(), strAddress2);
            try {
                nestedMap.put(PreferenceKeys.ZIP_EXT.getKey(), strZip);
            } catch (Exception e) {
                Log.e("DRB", e.toString());
                nestedMap.put(PreferenceKeys.ZIP_EXT.getKey(), strZip);
            }
            // The request body has a single "Customer" key whose value is the map of fields, each
            // keyed by its PreferenceKeys key.
            mainMap.put("Customer", nestedMap);
            // A new Retrofit client is built for every update call, with the method and full URL
            // passed in.
            EndPointInterfaceDRB endPointInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(MyInfoUpdateActivity.this, "POST", site_watch_url_env, null).create(EndPointInterfaceDRB.class);
            endPointInterfaceDRB.updateCustomerInfo(mainMap).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            try {
                                // The progress bar is hidden before parsing, so a JSONException
                                // below still leaves it hidden.
                                CustomProgressBar.hideProgressBar();
                                JSONObject respObj = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                // Only the exact string "true" in Customer.Updated shows the
                                // success dialog. If the "Customer" object or "Updated" key is
                                // missing, a JSONException is thrown and printed.
                                if (respObj.getJSONObject("Customer").getString("Updated").equals("true")) {
                                    DialogConstant.showDialogForConfirmation(MyInfoUpdateActivity.this, getResources().getString(R.string.success_update), new DialogConstant.OnConfirmedListener() {
                                        @Override
                                        public void onConfirmed() {
                                            // Runs 100 ms after the user confirms the success
                                            // dialog. The last name is written back to
                                            // preferences and to the Cognito customer dataset, the
                                            // country, which is not sent, to preferences.
                                            // The other fields are sent to the server but not stored
                                            // locally here.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DRBPreference.getInstance(MyInfoUpdateActivity.this).addValue(PreferenceKeys.LAST_NAME, strLastName);
                                                    DRBPreference.getInstance(MyInfoUpdateActivity.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME, strLastName);
                                                    DRBPreference.getInstance(MyInfoUpdateActivity.this).addValue(PreferenceKeys.COUNTRY, strCountry);
                                                    CognitoSyncManager cognitoSyncClientManager = CognitoSyncClientManager.getInstance();
                                                    Dataset customerDataset = cognitoSyncClientManager.openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                                                    // put writes the last name into the dataset under
                                                    // the same key that is used for the preference value
                                                    // above.
                                                    customerDataset.put(PreferenceKeys.CUSTOMER_LAST_NAME.getKey(), strLastName);
                                                    DataSynchronization dataSync = new DataSynchronization(MyInfoUpdateActivity.this, customerDataset);

                                                    Intent intent = new Intent();
                                                    // The caller receives RES_CODE_FOR_UPDATE_MY_INFO
                                                    // with an empty intent and can refresh its own view
                                                    // of the customer.
                                                    setResult(Constants.RES_CODE_FOR_UPDATE_MY_INFO, intent);
                                                    finish();
                                                }
                                            },100);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (!response.isSuccessful()) {
                        // For a non-2xx response the progress bar is hidden first. Any exception
                        // thrown by the error helper is printed and does not propagate.
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response,MyInfoUpdateActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // onFailure covers calls that got no HTTP response at all. It shows the
                    // generic Retrofit failure dialog.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(MyInfoUpdateActivity.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            DialogConstant.showInternetNotWorking(MyInfoUpdateActivity.this);
        }
    }

    /**
     * Handles result from startActivityForResult, for country and state selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must match. A cancelled or otherwise ended
        // picker leaves the fields unchanged.
        if (requestCode == Constants.REQ_CODE_SELECT_COUNTRY && resultCode == Constants.RES_CODE_SELECTED) {
            // Picking a country only updates strCountry and its view. The zip input type, the
            // filters and selectedCountryFromList change only when a state is picked.
            strCountry = data.getStringExtra(IntentKeys.SELECTED.getKey());
            selectCountryTextView.setText(strCountry);
        } else if (requestCode == Constants.REQ_CODE_SELECT_STATE && resultCode == Constants.RES_CODE_SELECTED) {
            strState = data.getStringExtra(IntentKeys.SELECTED.getKey());
            selectStateTextView.setText(data.getStringExtra(IntentKeys.SELECTED.getKey()));
            // The state result also carries that state's country, which drives zip validation. A
            // country other than USA or Canada keeps the previous input type and filters, but it
            // still replaces selectedCountryFromList.
            selectedCountryFromList = data.getStringExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey());

            if (selectedCountryFromList.equalsIgnoreCase(USA)) {
                zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                addFilterToZipCode();
            } else if (selectedCountryFromList.equalsIgnoreCase(CANADA)) {
                zipCodeUS.setInputType(InputType.TYPE_CLASS_TEXT);
                addFilterToZipCode();
            }
        }
    }

    /**
     * Adds input filters to zip code field.
     */
    private void addFilterToZipCode() {
        // The filter reads selectedCountryFromList each time text is entered, not when the filter
        // is created, so a later country change alters its behaviour.
        InputFilter editFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String filteredString = "";
                if (selectedCountryFromList.equals(CANADA)) {
                    // For Canada, an empty insertion, as in a deletion, or text made only of
                    // letters, digits and spaces is kept. Anything else falls through to return
                    // "", dropping the whole inserted chunk. For example, "K1A" is kept, but a
                    // pasted "K-1" is dropped.
                    if (source.equals("")) {
                        return source;
                    } else if (source.toString().matches("[a-zA-Z 0-9]+")) {
                        return source;
                    }
                } else {
                    // For other countries, hyphens in the inserted text become spaces. For
                    // example, "12-34" is inserted as "12 34".
                    filteredString = source.toString().replace("-", " ");
                }
                return filteredString;
            }
        };
        // setFilters replaces any earlier array, so repeated calls do not stack filters. The
        // maximum length is 6 for Canada, as in "K1A0B1", and 5 otherwise.
        zipCodeUS.setFilters(new InputFilter[]{editFilter, new InputFilter.LengthFilter( selectedCountryFromList.equals(CANADA) ? 6 : 5)});
    }

    /**
     * Calls the API to get list of states.
     */
    private void callGetStatesAPI() {
        // The list is recreated on every call, so entries from an earlier response are not kept.
        listOfStates = new ArrayList<>();
        CustomProgressBar.showProgressBar(this, false);
        EndPointInterfaceWLM endPointInterfaceWLM = APIFactoryWLM.getRetrofitClientWLM(MyInfoUpdateActivity.this).create(EndPointInterfaceWLM.class);
        endPointInterfaceWLM.getAllStates().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            CustomProgressBar.hideProgressBar();
                            // The body is parsed as a JSON array and passed through filterStates.
                            // Each remaining entry must have string fields State, Statecode and
                            // Country, or a JSONException ends the loop.
                            JSONArray stateLists = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            stateLists = JSONResponseHelper.filterStates(stateLists);
                            // The LinkedHashSet keeps countries in the order they are first seen
                            // and drops repeats. For example, states from USA, USA and Canada give
                            // USA, Canada.
                            final LinkedHashSet<String> listOfCountries = new LinkedHashSet<>();
                            final ArrayList<String> listOfStateNCountry = new ArrayList<>();

                            for (int i = 0; i < stateLists.length(); i++) {
                                SelectStateModel selectState = new SelectStateModel();
                                selectState.setState(stateLists.getJSONObject(i).getString("State"));
                                selectState.setStateCode(stateLists.getJSONObject(i).getString("Statecode"));
                                selectState.setCountry(stateLists.getJSONObject(i).getString("Country"));
                                listOfCountries.add(stateLists.getJSONObject(i).getString("Country"));
                                listOfStateNCountry.add(stateLists.getJSONObject(i).getString("State")
                                        + ", " + stateLists.getJSONObject(i).getString("Country"));
                                listOfStates.add(selectState);
                            }

                            if (listOfStates.size() > 0) {

                                // The stored state is matched against each entry's Statecode. When
                                // nothing matches, or the match's country is neither USA nor
                                // Canada, selectedCountryFromList stays NONE and no zip filter is
                                // set.
                                if (!strState.equals("")) {
                                    for (int state = 0; state < listOfStates.size(); state++) {
                                        if (listOfStates.get(state).getStateCode().equals(strState)) {
                                            if (listOfStates.get(state).getCountry().equalsIgnoreCase(USA)) {
                                                zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                                                selectedCountryFromList = USA;
                                                addFilterToZipCode();
                                            } else if (listOfStates.get(state).getCountry().equalsIgnoreCase(CANADA)) {
                                                zipCodeUS.setInputType(InputType.TYPE_CLASS_TEXT);
                                                selectedCountryFromList = CANADA;
                                                addFilterToZipCode();
                                            }
                                        }
                                    }
                                } else {
                                    // With no stored state, the zip field defaults to USA rules: a
                                    // numeric keyboard and a maximum of five characters.
                                    zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    selectedCountryFromList = USA;
                                    addFilterToZipCode();
                                }
                            }
                        } catch (JSONException e) {
                            // The progress bar was already hidden before parsing, so a malformed
                            // list leaves the screen usable, but with no country set.
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response,MyInfoUpdateActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Shows the same generic failure dialog as the update call when the state list
                // request gets no response.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(MyInfoUpdateActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {
        //not using
    }

    @Override
    public void failure(DataStorageException dse) {
        //not using
    }
}
