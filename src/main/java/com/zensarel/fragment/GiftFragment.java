/*
 * Lists gifts the user can buy and lets one be chosen. Loading is a two-step chain:
 * callGETItemsAPI fetches priced items from the DRB service, and only after that parse succeeds
 * does callGETWLMAGifts fetch the gift configuration from WLM and copy each gift's amount from the
 * DRB item with the same slot number. listOfGiftFromWLM is the list handed to the adapter, so it
 * is refilled in place and followed by notifyDataSetChanged. The card listener keeps at most one
 * gift selected, the next button passes it to RecipientDetail, and the info icon shows HTML stored
 * in preferences.
 */
package com.zensarel.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.RecipientDetail;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.data.ItemModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GiftFragment extends Fragment {
    /**
     * Stays null when the device is offline on first creation, since nothing is inflated then.
     */
    private View viewForTheScreen;
    private MenuScreen menuScreen;

    private RecyclerView recyclerViewPlans;
    private PlanAdapter planAdapter;

    private TextView nextButton;

    private LinearLayoutManager linearLayoutManager;
    private TextView textView;
    private TextView noItemsFound;
    private TextView descriptionOfGifts;


    private ImageView infoPlan;
    /**
     * Created once in initViews and passed to PlanAdapter; later loads clear and refill this same
     * instance rather than assign a new one.
     */
    private ArrayList<PlanModel> listOfGiftFromWLM;
    /**
     * Rebuilt on each successful DRB parse and read only during the WLM merge, which runs after it
     * is assigned.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and data are set up only when online; otherwise the no-internet dialog is shown
        // and no layout is inflated.
        if (CheckInternet.isInternetOn(getActivity())) {
            viewForTheScreen = inflater.inflate(R.layout.fragment_gift, container, false);
            initViews();
        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }
        return viewForTheScreen;
    }

    private void initViews() {
        infoPlan = viewForTheScreen.findViewById(R.id.infoPlan);
        // The GIFTS preference holds the HTML that showInfo displays, so the info icon is shown
        // and clickable only when that value is non-empty.
        if (!DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.GIFTS).equals("")) {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }
        recyclerViewPlans = viewForTheScreen.findViewById(R.id.recycler_view_plans);
        listOfGiftFromWLM = new ArrayList<>();

        nextButton = viewForTheScreen.findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);

        noItemsFound = viewForTheScreen.findViewById(R.id.no_items_found);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewPlans.setLayoutManager(linearLayoutManager);
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        recyclerViewPlans.setHasFixedSize(true);
        planAdapter = new PlanAdapter(getActivity(), listOfGiftFromWLM);
        recyclerViewPlans.setAdapter(planAdapter);
        // Keeps a single selection: the tapped card toggles and every other card is cleared. With
        // card 1 selected, tapping card 2 selects 2 and clears 1; tapping 2 again leaves none
        // selected.
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view,  int position) {
                for (int i = 0; i < listOfGiftFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfGiftFromWLM.get(position).isSelected()) {
                            listOfGiftFromWLM.get(position).setSelected(false);
                        } else if (!listOfGiftFromWLM.get(position).isSelected()) {
                            listOfGiftFromWLM.get(position).setSelected(true);
                        }
                    } else {
                        listOfGiftFromWLM.get(i).setSelected(false);
                    }
                }
                planAdapter.notifyDataSetChanged();
            }

        });


        if (CheckInternet.isInternetOn(getActivity())) {
            callGETItemsAPI();
        }
    }


    /**
     * Starts the chain by requesting the DRB items at the environment base URL plus "/items"; the
     * WLM request is made only from a successful parse of this response.
     */
    private void callGETItemsAPI() {
        // The progress bar stays up through both calls. It is hidden after the WLM response, on an
        // unsuccessful or unreadable response or on a failure.
        CustomProgressBar.showProgressBar(getActivity(), false);
        String url = getActivity().getResources().getString(R.string.site_watch_api_environment) +
                "/items";

        // The DRB client is built for a GET to this exact URL with no body.
        Retrofit retrofitDRB = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", url, null);
        EndPointInterfaceDRB service = retrofitDRB.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> responseBodyCall = service.getItems();
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The user has left the screen: the WLM call below needs the activity.
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    int responseCode = response.code();
                    if (responseCode == 200) {
                        try {
                            JSONObject result = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            // A fresh list per response; without an "Items" key it stays empty,
                            // and every gift later keeps the amount "0".
                            listOfItemsFromDRB = new ArrayList<>();
                            if (result.has("Items")) {
                                JSONArray items = result.getJSONArray("Items");
                                for (int i = 0; i < items.length(); i++) {
                                    ItemModel itemModel = new ItemModel();
                                    // getString throws JSONException when any of the four keys is
                                    // absent, which abandons the whole parse: the progress bar is
                                    // hidden and the WLM call is never made.
                                    itemModel.setAmount(items.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(items.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(items.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(items.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Called only after listOfItemsFromDRB is filled, because the merge in
                            // the WLM response reads it.
                            callGETWLMAGifts();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }

                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // Non-success responses are handed to the shared helper; any exception it
                        // throws is only logged.
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }

    /**
     * Requests the configurable item "gifts" for the organisation code from a string resource; the
     * body is read as a JSON array of gift entries.
     */
    private void callGETWLMAGifts() {
        Retrofit retrofit = APIFactoryWLM.getRetrofitClientWLM(getActivity());
        EndPointInterfaceWLM service = retrofit.create(EndPointInterfaceWLM.class);
        Call<ResponseBody> responseBodyCall = service.getConfigurableItemById
                (getActivity().getResources().getString(R.string.api_organisation_code), "gifts");

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Mirrors the DRB handler: only a 200 body is parsed, non-success goes to the
                // shared helper, and failures hide the progress bar and show the standard failure
                // message.
                if (response.isSuccessful()) {
                    int responseCode = response.code();
                    if (responseCode == 200) {
                        try {
                            // Cleared before parsing so a repeated load replaces the gifts rather
                            // than appending to them.
                            listOfGiftFromWLM.clear();
                            JSONArray result = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String jsonArrayString = result.toString();
                            if (!jsonArrayString.equals("null") && !jsonArrayString.equals("")) {
                                result = new JSONArray(jsonArrayString);

                                for (int i = 0; i < result.length(); i++) {
                                    String item = result.getJSONObject(i).getString("Item");
                                    String slotNumber = result.getJSONObject(i).getString("SlotNumber");
                                    // HTMLTitle is preferred; org.json reads a JSON null as the
                                    // text "null", so that text or an empty value falls back to
                                    // Title. Description uses the same rule.
                                    String title = result.getJSONObject(i).getString("HTMLTitle");
                                    if(title==null || title.equals("null") || title.isEmpty())
                                        title = result.getJSONObject(i).getString("Title");

                                    String description = result.getJSONObject(i).getString("HTMLDescription");
                                    if(description==null || description.equals("null") || description.isEmpty())
                                        description = result.getJSONObject(i).getString("Description");


                                    // Notes, GiftPassURL and FreeWash are required; a missing key
                                    // throws and ends the parse in the catch below.
                                    String note = result.getJSONObject(i).getString("Notes");
                                    String GiftPassURL = result.getJSONObject(i).getString("GiftPassURL");
                                    String freeWash = result.getJSONObject(i).getString("FreeWash");
                                    // The amount starts as "0" and the gift unselected; the price
                                    // is filled in by the slot match below.
                                    PlanModel planModel = new PlanModel(item, slotNumber, title, description, note, "0", GiftPassURL, false,freeWash);
                                    listOfGiftFromWLM.add(planModel);
                                }
                                // Copies the price by slot number, taking the first DRB item that
                                // matches: a gift in slot "3" with DRB items [slot "5" at "10.00",
                                // slot "3" at "25.00"] gets "25.00"; a gift with no match keeps
                                // "0".
                                for (int i = 0; i < listOfGiftFromWLM.size(); i++) {
                                    String slotNumberFromWLM = listOfGiftFromWLM.get(i).getSlotNumber();
                                    for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                        if (listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumberFromWLM)) {
                                            listOfGiftFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                            break;
                                        }
                                    }
                                }
                            }
                            listOfGiftFromWLM.size();
                            // Ends the chain begun in callGETItemsAPI, so the progress bar shown
                            // there is hidden here on success.
                            CustomProgressBar.hideProgressBar();

                            planAdapter.notifyDataSetChanged();
                            // The empty-state label follows the list size after every successful
                            // load.
                            if (listOfGiftFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            } else {
                                noItemsFound.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }

                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Opens a dialog showing the GIFTS preference HTML in a WebView; back and outside taps cannot
     * cancel it, so the close icon is the only way out.
     */
    private void showInfo() {

        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_terms_signup);
        TextView termsHeader = alertDialog.findViewById(R.id.terms_header);
        termsHeader.setText(getActivity().getResources().getString(R.string.gift_purchase));
        termsHeader.setVisibility(View.VISIBLE);
        WebView termsText = alertDialog.findViewById(R.id.terms_text);
        termsText.loadDataWithBaseURL(null, DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.GIFTS), "text/html", "utf-8", null);
        ImageView closeTermsConditionsPop = alertDialog.findViewById(R.id.close);
        closeTermsConditionsPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shared by the next button and the info icon, both registered in initViews.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.next_button:
                    if (CheckInternet.isInternetOn(getActivity())) {
                        Intent intent = null;
                        // The card listener keeps at most one gift selected, so count is 0 or 1;
                        // should several be selected, the intent for the last one is kept.
                        int count = 0;
                        for (int i = 0; i < listOfGiftFromWLM.size(); i++) {
                            if (listOfGiftFromWLM.get(i).isSelected()) {
                                count = count + 1;
                                String comingFor = IntentKeys.GIFT.getKey();
                                intent = new Intent(getActivity(), RecipientDetail.class);
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                PlanModel planModel = listOfGiftFromWLM.get(i);
                                // The whole PlanModel, including its merged amount, goes to
                                // RecipientDetail with COMING_FOR set to the gift key.
                                intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                            }
                        }
                        // The intent is non-null here because count rises only where it is
                        // created.
                        if (count > 0) {
                            startActivity(intent);

                        } else {
                            // With nothing selected, a validation message asks for a gift instead
                            // of moving on.
                            DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.select_gift), false);
                        }
                    } else {
                        DialogConstant.showInternetNotWorking(getActivity());
                    }
                    break;
                case R.id.infoPlan:
                    showInfo();
                    break;
            }
        }
    };

}
