/*
 * Shows the customer's wallet: a balance and a barcode for its prepaid code. On creation, records
 * of the WALLET Cognito Sync dataset are read from the device, each non-deleted record is parsed
 * into a SalesBean, and a DataSynchronization is created with this activity as its RefreshPage
 * listener. When the sync answers, updated records replace the list; when there are none, or the
 * sync fails, the device records are kept. In both cases showTheUIAfterSycFinished calls
 * initViews. The views are built from the first SalesBean only, and the barcode bitmap arrives
 * later through onResult from CodeGenerator.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.HelperMethods;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWallet extends AppCompatActivity implements CodeGenerator.ResultListener, DataSynchronization.RefreshPage {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView headerTitle;
    private TextView barCodeNumber, walletBalance;
    private WebView myWalletDisclaimer;
    private TextView myWalletText, buttonAddFunds;
    private RelativeLayout barCodeLayout, forUsingFundBarCodeLayout;
    /**
     * Both are taken from the first SalesBean in initViews and set to empty when the list is
     * empty.
     */
    private String currentBalance = "";
    private String prepaidCode = "";
    private ImageView barcodeImage;
    private ScrollView scrollView;
    /**
     * The parsed balance decides whether the funds text and the using-funds barcode layout are
     * shown.
     */
    private double walletBalanceDouble;


    private static Integer WALLET_RESULT_CODE = 302;


    // Cognito related variable
    private Dataset dataset;

    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";

    @Override
    protected void attachBaseContext(Context base) {
        // ViewPump wraps the base context so it can intercept view inflation for this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views are not set up here; initViews waits until the sync callbacks call
        // showTheUIAfterSycFinished.
        setContentView(R.layout.activity_my_wallet);
        getCustomerPreference();
        getWalletBalanceFromLocalDB();
    }

    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    private void getWalletBalanceFromLocalDB() {

        try {
            // This bar is hidden again by getDataSetAndRecord or failure, whichever the sync ends
            // with.
            CustomProgressBar.showProgressBar(MyWallet.this, false);
            // Set before reading, so initViews finds a list even when the dataset has no records.
            salesList = new ArrayList<>();

            // Opens the dataset named by DRBDataSet.WALLET.getKey(), creating it if it does not
            // exist.
            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey());

            List<Record> allRecords = dataset.getAllRecords();
            // Deleted records are skipped. Each remaining value is parsed as JSON into a
            // SalesBean. A bad record is logged and skipped, so the sync below still starts.
            for (int index = 0; index < allRecords.size(); index++) {
                Record record = allRecords.get(index);
                if (!record.isDeleted()) {
                    try {
                        String recordValue = record.getValue();
                        JSONObject jsonObject = new JSONObject(recordValue);
                        JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                        SalesBean salesBean = jsonToSalesBean.convertJsonToSalesBean();
                        salesList.add(salesBean);
                    } catch (JSONException exception) {
                        Log.e("DRB", exception.toString());
                    }
                }
            }
            // The activity passes itself and the opened dataset; results come back through
            // getDataSetAndRecord or failure, which this class implements from RefreshPage.
            DataSynchronization dataSynchronization = new DataSynchronization(this, dataset);
        } catch (Exception exception) {
            Log.e("DRB", exception.toString());
        }
    }

    /**
     * Holds the parsed wallet records; initViews reads only the entry at index 0.
     */
    private List<SalesBean> salesList = null;

    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> updatedRecords) {
        // runOnUiThread moves the view work onto the main thread, whichever thread delivers this
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomProgressBar.hideProgressBar();
                } catch (Exception exception) {
                    Log.e("DRB", exception.toString());
                }
                // For example, if the sync returns no updated records, the list read from the
                // device is used unchanged.
                if (updatedRecords.size() > 0) {
                    loadUpdatedRecordsFromAWS(updatedRecords);
                } else {
                    showTheUIAfterSycFinished();
                }
            }
        });
    }

    @Override
    public void failure(DataStorageException dse) {
        // An error while hiding the bar is logged so that the screen is still built below.
        try {
            CustomProgressBar.hideProgressBar();
        } catch (Exception exception) {
            Log.e("DRB", exception.toString());
        }
        // Without a sync the views are built from the records read from the device.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTheUIAfterSycFinished();
            }
        });
    }

    private void loadUpdatedRecordsFromAWS(List<Record> updatedRecords) {
        try {
            // A new list replaces the device records, so only updated records count. If there were
            // three local records and one updated record comes back, the list holds just that one;
            // if every updated record is deleted, the list is empty and the balance shows $0.00.
            salesList = new ArrayList<>();
            for (int index = 0; index < updatedRecords.size(); index++) {
                Record record = updatedRecords.get(index);
                if (!record.isDeleted()) {
                    try {
                        String recordValue = record.getValue();
                        JSONObject jsonObject = new JSONObject(recordValue);
                        JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                        SalesBean salesBean = jsonToSalesBean.convertJsonToSalesBean();
                        salesList.add(salesBean);
                    } catch (JSONException exception) {
                        Log.e("DRB", exception.toString());
                    }
                }
            }
            // Runs even when no record could be parsed, leaving an empty list.
            showTheUIAfterSycFinished();
        } catch (Exception exception) {
            Log.e("DRB", exception.toString());
        }

    }


    private void initViews() {

        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        myWalletText = findViewById(R.id.my_wallet_text);

        scrollView = findViewById(R.id.scroll_view);

        barCodeLayout = findViewById(R.id.bar_code_layout);
        // The barcode area is set to 30% of the screen height, using integer math with the
        // multiplication done first: 2000 gives 600, and 1999 gives 59970 / 100 = 599.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, HelperMethods.calculateHeightOfScreen(this) * 30 / 100);
        barCodeLayout.setLayoutParams(params);

        buttonAddFunds = findViewById(R.id.button_add_funds);
        buttonAddFunds.setOnClickListener(listenersForTheScreen);

        forUsingFundBarCodeLayout = findViewById(R.id.for_using_fund_bar_code_layout);

        myWalletDisclaimer = findViewById(R.id.my_wallet_disclaimer);
        myWalletDisclaimer.setBackgroundColor(getResources().getColor(R.color.background_color));
        // The disclaimer HTML comes from a string resource and is loaded with a null base URL in
        // the given MIME type and encoding.
        myWalletDisclaimer.loadDataWithBaseURL(null, getString(R.string.disclaimer_text_use_funds), "text/html", "utf-8", null);

        barcodeImage = findViewById(R.id.barcode_image);

        barCodeNumber = findViewById(R.id.bar_code_number);

        // Only the first SalesBean supplies the balance and prepaid code; its position depends on
        // the order of the record list that was parsed.
        if(salesList.size() > 0){
            currentBalance = salesList.get(0).getSale_price();
            prepaidCode = salesList.get(0).getPrepaid_code();
        }else{
            prepaidCode = "";
            currentBalance = "";
        }

        // Always overwrites the stored balance, storing an empty string when there is no record.
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_CURR_BALANCE,currentBalance);
        CodeGenerator code = new CodeGenerator();
        // The bar text falls back to the blank_hyphen resource when there is no prepaid code; in
        // that case generateBarFor is not called before execute.
        if (!prepaidCode.equals("")) {
            code.generateBarFor(HelperMethods.showingVacuumWalletBarCode(prepaidCode));
            barCodeNumber.setText(prepaidCode);
        }else {
            barCodeNumber.setText(getResources().getString(R.string.blank_hyphen));
        }
        // The listener is set before execute, so onResult receives the generated bitmap.
        code.setResultListener(this);
        code.execute();
        walletBalance = findViewById(R.id.wallet_balance);
        // An empty balance shows "$0.00". Otherwise, currentBalance must be numeric text, because
        // Double.parseDouble throws for anything else.
        if (currentBalance.equals("")) {
            walletBalance.setText(String.format("%s%s", "$", "0.00"));
            walletBalanceDouble = 0.00;
        } else {
            walletBalance.setText(String.format("%s%s", "$", HelperMethods.formatPrice(currentBalance)));
            walletBalanceDouble = Double.parseDouble(currentBalance);
        }
        // A balance such as "12.50" parses to 12.5, which shows the funds text and the using-funds
        // layout and scrolls to the top; "0" hides the text and leaves that layout at its layout
        // default.
        if (walletBalanceDouble <= 0.00) {
            myWalletText.setVisibility(View.GONE);
        } else {
            myWalletText.setVisibility(View.VISIBLE);
            forUsingFundBarCodeLayout.setVisibility(View.VISIBLE);
            scrollUpFilter();
        }

    }


    /**
     * Back and home both go to the menu screen rather than finishing this activity.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    ActivityUtils.getInstance().moveToMenuScreen(MyWallet.this);
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(MyWallet.this);
                    break;
                case R.id.button_add_funds:
                    try {
                        // AddFunds is started without a result, and nothing in this activity
                        // reloads the balance when it returns.
                        Intent intent = new Intent(MyWallet.this, AddFunds.class);
                        startActivity(intent);
                    } catch (Exception exception) {
                        Log.e("DRB", exception.toString());
                    }
                    break;

            }

        }
    };


    @Override
    public void onBackPressed() {
        // The system back key also goes to the menu screen instead of just finishing.
        ActivityUtils.getInstance().moveToMenuScreen(MyWallet.this);
    }

    @Override
    public void onResult(Bitmap bitmap) {
        barcodeImage.setImageBitmap(bitmap);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    private void scrollUpFilter() {
        // The handler is created on the thread running initViews, which is the main thread. After
        // a 100 ms wait on a separate thread, the scroll is posted back to that thread, so the
        // main thread is never blocked by the sleep.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                    Log.e("DRB", exception.toString());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);

                    }
                });

            }
        }).start();


    }

    private void scrollDownFilter() {
        // Works like scrollUpFilter, but scrolls to the bottom of the scroll view instead.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                    Log.e("DRB", exception.toString());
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
     * The single entry that builds the views. It is called once the sync has answered or failed.
     */
    public void showTheUIAfterSycFinished() {
        // Each call looks up the views again and rebuilds the balance and barcode from the current
        // salesList.
        initViews();
    }


}
