/*
 * Shows the customer's current pass plan and lets the customer cancel it. On create, with a
 * connection, it reads customer values from preferences and the plan records from the local
 * CUSTOMER_PLAN Cognito Sync dataset. It then hands that dataset to DataSynchronization, with this
 * activity as the RefreshPage listener. The failure and getDataSetAndRecord callbacks build the
 * views through showTheUIAfterSycFinished, so the confirm button is wired only after one of them
 * runs. Confirming sends a DELETE to the passplan endpoint. On a 200 reply the local "plan" record
 * is marked de-activated and synced again, and a dialog leads back to the menu.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.database.SalesBean;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.EndPointInterfaceDRB;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CancelPlan extends AppCompatActivity implements DataSynchronization.RefreshPage {

    private Toolbar toolBar;
    private ImageView moveBack, moveToHome;
    private TextView button_confirm;
    private TextView text_view_plan_name, text_view_description, text_view_next_billing_date;
    /**
     * The customer values are empty strings until getCustomerPreference fills them from
     * preferences.
     */
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";
    private LinearLayout main_layout;
    /**
     * Null until getPassPlanFromLocalDB runs, and replaced as a whole by
     * loadUpdatedRecordsFromAWS; initViews reads only its first entry.
     */
    private List<SalesBean> listOfSales;
    private String customerCreationType;
    /**
     * Handle to the CUSTOMER_PLAN dataset opened in getPassPlanFromLocalDB, which is then passed
     * to the first DataSynchronization.
     */
    private Dataset datasetOfSales;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cancel_plan);

        //Initializing the toolbar
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        main_layout = findViewById(R.id.main_layout);

        // First check if device is having Internet connection
        // if yes load the customer preference and pass plan, else show internet is not working...dialog
        if (CheckInternet.isInternetOn(CancelPlan.this)) {
            // The layout is shown before any data is loaded; the plan text is filled in later,
            // when a sync callback calls initViews.
            main_layout.setVisibility(View.VISIBLE);
            getCustomerPreference();
            getPassPlanFromLocalDB();
        } else {
            // When offline, nothing is loaded and no sync starts, so initViews never runs and the
            // confirm button gets no listener.
            main_layout.setVisibility(View.GONE);
            // If internet is not working...open dialog
            DialogConstant.showInternetNotWorking(CancelPlan.this);
        }
    }

    /**
     * Builds listOfSales from the local CUSTOMER_PLAN dataset and skips deleted records. A record
     * that fails to parse ends the loop; the error is logged and the list keeps only the records
     * read before it. The progress bar shown here is hidden in getDataSetAndRecord or failure.
     */
    private void getPassPlanFromLocalDB() {
        try {
            CustomProgressBar.showProgressBar(this, false);

            listOfSales = new ArrayList<>();
            // When the dataset holds no records, listOfSales stays empty and initViews can show
            // only a saved plan name.
            datasetOfSales = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            List<Record> records = datasetOfSales.getAllRecords();
            for (int k = 0; k < records.size(); k++) {
                Record rec = records.get(k);
                if (!rec.isDeleted()) {
                    // Each record value is parsed as a JSON object string, and JsonToSalesBean
                    // maps it to one SalesBean.
                    JSONObject jsonObject = new JSONObject(rec.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            // This activity is passed as the RefreshPage listener, so its failure or
            // getDataSetAndRecord callback then drives the UI; the object itself is not kept in a
            // field.
            DataSynchronization sync = new DataSynchronization(CancelPlan.this, datasetOfSales);

        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    // Get all Customer details from customer preference and assign the values
    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(this)
                .getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }

    // Init Views
    private void initViews() {
        text_view_plan_name = findViewById(R.id.text_view_plan_name);
        text_view_description = findViewById(R.id.text_view_description);
        text_view_next_billing_date = findViewById(R.id.text_view_next_billing_date);

        // A saved plan name takes priority over the synced data. The synced name and the billing
        // date below are shown only when listOfSales holds an entry.
        if (DRBPreference.getInstance(this).getValue(PreferenceKeys.PlanName).length() > 0) {
            text_view_plan_name.setText(DRBPreference.getInstance(this).getValue(PreferenceKeys.PlanName));
        } else if (listOfSales.size() > 0) {
            text_view_plan_name.setText(listOfSales.get(0).getPlan_name());
        }

        if (listOfSales.size() > 0) {
            // The plan_exp of the first entry goes through HelperMethods.getDateFromUtc for
            // display; later entries are never shown.
            String date = listOfSales.get(0).getPlan_exp();
            text_view_next_billing_date.setText(HelperMethods.getDateFromUtc(date));
        }

        button_confirm = findViewById(R.id.button_confirm);
        // The listener is attached here and not in onCreate, so confirming is possible only once
        // plan data has been shown; a repeated call just sets the same listener again.
        button_confirm.setOnClickListener(listenersForTheScreen);
    }

    /**
     * One listener serves the toolbar home and back icons and the confirm button, and it
     * dispatches on the view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(CancelPlan.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.button_confirm:
                    // Connectivity is checked again when the button is clicked, since it may have
                    // changed after onCreate.
                    if (CheckInternet.isInternetOn(CancelPlan.this)) {
                        callSalesDeleteApi();
                    } else {
                        DialogConstant.showInternetNotWorking(CancelPlan.this);
                    }
                    break;
            }
        }
    };

    private void callSalesDeleteApi() {
        // The progress bar is hidden again in onResponse or onFailure.
        CustomProgressBar.showProgressBar(this, false);

        // The endpoint is the environment base URL from resources plus "/passplan", and it is
        // called with DELETE.
        String salesDeleteUrl = getResources().getString(R.string.site_watch_api_environment) + "/passplan";

        HashMap<String, Object> Customer = new HashMap<String, Object>();
        // customerID must be a decimal integer string, because Integer.valueOf throws
        // NumberFormatException otherwise; for "42" the body becomes {"Customer":{"Id":42}}.
        Customer.put("Id", Integer.valueOf(customerID));
        HashMap<String, Object> passConfirmation = new HashMap<String, Object>();
        passConfirmation.put("Customer", Customer);

        APIFactoryDRB.getRetrofitClientDRB(CancelPlan.this, "DELETE", salesDeleteUrl, null)
                .create(EndPointInterfaceDRB.class).cancelPassPlan(passConfirmation).enqueue(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Only a 200 reply is handled in this branch; any other 2xx code takes neither
                    // branch.
                    if (response.code() == 200) {
                        try {
                            // The bar is hidden before parsing, so a JSONException caught below
                            // does not leave it up; on that path the dataset is left unchanged and
                            // no dialog appears.
                            CustomProgressBar.hideProgressBar();
                            JSONObject responseJSONObject = new JSONObject(HelperMethods.responseYesSuccessful(response));

                            // CUSTOMER_PLAN is opened again here instead of reusing
                            // datasetOfSales, so the loop reads the records as they are now.
                            Dataset datasetPassPlan = CognitoSyncClientManager.getInstance()
                                    .openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
                            List<Record> records = datasetPassPlan.getAllRecords();
                            for (int k = 0; k < records.size(); k++) {
                                Record rec = records.get(k);

                                // The plan record is kept under the key "plan" for every
                                // customer, and it is rewritten under that key.
                                if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
                                    if (rec.getKey().equals("plan")) {
                                        JSONObject jsonObject = new JSONObject(rec.getValue());
                                        // Only plan_status changes; the rest of the stored JSON is
                                        // written back unchanged under the same key.
                                        jsonObject.put("plan_status", "PLAN_STATUS_DE_ACTIVATED");
                                        datasetPassPlan.put(rec.getKey(), jsonObject.toString());
                                        // A new sync reports back to this activity, and its
                                        // callback may rebuild the views from the changed record.
                                        DataSynchronization syncPlan = new DataSynchronization(CancelPlan.this, datasetPassPlan);
                                        // The loop stops at the first "plan" record, so at most
                                        // one record is changed.
                                        break;
                                    }
                                } else {
                                    if (rec.getKey().equals("plan")) {
                                        JSONObject jsonObject = new JSONObject(rec.getValue());
                                        jsonObject.put("plan_status", "PLAN_STATUS_DE_ACTIVATED");
                                        datasetPassPlan.put(rec.getKey(), jsonObject.toString());
                                        DataSynchronization syncPlan = new DataSynchronization(CancelPlan.this, datasetPassPlan);
                                        break;
                                    }
                                }
                            }
                            // The confirmation dialog appears even when no "plan" record was
                            // found.
                            DialogConstant.showDialogForConfirmation(CancelPlan.this,
                                    getResources().getString(R.string.message_after_plan_cancellation),
                                    new DialogConstant.OnConfirmedListener() {

                                        @Override
                                        public void onConfirmed() {
                                            // Move to menu screen
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    // The move to the menu waits 200 ms, posted through
                                                    // a Handler on the calling thread's Looper.
                                                    ActivityUtils.getInstance().moveToMenuScreen(CancelPlan.this);
                                                }
                                            }, 200);
                                        }
                                    });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    // An error reply hides the progress bar and hands the response to
                    // HelperMethods.responseNotSuccessful; any exception that throws is only
                    // printed.
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, CancelPlan.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // A failed call, such as a network error, shows the RETROFIT_FAILURE message.
                DialogConstant.showErrorMessageHTTP(CancelPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    @Override
    public void failure(DataStorageException dse) {
        // The plan read from the local dataset is shown when the sync fails.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is posted with runOnUiThread because initViews touches views, which must be
                // done on the main thread.
                CustomProgressBar.hideProgressBar();
                showTheUIAfterSycFinished();
            }
        });
    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> listOfUPdatedRecords) {
        // Updated records replace listOfSales entirely; when there are none, the list read in
        // getPassPlanFromLocalDB is shown as it is.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                if (listOfUPdatedRecords.size() > 0) {
                    loadUpdatedRecordsFromAWS(listOfUPdatedRecords);
                } else {
                    showTheUIAfterSycFinished();
                }
            }
        });
    }

    /**
     * Builds a fresh list from only the updated records and skips deleted ones. If a record fails
     * to parse, the error is logged and showTheUIAfterSycFinished is skipped, so the views are not
     * built on that pass.
     */
    private void loadUpdatedRecordsFromAWS(List<Record> records) {
        try {
            listOfSales = new ArrayList<SalesBean>();
            for (int k = 0; k < records.size(); k++) {

                Record rec = records.get(k);
                if (!rec.isDeleted()) {
                    JSONObject jsonObject = new JSONObject(rec.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }

            showTheUIAfterSycFinished();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Single entry point for drawing the plan once a sync result has arrived.
     */
    private void showTheUIAfterSycFinished() {
        initViews();
    }

    /**
     * Empty override, so pointer capture changes are ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
