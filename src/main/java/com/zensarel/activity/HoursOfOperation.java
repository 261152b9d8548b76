/*
 * Shows a car wash's weekly opening hours. onCreate reads the location id, sets up the list, and,
 * when online, calls callGetHoursOfOperationAPI. Its callback parses the response array into
 * listOfTiming, the same list the adapter holds, and notifies the adapter once every entry has
 * parsed. Network failures and error responses are shown as messages and leave the list as it was.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.adapter.HoursOfOperationAdapter;
import com.zensarel.data.HoursOfOperationModel;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceWLM;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the week's opening hours of the car wash whose id comes in the LOCATION_ID extra.
 */
public class HoursOfOperation extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private RecyclerView recyclerViewHours;
    private HoursOfOperationAdapter hoursOfOperationAdapter;
    /**
     * Shared with HoursOfOperationAdapter, so it is cleared and refilled in place, never replaced.
     */
    private ArrayList<HoursOfOperationModel> listOfTiming;
    /**
     * Overwritten by getStringExtra in onCreate, which gives null when the extra is absent; the
     * value goes to the request unchanged.
     */
    private String locationId = "";

    /**
     * Serves the two toolbar buttons, told apart by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(HoursOfOperation.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours_of_operation);
        locationId = getIntent().getStringExtra(IntentKeys.LOCATION_ID.getKey());
        initViews();
        // Offline, a message is shown and the list stays empty.
        if (CheckInternet.isInternetOn(HoursOfOperation.this)) {
            callGetHoursOfOperationAPI();
        } else {
            DialogConstant.showInternetNotWorking(HoursOfOperation.this);
        }
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        listOfTiming = new ArrayList<>();
        recyclerViewHours = findViewById(R.id.recycler_view_hours);
        recyclerViewHours.setLayoutManager(new LinearLayoutManager(HoursOfOperation.this));
        recyclerViewHours.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds the empty list from the start, so it shows no rows until the callback
        // fills it.
        hoursOfOperationAdapter = new HoursOfOperationAdapter(HoursOfOperation.this, listOfTiming);
        recyclerViewHours.setAdapter(hoursOfOperationAdapter);
    }

    /**
     * WLM GET OperationHour/{org}/{LOCATION_ID}: an array of {Day, StartTime, EndTime}.
     */
    private void callGetHoursOfOperationAPI() {
        CustomProgressBar.showProgressBar(HoursOfOperation.this, false);
        Call<ResponseBody> call = APIFactoryWLM.getRetrofitClientWLM(this).create(EndPointInterfaceWLM.class)
                .getHoursOfOperation(getResources().getString(R.string.api_organisation_code), locationId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Hidden before the outcome is checked, so every response path ends the progress
                // shown above.
                CustomProgressBar.hideProgressBar();
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // The body must be a JSON array; anything else throws JSONException,
                            // caught below.
                            JSONArray arrayResponse = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            // Cleared only once the body has parsed as an array, so a bad body
                            // leaves the previous rows in the list.
                            listOfTiming.clear();
                            for (int i = 0; i < arrayResponse.length(); i++) {
                                JSONObject timing = arrayResponse.getJSONObject(i);
                                HoursOfOperationModel model = new HoursOfOperationModel();
                                // optString gives "" for a missing key instead of throwing, so an
                                // entry without a day or times still makes a row with blank
                                // fields.
                                model.setDay(timing.optString("Day"));
                                model.setStartTime(timing.optString("StartTime"));
                                model.setEndTime(timing.optString("EndTime"));
                                listOfTiming.add(model);
                            }
                            // Reached only when every entry has parsed; an exception part way
                            // skips this notify.
                            hoursOfOperationAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // Errors this helper throws are printed and not shown to the user.
                        HelperMethods.responseNotSuccessful(response, HoursOfOperation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // Called for network-level failures, where no HTTP response arrived.
                DialogConstant.showErrorMessageHTTP(HoursOfOperation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }
}
