/*
 * Shows a list of countries or of "State, Country" entries fetched from the states service, and
 * returns the tapped entry to the caller as an activity result. The COMING_FOR extra picks the
 * mode, COUNTRY_LIST or STATE_LIST. initViews creates the lists and the adapter before
 * callGetStatesAPI runs, because the response callback fills finalListForAdapter and then setList
 * attaches a click handler that reads the lists by position. Leaving without a tap sets no result,
 * so the caller gets RESULT_CANCELED.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.adapter.SelectStateAdapter;
import com.zensarel.data.SelectStateModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.utility.JSONResponseHelper;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceWLM;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SelectState extends AppCompatActivity {

    private RecyclerView recyclerViewState;
    private TextView headerSelectState;
    private LinearLayoutManager linearLayoutManager;
    private ImageView close;

    //Adapter
    private SelectStateAdapter selectStateAdapter;

    //List
    private ArrayList<SelectStateModel> listOfStates;
    /**
     * Passed to the adapter's constructor in initViews. After that it is only cleared and
     * refilled, followed by notifyDataSetChanged.
     */
    private ArrayList<String> finalListForAdapter;
    /**
     * Stays empty when the extra is missing or empty. In that case neither mode matches: the
     * header keeps its layout text and no list is filled.
     */
    private String comingFor = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_state);
        getValuesFromIntent();
        initViews();
        // Without a connection no request is made and only the dialog is shown.
        if (CheckInternet.isInternetOn(this)) {
            callGetStatesAPI();
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    private void getValuesFromIntent() {
        if (getIntent() != null) {
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null
                    && !getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals("")) {
                comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
            }
        }
    }

    private void callGetStatesAPI() {
        // The progress bar goes up before the asynchronous request and is taken down inside the
        // callback.
        CustomProgressBar.showProgressBar(this, false);
        final Retrofit retrofit = APIFactoryWLM.getRetrofitClientWLM(this);
        EndPointInterfaceWLM endPointInterface = retrofit.create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = endPointInterface.getAllStates();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            CustomProgressBar.hideProgressBar();
                            // The body becomes a JSON array through responseYesSuccessful and is
                            // narrowed by filterStates before any entry is read. Each entry must
                            // have "State", "Statecode" and "Country". If one lacks a key,
                            // getString throws JSONException and the displayed list is not
                            // updated.
                            JSONArray dataArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            dataArray = JSONResponseHelper.filterStates(dataArray);
                            // The set drops repeated countries but keeps first-seen order. Entries
                            // (Ohio, US), (Texas, US), (Ontario, CA) yield [US, CA], while the
                            // state list gets "Ohio, US", "Texas, US" and "Ontario, CA".
                            LinkedHashSet<String> convertCountriesToSet = new LinkedHashSet<>();
                            ArrayList<String> convertStateToString = new ArrayList<>();
                            for (int dataCount = 0; dataCount < dataArray.length(); dataCount++) {
                                SelectStateModel modelClass = new SelectStateModel();
                                modelClass.setState(dataArray.getJSONObject(dataCount).getString("State"));
                                modelClass.setStateCode(dataArray.getJSONObject(dataCount).getString("Statecode"));
                                modelClass.setCountry(dataArray.getJSONObject(dataCount).getString("Country"));

                                convertCountriesToSet.add(dataArray.getJSONObject(dataCount).getString("Country"));
                                convertStateToString.add(dataArray.getJSONObject(dataCount).getString("State") + ", " +
                                        dataArray.getJSONObject(dataCount).getString("Country"));

                                // listOfStates keeps one model per response entry, in response
                                // order. On a state row the click handler reads the code and
                                // country from it by position.
                                listOfStates.add(modelClass);
                            }
                            // Only the list for the current mode is shown; the other is built and
                            // then discarded.
                            if (comingFor.equals(IntentKeys.COUNTRY_LIST.getKey())) {
                                finalListForAdapter.clear();
                                finalListForAdapter.addAll(convertCountriesToSet);
                            } else if (comingFor.equals(IntentKeys.STATE_LIST.getKey())) {
                                finalListForAdapter.clear();
                                finalListForAdapter.addAll(convertStateToString);
                            }

                            // setList runs only once data has arrived, so rows get their click
                            // handler after they exist.
                            selectStateAdapter.notifyDataSetChanged();
                            setList();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, SelectState.this);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SelectState.this,
                        HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    private void setList() {
        selectStateAdapter.setOnCardItemClickListener(new SelectStateAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view, int position) {
                Intent passingIntent = new Intent();
                if (comingFor.equals(IntentKeys.COUNTRY_LIST.getKey())) {
                    // The rows are the countries, so the tapped country is both values.
                    passingIntent.putExtra(IntentKeys.SELECTED.getKey(), finalListForAdapter.get(position));
                    passingIntent.putExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey(), finalListForAdapter.get(position));
                } else {
                    passingIntent.putExtra(IntentKeys.SELECTED.getKey(),
                            listOfStates.get(position).getStateCode());
                    passingIntent.putExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey(),
                            listOfStates.get(position).getCountry());
                }
                // The caller must check for result code 110. The result carries the state code (on
                // a country row the country) and the country of the tapped row.
                setResult(Constants.RES_CODE_SELECTED, passingIntent);
                finish();
            }
        });
    }

    private void initViews() {
        finalListForAdapter = new ArrayList<>();
        headerSelectState = (TextView) findViewById(R.id.header_select_state);
        if (comingFor.equals(IntentKeys.COUNTRY_LIST.getKey())) {
            headerSelectState.setText(getResources().getString(R.string.header_select_country));
        } else if (comingFor.equals(IntentKeys.STATE_LIST.getKey())) {
            headerSelectState.setText(getResources().getString(R.string.header_select_state));
        }
        recyclerViewState = (RecyclerView) findViewById(R.id.recycler_view_state);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewState.setLayoutManager(linearLayoutManager);
        recyclerViewState.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that its own size does not change with the adapter's content.
        recyclerViewState.setHasFixedSize(true);

        listOfStates = new ArrayList<>();

        selectStateAdapter = new SelectStateAdapter(this, finalListForAdapter);
        recyclerViewState.setAdapter(selectStateAdapter);

        close = (ImageView) findViewById(R.id.close);
        // The close icon finishes without a result, like the back key.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
