/*
 * Screen where a signed-in customer enters a license plate and its state for a chosen plan, then
 * re-registers the customer record under the encoded plate and moves on to payment or plan
 * confirmation. On create it reads the plan from the intent, loads the state list, and fetches
 * customer details when no address is stored. Submit validates through the shared
 * LicensePlateModel and PUTs a customer keyed by the plate. Success POSTs the full contact details
 * and syncs a Cognito dataset; a 409 looks up the plate's owner and checks its pass and club plans
 * before syncing. The sync callback copies records into DRBPreference and starts the next
 * activity.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.LicensePlateType;
import com.zensarel.data.PlanModel;
import com.zensarel.data.SelectStateModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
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

import java.net.URLEncoder;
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
 * Implements DataSynchronization.RefreshPage, so getDataSetAndRecord and failure can be called
 * from outside. The Cognito synchronize calls made here pass the separate sync field instead.
 */
public class LicensePlateActivity extends AppCompatActivity implements DataSynchronization.RefreshPage {

    private ImageView imageViewBack;
    private TextView selectStateTextView;
    private EditText plateNumber;
    private TextView submitButton;

    /**
     * Stays "" when the intent has no COMING_FOR extra. It is forwarded to the next screen, and is
     * replaced by CLUB_PLAN_ZERO when a free club plan is chosen.
     */
    private String comingFor = "";
    /**
     * Null when the intent carries no PLAN_DETAIL. planType becomes "Club Plan" only when this is
     * set, so the getAmount calls behind a "Club Plan" check always have a model.
     */
    private PlanModel selectedPlanModel = null;
    /**
     * "" without a plan, otherwise "Pass Plan" or "Club Plan" as decided from the slot number in
     * getValuesFromIntent.
     */
    private String planType = "";
    /**
     * Filled from DRBPreference in onCreate. It is used to build the customer lookup URL together
     * with customerLastName and customerCreationType.
     */
    private String customerCode = "";
    private String customerLastName = "";
    private String customerCreationType = "";
    /**
     * Read from the same preference key as customerCode, but kept as the code the customer had
     * when the screen opened. Rejection paths write it back into CUSTOMER_ENCODED_PLATE_KEY, and
     * its "W-" prefix chooses which dialog text is shown.
     */
    private String origCustomerCode = "";
    private String customerID = "";
    /**
     * Shared between callbacks. callGetCustomerInfo and callGetCustomerInfobyLP each overwrite it
     * with the "Customer" object they receive, and syncCognito later reads whichever was stored
     * last.
     */
    private JSONObject customerJson;
    /**
     * PlanStatus from the pass plan response. The status constants below are compared with it
     * using case-sensitive equals, so "current" would not match "Current".
     */
    private String planStatusSiteWatchAPI = "";
    private String PLAN_STATUS_CC_UNPAID = "CC Unpaid";
    private String PLAN_STATUS_CC_DECLINED = "CC Declined";
    private String PLAN_STATUS_CC_EXPIRING = "CC Expiring";
    private String PLAN_STATUS_TERMINATED = "Terminated";
    private String PLAN_STATUS_DISCONTINUED = "Discontinued";
    private String PLAN_STATUS_DISCONTINUING = "Discontinuing";
    private String PLAN_STATUS_EXPIRED = "Expired";


    /**
     * Status from the club plan response. Only the exact value "Expired" lets the plate through.
     */
    private String planStatusWLMA_API = "";
    /**
     * CustomerID of the customer who already holds the plate, found by callGetCustomerInfobyLP. It
     * becomes the path segment for the pass and club plan requests and the ID written to Cognito
     * in syncCognito.
     */
    private String lpLookupCustomerID = "";

    /**
     * Rebuilt as a new list at the start of each callGetStatesAPI call. It stays null if that call
     * is never made.
     */
    private ArrayList<SelectStateModel> listOfStates;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that any registered inflation interceptors apply
        // to the views of this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_plate);

        // Intent values are read before the views are bound and before any request is queued, so
        // planType and selectedPlanModel are already set when later callbacks branch on them.
        getValuesFromIntent();
        initViews();

        //calling API to get the list of states
        if (CheckInternet.isInternetOn(LicensePlateActivity.this)) {

            // Runs only when a connection is reported. Offline, a dialog is shown and no state
            // list is requested.
            callGetStatesAPI();

        } else {
            DialogConstant.showInternetNotWorking(LicensePlateActivity.this);
        }

