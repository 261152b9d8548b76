/*
 * Refreshes two WLMA customer settings on a short repeating schedule. onHandleWork swaps in a new
 * Timer that fires at once and then every 20000 ms (20 * 1000), and each tick posts
 * callCustomerDetail to mHandler. callCustomerDetail skips offline ticks and requests customer
 * details for the organisation code in string resources. On an HTTP 200 reply it copies
 * ALLOW_PASS_PLAN_CANCEL and ENABLE_VACCUM_TIME into DRBRememberMePreference, each only when
 * present. onDestroy cancels the timer.
 */
package com.zensarel.webservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.zensarel.R;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.HelperMethods;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Job service that polls WLMA customer detail every twenty seconds, until it is destroyed, and
 * copies two settings into DRBRememberMePreference.
 */
public class GetWLMACustomerDetail extends JobIntentService {
    /**
     * Created with the service, so every tick runs on the thread whose Looper it was built with,
     * not on the Timer thread.
     */
    private Handler mHandler = new Handler();
    private Timer timerForAPI;
    /**
     * Timer interval time
     * 20 seconds
     */
    public static final long NOTIFY_INTERVAL = 20 * 1000;
    final String TAG = "GetWLMACustomerDetail";

    /**
     * 1003 keeps this job apart from the 1000 and 1001 used by the other polling services in this
     * package.
     */
    static final int JOB_ID = 1003;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GetWLMACustomerDetail.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A repeated enqueue cancels the old timer, so polling never doubles up.
        if (timerForAPI != null) {
            timerForAPI.cancel();
        }
        timerForAPI = new Timer();

        // Schedule Task
        timerForAPI.schedule(new callAPITask(), 0, NOTIFY_INTERVAL);
    }

    /**
     * Class that starts the API Call
     */
    class callAPITask extends TimerTask {

        @Override
        public void run() {
            // The timer thread only posts; the request is built on mHandler's thread.
            mHandler.post(new Runnable() {
                public void run() {
                    callCustomerDetail();
                }
            });
        }
    }

    /**
     * Gets the WLMA customer detail and stores the pass plan cancel and vacuum time
     * settings in the DRB Remember Me Preference.
     **/
    private void callCustomerDetail() {
        // The outer catch logs anything thrown while building or enqueueing the request, so it
        // does not escape the posted Runnable.
        try {
            if (!CheckInternet.isInternetOn(getBaseContext())) {
                return;
            }

            // Uses APIFactoryWLM with the service as context, a different factory from the one
            // GetWLMAAccessToken uses for its token request.
            EndPointInterfaceWLM endPoint = APIFactoryWLM.getRetrofitClientWLM(this)
                    .create(EndPointInterfaceWLM.class);

            Call<ResponseBody> customerDetailCall = endPoint
                    .getCustomerDetails(getResources().getString(R.string.api_organisation_code));
            customerDetailCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // Every 2xx code passes isSuccessful, but only a 200 body is parsed.
                        if (response.code() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));

                                // Each key is copied only when present; a missing key keeps the
                                // value from an earlier poll. getString stores the value as text,
                                // so a JSON true is saved as "true".
                                if (jsonObject.has(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL.getKey())) {
                                    DRBRememberMePreference.getInstance(getApplicationContext()).addValue(
                                            PreferenceKeys.ALLOW_PASS_PLAN_CANCEL.getKey(),
                                            jsonObject.getString(PreferenceKeys.ALLOW_PASS_PLAN_CANCEL.getKey()));
                                }

                                if (jsonObject.has(PreferenceKeys.ENABLE_VACCUM_TIME.getKey())) {
                                    DRBRememberMePreference.getInstance(getApplicationContext()).addValue(
                                            PreferenceKeys.ENABLE_VACCUM_TIME.getKey(),
                                            jsonObject.getString(PreferenceKeys.ENABLE_VACCUM_TIME.getKey()));
                                }
                            } catch (JSONException e) {
                                // A body that is not a JSON object leaves both settings unchanged.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        response.isSuccessful();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Stops the 20-second polling so that no request starts after the service is destroyed.
        if (timerForAPI != null) {
            timerForAPI.cancel();
        }
        super.onDestroy();
    }
}
