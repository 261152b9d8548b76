/*
 * Lists the customer's vacuum-time plans, held as JSON records in a Cognito Sync dataset, and lets
 * the user pick one to use or go on to add one. onCreate reads the customer preferences and the
 * records stored on the device, then starts a sync through DataSynchronization, whose
 * getDataSetAndRecord or failure callback ends in initViews, which builds the list from
 * listOfVacuumSales. Tapping a card stores its prepaidCode, and the use button queries the prepaid
 * balance endpoint with it. A balance of "0" removes the matching record and reloads; any other
 * balance opens UseVacuumTime with request code 200, and on return the balance is checked again
 * without moving on. Each load or request shows the progress bar, and the callback that ends it
 * hides the bar.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.adapter.VacuumTimeAdapter;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.VacuumTimeSingleModel;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements DataSynchronization.RefreshPage so that sync results reach this screen through
 * getDataSetAndRecord and failure.
 */
public class VacuumTimeActivity extends AppCompatActivity implements DataSynchronization.RefreshPage {


    private Toolbar toolBar;
    private ImageView moveBack,moveToHome;
    /**
     * Filled from preferences by getCustomerPreference before the first load; the empty strings
     * remain only until then.
     */
    private String customerID="", customerCode="", customerLastName = "";
    private LinearLayout bottom_layout, layoutForVacuumTime, layoutOr;
    private ScrollView scrollView;
    /**
     * Reassigned on every local read; getDataSetAndRecord rereads all of its records after a sync
     * that brings updates.
     */
    private Dataset datasetOfVacuum;
    /**
     * Parsed from the non-deleted records; the list is replaced, never appended to, on each local
     * read or sync update, and initViews builds the cards from it.
     */
    private List<SalesBean> listOfVacuumSales;
    private RecyclerView recyclerViewVacuumTime;
    private TextView useVacuumTime, addVacuumTime, noVacuumPlan;
    private VacuumTimeAdapter planAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Rebuilt from listOfVacuumSales each time the views are built, so every entry starts
     * unselected and prepaidCode is emptied with it.
     */
    private ArrayList<VacuumTimeSingleModel> finalListOfVacuumTimes;
    /**
     * Code of the selected card, or empty when no card is selected; the use button and
     * onActivityResult both treat the empty string as no selection.
     */
    private String prepaidCode = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors act on the views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccum_time);

        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        // Both toolbar icons share listenersForTheScreen, which chooses its action by view id.
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        // Offline, only a dialog is shown and initViews never runs, so the toolbar icons work but
        // the list and the add and use buttons are not wired.
        if(CheckInternet.isInternetOn(this)){
            // Customer fields are read before the records are loaded.
            getCustomerPreference();
            // true shows the progress bar here; the sync callback hides it.
            getVacuumPlanFromLocalDB(true);
        }else{
            DialogConstant.showInternetNotWorking(this);
        }

    }

    /**
     * Reads non-deleted records from the local dataset into listOfVacuumSales, then starts a sync
     * whose result comes back through getDataSetAndRecord. The progress bar is shown only when
     * showProgress is true, and the sync callback hides it.
     */
    private void getVacuumPlanFromLocalDB(boolean showProgress){
        try{
            if(showProgress) CustomProgressBar.showProgressBar(this, false);
            // A fresh list keeps beans from an earlier read out of a reload.
            listOfVacuumSales = new ArrayList<>();
            // The records on the device are read before the sync, so they are still there to show
            // if the sync fails.
            datasetOfVacuum = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.VACUUM.getKey());
            List<Record> listOfAllRecords = datasetOfVacuum.getAllRecords();
            // A record that does not parse is logged and skipped; the records after it are read
            // and the sync still starts.
            for(int i = 0; i < listOfAllRecords.size(); i++){
                Record record = listOfAllRecords.get(i);
                if(!record.isDeleted()) {
                    try {
                        JSONObject jsonObject = new JSONObject(record.getValue());
                        JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                        listOfVacuumSales.add(jsonToSalesBean.convertJsonToSalesBean());
                    } catch (JSONException e) {
                        Log.e("DRB", e.toString());
                    }
                }
            }
            // The instance is not kept; results come back through the RefreshPage callbacks, which
            // switch to the UI thread themselves.
            DataSynchronization dataSynchronization = new DataSynchronization(this, datasetOfVacuum);
        }catch(Exception ex){
            // Any other exception, such as one from opening the dataset, is logged and the method
            // returns with whatever was parsed up to that point.
            Log.e("DRB", ex.toString());
        }
    }
    //customerID, customerCode, customerLastName
    private void getCustomerPreference(){
        // Each key is read through the DRBPreference singleton, and the value it returns replaces
        // the empty default.
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    /**
     * Rebuilds the cards and the adapter from listOfVacuumSales; it runs after every sync outcome,
     * so each call wires the listeners again, makes a new adapter and clears any selection.
     */
    private void initViews(){
        bottom_layout = findViewById(R.id.bottom_layout);
        bottom_layout.setVisibility(View.VISIBLE);
        scrollView = findViewById(R.id.scroll_view);
        layoutForVacuumTime = findViewById(R.id.layout_for_vacuum_time);

        layoutOr = findViewById(R.id.layout_or);
        noVacuumPlan = findViewById(R.id.no_vacuum_plan);
        addVacuumTime = findViewById(R.id.add_vacuum_time);
        addVacuumTime.setOnClickListener(listenersForTheScreen);
        useVacuumTime = findViewById(R.id.use_vacuum_time);
        useVacuumTime.setOnClickListener(listenersForTheScreen);
        noVacuumPlan = (TextView) findViewById(R.id.no_vacuum_plan);

        finalListOfVacuumTimes = new ArrayList<>();
        prepaidCode = "";
        // With no plans, the list, the use button and the separator are hidden and the no-plan
        // message shows; the add button stays.
        if(listOfVacuumSales.size() == 0){
            layoutForVacuumTime.setVisibility(View.GONE);
            noVacuumPlan.setVisibility(View.VISIBLE);
            useVacuumTime.setVisibility(View.GONE);
            layoutOr.setVisibility(View.GONE);
        }
        else if(listOfVacuumSales.size() > 0){
            layoutForVacuumTime.setVisibility(View.VISIBLE);
            noVacuumPlan.setVisibility(View.GONE);
            useVacuumTime.setVisibility(View.VISIBLE);
            layoutOr.setVisibility(View.VISIBLE);

            // One model per bean, in the same order, so card position 2 shows listOfVacuumSales
            // entry 2.
            for(int i = 0; i < listOfVacuumSales.size(); i ++){
                VacuumTimeSingleModel singlePlan = new VacuumTimeSingleModel();
                singlePlan.setPlanName(listOfVacuumSales.get(i).getPlan_name());
                singlePlan.setSelected(false);
                singlePlan.setPrepaidCode(listOfVacuumSales.get(i).getPrepaid_code());
                singlePlan.setSlotNumber(listOfVacuumSales.get(i).getSlot_number());
                finalListOfVacuumTimes.add(singlePlan);
            }
        }
        recyclerViewVacuumTime = (RecyclerView) findViewById(R.id.recycler_view_vacuum_time);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewVacuumTime.setLayoutManager(linearLayoutManager);
        recyclerViewVacuumTime.setItemAnimator(new DefaultItemAnimator());
        // Fixed size lets the RecyclerView skip relayout of its own bounds when item contents
        // change.
        recyclerViewVacuumTime.setHasFixedSize(true);

        // The adapter gets the same list the click handler below changes in place, so
        // notifyDataSetChanged is enough to redraw the selection.
        planAdapter = new VacuumTimeAdapter(this, finalListOfVacuumTimes);
        recyclerViewVacuumTime.setAdapter(planAdapter);

        planAdapter.setOnCardItemClickListener(new VacuumTimeAdapter.CustomItemClickListener() {
            // Single-choice toggle: with cards A and B and A selected, tapping B (position 1)
            // clears A, selects B and stores B's code; tapping B again clears it and empties
            // prepaidCode.
            public void onCardItemClick(View view, int position) {
                for(int i = 0; i < finalListOfVacuumTimes.size(); i++){
                    if( i ==  position){
                         if(finalListOfVacuumTimes.get(position).isSelected()){
                            prepaidCode = "";
                            finalListOfVacuumTimes.get(position).setSelected(false);
                        }else if(!finalListOfVacuumTimes.get(position).isSelected()) {
                            prepaidCode = finalListOfVacuumTimes.get(position).getPrepaidCode();
                            finalListOfVacuumTimes.get(position).setSelected(true);
                        }
                    }else{
                        finalListOfVacuumTimes.get(i).setSelected(false);
                    }
                }
                // The whole list is refreshed because up to two rows change on one tap.
                planAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the first model whose slot number equals slot, or null when none does; equals is
     * called on each model's slot number, so every model must have one.
     */
    private VacuumTimeSingleModel getItemBySlot(ArrayList<VacuumTimeSingleModel> list, String slot){
        VacuumTimeSingleModel itemFound = null;
        for(int i = 0; i < list.size(); i++){
            if(list.get(i).getSlotNumber().equals(slot)){
                itemFound = list.get(i);
                break;
            }
        }
        return itemFound;
    }
    /**
     * Counts every model whose slot number equals slot; an empty list or no match gives 0.
     */
    private int getCountOfItemBySlot(ArrayList<VacuumTimeSingleModel> list, String slot){
        int count = 0;
        for(int i = 0; i < list.size(); i++){
            if(list.get(i).getSlotNumber().equals(slot)){
                count ++;
            }
        }
        return count;
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the add case sets this intent.
            Intent theIntent = null;
            switch (v.getId()){
                case R.id.image_view_back :
                    // finish returns to the screen that opened this one.
                    finish();
                    break;
                case R.id.image_view_home :
                    ActivityUtils.getInstance().moveToMenuScreen(VacuumTimeActivity.this);
                    break;
                case R.id.add_vacuum_time :
                    theIntent = new Intent(VacuumTimeActivity.this, AddVacuumTime.class);
                    startActivity(theIntent);
                    break;
                case R.id.use_vacuum_time:
                    // The size check picks the message: no plans at all, or plans but none
                    // selected, which is what an empty prepaidCode means.
                    if(finalListOfVacuumTimes.size() >0){
                        if(prepaidCode.equals("")){
                            DialogConstant.showValidationMessage(VacuumTimeActivity.this, getResources().getString(R.string.select_vacuum));
                        }else{
                            // Offline, the tap does nothing here; the online check is repeated
                            // inside callGetVacuum.
                            if(CheckInternet.isInternetOn(VacuumTimeActivity.this))
                            callGetVacuum(true);
                        }
                    }else{
                        DialogConstant.showValidationMessage(VacuumTimeActivity.this, getResources().getString(R.string.you_have_no_vacuum_to_use));
                    }
                    break;
            }
        }
    };

    /**
     * moveToNext is true from the use button, so a nonzero balance opens UseVacuumTime; it is
     * false from onActivityResult, which only rechecks the balance so that a plan now at zero is
     * removed.
     */
    private void callGetVacuum(boolean moveToNext) {
        if (CheckInternet.isInternetOn(this)) {
            CustomProgressBar.showProgressBar(VacuumTimeActivity.this);

            String endPoint = null;
            try {
                // The endpoint joins the environment string resource, "/prepaid/balance/" and the
                // URL-encoded result of HelperMethods.encodeCustomerCode(prepaidCode); Java always
                // supports UTF-8, so the catch is not reached in practice.
                endPoint = getResources().getString(R.string.site_watch_api_environment)+"/prepaid/balance/"+ URLEncoder.encode(HelperMethods.encodeCustomerCode(prepaidCode), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                CustomProgressBar.hideProgressBar();
            }

            // The factory gets the full URL with method GET and no body; getWalletBalance is still
            // passed the raw prepaidCode.
            Retrofit retrofit = APIFactoryDRB.getRetrofitClientDRB(this, "GET", endPoint, null);
            EndPointInterfaceDRB endPointInterface = retrofit.create(EndPointInterfaceDRB.class);

            Call<ResponseBody> mService = endPointInterface.getWalletBalance(prepaidCode);
            // enqueue returns at once; on Android, Retrofit delivers the callback on the main
            // thread, so the views can be touched there.
            mService.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // Only a 200 response is parsed; any other successful code just hides the
                        // progress bar.
                        if (response.code() == 200) {
                            JSONObject jsonObject = null;
                            try {
                                // The body string from responseYesSuccessful must be a JSON
                                // object; if it does not parse, the outer catch hides the bar.
                                jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                try {
                                    // The expected shape is an object with a "Prepaid" object that
                                    // holds "Balance".
                                    if (jsonObject.has("Prepaid")) {
                                        JSONObject jsonPrepaid = jsonObject.getJSONObject("Prepaid");
                                        if (jsonPrepaid.has("Balance")) {
                                            try {
                                                jsonPrepaid.getString("Balance");
                                                HelperMethods.formatPrice(jsonPrepaid.getString("Balance"));
                                                // Only the exact string "0" counts as an empty plan.
                                                // When a record is removed, the progress bar stays up
                                                // until the reload's sync callback hides it.
                                                if(jsonPrepaid.getString("Balance").equals("0")){
                                                    // An empty plan is removed from the dataset and the list is reloaded
                                                    Dataset datasetOfVacuum = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.VACUUM.getKey());
                                                    // This local variable hides the field;
                                                    // getVacuumPlanFromLocalDB sets the field again when
                                                    // it reloads.
                                                    List<Record> listOfAllRecords = datasetOfVacuum.getAllRecords();
                                                    boolean removed = false;
                                                    // Live records are matched by their prepaid_code
                                                    // field; the first match is removed and the loop
                                                    // stops.
                                                    for(int i = 0; i < listOfAllRecords.size(); i++){
                                                        Record recordPre = listOfAllRecords.get(i);
                                                        if(!recordPre.isDeleted()){
                                                            JSONObject theJSONObject = null;
                                                            try {
                                                                theJSONObject = new JSONObject(recordPre.getValue());
                                                                // A record without prepaid_code throws here and is
                                                                // skipped; the search goes on with the next record.
                                                                String recordPrepaidCode = theJSONObject.getString("prepaid_code");
                                                                if(recordPrepaidCode.equals(prepaidCode)){
                                                                    datasetOfVacuum.remove(listOfAllRecords.get(i).getKey());
                                                                    // false because the progress bar shown when the
                                                                    // request began is still up, and this reload's sync
                                                                    // callback hides it.
                                                                    getVacuumPlanFromLocalDB(false);
                                                                    removed = true;
                                                                    break;
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                    // Without a matching record there is no reload
                                                    // to hide the progress bar.
                                                    if(!removed) CustomProgressBar.hideProgressBar();

                                                }else{
                                                    CustomProgressBar.hideProgressBar();
                                                    // The model that matches prepaidCode keeps its
                                                    // selection and, when moveToNext is set, opens
                                                    // UseVacuumTime with its name and code; every other
                                                    // model is unselected.
                                                    for(int i =0; i < finalListOfVacuumTimes.size(); i++){
                                                        if(finalListOfVacuumTimes.get(i).getPrepaidCode().equals(prepaidCode)){
                                                            if(moveToNext){
                                                                Intent intent = new Intent(VacuumTimeActivity.this, UseVacuumTime.class);
                                                                intent.putExtra("Vacuum_Name", finalListOfVacuumTimes.get(i).getPlanName());
                                                                intent.putExtra("Prepaid_Code", finalListOfVacuumTimes.get(i).getPrepaidCode());
                                                                // Request code 200 is the one onActivityResult
                                                                // checks for the recheck on return.
                                                                startActivityForResult(intent, 200);
                                                            }
                                                        }else{
                                                            finalListOfVacuumTimes.get(i).setSelected(false);
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // A body without "Prepaid" hides the bar and shows no
                                        // message.
                                        CustomProgressBar.hideProgressBar();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }
                        } else {
                            CustomProgressBar.hideProgressBar();
                        }

                    } else if (!response.isSuccessful()) {
                        // The bar is hidden before responseNotSuccessful handles the error
                        // response; anything that call throws is only printed.
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, VacuumTimeActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network or conversion failures hide the bar and show the generic HTTP
                    // failure dialog.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(VacuumTimeActivity.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            // Offline, the dialog is shown and no request is made.
            DialogConstant.showInternetNotWorking(this);
        }
    }

    /**
     * Sleeps about 100 ms on a new thread, then posts fullScroll to the handler; new Handler()
     * binds to the calling thread's looper, so this must be called from the UI thread, and the
     * delay gives layout time to finish first.
     */
    private void scrollUpFilter(){
        final Handler handler = new Handler();
        new Thread(new Runnable(){

            @Override
            public void run() {

                try {
                    // An interrupt is ignored and the scroll is still posted.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }

    /**
     * Same steps as scrollUpFilter, including the scroll to the bottom.
     */
    private void scrollDownFilter(){
        final Handler myHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(100);
                }catch(InterruptedException ie){ }

                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> updatedRecords) {
        VacuumTimeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar is hidden whether or not the sync brought updates.
                CustomProgressBar.hideProgressBar();
                // When the sync brings updates, the list is rebuilt from all records of the dataset,
                // which now hold them. When there are no updates, the locally read list is shown as is.
                if (updatedRecords.size() > 0) {
                    // Rereads the datasetOfVacuum field, last set by getVacuumPlanFromLocalDB,
                    // rather than the dataset parameter.
                    loadUpdatedRecordsFromAWS(datasetOfVacuum.getAllRecords());
                } else {
                    showTheUIAfterSycFinished();
                }
            }
        });
    }

    @Override
    public void failure(DataStorageException dse) {
        // The records read from the device are shown when the sync fails.
        VacuumTimeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // failure also hides the bar before the cards are built.
                CustomProgressBar.hideProgressBar();
                showTheUIAfterSycFinished();
            }
        });
    }

    /**
     * Replaces listOfVacuumSales with the non-deleted records given. A record that does not parse
     * is logged and skipped.
     */
    private void loadUpdatedRecordsFromAWS(List<Record> records) {
        try {
            listOfVacuumSales = new ArrayList<>();
            // Logged at error level so the record count shows under the DRB tag.
            Log.e("DRB", "Load updated records from AWS size : " + records.size());
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                Log.e("DRB", "Status of record for position :  " + i + " and its status :  " + records.get(i).isDeleted());
                if(!record.isDeleted()) {
                    try {
                        JSONObject jsonObject = new JSONObject(record.getValue());
                        JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                        listOfVacuumSales.add(jsonToSalesBean.convertJsonToSalesBean());
                    } catch (JSONException e) {
                        Log.e("DRB", e.toString());
                    }
                }
            }
            // The cards are rebuilt even if every record failed to parse, in which case the
            // no-plan message shows.
            showTheUIAfterSycFinished();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Only delegates to initViews, so every call rebuilds the adapter and clears the selection.
     */
    public void showTheUIAfterSycFinished() {
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; any return from the request-200 launch rechecks the plan that is
        // still selected, and nothing happens when none is.
        if (requestCode == 200) {
            if(finalListOfVacuumTimes.size() >0){
                if(prepaidCode.equals("")){
                }else{
                    // Offline, the return is ignored; with moveToNext false, a positive balance
                    // leaves the screen as it is.
                    if(CheckInternet.isInternetOn(VacuumTimeActivity.this))
                        callGetVacuum(false);
                }
            }
        }
    }
}
