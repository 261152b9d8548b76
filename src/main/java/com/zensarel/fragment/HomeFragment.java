/*
 * Builds the home screen, which shows the customer's wallet balance and, when the customer has a
 * wash plan, a bar code and the plan details. onCreateView reads the stored customer preferences,
 * starts the code generation job if it is not already running, and loads the wallet records from a
 * Cognito Sync dataset. A DataSynchronization reports back through getDataSetAndRecord or failure,
 * and the wallet path ends in initViews, either at once or after a fresh prepaid balance is
 * fetched and written back to the dataset. initViews binds the views and asks for the pass plan.
 * The plan status then leads to the items list and a WLM catalogue, to the club plan request, or
 * to the locally stored plan. These callbacks share many fields, so the views found in initViews
 * must exist before any plan callback touches them.
 */
package com.zensarel.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.MyWallet;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.ItemModel;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.PlanModel;
import com.zensarel.data.database.SalesBean;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;
import com.zensarel.webservice.GenerateCodeService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements RefreshPage so that the DataSynchronization started in getWalletFromLocal can hand
 * back the synced wallet records, and ResultListener so that CodeGenerator can deliver the bar
 * code bitmap to onResult.
 */
public class HomeFragment extends Fragment implements DataSynchronization.RefreshPage, CodeGenerator.ResultListener {
    private static Integer WALLET_CHANGE_CODE = 203;
    private View view;
    /**
     * Set in onAttachFragment, which casts each child fragment attached to this one to
     * LandingScreen, so attaching any other kind of child throws a ClassCastException.
     */
    private LandingScreen screen;
    private MenuScreen menuScreen;
    private RelativeLayout myWallet, bar_code_layout;
    private ImageView barcodeImage;
    private TextView barCodeNumber;
    private TextView textView;
    private NestedScrollView scrollView;
    private Dataset dataset;
    /**
     * salesListForWallet is rebuilt from the wallet dataset on each local load and each remote
     * sync. Its first entry supplies the stored balance, the prepaid code and the sales id used as
     * the record key when the balance is written back.
     */
    private List<SalesBean> salesListForWallet, salesListForPlan;
    private TextView walletBalance, no_plan_purchased;
    /**
     * Balance as text. It stays empty until getDataAfterSync or a balance response sets it, and
     * initViews shows an empty value as $0.00 and stores it under WALLET_CURR_BALANCE.
     */
    private String currentBalance = "";
    /**
     * Prepaid code of the first wallet record. callGetWalletBalance only asks the server for a
     * balance when this is neither null nor empty.
     */
    private String prepaidCode = "";
    /**
     * Filled by getCustomerPreference in onCreateView before any request is built. The id goes
     * into the plan URLs, the code is encoded in the bar code, and the creation type picks
     * instruction text.
     */
    private String customerID = "", customerCode = "", customerLastName = "", customerCreationType = "";
    private RelativeLayout bottomLayout, relative_no_plan_purchase;
    /**
     * Both parameters are ignored, and the fragment is returned with no arguments set.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        return new HomeFragment();
    }

    /**
     * Host activity callback set in onAttach. Each pass plan response enables the wash plan tab,
     * and finding an active pass or club plan disables it again.
     */
    UpdateMainTabUI updateMainTabUICallBack;
    DisplayMetrics displaymetrics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement UpdateMainTabUI. Otherwise attaching fails with a
        // ClassCastException whose message includes the activity's toString.
        try {
            updateMainTabUICallBack = (UpdateMainTabUI) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement updateWashPlanTabButton");
        }

    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        screen = (LandingScreen) childFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here but its children are only looked up later in initViews,
        // after the wallet data is ready, so no view field is usable until then.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        /*Get the customer preference here*/
        getCustomerPreference();

