/*
 * Polls the server for the stored customer and mirrors the reply into local preferences and a
 * Cognito dataset. onHandleWork starts a Timer whose task posts callGetCustomerInfo to mHandler,
 * so each lookup starts on the handler's thread once every NOTIFY_INTERVAL, and onDestroy cancels
 * that timer. callGetCustomerInfo reads the customer code, last name and creation type from
 * DRBPreference. It then chooses the permanent endpoint (code only) or the temporary one (code and
 * last name), and on a 200 reply writes the returned fields back. The creation type it stores
 * decides which endpoint later runs use.
 */
package com.zensarel.webservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.HelperMethods;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Background job that fetches the stored customer from the server, updates local preferences, and
 * syncs the customer dataset to Cognito. It repeats on a fixed timer until the service is
 * destroyed.
 */
public class GenerateCodeService extends JobIntentService {

    final String TAG = "GenerateCodeService";
    private Timer timerForAPI;
    /**
     * Repeat period in milliseconds: 2,700,000 ms is 45 minutes between lookups.
     */
    public static final long NOTIFY_INTERVAL = 2700000;
    /**
     * Created with the Looper of the thread that constructs the service, so posted lookups run
     * there rather than on the Timer's thread.
     */
    private Handler mHandler = new Handler();

    /**
     * JobIntentService needs the same job ID on every enqueue for this class.
     */
    static final int JOB_ID = 1002;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GenerateCodeService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Cancelling the earlier timer first keeps repeated work requests from stacking several
        // polling loops; only the newest timer keeps running.
        if (timerForAPI != null) {
            timerForAPI.cancel();
        }

