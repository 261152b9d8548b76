/*
 * Obtains a WLMA access token on a repeating schedule. onHandleWork replaces any earlier Timer
 * with one that fires at once and then every 1800000 ms (60 * 30 * 1000), and each tick posts
 * callAccessToken to mHandler. callAccessToken skips the tick when offline. Otherwise it posts the
 * client id, package name and grant type from string resources as form fields, and on an HTTP 200
 * reply it stores the access_token field under WLMA_ACCESS_TOKEN. onDestroy cancels the timer so
 * that no tick runs after the service is gone.
 */
package com.zensarel.webservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.JobIntentService;

import com.zensarel.R;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.HelperMethods;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Job service that fetches a WLMA access token every thirty minutes, until it is destroyed, and
 * keeps it in DRBRememberMePreference.
 */
public class GetWLMAAccessToken extends JobIntentService {
    private Handler mHandler = new Handler();
    private Timer timerForAPI;
    /**
     * Timer for WLMA Access token
     * 30 minutes
     */
    public static final long NOTIFY_INTERVAL = 60 * 30 * 1000;
    final String TAG = "GetWLMAAccessToken";
    /**
     * 1000 keeps this job apart from GetDRBTokenRefresh (1001) and GetWLMACustomerDetail (1003).
     */
    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GetWLMAAccessToken.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A repeated enqueue cancels the old timer, so only one schedule is active at a time.
        if (timerForAPI != null) {
            timerForAPI.cancel();
        }
        timerForAPI = new Timer();

        // schedule task
        timerForAPI.schedule(new callAPITask(), 0, NOTIFY_INTERVAL);
    }

    /**
     * Class to call the API
     */
    class callAPITask extends TimerTask {

        @Override
        public void run() {
            // Moves each tick from the timer thread to mHandler's thread before any request is
            // built.
            mHandler.post(new Runnable() {
                public void run() {
                    callAccessToken();
                }
            });
        }
    }

    /**
     * This method get the access token and saves in the DRB Remember Me Preference
     * File
     **/
    private void callAccessToken() {
        // The check runs on every tick, so an offline tick just waits for the next one, 30 minutes
        // later.
        if (!CheckInternet.isInternetOn(getBaseContext())) {
            return;
        }
        EndPointInterfaceWLM endPoint = APIFactoryWLMToken.getRetrofitClientWLM(getApplicationContext())
                .create(EndPointInterfaceWLM.class);
        HashMap<String, String> formFields = new HashMap<>();
        formFields.put("ClientId", getBaseContext().getResources().getString(R.string.wlma_client_id));
        formFields.put("AppPackageName", getBaseContext().getResources().getString(R.string.wlma_package_name));
        formFields.put("grant_type", getBaseContext().getResources().getString(R.string.app_grant_type));
        // enqueue runs the request asynchronously, and the callback fires after callAccessToken
        // has already returned.
        Call<ResponseBody> tokenCall = endPoint.requestGetToken(formFields);
        tokenCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // isSuccessful covers every 2xx code, but only 200 is parsed, so a 204 reply
                    // stores nothing.
                    if (response.code() == 200) {
                        try {
                            // A body that lacks access_token, or is not valid JSON, throws
                            // JSONException, and the previously stored token stays in place.
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            DRBRememberMePreference.getInstance(getBaseContext()).addValue(PreferenceKeys.WLMA_ACCESS_TOKEN,
                                    jsonObject.getString("access_token"));
                        } catch (JSONException e) {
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

    @Override
    public void onDestroy() {
        if (timerForAPI != null) {
            timerForAPI.cancel();
        }
        super.onDestroy();
    }
}