        // The job is only enqueued when HelperMethods reports it is not already running, so
        // recreating the fragment does not queue it twice. An enqueue error is logged and the
        // screen still loads.
        if (!HelperMethods.isGenerateCodeServiceRunning(getActivity())) {
            try {
                GenerateCodeService.enqueueWork(getActivity(), new Intent(getActivity(), GenerateCodeService.class));
            } catch (Exception e) {
                Log.e("DRB", e.toString());
            }
        }
        /*Get the wallet balance*/
        getWalletFromLocal();
        // The view is returned before any wallet or plan data arrives, and the progress bar shown
        // in getWalletFromLocal covers the wait.
        return view;
    }

    /**
     * The function is to get the wallet details from the local
     */
    private void getWalletFromLocal() {
        try {
            // The progress bar shown here stays up through the whole wallet and plan chain; each
            // end of that chain hides it. If any record fails to parse, the catch below skips the
            // rest of the loop and the sync, and only logs the error.
            CustomProgressBar.showProgressBar(getActivity(), false);
            /*Get wallet details from the local Here*/
            salesListForWallet = new ArrayList<>();
            // The dataset is opened with the WALLET key and kept in the field. The same key is
            // reopened in callGetWalletBalance when the new balance is written back.
            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey());
            final List<Record> allRecords = dataset.getAllRecords();
            for (int i = 0; i < allRecords.size(); i++) {
                final Record r = allRecords.get(i);
                // Records marked as deleted are skipped, so removed sales never reach the wallet
                // list.
                if (r.isDeleted() == false) {
                    // Each record value must be a JSON object that JsonToSalesBean can turn into a
                    // SalesBean. Invalid JSON throws and ends the whole load.
                    JSONObject jsonBeanData = new JSONObject(r.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonBeanData);
                    SalesBean tempSalesBean = jsonToSalesBean.convertJsonToSalesBean();
                    salesListForWallet.add(tempSalesBean);
                }
            }
            // Synchronization of data set.
            new DataSynchronization(this, dataset);
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * The function is get the customer preference from Shared preference
     */
    private void getCustomerPreference() {
        // All four values come from the same preference store. customerCode is shown under the bar
        // code and encoded into it, and customerLastName is only copied into the plan record by
        // syncPlan.
        customerID = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }

    /**
     * The function is to init Views here.
     */
    private void initViews() {
        bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
        // The wallet area is only shown when the enableWallet string resource is exactly "true";
        // any other value leaves it in its layout state.
        if (getResources().getString(R.string.enableWallet).equals("true")) {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);
        textView = (TextView) view.findViewById(R.id.text);
        bar_code_layout = (RelativeLayout) view.findViewById(R.id.bar_code_layout);
        relative_no_plan_purchase = (RelativeLayout) view.findViewById(R.id.relative_no_plan_purchase);
        relative_no_plan_purchase.setVisibility(View.GONE);
        // The bar code area is 30 percent of the screen height that HelperMethods computes. The
        // multiplication comes before the integer division, so a 1920 pixel screen gives 1920 * 30
        // / 100 = 576 pixels.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, HelperMethods.calculateHeightOfScreen(getActivity()) * 30 / 100);
        bar_code_layout.setLayoutParams(layoutParams);
        barcodeImage = (ImageView) view.findViewById(R.id.barcode_image);
        // The image gets its own params with the same 30 percent height, so it fills the bar code
        // area.
        RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, HelperMethods.calculateHeightOfScreen(getActivity()) * 30 / 100);
        barcodeImage.setLayoutParams(layoutParamsImage);
        barCodeNumber = (TextView) view.findViewById(R.id.bar_code_number);
        // The text shows the raw customer code, while generateBarcode encodes the converted form
        // from changeToShowingBarCode.
        barCodeNumber.setText(customerCode);

        textFreeWashLabel = (TextView) view.findViewById(R.id.text_free_wash_label);

        // For codes that HelperMethods treats as a license plate or fast pass, the bar code image
        // is hidden but the code text stays visible.
        if (HelperMethods.isLicensePlateOrFastPass(customerCode)) {
            barcodeImage.setVisibility(View.GONE);
        }

        no_plan_purchased = (TextView) view.findViewById(R.id.no_plan_purchased);

            /*Align the screen always to top */
        scrollView.scrollTo(0, scrollView.getTop());
        // Tapping the wallet area opens the wallet screen through listenersForTheScreen.
        myWallet = (RelativeLayout) view.findViewById(R.id.my_wallet);
        myWallet.setOnClickListener(listenersForTheScreen);
        walletBalance = (TextView) view.findViewById(R.id.wallet_balance);

        // The prepaid code is taken from the first wallet record only. With no records it keeps
        // whatever value it already had.
        if (salesListForWallet.size() > 0) {
            prepaidCode = salesListForWallet.get(0).getPrepaid_code();
        }

        /*Set the Current Balance to DataSet from local*/
        DRBPreference.getInstance(getActivity()).addValue(PreferenceKeys.WALLET_CURR_BALANCE, currentBalance);

        /*Set the Current Balance to the view*/
        if (currentBalance.equals("")) {
            // An empty balance is shown as $0.00 without going through formatPrice.
            walletBalance.setText("$" + "0.00");
        } else {
            // A balance that is set is formatted by HelperMethods before it is shown, for example
            // from the raw Prepaid.Balance string.
            walletBalance.setText("$" + HelperMethods.formatPrice(currentBalance));
        }


        /*Init views for the pass plan*/
        bar_code_view = (CardView) view.findViewById(R.id.bar_code_view);
        // The bar code card, both plan layouts, the border and the disclaimer all start hidden.
        // Only the plan responses, or the local plan fallback, make them visible.
        bar_code_view.setVisibility(View.GONE);
        viewForPassPlan = (RelativeLayout) view.findViewById(R.id.view_for_pass_plan);
        viewForPassPlan.setVisibility(View.GONE);
        wash_credits_value = (TextView) view.findViewById(R.id.wash_credits_value);
        plan_exp_date = (TextView) view.findViewById(R.id.plan_exp_date);
        you_have_washed = (TextView) view.findViewById(R.id.you_have_washed);
        washes_untill = (TextView) view.findViewById(R.id.washes_untill);

        /*Init view for the club plan*/
        viewForClubPlan = (RelativeLayout) view.findViewById(R.id.view_for_club_plan);
        viewForClubPlan.setVisibility(View.GONE);
        wash_remaining_layout = (RelativeLayout) view.findViewById(R.id.wash_remaining_layout);
        border_for_view_one = (RelativeLayout) view.findViewById(R.id.border_for_view_one);
        border_for_view_one.setVisibility(View.GONE);
        instructions_text_for_bar_code = (TextView) view.findViewById(R.id.instructions_text_for_bar_code);

        // The disclaimer WebView is found in the activity's layout, not in this fragment's view,
        // so the host layout must contain disclaimerWashCredit. Its HTML comes from a string
        // resource with no base URL.
        disclaimerWashCredit = (WebView) getActivity().findViewById(R.id.disclaimerWashCredit);
        disclaimerWashCredit.setBackgroundColor(getActivity().getResources().getColor(R.color.background_color));
        disclaimerWashCredit.loadDataWithBaseURL(null, getString(R.string.disclaimer_text_wash_credit), "text/html", "utf-8", null);
        disclaimerWashCredit.setVisibility(View.GONE);
        /*Call the API for the customer pass plan*/
        if (CheckInternet.isInternetOn(getActivity())) {
            // The pass plan request starts the plan flow. Offline, the dialog is shown and every
            // plan view stays hidden.
            callAPIForGettingPassPlan();
        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }
    }
    /************************************************************Bar code implementation**************************************************************************************/
    private RelativeLayout border_for_view_one;
    private WebView disclaimerWashCredit;
    private TextView instructions_text_for_bar_code, textFreeWashLabel;
    private CardView bar_code_view;
    private RelativeLayout viewForPassPlan, viewForClubPlan, wash_remaining_layout;
    private TextView wash_credits_value, plan_exp_date, you_have_washed, washes_untill;
    /**
     * Status strings compared with PlanStatus from the pass plan response and Status from the club
     * plan response. String.equals makes each comparison exact and case-sensitive.
     */
    private String PLAN_STATUS_CURRENT = "Current", PLAN_STATUS_CC_UNPAID = "CC Unpaid", PLAN_STATUS_CC_DECLINED = "CC Declined", PLAN_STATUS_CC_EXPIRING = "CC Expiring", PLAN_STATUS_TERMINATED = "Terminated", PLAN_STATUS_DISCONTINUED = "Discontinued", PLAN_STATUS_DISCONTINUING = "Discontinuing", PLAN_STATUS_EXPIRED = "Expired";
    /**
     * Scratch values for the catalogue entry being read. After a match they hold that entry's
     * details for syncPlan, and resetValuesForSync clears them after each entry that does not
     * match.
     */
    private String itemWLMA_API = "", slotNumberWLMA_API = "", titleWLMA_API = "", descriptionWLMA_API = "", notesWLMA_API = "", amountWLMA_API = "", giftUrlWLMA_API = "", freeWashWLMA_API = "", slotNumberToMatch = "", planStatusWLMA_API = "", washCreditWLMA_API = "", planExpiryWLMA_API = "";
    /**
     * Holds PlanName from the pass or club plan response, compared with each catalogue entry's
     * Item. After a match it holds that entry's Title.
     */
    private String planNameForMatching;
    /**
     * plan_type is set to the PASS_PLAN or CLUB_PLAN key just before syncPlan stores it.
     */
    private String plan_status = "", plan_type = "";
    /**
     * Filled by callGETItemsAPI. Both WLM steps read it to price the matched slot, and it is
     * always set before them because they are only started from its response.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private ArrayList<PlanModel> listOfPassPlanFromWLM, listOfClubPlanFromWLM;
    /**
     * washCredits comes from the club plan's WashCredits and freeWashes from the matched catalogue
     * FreeWash. Both become 0 when the text is not an integer, and they drive the washes-until
     * counter.
     */
    int washCredits = 0, freeWashes = 0;

    private void callAPIForGettingPassPlan() {
        if (CheckInternet.isInternetOn(getActivity())) {
            // The URL is the site_watch_api_environment string plus /passplan/ and the customer
            // id, so an id of 42 gives the environment followed by /passplan/42.
            String end_point_url = getActivity().getResources().getString(R.string.site_watch_api_environment) + "/passplan/" + customerID;
            Call<ResponseBody> callForPassPlan = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", end_point_url, null).create(EndPointInterfaceDRB.class).getCustomerPassPlan(customerID);
            // A null call from the factory ends the method with no message and without hiding the
            // progress bar.
            if (callForPassPlan == null) {
                return;
            }
            callForPassPlan.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The wash plan tab is enabled on every response, before the status is known,
                    // and is disabled again below only for an active pass plan.
                    updateMainTabUICallBack.updateWashPlanTabButton(true);
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            try {
                                // The body must be a JSON object holding a PassPlan object with
                                // PlanStatus. A missing key throws JSONException, which hides the
                                // progress bar in the catch below.
                                JSONObject passPlanObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                /*Get the required values from the response */
                                planStatusWLMA_API = passPlanObject.getJSONObject("PassPlan").getString("PlanStatus");
                                // Current, Discontinuing and CC Expiring all count as an active
                                // pass plan, and the bar code card and pass plan view are shown.
                                // For example, PlanStatus Discontinuing takes this branch, while
                                // CC Unpaid, Terminated and Discontinued go on to the club plan
                                // request.
                                if (passPlanObject.getJSONObject("PassPlan").getString("PlanStatus").equals(PLAN_STATUS_CURRENT) || passPlanObject.getJSONObject("PassPlan").getString("PlanStatus").equals(PLAN_STATUS_DISCONTINUING) || passPlanObject.getJSONObject("PassPlan").getString("PlanStatus").equals(PLAN_STATUS_CC_EXPIRING)) {
                                    /*Show the Bar code here*/
                                    bar_code_view.setVisibility(View.VISIBLE);
                                    viewForPassPlan.setVisibility(View.VISIBLE);
                                    border_for_view_one.setVisibility(View.VISIBLE);

                                    DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
                                    /*Sync the plan to local data*/
                                    planNameForMatching = passPlanObject.getJSONObject("PassPlan").getString("PlanName");
                                    // The value under the NextRechargeDate key becomes the expiry
                                    // that syncPlan stores as plan_exp.
                                    planExpiryWLMA_API = passPlanObject.getJSONObject("PassPlan").getString(PreferenceKeys.NextRechargeDate.getKey());
                                    /*Check whether the PassPlan has "Uses"*/
                                    if (passPlanObject.getJSONObject("PassPlan").has("Uses")) {
                                        /*show the wash details*/
                                        viewForPassPlan.setVisibility(View.VISIBLE);
                                        /*Call the plan API here*/
                                        callGETItemsAPI("passplan");
                                    } else {
                                        // Without Uses no items or catalogue request follows, so
                                        // the progress bar is hidden here and the stored plan
                                        // record is not rewritten.
                                        CustomProgressBar.hideProgressBar();
                                    }
                                    // The bar code is generated in both branches. When Uses is
                                    // present, the items request keeps running in the background
                                    // while it is drawn.
                                    generateBarcode();
                                    updateMainTabUICallBack.updateWashPlanTabButton(false);

                                } else if (passPlanObject.getJSONObject("PassPlan").getString("PlanStatus").equals(PLAN_STATUS_CC_UNPAID)) {
                                    /*Call Club Plan API Here*/
                                    callAPIForGettingClubPlan();
                                } else if (passPlanObject.getJSONObject("PassPlan").getString("PlanStatus").equals(PLAN_STATUS_CC_DECLINED)) {
                                    /*Show the CC Declined message*/
                                    CustomProgressBar.hideProgressBar();
                                    // A declined card shows its message in the no-plan panel and
                                    // ends the flow, with no club plan lookup.
                                    no_plan_purchased.setText(getActivity().getResources().getString(R.string.cc_declined));
                                    relative_no_plan_purchase.setVisibility(View.VISIBLE);

                                } else if (passPlanObject.getJSONObject("PassPlan").getString("PlanStatus").equals(PLAN_STATUS_CC_EXPIRING)) {
                                    CustomProgressBar.hideProgressBar();
                                    no_plan_purchased.setText(getActivity().getResources().getString(R.string.cc_expiring));
                                    relative_no_plan_purchase.setVisibility(View.VISIBLE);

                                } else if (passPlanObject.getJSONObject("PassPlan").getString("PlanStatus").equals(PLAN_STATUS_TERMINATED)) {
                                    /*Call Club Plan API*/
                                    callAPIForGettingClubPlan();
                                } else if (passPlanObject.getJSONObject("PassPlan").getString("PlanStatus").equals(PLAN_STATUS_DISCONTINUED)) {
                                    /*Call Club Plan API*/
                                    callAPIForGettingClubPlan();
                                } else {
                                    // Any other status, such as Expired or an unknown value, only
                                    // hides the progress bar and leaves every plan view hidden.
                                    CustomProgressBar.hideProgressBar();
                                }
                            } catch (JSONException e) {
                                // A malformed body hides the progress bar and leaves the plan area
                                // as it was.
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }
                        }
                    } else {
                        /*Call Club Plan API from here*/
                        if (response.code() == 404) {
                            try {
                                // On 404 the message in the error body picks the next step.
                                // Invalid or expired tokens, and unusable or missing customers,
                                // show the server message. An already-in-use sale or terminal
                                // falls back to the stored plan, and any other message tries the
                                // club plan. Token messages are compared whole, ignoring case; the
                                // rest by case-sensitive substring.
                                JSONObject errorObject = new JSONObject(HelperMethods.responseErrorString(response));
                                String errorType = errorObject.getString("message").toString();

                                if (errorType.equalsIgnoreCase(getActivity().getResources().getString(R.string.security_token_invalid_error)) || errorType.equalsIgnoreCase(getActivity().getResources().getString(R.string.security_token_expired_error)) || errorType.contains(getActivity().getResources().getString(R.string.customer_unusable)) || errorType.contains(getActivity().getResources().getString(R.string.customer_not_found))) {
                                    CustomProgressBar.hideProgressBar();
                                    DialogConstant.showMessageFromServer(getActivity(), errorObject.getString("message").toString());
                                } else if (errorType.contains(getActivity().getResources().getString(R.string.already_in_use_error_sale)) || errorType.contains(getActivity().getResources().getString(R.string.already_in_use_error_terminal))) {
                                    /*Get plan from local*/
                                    getPlanFromLocal();
                                } else {
                                    callAPIForGettingClubPlan();
                                }
                            } catch (JSONException e) {
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }
                        } else {
                            // Any other error code hides the progress bar and lets
                            // responseNotSuccessful report the error to the user.
                            CustomProgressBar.hideProgressBar();
                            try {
                                HelperMethods.responseNotSuccessful(response, getActivity());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure hides the progress bar and shows the HTTP error dialog,
                    // with no club plan fallback.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }
    }

    private void generateBarcode() {
        // Posted to the UI thread because the method is reached from network and sync callbacks.
        // The listener is set on each new CodeGenerator before execute, so the bitmap always
        // arrives in onResult.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CodeGenerator codeGenerator = new CodeGenerator();
                codeGenerator.generateBarFor(HelperMethods.changeToShowingBarCode(customerCode));
                codeGenerator.setResultListener(HomeFragment.this);
                codeGenerator.execute();
            }
        });

    }

    @Override
    public void onResult(Bitmap result) {
        // The bitmap is set even when the image was hidden for license plate or fast pass codes,
        // so it stays invisible in that case.
        barcodeImage.setImageBitmap(result);
    }

    private void callAPIForGettingClubPlan() {
        // Unlike the pass plan request, this path hides the progress bar itself when offline,
        // because it is reached while the bar from the wallet load is still showing.
        if (!CheckInternet.isInternetOn(getActivity())) {
            CustomProgressBar.hideProgressBar();
            DialogConstant.showInternetNotWorking(getActivity());
            return;
        }

        // Same URL pattern as the pass plan, with /clubplan/ before the customer id.
        String end_point_url = getActivity().getResources().getString(R.string.site_watch_api_environment) + "/clubplan/" + customerID;
        Call<ResponseBody> callForClubPlan = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", end_point_url, null).create(EndPointInterfaceDRB.class).getCustomerClubPlan(customerID);

        // A null call ends the method with no message, as in the pass plan request.
        if (callForClubPlan == null) {
            return;
        }
        callForClubPlan.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Only a 200 success is parsed. Any other code, including other 2xx codes, goes to
                // the error branch below.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject clubPlanObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                        // Only a body holding a ClubPlan object is used. It disables the plan tab
                        // and fills the credits and expiry views from WashCredits and PlanExp.
                        if (clubPlanObject.has("ClubPlan")) {
                            updateMainTabUICallBack.updateWashPlanTabButton(false);
                            planNameForMatching = clubPlanObject.getJSONObject("ClubPlan").getString("PlanName");
                            washCreditWLMA_API = clubPlanObject.getJSONObject("ClubPlan").getString("WashCredits");
                            // From here planStatusWLMA_API holds the club plan Status instead of
                            // the pass plan status, and syncPlan stores that value.
                            planStatusWLMA_API = clubPlanObject.getJSONObject("ClubPlan").getString("Status");
                            wash_credits_value.setText(clubPlanObject.getJSONObject("ClubPlan").getString("WashCredits"));
                            String date = clubPlanObject.getJSONObject("ClubPlan").getString("PlanExp");
                            // PlanExp is reformatted by HelperMethods for display. The raw value
                            // is not kept for syncPlan, which uses planExpiryWLMA_API from the
                            // pass plan path.
                            plan_exp_date.setText(HelperMethods.getRequiredFormatHomeScreen(date));
                            disclaimerWashCredit.setVisibility(View.VISIBLE);

                            // An expired club plan removes the stored plan, shows the expired
                            // message, enables the plan tab again and ends the flow without the
                            // catalogue request.
                            if (planStatusWLMA_API.equals(PLAN_STATUS_EXPIRED)) {
                                /*Remove the plan data from local*/
                                HelperMethods.removePlanFromDataSet();
                               /*Club plan expired*/
                                no_plan_purchased.setText(getActivity().getResources().getString(R.string.club_plan_expired));
                                relative_no_plan_purchase.setVisibility(View.VISIBLE);
                                updateMainTabUICallBack.updateWashPlanTabButton(true);
                                CustomProgressBar.hideProgressBar();
                            } else {
                                /*sync the plan detail here locally*/
                                /*This is just for showing the club plan UI state*/
                                try {
                                    // A WashCredits value that is not an integer gives 0 credits;
                                    // for example "5.0" or an empty string both become 0.
                                    washCredits = Integer.parseInt(clubPlanObject.getJSONObject("ClubPlan").getString("WashCredits"));
                                } catch (Exception e) {
                                    washCredits = 0;
                                }
                                // The label shows the raw WashCredits text, while the parsed value
                                // drives the free wash counter.
                                you_have_washed.setText(clubPlanObject.getJSONObject("ClubPlan").getString("WashCredits"));
                                // Active club plans continue to the items list and then the club
                                // plan catalogue, which shows the bar code.
                                callGETItemsAPI("clubplan");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On 404 the message depends on the status last saved in planStatusWLMA_API,
                    // which is the pass plan status when this request follows a pass plan
                    // response. CC Unpaid, Terminated and Discontinued each have their own text,
                    // anything else says there is no plan, and every case first removes the stored
                    // plan.
                    if (response.code() == 404) {
                        if (planStatusWLMA_API.equals(PLAN_STATUS_CC_UNPAID)) {
                           /*Remove the plan data from local*/
                            HelperMethods.removePlanFromDataSet();
                            no_plan_purchased.setText(getActivity().getResources().getString(R.string.cc_unpaid));
                            relative_no_plan_purchase.setVisibility(View.VISIBLE);
                        } else if (planStatusWLMA_API.equals(PLAN_STATUS_TERMINATED)) {
                           /*Remove the plan data from local*/
                            HelperMethods.removePlanFromDataSet();
                            no_plan_purchased.setText(getActivity().getResources().getString(R.string.plan_terminated));
                            relative_no_plan_purchase.setVisibility(View.VISIBLE);
                        } else if (planStatusWLMA_API.equals(PLAN_STATUS_DISCONTINUED)) {
                           /*Remove the plan data from local*/
                            HelperMethods.removePlanFromDataSet();
                            no_plan_purchased.setText(getActivity().getResources().getString(R.string.plan_discontinued));
                            relative_no_plan_purchase.setVisibility(View.VISIBLE);
                        } else {
                           /*Remove the plan data from local*/
                            HelperMethods.removePlanFromDataSet();
                            no_plan_purchased.setText(getActivity().getResources().getString(R.string.you_dont_have_a_plan));
                            relative_no_plan_purchase.setVisibility(View.VISIBLE);
                        }
                    } else {
                        try {
                            HelperMethods.responseNotSuccessful(response, getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The progress bar is hidden here for every non-200 outcome, after the message
                    // or error dialog has been set up.
                    CustomProgressBar.hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure shows the HTTP error dialog, and the plan area stays hidden.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }

    @Override
    public void getDataSetAndRecord(Dataset dataSet, final List<Record> records) {
        // DataSynchronization may call back off the UI thread, so the work is posted to it.
        // Non-empty synced records replace the wallet list, while an empty list keeps the one read
        // in getWalletFromLocal and goes straight on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /*Sync the records or get from the local*/
                if (records.size() > 0) {
                    getWalletFromRemote(records);
                } else {
                   /*Get the plan details here*/
                    getDataAfterSync();
                }
            }
        });
    }

    @Override
    public void failure(DataStorageException dse) {
        // A failed wallet sync only hides the progress bar.
        CustomProgressBar.hideProgressBar();
    }

    /**
     * The function is to get the wallet details from the synced records.
     */
    private void getWalletFromRemote(List<Record> records) {
        // The synced records are parsed the same way as the local ones, skipping deleted records,
        // and the list is replaced before getDataAfterSync runs. A parse error is only logged, and
        // getDataAfterSync is not reached.
        try {
            /*Get From remote Here*/
            salesListForWallet = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                final Record r = records.get(i);
                if (r.isDeleted() == false) {
                    JSONObject jsonBeanData = new JSONObject(r.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonBeanData);
                    SalesBean tempSalesBean = jsonToSalesBean.convertJsonToSalesBean();
                    salesListForWallet.add(tempSalesBean);
                }
            }
            getDataAfterSync();

        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * The function is get the data after everything
     */
    public void getDataAfterSync() {
        // With at least one wallet record, the first record's sale_price becomes the balance and
        // its prepaid code is used to fetch a fresh one. With none, the views are bound at once
        // and the balance shows as $0.00.
        if (salesListForWallet.size() > 0) {
            currentBalance = salesListForWallet.get(0).getSale_price();
            prepaidCode = salesListForWallet.get(0).getPrepaid_code();
            callGetWalletBalance();
        } else {
            /*Add the views here*/
            initViews();
        }
    }

    /**
     * The function is call the API for getting the wallet balance
     */
    private void callGetWalletBalance() {
        // A null or empty prepaid code skips the balance call, and the views are bound with the
        // stored balance. So are they when the balance call fails.
        if (prepaidCode != null && !prepaidCode.isEmpty()) {
            if (CheckInternet.isInternetOn(getActivity())) {
                String end_point_url;
                try {
                    // The prepaid code is first changed by encodeCustomerCode and then URL-encoded
                    // as UTF-8, so spaces or slashes cannot break the path; a value A B/C would be
                    // sent as A+B%2FC.
                    end_point_url = getActivity().getResources().getString(R.string.site_watch_api_environment) + "/prepaid/balance/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(prepaidCode), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    CustomProgressBar.hideProgressBar();
                    return;
                }
                /*Call the API for the wallet balance*/
                Call<ResponseBody> callForWalletBalance = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", end_point_url, null).create(EndPointInterfaceDRB.class).getWalletBalance(prepaidCode);
                // The raw prepaid code is also passed to the endpoint method, while the factory
                // receives the encoded URL.
                callForWalletBalance.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        if (response.isSuccessful()) {
                            if (response.code() == 200) {
                                JSONObject prepaidObject = null;
                                try {
                                    // A body that is not a JSON object is only logged, and the
                                    // method returns early.
                                    prepaidObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                try {
                                    // The new balance is read from Prepaid.Balance. The raw string
                                    // becomes currentBalance, and initViews formats it for
                                    // display.
                                    if (prepaidObject.has("Prepaid")) {
                                        JSONObject balanceObject = prepaidObject.getJSONObject("Prepaid");
                                        if (balanceObject.has("Balance")) {
                                            String balance = balanceObject.getString("Balance");
                                            String formattedPrice = HelperMethods.formatPrice(balanceObject.getString("Balance"));
                                            // The wallet dataset is reopened, and the record whose
                                            // key equals the first wallet entry's sales id gets
                                            // its sale_price replaced. For example, a stored
                                            // sale_price of 10.00 with Balance 7.50 is saved as
                                            // 7.50, so the next local load starts from the fresh
                                            // value.
                                            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey());
                                            List<Record> records = dataset.getAllRecords();
                                            currentBalance = balanceObject.getString("Balance");
                                            for (int i = 0; i < records.size(); i++) {
                                                Record record = records.get(i);
                                                if (record.getKey().equals(salesListForWallet.get(0).getSales_id())) {
                                                    JSONObject oldProductObject = new JSONObject(record.getValue());
                                                    oldProductObject.put("sale_price", balanceObject.getString("Balance"));
                                                    dataset.put(salesListForWallet.get(0).getSales_id(), oldProductObject.toString());
                                                    // The sync result is not used. Returning false from
                                                    // onConflict and onDatasetsMerged stops the sync in
                                                    // those cases, and returning true from
                                                    // onDatasetDeleted lets the local copy be dropped.
                                                    dataset.synchronize(new Dataset.SyncCallback() {
                                                        @Override
                                                        public void onSuccess(Dataset dataset, List<Record> list) {

                                                        }

                                                        @Override
                                                        public boolean onConflict(Dataset dataset, List<SyncConflict> list) {
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onDatasetDeleted(Dataset dataset, String s) {
                                                            return true;
                                                        }

                                                        @Override
                                                        public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                                                            return false;
                                                        }

                                                        @Override
                                                        public void onFailure(DataStorageException e) {

                                                        }
                                                    });
                                                    // Only the first record with that key is updated,
                                                    // and the loop stops there.
                                                    break;
                                                }
                                            }
                                            /*Add the views here*/
                                            initViews();
                                        }
                                    } else {
                                        // A body without Prepaid only hides the progress bar.
                                        CustomProgressBar.hideProgressBar();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        } else {
                            /*Handle the error cases here*/
                            CustomProgressBar.hideProgressBar();
                            try {
                                HelperMethods.responseNotSuccessful(response, getActivity());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // After an error response the views are still bound, using the balance
                            // taken from the first local record.
                            initViews();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        CustomProgressBar.hideProgressBar();
                        DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
                        // A network failure also binds the views with the local balance, after the
                        // error dialog.
                        initViews();
                    }
                });
            } else {
                // Offline, the progress bar is hidden and the no-internet dialog is shown.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showInternetNotWorking(getActivity());
            }
        } else {
            CustomProgressBar.hideProgressBar();
            Log.e("DRB", "Prepaid code is not available");
            initViews();
        }
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.my_wallet) {
                // Opening the wallet screen needs a connection. Offline, only the no-internet
                // dialog is shown, and taps on any other view id are ignored.
                if (CheckInternet.isInternetOn(getActivity())) {
                    Intent walletIntent = new Intent(getActivity(), MyWallet.class);
                    startActivity(walletIntent);
                } else {
                    DialogConstant.showInternetNotWorking(getActivity());
                }
            }
        }
    };

    /**
     * The function is to call the items API.
     */
    private void callGETItemsAPI(String whichPlan) {
        /*From here the plan API is called*/
        String end_point_url = getActivity().getResources().getString(R.string.site_watch_api_environment) + "/items";
        // The items list comes from the environment URL plus /items, with no customer id.
        Call<ResponseBody> callForGetItems = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", end_point_url, null).create(EndPointInterfaceDRB.class).getItems();

        callForGetItems.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            // The list is replaced on every call and left empty when the body has
                            // no Items array. Each entry's Amount, ItemName, ItemType and
                            // SlotNumber are kept as strings, and a missing key throws
                            // JSONException.
                            listOfItemsFromDRB = new ArrayList<>();
                            if (jsonObject.has("Items")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("Items");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ItemModel item = new ItemModel();
                                    item.setAmount(jsonArray.getJSONObject(i).getString("Amount"));
                                    item.setItemName(jsonArray.getJSONObject(i).getString("ItemName"));
                                    item.setItemType(jsonArray.getJSONObject(i).getString("ItemType"));
                                    item.setSlotNumber(jsonArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(item);
                                }
                            }
                            // whichPlan picks the catalogue to load next. Any value other than
                            // passplan or clubplan ends the chain here with the progress bar still
                            // showing.
                            if (whichPlan.equals("passplan")) {
                                callGETWLMPassPlans();
                            } else if (whichPlan.equals("clubplan")) {
                                callGETWLMClubPlans();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (!response.isSuccessful()) {
                        // Error responses hide the progress bar and report the error, and no
                        // catalogue is loaded.
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
     * The function is to call the WLM API for getting the pass plans.
     */
    private void callGETWLMPassPlans() {
        listOfPassPlanFromWLM = new ArrayList<>();
        String endPoint = "passplans";
        // The pass plan catalogue is requested from the WLM service by the organisation code in
        // resources and the passplans item id. The list is replaced on each call.
        Call<ResponseBody> callForGEtPlans = APIFactoryWLM.getRetrofitClientWLM(getActivity()).create(EndPointInterfaceWLM.class).getConfigurableItemById(getActivity().getResources().getString(R.string.api_organisation_code), endPoint);
        callForGEtPlans.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            listOfPassPlanFromWLM.clear();
                            JSONArray jsonArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String jsonArrayString = jsonArray.toString();
                            if (!jsonArrayString.equals("null") && !jsonArrayString.equals("")) {
                                JSONArray finalArray = new JSONArray(jsonArrayString);
                                for (int i = 0; i < finalArray.length(); i++) {
                                    // Each entry's fields are copied into the shared scratch
                                    // fields before its PlanModel is built. The amount starts as 0
                                    // and is priced from the items list only after the loop.
                                    itemWLMA_API = finalArray.getJSONObject(i).getString("Item");
                                    slotNumberWLMA_API = finalArray.getJSONObject(i).getString("SlotNumber");
                                    titleWLMA_API = finalArray.getJSONObject(i).getString("Title");
                                    descriptionWLMA_API = finalArray.getJSONObject(i).getString("Description");
                                    notesWLMA_API = finalArray.getJSONObject(i).getString("Notes");
                                    amountWLMA_API = "0";
                                    giftUrlWLMA_API = finalArray.getJSONObject(i).getString("GiftPassURL");
                                    freeWashWLMA_API = finalArray.getJSONObject(i).getString("FreeWash");
                                    PlanModel plan = new PlanModel(itemWLMA_API, slotNumberWLMA_API, titleWLMA_API, descriptionWLMA_API, notesWLMA_API, amountWLMA_API, giftUrlWLMA_API, false, freeWashWLMA_API);
                                    listOfPassPlanFromWLM.add(plan);
                                    /*Match the plan Here*/
                                    if (planNameForMatching.equals(itemWLMA_API)) {
                                        /*Keep the plan details for the local sync*/
                                        planNameForMatching = titleWLMA_API;
                                        // The matched slot number links the catalogue entry to the
                                        // DRB item priced below. With a stored PlanName of P1 and
                                        // entries P0 then P1, both are added to the list, P0's
                                        // values are reset, and the loop stops at P1 with its
                                        // Title and slot kept.
                                        slotNumberToMatch = slotNumberWLMA_API;
                                        // planNameForMatching now holds the Title rather than the
                                        // Item. A later match in the same view would compare Items
                                        // against this title.
                                        break;
                                    } else {
                                        /*Reset the values when the plan does not match*/
                                        resetValuesForSync();
                                    }
                                }

                                // The first DRB item whose SlotNumber equals the matched slot
                                // supplies the plan price. Slot 7 with items at slots 3 and 7
                                // takes the second item's Amount, and with no such item the price
                                // stays 0 from the matched entry.
                                for (int i = 0; i < listOfItemsFromDRB.size(); i++) {
                                    if (listOfItemsFromDRB.get(i).getSlotNumber().equals(slotNumberToMatch)) {
                                        /*Take the amount of the item with this slot number*/
                                        amountWLMA_API = listOfItemsFromDRB.get(i).getAmount();
                                        break;
                                    }
                                }

                                // A CC Expiring plan is still shown as active, but a validation
                                // dialog warns the user.
                                if (planStatusWLMA_API.equals(PLAN_STATUS_CC_EXPIRING)) {
                                    DialogConstant.showValidationMessage(getActivity(), getActivity().getResources().getString((R.string.cc_expiring)));
                                }
                                /*This is for showing the pass plan here*/
                                plan_type = IntentKeys.PASS_PLAN.getKey();

                                /*Show the corresponding bar code text here*/
                                if (!customerCode.startsWith("W-")) {
                                    // Pass plans choose the instruction text by code prefix. Codes
                                    // not starting with W- get the permanent text; the rest get
                                    // the temporary text, and the view is made visible.
                                    instructions_text_for_bar_code.setText(getActivity().getResources().getString(R.string.bar_code_instructions_text_plan_for_permanent));
                                } else {
                                    instructions_text_for_bar_code.setVisibility(View.VISIBLE);
                                    instructions_text_for_bar_code.setText(getActivity().getResources().getString(R.string.bar_code_instructions_text_plan_for_temporary));
                                }
                                 /*Sync the Plan here*/
                                syncPlan();
                            }
                            // The progress bar is hidden once the catalogue has been handled,
                            // whether or not the array check let the plan be stored.
                            CustomProgressBar.hideProgressBar();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
     * The function is to reset the values for local sync
     */
    private void resetValuesForSync() {
        // Clears the scratch values, the matched slot and the club wash credit text.
        // planNameForMatching, planExpiryWLMA_API and planStatusWLMA_API are kept, so later
        // entries can still be matched and the plan stored. With no match at all, the last reset
        // leaves every value empty and syncPlan writes them as such.
        itemWLMA_API = "";
        slotNumberWLMA_API = "";
        titleWLMA_API = "";
        descriptionWLMA_API = "";
        notesWLMA_API = "";
        amountWLMA_API = "";
        giftUrlWLMA_API = "";
        freeWashWLMA_API = "";
        slotNumberToMatch = "";
        washCreditWLMA_API = "";
    }

    /**
     * The function is for syncing the plan
     */
    private void syncPlan() {
        try {
            // Replaces the whole customer plan dataset with one record under the key plan. Every
            // existing key is removed first, then the new JSON is put and synced.
            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            final List<Record> allRecords = dataset.getAllRecords();
            for (int i = 0; i < allRecords.size(); i++) {
                final String key = allRecords.get(i).getKey();
                dataset.remove(key);
            }
            /*Create the json string here*/
            JSONObject jsonObject = new JSONObject();
            // The name, description, slot and price come from the matched catalogue entry.
            // wash_credit, sales_id and prepaid_code have no source here and are written as empty
            // strings.
            jsonObject.put("plan_name", titleWLMA_API);
            jsonObject.put("plan_description", descriptionWLMA_API);
            jsonObject.put("plan_exp", planExpiryWLMA_API);
            jsonObject.put("wash_credit", "");
            jsonObject.put("sales_id", "");
            jsonObject.put("prepaid_code", "");
            jsonObject.put("customer_id", customerID);
            jsonObject.put("customer_code", customerCode);
            jsonObject.put("customer_last_name", customerLastName);
            jsonObject.put("plan_type", plan_type);
            jsonObject.put("sale_type", "plan");
            // plan_status holds the pass plan status or the club plan Status, depending on which
            // path last set it.
            jsonObject.put("plan_status", planStatusWLMA_API);
            // sale_price is the matched DRB item's Amount, 0 when no item matched the slot, or
            // empty when no catalogue entry matched.
            jsonObject.put("sale_price", amountWLMA_API);
            jsonObject.put("slot_number", slotNumberToMatch);

            dataset.put("plan", jsonObject.toString());
            // On conflict the local records win. Each conflict is resolved with the local copy on
            // the UI thread, and true is returned so the sync continues. A deleted remote dataset
            // or a merge stops the sync, and a failure only hides the progress bar.
            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset dataset, List<Record> list) {
                }

                @Override
                public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Record> resolved = new ArrayList<Record>();
                            // Resolve conflict in favor of the device.
                            for (SyncConflict conflict : conflicts) {

                                resolved.add(conflict.resolveWithLocalRecord());
                            }
                            dataset.resolve(resolved);
                        }

                    });

                    return true;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String s) {
                    return false;
                }

                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                    return false;
                }

                @Override
                public void onFailure(DataStorageException dse) {
                    CustomProgressBar.hideProgressBar();
                }
            });
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * WLMA API call
     */
    private void callGETWLMClubPlans() {

        String endPoint = "clubplans";
        // Uses the same catalogue matching and slot pricing as callGETWLMPassPlans, with the
        // clubplans item id.
        Call<ResponseBody> callForGetPlans = APIFactoryWLM.getRetrofitClientWLM(getActivity()).create(EndPointInterfaceWLM.class).getConfigurableItemById(getActivity().getResources().getString(R.string.api_organisation_code), endPoint);
        callForGetPlans.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // The list is created fresh on each call, so entries from an earlier
                            // response are not kept.
                            listOfClubPlanFromWLM = new ArrayList<>();
                            JSONArray jsonArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String jsonArrayString = jsonArray.toString();
                            if (!jsonArrayString.equals("null") && !jsonArrayString.equals("")) {
                                JSONArray finalArray = new JSONArray(jsonArrayString);
                                for (int i = 0; i < finalArray.length(); i++) {
                                    itemWLMA_API = finalArray.getJSONObject(i).getString("Item");
                                    slotNumberWLMA_API = finalArray.getJSONObject(i).getString("SlotNumber");
                                    titleWLMA_API = finalArray.getJSONObject(i).getString("Title");
                                    descriptionWLMA_API = finalArray.getJSONObject(i).getString("Description");
                                    notesWLMA_API = finalArray.getJSONObject(i).getString("Notes");
                                    amountWLMA_API = "0";
                                    giftUrlWLMA_API = finalArray.getJSONObject(i).getString("GiftPassURL");
                                    freeWashWLMA_API = finalArray.getJSONObject(i).getString("FreeWash");
                                    PlanModel plan = new PlanModel(itemWLMA_API, slotNumberWLMA_API, titleWLMA_API, descriptionWLMA_API, notesWLMA_API, amountWLMA_API, giftUrlWLMA_API, false, freeWashWLMA_API);
                                    listOfClubPlanFromWLM.add(plan);
                                    /*Match the plan Here*/
                                    if (planNameForMatching.equals(itemWLMA_API)) {
                                        /*Keep the plan details for the local sync*/
                                        planNameForMatching = titleWLMA_API;
                                        slotNumberToMatch = slotNumberWLMA_API;
                                        break;
                                    } else {
                                        /*Reset the values when the plan does not match*/
                                        resetValuesForSync();
                                    }
                                }

                                for (int i = 0; i < listOfItemsFromDRB.size(); i++) {
                                    if (listOfItemsFromDRB.get(i).getSlotNumber().equals(slotNumberToMatch)) {
                                        /*Take the amount of the item with this slot number*/
                                        amountWLMA_API = listOfItemsFromDRB.get(i).getAmount();
                                        break;
                                    }
                                }

                          /*This is for showing the club plan here*/
                                plan_type = IntentKeys.CLUB_PLAN.getKey();

                                // Club plans choose the instruction text from the stored creation
                                // type; pass plans use the code prefix instead.
                                if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
                                    instructions_text_for_bar_code.setText(getActivity().getResources().getString(R.string.bar_code_instructions_text_plan_for_permanent));
                                } else {
                                    instructions_text_for_bar_code.setVisibility(View.VISIBLE);
                                    instructions_text_for_bar_code.setText(getActivity().getResources().getString(R.string.bar_code_instructions_text_plan_for_temporary));
                                }
                      /*Sync the Plan here*/
                                syncPlan();
                            }

                            /*Now in the WLMA Api get the FreeWash*/
                            try {
                                // FreeWash is taken from the last entry read, which is the matched
                                // plan when one matched. The empty value left by a reset, or any
                                // text that is not an integer, gives 0.
                                freeWashes = Integer.parseInt(freeWashWLMA_API);
                            } catch (Exception e) {
                                freeWashes = 0;
                            }

                            // Zero free washes leaves the washes-until counter hidden.
                            if (freeWashes != 0) {
                                // With FreeWash 10, nine or more credits show the next-free-wash
                                // label and hide the count.
                                if (washCredits >= (freeWashes - 1)) {
                                    /*This is the condition ((washCredit == freewashIndex - 1) || washCredit > freeWashIndex - 1)
                                     */
                                    wash_remaining_layout.setVisibility(View.VISIBLE);

                                    textFreeWashLabel.setText(getResources().getString(R.string.next_free_wash));
                                    washes_untill.setVisibility(View.GONE);

                                } else {
                                    if (freeWashes != washCredits) {
                                        wash_remaining_layout.setVisibility(View.VISIBLE);
                                        // With FreeWash 5 and 2 credits, this gives (5 - 2) - 1 =
                                        // 2 washes until the free one.
                                        int washesUntill = (freeWashes - washCredits) - 1;
                                        washes_untill.setText(String.valueOf(washesUntill));
                                    }
                                }
                            }
                            // The bar code card and club plan view are shown even when no
                            // catalogue entry matched; only a JSON error skips them.
                            generateBarcode();
                            bar_code_view.setVisibility(View.VISIBLE);
                            viewForClubPlan.setVisibility(View.VISIBLE);
                            border_for_view_one.setVisibility(View.VISIBLE);
                            CustomProgressBar.hideProgressBar();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
     * Gets the plan stored locally, syncs it and shows the bar code or the no plan screen.
     */
    private void getPlanFromLocal() {
        try {
            // The stored customer plan records are read into localSales before syncing, so this
            // list is still available if the sync returns nothing or fails.
            final ArrayList<SalesBean> localSales = new ArrayList<>();

            // Get plan from local
            final Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            final List<Record> allRecords = dataset.getAllRecords();
            for (int i = 0; i < allRecords.size(); i++) {
                final Record r = allRecords.get(i);
                if (r.isDeleted() == false) {
                    JSONObject productObject = new JSONObject(r.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(productObject);
                    SalesBean salesBean = jsonToSalesBean.convertJsonToSalesBean();
                    localSales.add(salesBean);
                }
            }

            // Synchronization of data set.
            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset dataset, List<Record> newRecords) {
                    // Records changed by the sync replace the local list. An empty result means
                    // the local list decides between the bar code and the no-plan panel.
                    if (newRecords.size() > 0) {
                        /*Get the plan from remote*/
                        getPlanFromRemote(newRecords);
                    } else {
                        CustomProgressBar.hideProgressBar();
                        /*Show no plan here*/
                        showPlanOrNoPlan(localSales);
                    }
                }

                @Override
                public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                    // Returning false stops the sync on a conflict, and onFailure then falls back
                    // to the local list.
                    return false;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                    // Returning true lets the local copy be removed when the remote dataset was
                    // deleted.
                    return true;
                }

                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                    return false;
                }

                // A failed sync shows the plan from the local list read above, as an empty sync
                // result does.
                @Override
                public void onFailure(DataStorageException dse) {
                    CustomProgressBar.hideProgressBar();
                    showPlanOrNoPlan(localSales);
                }
            });
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    private void getPlanFromRemote(List<Record> plans) {
        // The synced plan records are parsed the same way as in getPlanFromLocal, skipping deleted
        // records. If every record was deleted, the list is empty and the no-plan panel is shown.
        try {
            /*Get From remote Here*/
            ArrayList<SalesBean> salesListForPlan = new ArrayList<>();
            // This local list, not the field of the same name, is what gets passed to showPlanOrNoPlan.
            for (int i = 0; i < plans.size(); i++) {
                final Record r = plans.get(i);
                if (r.isDeleted() == false) {
                    JSONObject jsonBeanData = new JSONObject(r.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonBeanData);
                    SalesBean tempSalesBean = jsonToSalesBean.convertJsonToSalesBean();
                    salesListForPlan.add(tempSalesBean);
                }
            }

            // The progress bar is hidden before the plan or no-plan view is chosen. A parse error
            // is only logged, and neither view is shown.
            CustomProgressBar.hideProgressBar();
            showPlanOrNoPlan(salesListForPlan);
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Implemented by the host activity. The flag passed to updateWashPlanTabButton enables or
     * disables the wash plan tab button.
     */
    public interface UpdateMainTabUI {
        void updateWashPlanTabButton(boolean enabled);
    }

    public void showPlanOrNoPlan(final ArrayList<SalesBean> salesBeanArrayList) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-empty list shows the bar code. Only an empty list
                // clears the local plan and shows the no-plan message. Posted to the UI thread
                // because callers include sync callbacks.
                if (salesBeanArrayList.size() > 0) {
                    /*show the Bar code view*/
                    bar_code_view.setVisibility(View.VISIBLE);
                    border_for_view_one.setVisibility(View.VISIBLE);
                    // The local plan path shows only the bar code card and its instructions, not
                    // the pass or club plan details, because no plan response is available here.
                    generateBarcode();

                    /*Show the corresponding bar code text here*/
                    if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
                        instructions_text_for_bar_code.setText(getActivity().getResources().getString(R.string.bar_code_instructions_text_plan_for_permanent));
                    } else {
                        instructions_text_for_bar_code.setVisibility(View.VISIBLE);
                        instructions_text_for_bar_code.setText(getActivity().getResources().getString(R.string.bar_code_instructions_text_plan_for_temporary));
                    }
                } else {
                    /*Remove the plan data from local*/
                    HelperMethods.removePlanFromDataSet();
                    // The no-plan message is set after the stored plan has been removed.
                    no_plan_purchased.setText(getActivity().getResources().getString(R.string.you_dont_have_a_plan));
                    relative_no_plan_purchase.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