        timerForAPI = new Timer();
        // A delay of 0 runs the first lookup at once; after that it runs again each
        // NOTIFY_INTERVAL.
        timerForAPI.schedule(new callAPITask(), 0, NOTIFY_INTERVAL);
    }


    /**
     * Runs on the Timer's background thread, so its only job is to hand the lookup to mHandler.
     */
    class callAPITask extends TimerTask {

        @Override
        public void run() {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callGetCustomerInfo();
                }

            });
        }

    }

    @Override
    public void onDestroy() {
        // Stops further scheduled lookups; a request that is already enqueued can still deliver
        // its callback.
        if (timerForAPI != null) {
            timerForAPI.cancel();
        }
        super.onDestroy();
    }

    /**
     * The sync result and any storage error are ignored. onConflict keeps this device's records and
     * returns true so synchronize carries on, and the deleted and merged callbacks return false.
     */
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {

        @Override
        public void onSuccess(Dataset arg0, List<Record> arg1) {
        }

        @Override
        public void onFailure(DataStorageException arg0) {
        }

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            List<Record> resolved = new ArrayList<>();
            for (SyncConflict conflict : conflicts) {
                resolved.add(conflict.getLocalRecord());
            }
            dataset.resolve(resolved);
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset arg0, String arg1) {
            return false;
        }

        @Override
        public boolean onDatasetsMerged(Dataset arg0, List<String> arg1) {
            return false;
        }
    };

    private void callGetCustomerInfo() {
        // Without a connection the run does nothing, and the next timer tick tries again.
        if (CheckInternet.isInternetOn(getBaseContext())) {

            DRBPreference.getInstance(getBaseContext()).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
            String customerCode = DRBPreference.getInstance(getBaseContext()).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
            String lastName = DRBPreference.getInstance(getBaseContext()).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
            String customerCreationType = DRBPreference.getInstance(getBaseContext()).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);

            // Both the code and the last name must be non-empty, even for permanent customers,
            // whose request uses only the code.
            if (!customerCode.equals("") && !lastName.equals("")) {

                // url stays null if encoding throws, because the catch below is empty.
                String url = null;
                try {
                    if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
                        url = getBaseContext().getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
                    } else {
                        url = getBaseContext().getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(customerCode, "UTF-8") + "/" + URLEncoder.encode(HelperMethods.encodeLastName(lastName));
                    }
                } catch (UnsupportedEncodingException e) {
                }
                // The prebuilt url and the verb go to APIFactoryDRB. The endpoint method receives
                // the unescaped code and last name, and its encoded path parameters insert them as
                // given.
                EndPointInterfaceDRB apiService = APIFactoryDRB.getRetrofitClientDRB(this.getBaseContext(), "GET", url, null).create(EndPointInterfaceDRB.class);
                Call<ResponseBody> call = null;
                if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
                    call = apiService.getPermanentCustomerInfo(customerCode);
                } else {
                    call = apiService.getCustomerInfo(customerCode, lastName);
                }

                if (call != null) {
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Non-success and non-200 replies are dropped, as are network failures
                            // in onFailure; the next timer tick retries.
                            if (response.isSuccessful()) {
                                if (response.code() == 200) {
                                    try {
                                        // The helper's result is parsed as a JSON object; a parse
                                        // failure lands in the JSONException catch below.
                                        JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                        if (jsonObject.has("Customer")) {

                                            JSONObject customerObj = jsonObject.getJSONObject("Customer");
                                            try {
                                                // Nothing is stored or synced unless the Customer
                                                // object carries a code.
                                                if (customerObj.has(PreferenceKeys.CODE.getKey())) {
                                                    DRBPreference.getInstance(getBaseContext()).addValue(PreferenceKeys.CODE, customerObj.optString(PreferenceKeys.CODE.getKey()));

                                                    // Cognito is initialised before getInstance so that
                                                    // the CUSTOMER dataset can be opened.
                                                    CognitoSyncClientManager.init(getBaseContext());
                                                    Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());


                                                    // A returned code that differs from the stored one
                                                    // marks a switch to a permanent customer. Example:
                                                    // with stored code A1 and reply code P9, this branch
                                                    // saves P9 and the permanent type. The next run asks
                                                    // getPermanentCustomerInfo for P9, gets P9 back and
                                                    // takes the else branch.
                                                    if (!customerCode.equals(customerObj.optString(PreferenceKeys.CODE.getKey()))) {

                                                        // for permanent customers
                                                        DRBPreference.getInstance(getBaseContext()).addValue(PreferenceKeys.FIRST_NAME, customerObj.optString(PreferenceKeys.FIRST_NAME.getKey()));
                                                        DRBPreference.getInstance(getBaseContext()).addValue(PreferenceKeys.LAST_NAME, customerObj.optString(PreferenceKeys.LAST_NAME.getKey()));
                                                        DRBPreference.getInstance(getBaseContext()).addValue(PreferenceKeys.CUSTOMER_LAST_NAME, customerObj.optString(PreferenceKeys.LAST_NAME.getKey()));
                                                        DRBPreference.getInstance(getBaseContext()).addValue(PreferenceKeys.CUSTOMER_CODE_KEY, customerObj.optString(PreferenceKeys.CODE.getKey()));

                                                        dataset.put(PreferenceKeys.CUSTOMER_CODE_KEY.getKey(), customerObj.optString(PreferenceKeys.CODE.getKey()));
                                                        dataset.put(PreferenceKeys.CUSTOMER_CREATION_TYPE.getKey(), "CREATION_TYPE_PERMANENT");
                                                        dataset.put(PreferenceKeys.CUSTOMER_LAST_NAME.getKey(), customerObj.optString(PreferenceKeys.LAST_NAME.getKey()));


                                                        // Later timer runs see this value and use the
                                                        // code-only permanent lookup with the new code.
                                                        DRBPreference.getInstance(getBaseContext()).addValue(PreferenceKeys.CUSTOMER_CREATION_TYPE, "CREATION_TYPE_PERMANENT");
                                                    } else {
                                                        // for temporary customers
                                                        LicensePlateModel.shared().findFirstLicensePlate(customerObj, PreferenceKeys.CODE.getKey(), PreferenceKeys.ADDITIONAL_CUSTOMER_CODES.getKey());

                                                        // When the codes match, only the names and the
                                                        // license plate data are refreshed.
                                                        // CUSTOMER_LAST_NAME and the creation type keep
                                                        // their stored values, and the dataset receives just
                                                        // the code.
                                                        DRBPreference.getInstance(getBaseContext()).addValue(PreferenceKeys.FIRST_NAME, customerObj.optString(PreferenceKeys.FIRST_NAME.getKey()));
                                                        DRBPreference.getInstance(getBaseContext()).addValue(PreferenceKeys.LAST_NAME, customerObj.optString(PreferenceKeys.LAST_NAME.getKey()));
                                                        dataset.put(PreferenceKeys.CUSTOMER_CODE_KEY.getKey(), customerObj.optString(PreferenceKeys.CODE.getKey()));
                                                    }
                                                    // Synchronize runs after either branch so that the
                                                    // dataset puts reach Cognito; any conflicts resolve
                                                    // to these local values through the sync callback.
                                                    dataset.synchronize(sync);
                                                }
                                            } catch (Exception ex) {
                                                // Errors from preferences, Cognito or the dataset
                                                // are logged under DRB, and the run ends there.
                                                Log.e("DRB", ex.toString());
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // Malformed JSON is only printed; this path runs before
                                        // any writes, so the stored values stay as they were.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }
            }
        }
    }


}