        // Reading these after the state request is queued is enough, because Retrofit delivers
        // Android callbacks on the main thread, which cannot run them until onCreate returns.
        customerLastName = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.LAST_NAME);
        customerCode = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerCreationType = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
        customerID = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        origCustomerCode = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        String addressFromAPI = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.ADDRESS1);
        // An empty stored ADDRESS1 is taken to mean the customer details were never loaded, so
        // they are fetched from the server and written back into the preferences.
        if (addressFromAPI.length() == 0) {

            // Hides the bar shown by callGetStatesAPI just before callGetCustomerInfo shows its
            // own. The two requests then run side by side.
            CustomProgressBar.hideProgressBar();
            callGetCustomerInfo();

        }
    }

    /**
     * Binds the views and clears the plate and state fields, so each visit starts with empty
     * input. All three clickable views share one listener.
     */
    private void initViews() {

        imageViewBack = findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listenersForTheScreen);

        plateNumber = findViewById(R.id.editText_force_plate_number);
        plateNumber.setText("");

        selectStateTextView = findViewById(R.id.select_plate_state);
        selectStateTextView.setText("");
        selectStateTextView.setOnClickListener(listenersForTheScreen);
        // The down arrow at the end of the state field marks it as a picker rather than a text
        // entry.
        Drawable right = AppCompatResources.getDrawable(this, R.drawable.down_arrow);
        selectStateTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);

        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(listenersForTheScreen);

    }

    /**
     * Copies COMING_FOR and PLAN_DETAIL from the launching intent. planType is decided from the
     * plan's slot number, which must parse as an integer or parseInt throws.
     */
    public void getValuesFromIntent() {

        if (getIntent() != null) {

            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null)
                comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());

            if (getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey()) != null) {

                selectedPlanModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
                
                planType = "Pass Plan";
                // The range check includes both ends. For example, slot "3000" or "3999" gives
                // "Club Plan", while "2999" or "4000" keeps "Pass Plan".
                if (Integer.parseInt(selectedPlanModel.getSlotNumber()) >= 3000 && Integer.parseInt(selectedPlanModel.getSlotNumber()) <= 3999) {
                    planType = "Club Plan";
                }

            }

        }

    }

    /**
     * One listener for the back arrow, the state field and submit, chosen by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.image_view_back) {

                // Clears the shared plate model before leaving, so a half-entered plate is not
                // left in the singleton for other screens.
                LicensePlateModel.shared().clearData();
                finish();

            } else if (id == R.id.select_plate_state) {

                if (CheckInternet.isInternetOn(LicensePlateActivity.this)) {
                    // SelectState is opened for a result with the STATE_LIST marker. The chosen
                    // name comes back through onActivityResult.
                    Intent intent = new Intent(LicensePlateActivity.this, SelectState.class);
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.STATE_LIST.getKey());
                    startActivityForResult(intent, Constants.REQ_CODE_SELECT_STATE);
                } else {
                    DialogConstant.showInternetNotWorking(LicensePlateActivity.this);
                }

            } else if (id == R.id.submit_button) {

                collectAndValidateInput();
            }

        }
    };

    /**
     * Trims both inputs and lets LicensePlateModel decide validity. Only allGood saves the plate
     * and starts the server chain; every other result maps to a message string shown in a dialog.
     */
    private void collectAndValidateInput() {

        String stateValue = selectStateTextView.getText().toString().trim();
        String plateValue = plateNumber.getText().toString().trim();

        LicensePlateType input = new LicensePlateType(plateValue, stateValue);
        // Starts empty. allGood leaves it empty, so no dialog appears on that path.
        String validationResponse = "";
        LicensePlateModel.InvalidCode validationResult = LicensePlateModel.shared().validPlateByParts(input);
        switch (validationResult) {
            case allGood:
                // save input in model
                LicensePlateModel.shared().setPlate(input);
                // setPlate must run first, because encodedPlate reads the plate just stored in the
                // model. The encoded value is saved as CUSTOMER_ENCODED_PLATE_KEY, and rejection
                // paths later overwrite it with origCustomerCode.
                String plate =  LicensePlateModel.shared().encodedPlate();
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, plate);

                //call to resync customer with license plate
                recreateCustomerWithLicensePlate();
                break;
            case bothMissing:
                validationResponse = getResources().getString(R.string.val_enter_valid_plate_number_and_state);
                break;
            case stateMissing:
                validationResponse = getResources().getString(R.string.val_select_plate_state);
                break;
            case numberMissing:
                validationResponse = getResources().getString(R.string.val_enter_plate_number);
                break;
            case numberMalformed:
                validationResponse = getResources().getString(R.string.val_enter_valid_plate_number);
                break;
        }
        //Show validation dialog if needed
        if (!validationResponse.isEmpty()) {
            DialogConstant.showValidationMessage(LicensePlateActivity.this, validationResponse, false);
        }
    }

    /**
     * PUTs a "Customer" object whose CODE and ADDITIONAL_CUSTOMER_CODE are both the encoded plate,
     * along with the stored names. A 200 response with "Customer" passes that object to
     * updateCustomerInSiteWatch. A 409 means the plate is already taken and leads to
     * callGetCustomerInfobyLP. Other statuses go to HelperMethods.responseNotSuccessful.
     */
    void recreateCustomerWithLicensePlate() {

        // The bar shown here stays up on the 409 branch through the plate lookup and plan checks
        // until one of their end points hides it.
        CustomProgressBar.showProgressBar(this, false);

        String firstName = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.FIRST_NAME);
        String mi = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.MI);
        String plate =  LicensePlateModel.shared().encodedPlate();

        // The base URL comes from a string resource, so the same path is used against whichever
        // environment that resource names.
        String url = getResources().getString(R.string.site_watch_api_environment) + "/customer";

        HashMap<String, HashMap<String, String>> mapRequestData = new HashMap<>();
        HashMap<String, String> customerFields = new HashMap<>();
        customerFields.put(PreferenceKeys.LAST_NAME.getKey(), customerLastName);
        customerFields.put(PreferenceKeys.FIRST_NAME.getKey(), firstName);
        customerFields.put(PreferenceKeys.MI.getKey(), mi);
        customerFields.put(PreferenceKeys.CODE.getKey(), plate);
        customerFields.put(PreferenceKeys.ADDITIONAL_CUSTOMER_CODE.getKey(), LicensePlateModel.shared().encodedPlate());
        mapRequestData.put("Customer", customerFields);

        EndPointInterfaceDRB apiServices = APIFactoryDRB.getRetrofitClientDRB(LicensePlateActivity.this, "PUT", url, null).create(EndPointInterfaceDRB.class);
        // The nested map is cast to the raw HashMap type so it can be passed to customerPut.
        Call<ResponseBody> recreateCustomer = apiServices.customerPut((HashMap) mapRequestData);

        recreateCustomer.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    // Hidden as soon as the PUT succeeds, so the following POST and Cognito sync
                    // run without the bar.
                    CustomProgressBar.hideProgressBar();

                    if (response.code() == 200) {

                        try {

                            JSONObject responseObject = new JSONObject(HelperMethods.responseYesSuccessful(response));

                            if (responseObject.has("Customer")) {

                                JSONObject customerobject = responseObject.getJSONObject("Customer");
                                updateCustomerInSiteWatch(customerobject);

                            } else {
                                CustomProgressBar.hideProgressBar();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                } else {


                    // A conflict keeps the progress bar up while the plate's current owner is
                    // looked up.
                    if (response.code() == 409) {
                        callGetCustomerInfobyLP();
                    } else {
                         HelperMethods.responseNotSuccessful(response, LicensePlateActivity.this);

                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                CustomProgressBar.hideProgressBar();
                // A transport failure closes the bar and shows the generic Retrofit failure
                // dialog. The plate stays saved in the model and in the preference.
                DialogConstant.showErrorMessageHTTP(LicensePlateActivity.this, HTTPKeys.RETROFIT_FAILURE);

            }
        });

    }

    /**
     * POSTs the full contact record from the preferences, plus the CustomerID returned by the PUT.
     * On a 200 response containing "Customer", it writes the ID, code, creation type and
     * upper-case last name into the CUSTOMER Cognito dataset and synchronizes it with the sync
     * callback. That callback is what moves the screen on.
     */
    private void updateCustomerInSiteWatch(JSONObject customerObject) {

        String lastName = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.LAST_NAME);
        String firstName = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.FIRST_NAME);
        String mi = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.MI);
        String phoneNumber = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.PRIMARY_PHONE);
        String email = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.EMAIL);
        String state = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.STATE);
        String city = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.CITY);
        String address1 = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.ADDRESS1);
        String address2 = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.ADDRESS2);
        String zipExt = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.ZIP_EXT);

        String url = getResources().getString(R.string.site_watch_api_environment) + "/customer";

        HashMap<String, Object> mapRequestData = new HashMap<>();

        HashMap<String, Object> customerInfoRequest = new HashMap<>();

        customerInfoRequest.put(PreferenceKeys.FIRST_NAME.getKey(), firstName);
        customerInfoRequest.put(PreferenceKeys.MI.getKey(), mi);
        customerInfoRequest.put(PreferenceKeys.LAST_NAME.getKey(), lastName);
        // Built as upper-case last name, a comma, then upper-case first name. For example, "Lee"
        // and "Kim" give "LEE,KIM" with no space.
        customerInfoRequest.put(PreferenceKeys.SEARCH_NAME.getKey(), lastName.toUpperCase() + "," + firstName.toUpperCase());
        customerInfoRequest.put(PreferenceKeys.PRIMARY_PHONE.getKey(), phoneNumber);
        customerInfoRequest.put(PreferenceKeys.EMAIL.getKey(), email);
        customerInfoRequest.put(PreferenceKeys.STATE.getKey(), state);
        customerInfoRequest.put(PreferenceKeys.CITY.getKey(), city);
        customerInfoRequest.put(PreferenceKeys.ADDRESS1.getKey(), address1);
        customerInfoRequest.put(PreferenceKeys.ADDRESS2.getKey(), address2);
        customerInfoRequest.put(PreferenceKeys.ZIP_EXT.getKey(), zipExt);

        try {
            // getString throws JSONException if CustomerID or Code is missing from the PUT
            // response. The outer catch then hides the bar and no POST is sent.
            String customerID = customerObject.getString(PreferenceKeys.CUSTOMER_ID.getKey());
            String customerCode = customerObject.getString(PreferenceKeys.CODE.getKey());
            // optString gives "" for a missing key, so a missing or empty CreationType falls back
            // to "NewCode".
            String creationType = customerObject.optString("CreationType") != null && !customerObject.optString("CreationType").isEmpty() ?
                    customerObject.getString("CreationType") : "NewCode";

            // CustomerID is sent as a number. A value that is not numeric throws
            // NumberFormatException, which the outer catch handles like a missing field.
            customerInfoRequest.put(PreferenceKeys.CUSTOMER_ID.getKey(), Long.valueOf(customerID));
            mapRequestData.put("Customer", customerInfoRequest);

            EndPointInterfaceDRB apiServices = APIFactoryDRB.getRetrofitClientDRB(LicensePlateActivity.this, "POST", url, null).create(EndPointInterfaceDRB.class);
            Call<ResponseBody> createCustomerRequest = apiServices.customerPost(mapRequestData);

            createCustomerRequest.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.isSuccessful()) {

                        if (response.code() == 200) {

                            try {

                                JSONObject responseObject = new JSONObject(HelperMethods.responseYesSuccessful(response));

                                if (responseObject.has("Customer")) {

                                    //save in cognito
                                    Dataset customerDataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                                    // These locals shadow the fields of the same names. The values
                                    // saved are the ones from the PUT response, not the ones read
                                    // from the preferences in onCreate.
                                    customerDataset.put(PreferenceKeys.CUSTOMER_ID_KEY.getKey(), customerID);
                                    customerDataset.put(PreferenceKeys.CUSTOMER_CODE_KEY.getKey(), customerCode);
                                    customerDataset.put(PreferenceKeys.CUSTOMER_CREATION_TYPE.getKey(), creationType);
                                    customerDataset.put(PreferenceKeys.CUSTOMER_LAST_NAME.getKey(), lastName.toUpperCase());
                                    // synchronize runs asynchronously. Navigation happens in
                                    // sync.onSuccess, and errors arrive in sync.onFailure.
                                    customerDataset.synchronize(sync);

                                } else {
                                    // A 200 response without "Customer" ends the flow quietly,
                                    // with no dialog and no navigation.
                                    CustomProgressBar.hideProgressBar();
                                }

                            } catch (Exception e) {
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }

                        }

                    } else {

                        if (!response.isSuccessful()) {

                            CustomProgressBar.hideProgressBar();

                            try {
                                HelperMethods.responseNotSuccessful(response, LicensePlateActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }


                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(LicensePlateActivity.this, HTTPKeys.RETROFIT_FAILURE);

                }
            });

        } catch (Exception e) {
            CustomProgressBar.hideProgressBar();
            e.printStackTrace();
        }


    }

    /**
     * Fetches the signed-in customer and copies the returned fields into DRBPreference. Permanent
     * customers are looked up by encoded code alone, others by code plus encoded last name. Fields
     * missing from the response keep their stored values, except MI and ADDRESS2, which are
     * removed so older values do not linger.
     */
    private void callGetCustomerInfo() {

        CustomProgressBar.showProgressBar(this, false);

        String url = null;
        try {

            // Exact, case-sensitive match against "CREATION_TYPE_PERMANENT". Any other value,
            // including "", takes the code plus last name route.
            if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
            } else {
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(customerCode, "UTF-8") + "/" + URLEncoder.encode(HelperMethods.encodeLastName(customerLastName));
            }

        } catch (Exception e) {
            CustomProgressBar.hideProgressBar();
        }

        // The full URL is given to the client factory, while the endpoint method also receives the
        // raw code and name as its own arguments.
        EndPointInterfaceDRB apiServices = APIFactoryDRB.getRetrofitClientDRB(LicensePlateActivity.this, "GET", url, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> permanentCustomerResponse;

        if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
            permanentCustomerResponse = apiServices.getPermanentCustomerInfo(customerCode);
        } else {
            permanentCustomerResponse = apiServices.getCustomerInfo(customerCode, customerLastName);

        }

        permanentCustomerResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {

                    if (response.code() == 200) {

                        try {

                            // Hidden before parsing, so a JSONException below still leaves the bar
                            // closed.
                            CustomProgressBar.hideProgressBar();

                            JSONObject responseObject = new JSONObject(HelperMethods.responseYesSuccessful(response));

                            if (responseObject.has("Customer")) {

                                customerJson = responseObject.getJSONObject("Customer");
                                // Hands the customer JSON and the names of the CODE and
                                // ADDITIONAL_CUSTOMER_CODES keys to LicensePlateModel before the
                                // individual fields are stored.
                                LicensePlateModel.shared().findFirstLicensePlate(customerJson, PreferenceKeys.CODE.getKey(), PreferenceKeys.ADDITIONAL_CUSTOMER_CODES.getKey());
                                if (customerJson.has(PreferenceKeys.CODE.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CODE, customerJson.optString(PreferenceKeys.CODE.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.CUSTOMER_ID.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ID, customerJson.optString(PreferenceKeys.CUSTOMER_ID.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.FIRST_NAME.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.FIRST_NAME, customerJson.optString(PreferenceKeys.FIRST_NAME.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.LAST_NAME.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.LAST_NAME, customerJson.optString(PreferenceKeys.LAST_NAME.getKey()));
                                    // The last name is stored under both LAST_NAME and
                                    // CUSTOMER_LAST_NAME.
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME, customerJson.optString(PreferenceKeys.LAST_NAME.getKey()));

                                }

                                if (customerJson.has(PreferenceKeys.MI.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.MI, customerJson.optString(PreferenceKeys.MI.getKey()));
                                } else {
                                    // An absent MI removes the stored value, unlike most fields,
                                    // which keep their old value when missing.
                                    DRBPreference.getInstance(LicensePlateActivity.this).removeValue(PreferenceKeys.MI);
                                }

                                if (customerJson.has(PreferenceKeys.EMAIL.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.EMAIL, customerJson.optString(PreferenceKeys.EMAIL.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.PRIMARY_PHONE.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.PRIMARY_PHONE, customerJson.optString(PreferenceKeys.PRIMARY_PHONE.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.ADDRESS1.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.ADDRESS1, customerJson.optString(PreferenceKeys.ADDRESS1.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.ADDRESS2.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.ADDRESS2, customerJson.optString(PreferenceKeys.ADDRESS2.getKey()));
                                } else {
                                    // An absent ADDRESS2 is removed for the same reason as MI, so
                                    // a deleted second address line does not survive locally.
                                    DRBPreference.getInstance(LicensePlateActivity.this).removeValue(PreferenceKeys.ADDRESS2);
                                }

                                if (customerJson.has(PreferenceKeys.STATE.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.STATE, customerJson.optString(PreferenceKeys.STATE.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.CITY.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CITY, customerJson.optString(PreferenceKeys.CITY.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.ZIP_EXT.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.ZIP_EXT, customerJson.optString(PreferenceKeys.ZIP_EXT.getKey()));
                                }

                                if (customerJson.has(PreferenceKeys.DO_NOT_MAIL.getKey())) {
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.DO_NOT_MAIL, customerJson.optString(PreferenceKeys.DO_NOT_MAIL.getKey()));
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                } else {

                    if (!response.isSuccessful()) {

                        // Non-success responses close the bar and let
                        // HelperMethods.responseNotSuccessful report the error. The preferences
                        // are left unchanged.
                        CustomProgressBar.hideProgressBar();

                        try {
                            HelperMethods.responseNotSuccessful(response, LicensePlateActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(LicensePlateActivity.this, HTTPKeys.RETROFIT_FAILURE);

            }
        });


    }

    /**
     * Looks up the customer who already holds the plate after the PUT returned 409. If that
     * record's code, first name and last name all match this customer, ignoring case, the plate is
     * theirs and the pass plan check follows. A mismatch or any non-success status restores the
     * old code, clears the plate and asks whether to continue without it.
     */
    private void callGetCustomerInfobyLP() {

        String firstName = DRBPreference.getInstance(LicensePlateActivity.this).getValue(PreferenceKeys.FIRST_NAME);
        String plateKey = LicensePlateModel.shared().encodedPlate();

        String url = null;

        try {

            if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
                // Same two URL forms as callGetCustomerInfo, with the encoded plate in place of
                // the customer code, so the server resolves the customer by plate.
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(plateKey), "UTF-8");
            } else {
                url = getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(plateKey, "UTF-8") + "/" + URLEncoder.encode(HelperMethods.encodeLastName(customerLastName));
            }

        } catch (Exception e) {
            CustomProgressBar.hideProgressBar();
        }

        EndPointInterfaceDRB apiServices = APIFactoryDRB.getRetrofitClientDRB(LicensePlateActivity.this, "GET", url, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> permanentCustomerResponse;

        if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
            permanentCustomerResponse = apiServices.getPermanentCustomerInfo(plateKey);

        } else {
            permanentCustomerResponse = apiServices.getCustomerInfo(plateKey, customerLastName);

        }

        permanentCustomerResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {

                    if (response.code() == 200) {

                        try {

                            JSONObject responseObject = new JSONObject(HelperMethods.responseYesSuccessful(response));

                            if (responseObject.has("Customer")) {

                                // Overwrites the customer JSON loaded in callGetCustomerInfo.
                                // syncCognito later reads this plate owner's record.
                                customerJson = responseObject.getJSONObject("Customer");

                                String responseCode = customerJson.optString(PreferenceKeys.CODE.getKey());
                                String responseFirstName = customerJson.optString(PreferenceKeys.FIRST_NAME.getKey());
                                String responseLastName = customerJson.optString(PreferenceKeys.LAST_NAME.getKey());

                                // optString returns "" for a missing key, so a response without
                                // FirstName only matches a stored first name of "". For example,
                                // Code equal to the plate with "KIM"/"LEE" against stored
                                // "Kim"/"Lee" counts as a match.
                                if (responseCode.equalsIgnoreCase(plateKey) && responseFirstName.equalsIgnoreCase(firstName) && responseLastName.equalsIgnoreCase(customerLastName)) {

                                    // Kept in a field because the pass and club plan callbacks and
                                    // syncCognito all need the owner's ID.
                                    lpLookupCustomerID = customerJson.optString(PreferenceKeys.CUSTOMER_ID.getKey());
                                    callAPIForGettingPassPlan();

                                } else {
                                    CustomProgressBar.hideProgressBar();
                                    // Puts back the code the customer had before, undoing the
                                    // write in collectAndValidateInput, and drops the rejected
                                    // plate from the model.
                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, origCustomerCode);
                                    LicensePlateModel.shared().clearData();


                                    String message;
                                    // Codes starting with "W-" get the plain "belongs to another
                                    // customer" text; all others get the plan-change wording.
                                    if (origCustomerCode.startsWith("W-")) {
                                        message = getResources().getString(R.string.license_plate_belongs_to_another_customers);
                                    } else {
                                        message = getResources().getString(R.string.plan_change_license_plate_belongs_to_another_customers);
                                    }
                                    DialogConstant.showDialogForAskQuestion(LicensePlateActivity.this, getResources().getString(R.string.title_dialog_alert_validation), message, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                        @Override
                                        public void onAccepted() {
                                            Intent intent = new Intent(LicensePlateActivity.this, EnterCardDetails.class);
                                            if (planType.equals("Club Plan")) {
                                                // parseDouble makes "0", "0.0" and "0.00" all equal
                                                // zero. A free club plan then goes to
                                                // PlanConfirmation marked CLUB_PLAN_ZERO, and any
                                                // other plan goes to card entry.
                                                if (Double.parseDouble(selectedPlanModel.getAmount()) == 0) {
                                                    intent = new Intent(LicensePlateActivity.this, PlanConfirmation.class);
                                                    comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                                }
                                            }
                                            intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                            intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                                            startActivity(intent);
                                            // finish removes this screen, so Back from the next
                                            // screen does not return to the rejected plate.
                                            finish();
                                        }

                                        @Override
                                        public void onDeclined() {
                                            // Cancel closes only the dialog. The user stays here
                                            // with the plate cleared from the model but still
                                            // shown in the fields.
                                            return;
                                        }
                                    });

                                }

                            }

                        } catch (Exception e) {

                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }

                    }

                } else {

                    // Any non-success lookup, such as a 404, is handled exactly like a match with
                    // a different customer.
                    if (!response.isSuccessful()) {

                        CustomProgressBar.hideProgressBar();
                        DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, origCustomerCode);
                        LicensePlateModel.shared().clearData();

                        String message;
                        if (origCustomerCode.startsWith("W-")) {
                            message = getResources().getString(R.string.license_plate_belongs_to_another_customers);
                        } else {
                            message = getResources().getString(R.string.plan_change_license_plate_belongs_to_another_customers);
                        }

                        DialogConstant.showDialogForAskQuestion(LicensePlateActivity.this, getResources().getString(R.string.title_dialog_alert_validation), message, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                            @Override
                            public void onAccepted() {
                                Intent intent = new Intent(LicensePlateActivity.this, EnterCardDetails.class);
                                if (planType.equals("Club Plan")) {
                                    if (Double.parseDouble(selectedPlanModel.getAmount()) == 0) {
                                        intent = new Intent(LicensePlateActivity.this, PlanConfirmation.class);
                                        comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                    }
                                }
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onDeclined() {
                                return;
                            }
                        });

                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // A transport failure here only closes the bar. No dialog is shown, and the plate
                // saved in collectAndValidateInput is left in place.
                CustomProgressBar.hideProgressBar();

            }
        });

    }

    /**
     * Only a result from the state picker with RES_CODE_SELECTED fills the state field. Cancelled
     * picks leave the previous text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == Constants.REQ_CODE_SELECT_STATE) && (resultCode == Constants.RES_CODE_SELECTED)) {
            selectStateTextView.setText(data.getStringExtra(IntentKeys.SELECTED.getKey()));
        }
    }


    /**
     * RefreshPage success hook. It closes the bar and restarts the app at MenuScreen.
     */
    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {

        try {
            Log.e("DRB", "Success");
            CustomProgressBar.hideProgressBar();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }

        Intent intent = new Intent(getApplicationContext(), MenuScreen.class);
        // NEW_TASK together with CLEAR_TASK makes MenuScreen the only activity in its task, so
        // Back cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left_start, R.anim.right_to_left_end);

    }

    /**
     * RefreshPage failure hook. It only closes the bar.
     */
    @Override
    public void failure(DataStorageException dse) {

        try {
            CustomProgressBar.hideProgressBar();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }

    }

    /**
     * GETs the state list from the WLM service, filters it with JSONResponseHelper.filterStates
     * and turns each entry into a SelectStateModel. Each entry must have State, Statecode and
     * Country; a missing key throws JSONException, which ends the loop and keeps the entries added
     * so far.
     */
    private void callGetStatesAPI() {

        listOfStates = new ArrayList<>();
        CustomProgressBar.showProgressBar(LicensePlateActivity.this, false);

        EndPointInterfaceWLM apiServices = APIFactoryWLM.getRetrofitClientWLM(LicensePlateActivity.this).create(EndPointInterfaceWLM.class);
        Call<ResponseBody> getAllStates = apiServices.getAllStates();

        getAllStates.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {

                    if (response.code() == 200) {

                        try {

                            // The bar is closed before parsing, so a parse error does not leave it
                            // spinning.
                            CustomProgressBar.hideProgressBar();
                            JSONArray stateJsonArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            stateJsonArray = JSONResponseHelper.filterStates(stateJsonArray);

                            LinkedHashSet<String> countries = new LinkedHashSet<>();
                            ArrayList<String> states = new ArrayList<>();

                            for (int i = 0; i < stateJsonArray.length(); i++) {

                                SelectStateModel model = new SelectStateModel();

                                model.setState(stateJsonArray.getJSONObject(i).getString("State"));
                                model.setStateCode(stateJsonArray.getJSONObject(i).getString("Statecode"));
                                model.setCountry(stateJsonArray.getJSONObject(i).getString("Country"));
                                countries.add(stateJsonArray.getJSONObject(i).getString("Country"));
                                states.add(stateJsonArray.getJSONObject(i).getString("State") + ", " + stateJsonArray.getJSONObject(i).getString("Country"));
                                listOfStates.add(model);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    // On a non-success status the bar is closed and the helper reports the error.
                    // listOfStates stays empty.
                    CustomProgressBar.hideProgressBar();

                    try {
                        HelperMethods.responseNotSuccessful(response, LicensePlateActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(LicensePlateActivity.this, HTTPKeys.RETROFIT_FAILURE);

            }
        });

    }

    /**
     * Shared callback for both Cognito synchronize calls. On success it copies five records into
     * DRBPreference and opens the next screen.
     */
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {
        @Override
        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
            CustomProgressBar.hideProgressBar();
            // Indices 0 to 4 are read, so the update list is used only when it holds at least five
            // records; otherwise the local dataset is read.
            if (updatedRecords.size() >= 5) {

                // Records are copied by position, and each keeps its own key. Which five keys are
                // stored depends on the order the sync returns them.
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(updatedRecords.get(0).getKey(), updatedRecords.get(0).getValue());
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(updatedRecords.get(1).getKey(), updatedRecords.get(1).getValue());
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(updatedRecords.get(2).getKey(), updatedRecords.get(2).getValue());
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(updatedRecords.get(3).getKey(), updatedRecords.get(3).getValue());
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(updatedRecords.get(4).getKey(), updatedRecords.get(4).getValue());

                moveToNextView();

            } else {

                // When the sync brought back fewer than five changes, the local dataset is read
                // instead. If that also holds fewer than five, nothing is stored and the screen
                // stays where it is.
                Dataset customerDataForAPIKey = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                List<Record> recordList = customerDataForAPIKey.getAllRecords();

                if (recordList.size() >= 5) {

                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(recordList.get(0).getKey(), recordList.get(0).getValue());
                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(recordList.get(1).getKey(), recordList.get(1).getValue());
                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(recordList.get(2).getKey(), recordList.get(2).getValue());
                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(recordList.get(3).getKey(), recordList.get(3).getValue());
                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(recordList.get(4).getKey(), recordList.get(4).getValue());

                    moveToNextView();
                }

            }
        }

        // Opens card entry, or PlanConfirmation for a free club plan, and flags the intent with
        // cameFromEnteringLP. Unlike the dialog paths, it does not call finish, so this screen
        // stays on the back stack.
        void moveToNextView() {

            Intent intent = new Intent(LicensePlateActivity.this, EnterCardDetails.class);
            if (planType.equals("Club Plan")) {
                if (Double.parseDouble(selectedPlanModel.getAmount()) == 0) {
                    intent = new Intent(LicensePlateActivity.this, PlanConfirmation.class);
                    comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                }
            }
            intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
            intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
            intent.putExtra("cameFromEnteringLP", true);
            startActivity(intent);

        }

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            // Each of these three hooks returns false. In the Cognito sync API, a false return
            // cancels the synchronization instead of resolving the conflict, deletion or merge.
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

        // Cognito storage errors reuse the Retrofit failure dialog text.
        @Override
        public void onFailure(DataStorageException dse) {
            CustomProgressBar.hideProgressBar();
            DialogConstant.showErrorMessageHTTP(LicensePlateActivity.this, HTTPKeys.RETROFIT_FAILURE);
        }
    };

    /**
     * Checks whether the plate owner already has a pass plan. Current, Discontinuing, CC Declined
     * and CC Expiring block the new plan and show a dialog. Any other status, such as CC Unpaid,
     * Terminated, Discontinued or Expired, or any non-successful response, goes on to the club
     * plan check.
     */
    private void callAPIForGettingPassPlan() throws InterruptedException {

        // Offline, a dialog is shown and neither plan request is made.
        if (!CheckInternet.isInternetOn(this)) {
            DialogConstant.showInternetNotWorking(this);
        } else {
            // The owner's customer ID forms part of the URL and is also passed to the endpoint
            // method.
            String url = getResources().getString(R.string.site_watch_api_environment) + "/passplan/" + lpLookupCustomerID;
            EndPointInterfaceDRB apiServices = APIFactoryDRB.getRetrofitClientDRB(this, "GET", url, null).create(EndPointInterfaceDRB.class);
            Call<ResponseBody> passPlanCall = apiServices.getCustomerPassPlan(lpLookupCustomerID);
            if (passPlanCall == null) {
                return;
            }
            passPlanCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.isSuccessful()) {

                        if (response.code() == 200) {

                            try {

                                JSONObject responseObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                //Parse out the record
                                planStatusSiteWatchAPI = responseObject.getJSONObject("PassPlan").getString("PlanStatus");
                                // Exact, case-sensitive comparisons. A status such as "current" in
                                // lower case would fall through to the club plan check.
                                if (planStatusSiteWatchAPI.equals("Current") ||
                                        planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUING) ||
                                        planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_DECLINED) ||
                                        planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_EXPIRING)
                                ) {
                                    CustomProgressBar.hideProgressBar();
                                    String message;
                                    // For "W-" codes, the stored code and the model are restored
                                    // only if the user cancels. OK goes to MenuScreen with
                                    // cameFromEnteringLP and closes this screen.
                                    if (origCustomerCode.startsWith("W-")) {
                                        message = getResources().getString(R.string.plan_already_associated_with_lp);
                                        DialogConstant.showDialogForAskQuestion(LicensePlateActivity.this, getResources().getString(R.string.title_dialog_alert_validation), message, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                            @Override
                                            public void onAccepted() {
                                                Intent intent = new Intent(LicensePlateActivity.this, MenuScreen.class);
                                                intent.putExtra("cameFromEnteringLP", true);
                                                startActivity(intent);
                                                finish();
                                            }

                                            @Override
                                            public void onDeclined() {
                                                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, origCustomerCode);
                                                LicensePlateModel.shared().clearData();
                                            }
                                        });
                                    } else {
                                        // For other codes, the old code is restored and the plate
                                        // cleared before the dialog, so both buttons leave the
                                        // plate unused. OK continues to payment without it.
                                        DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, origCustomerCode);
                                        LicensePlateModel.shared().clearData();
                                        DialogConstant.showDialogForAskQuestion(LicensePlateActivity.this, getResources().getString(R.string.title_dialog_alert_validation),
                                                getResources().getString(R.string.plan_change_license_plate_belongs_to_another_customers), getResources().getString(R.string.button_ok),
                                                getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                                    @Override
                                                    public void onAccepted() {
                                                        Intent intent = new Intent(LicensePlateActivity.this, EnterCardDetails.class);
                                                        if (planType.equals("Club Plan")) {
                                                            if (Double.parseDouble(selectedPlanModel.getAmount()) == 0) {
                                                                intent = new Intent(LicensePlateActivity.this, PlanConfirmation.class);
                                                                comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                                            }
                                                        }
                                                        intent.putExtra("cameFromEnteringLP", true);
                                                        intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                                        intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                                                        startActivity(intent);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onDeclined() {

                                                    }
                                                });
                                    }
                                } else if (planStatusSiteWatchAPI.equals(PLAN_STATUS_CC_UNPAID) || planStatusSiteWatchAPI.equals(PLAN_STATUS_TERMINATED) || planStatusSiteWatchAPI.equals(PLAN_STATUS_DISCONTINUED)) {
                                    // If the planStatusSiteWatchAPI is
                                    // “CC Unpaid” or “Terminated” or “Discontinued” go to next step.
                                    callAPIForGettingClubPlan();

                                } else {
                                    // Expired and any other status do not block the plate either.
                                    callAPIForGettingClubPlan();
                                }
                            } catch (Exception e) {
                                // A missing PassPlan or PlanStatus key throws here, closing the
                                // bar with no dialog and no further request.
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any non-success status, such as 404 when the owner has no pass plan,
                        // continues to the club plan check.
                        callAPIForGettingClubPlan();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A transport failure closes the bar silently, and the plate stays in the
                    // model.
                    CustomProgressBar.hideProgressBar();
                    t.printStackTrace();
                }
            });


        }
    }

    /**
     * Second plan check on the plate's owner. A ClubPlan whose Status is anything but "Expired"
     * blocks the plate with the same dialogs as the pass plan check. An expired plan, a response
     * without ClubPlan, or a 404 continue to syncCognito. Other error statuses just close the bar.
     */
    private void callAPIForGettingClubPlan() {

        if (!CheckInternet.isInternetOn(this)) {
            DialogConstant.showInternetNotWorking(this);

        } else {
            EndPointInterfaceDRB apiServices = APIFactoryDRB.getRetrofitClientDRB(this, "GET", getResources().getString(R.string.site_watch_api_environment) + "/clubplan/" + lpLookupCustomerID, null).create(EndPointInterfaceDRB.class);
            Call<ResponseBody> getClubPlan = apiServices.getCustomerClubPlan(lpLookupCustomerID);

            getClubPlan.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Closed on every response, including those that go on to syncCognito, so the
                    // Cognito sync runs without the bar.
                    CustomProgressBar.hideProgressBar();
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            try {
                                JSONObject responseObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                if (responseObject.has("ClubPlan")) {
                                    planStatusWLMA_API = responseObject.getJSONObject("ClubPlan").getString("Status");
                                    // For example, "Active" or "" blocks the plate, while only
                                    // "Expired" releases it.
                                    if (!planStatusWLMA_API.equals(PLAN_STATUS_EXPIRED)) {
                                        if (origCustomerCode.startsWith("W-")) {
                                            String message = getResources().getString(R.string.plan_already_associated_with_lp);
                                            DialogConstant.showDialogForAskQuestion(LicensePlateActivity.this, getResources().getString(R.string.title_dialog_alert_validation), message, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                                @Override
                                                public void onAccepted() {
                                                    Intent intent = new Intent(LicensePlateActivity.this, MenuScreen.class);
                                                    intent.putExtra("cameFromEnteringLP", true);
                                                    startActivity(intent);
                                                    finish();
                                                }

                                                @Override
                                                public void onDeclined() {
                                                    // Cancelling for a "W-" customer restores the
                                                    // previous code and clears the plate, just as the
                                                    // non-"W-" branch does before its dialog.
                                                    DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, origCustomerCode);
                                                    LicensePlateModel.shared().clearData();
                                                }
                                            });
                                        } else {
                                            DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY, origCustomerCode);
                                            LicensePlateModel.shared().clearData();
                                            DialogConstant.showDialogForAskQuestion(LicensePlateActivity.this, getResources().getString(R.string.title_dialog_alert_validation), getResources().getString(R.string.plan_change_license_plate_belongs_to_another_customers), getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                                @Override
                                                public void onAccepted() {
                                                    Intent intent = new Intent(LicensePlateActivity.this, EnterCardDetails.class);
                                                    if (planType.equals("Club Plan")) {
                                                        if (Double.parseDouble(selectedPlanModel.getAmount()) == 0) {
                                                            intent = new Intent(LicensePlateActivity.this, PlanConfirmation.class);
                                                            comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                                        }
                                                    }
                                                    intent.putExtra("cameFromEnteringLP", true);
                                                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                                    intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                                                    startActivity(intent);
                                                    finish();
                                                }

                                                @Override
                                                public void onDeclined() {

                                                }
                                            });
                                        }
                                    } else {
                                        // Only an expired club plan, after a pass plan that did
                                        // not block, lets this customer take the plate.
                                        syncCognito();
                                    }
                                } else {
                                    syncCognito();
                                }
                            } catch (Exception e) {
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // 404 is read as "no club plan", which clears the plate for use.
                        if (response.code() == 404) {
                            syncCognito();
                        } else {
                            CustomProgressBar.hideProgressBar();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    CustomProgressBar.hideProgressBar();
                }

            });

        }
    }

    /**
     * Copies the plate owner's fields from customerJson into DRBPreference, then writes that
     * owner's ID and the encoded plate into the CUSTOMER Cognito dataset and synchronizes. Unlike
     * updateCustomerInSiteWatch, it writes only two dataset keys, so the creation type and last
     * name keys keep their previous values.
     */
    private void syncCognito() {
        // Save in cognito
        try {
            // customerJson here holds the record from the plate lookup, so these preference writes
            // replace the signed-in customer's stored details with those of the plate's owner.
            LicensePlateModel.shared().findFirstLicensePlate(customerJson, PreferenceKeys.CODE.getKey(), PreferenceKeys.ADDITIONAL_CUSTOMER_CODES.getKey());
            if (customerJson.has(PreferenceKeys.CODE.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CODE, customerJson.optString(PreferenceKeys.CODE.getKey()));
            }

            if (customerJson.has(PreferenceKeys.CUSTOMER_ID.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_ID, customerJson.optString(PreferenceKeys.CUSTOMER_ID.getKey()));
            }

            if (customerJson.has(PreferenceKeys.FIRST_NAME.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.FIRST_NAME, customerJson.optString(PreferenceKeys.FIRST_NAME.getKey()));
            }

            if (customerJson.has(PreferenceKeys.LAST_NAME.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.LAST_NAME, customerJson.optString(PreferenceKeys.LAST_NAME.getKey()));
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME, customerJson.optString(PreferenceKeys.LAST_NAME.getKey()));
            }

            if (customerJson.has(PreferenceKeys.MI.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.MI, customerJson.optString(PreferenceKeys.MI.getKey()));
            } else {
                DRBPreference.getInstance(LicensePlateActivity.this).removeValue(PreferenceKeys.MI);
            }

            if (customerJson.has(PreferenceKeys.EMAIL.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.EMAIL, customerJson.optString(PreferenceKeys.EMAIL.getKey()));
            }

            if (customerJson.has(PreferenceKeys.PRIMARY_PHONE.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.PRIMARY_PHONE, customerJson.optString(PreferenceKeys.PRIMARY_PHONE.getKey()));
            }

            if (customerJson.has(PreferenceKeys.ADDRESS1.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.ADDRESS1, customerJson.optString(PreferenceKeys.ADDRESS1.getKey()));
            }

            if (customerJson.has(PreferenceKeys.ADDRESS2.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.ADDRESS2, customerJson.optString(PreferenceKeys.ADDRESS2.getKey()));
            } else {
                DRBPreference.getInstance(LicensePlateActivity.this).removeValue(PreferenceKeys.ADDRESS2);
            }

            if (customerJson.has(PreferenceKeys.STATE.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.STATE, customerJson.optString(PreferenceKeys.STATE.getKey()));
            }

            if (customerJson.has(PreferenceKeys.CITY.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.CITY, customerJson.optString(PreferenceKeys.CITY.getKey()));
            }


            if (customerJson.has(PreferenceKeys.ZIP_EXT.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.ZIP_EXT, customerJson.optString(PreferenceKeys.ZIP_EXT.getKey()));
            }

            if (customerJson.has(PreferenceKeys.DO_NOT_MAIL.getKey())) {
                DRBPreference.getInstance(LicensePlateActivity.this).addValue(PreferenceKeys.DO_NOT_MAIL, customerJson.optString(PreferenceKeys.DO_NOT_MAIL.getKey()));
            }

            Dataset customerDataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
            customerDataset.put(PreferenceKeys.CUSTOMER_ID_KEY.getKey(), lpLookupCustomerID);

            // The model still holds the plate on this path, because only the rejection paths clear
            // it.
            String plate =  LicensePlateModel.shared().encodedPlate();
            customerDataset.put(PreferenceKeys.CUSTOMER_CODE_KEY.getKey(), plate);

            // Navigation continues in sync.onSuccess, which copies five records into the
            // preferences and opens the next screen.
            customerDataset.synchronize(sync);

        } catch (Exception e) {
            // Any exception, including a null customerJson, closes the bar with no dialog and no
            // navigation.
            CustomProgressBar.hideProgressBar();
            e.printStackTrace();
        }
    }

}
