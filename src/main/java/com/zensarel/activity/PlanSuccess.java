/*
 * Shows the outcome once a plan has been chosen: the customer's barcode and code, the plan's title
 * and description, and, for some flows, a next billing date. onCreate first loads the customer id,
 * code, last name and total from DRBPreference. initViews then builds the views, starts barcode
 * generation and, when a total is stored, pops up a charged or refunded notice. Finally
 * getValuesFromIntent adapts the layout to the COMING_FOR flow. The order matters because
 * initViews reads the preference values and getValuesFromIntent hides views that initViews must
 * already have found. Back is blocked, and the home icon and OK button both lead to the menu
 * screen.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

/**
 * This Screen once the plan has been selected successfully
 */
public class PlanSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    private String strCvv = "";


    private String strCardNumber, strMonth, strYear, strZip;
    private String strSalesId = "";
    private LinearLayout next_billing_date;
    private TextView borderForNextBillingDate;
    private RelativeLayout barCodeLayout, barCodeInstructionsLayout;
    private ImageView barcodeImage;
    private String customerCode = "", customerLastName = "", total = "", customerID = "";
    private ImageView moveToHome, moveBack;
    private TextView text_view_plan_name, text_view_description, headerTitle, barCodeNumber, instructionsText;
    private TextView nextBillingDate, okButton;
    private Toolbar toolBar;
    private String comingFor;
    private PlanModel planModel;
    private HashMap<String, String> cardDetail;

    /**
     * The home icon and OK button share one destination; the back icon also gets this listener but
     * is hidden in initViews.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(PlanSuccess.this);
                    break;
                case R.id.ok_button:
                    ActivityUtils.getInstance().moveToMenuScreen(PlanSuccess.this);
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets ViewPump's interceptors act on the views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_success);
        getCustomerPreference();
        initViews();
        getValuesFromIntent();
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {

    }

    /**
     * Reads the values initViews relies on, so it must run before initViews; total drives the
     * charge or refund notice.
     */
    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(PlanSuccess.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(PlanSuccess.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(PlanSuccess.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);

        total = DRBPreference.getInstance(PlanSuccess.this).getValue(PreferenceKeys.TOTAL);
    }

    /**
     * This function is used to get the values coming from the previous activity
     */
    public void getValuesFromIntent() {
        if (getIntent() != null) {

            // The plan title and description shown below come from this PlanModel extra.
            planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());

            // The title, description and billing row are adjusted only when COMING_FOR is present;
            // the comingFor check further down relies on one of these branches having set it.
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {

                //Plan Zero here
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                    // Both club flows hide the next billing row and its border. The three
                    // pass-style flows keep the row and fill it from the PLAN_EXPIRY extra,
                    // formatted by HelperMethods.getDateFromUtc.
                    comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                    next_billing_date.setVisibility(View.GONE);
                    borderForNextBillingDate.setVisibility(View.GONE);
                    //hiding the border for next date
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN.getKey())) {
                    comingFor = IntentKeys.CLUB_PLAN.getKey();
                    next_billing_date.setVisibility(View.GONE);
                    borderForNextBillingDate.setVisibility(View.GONE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.PASS_PLAN.getKey();
                    //  Show next Billing date now
                    nextBillingDate.setText(HelperMethods.getDateFromUtc(getIntent().getStringExtra(IntentKeys.PLAN_EXPIRY.getKey())));
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.CHANGE_MY_PASS_PLAN.getKey();
                    //  Show next Billing date now
                    nextBillingDate.setText(HelperMethods.getDateFromUtc(getIntent().getStringExtra(IntentKeys.PLAN_EXPIRY.getKey())));
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.SWITCH_PLAN.getKey())) {
                    comingFor = IntentKeys.SWITCH_PLAN.getKey();
                    //  Show next Billing date now
                    nextBillingDate.setText(HelperMethods.getDateFromUtc(getIntent().getStringExtra(IntentKeys.PLAN_EXPIRY.getKey())));
                }

                // Set the short title and the description
                text_view_plan_name.setText(Html.fromHtml(planModel.getTitle()));
                // Title and description are rendered through Html.fromHtml, so markup in the
                // PlanModel text is interpreted rather than shown.
                text_view_description.setText(Html.fromHtml(planModel.getDescription()));
            }

            // Card details are read for every flow except CLUB_PLAN_ZERO. For example, PASS_PLAN
            // loads the CARD_DETAIL map, while CLUB_PLAN_ZERO leaves cardDetail null.
            if (!comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {

                cardDetail = (HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());

            }

        }
    }


    /**
     * This function is used to initialize the views
     */
    private void initViews() {
        // Toolbar children are looked up inside the shared common_tool_bar view rather than the
        // whole layout.
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        moveBack.setVisibility(View.GONE);
        headerTitle = toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_plan_success));

        barCodeLayout = findViewById(R.id.bar_code_layout);
        // The height is 30% of the value from calculateHeightOfScreen, computed in integer math;
        // 1920 gives 1920 * 30 / 100 = 576.
        RelativeLayout.LayoutParams layoutParamsForButtonForBarCodeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                HelperMethods.calculateHeightOfScreen(PlanSuccess.this) * 30 / 100);
        barCodeLayout.setLayoutParams(layoutParamsForButtonForBarCodeLayout);

        //barcodeImage
        barcodeImage = findViewById(R.id.barcode_image);
        //bar code text
        barCodeNumber = findViewById(R.id.bar_code_number);
        // The code text is set whether or not the barcode image is hidden below.
        barCodeNumber.setText(customerCode);

        // For codes that HelperMethods.isLicensePlateOrFastPass accepts, the image is hidden, but
        // the generation below still runs.
        if (HelperMethods.isLicensePlateOrFastPass(customerCode)) {
            //  Hide bar code view
            barcodeImage.setVisibility(View.GONE);
        }

        // generate the barcode number
        CodeGenerator codeGenerator = new CodeGenerator();
        // The code is converted by HelperMethods.changeToShowingBarCode before encoding, and the
        // resulting bitmap comes back through onResult, which is registered as the listener before
        // execute().
        codeGenerator.generateBarFor(HelperMethods.changeToShowingBarCode(customerCode));
        codeGenerator.setResultListener(this);
        codeGenerator.execute();


        //border for next billing date
        borderForNextBillingDate = findViewById(R.id.border);
        //next billing date view
        next_billing_date = findViewById(R.id.next_billing_date);
        //next billing date
        nextBillingDate = findViewById(R.id.text_view_next_billing_date);
        //ok button
        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(listenersForTheScreen);
        //plan name
        text_view_plan_name = findViewById(R.id.text_view_plan_name);
        //plan short description
        text_view_description = findViewById(R.id.text_view_description);
        //bar code instructions layout
        barCodeInstructionsLayout = findViewById(R.id.bar_code_instructions_layout);
        //instructions text
        instructionsText = findViewById(R.id.instructions_text);


        DRBPreference.getInstance(getBaseContext()).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);

        // A customer code starting with "W-", such as "W-1234", gets the temporary-customer
        // instructions and is made visible explicitly; any other code gets the permanent text.
        if (!customerCode.startsWith("W-")) {
            instructionsText.setText(getResources().getString(R.string.bar_code_instructions_text_plan_for_permanent));
        } else {
            instructionsText.setVisibility(View.VISIBLE);
            instructionsText.setText(getResources().getString(R.string.bar_code_instructions_text_plan_for_temporary));
        }

        // Show the total
        if (!total.isEmpty() && total.length() > 0) {
            // The minus sign picks the verb and is stripped before parsing, and the amount is
            // shown with two decimals: "-12.5" gives "You were refunded $12.50" and "7" gives "You
            // were charged $7.00". A total that does not parse as a float makes parseFloat throw.
            String message = String.format("You were %s $%s", total.contains("-") ? "refunded" : "charged", String.format("%.2f", Float.parseFloat(total.replaceAll("-",""))));
            // The empty onConfirmed means the dialog only informs; confirming it does nothing
            // further.
            DialogConstant.showDialogForConfirmation(this, message, new DialogConstant.OnConfirmedListener() {
                @Override
                public void onConfirmed() {

                }
            });
        }
    }

    /**
     * Receives the bitmap from the CodeGenerator started in initViews and places it in
     * barcodeImage, even when that view was hidden.
     */
    @Override
    public void onResult(Bitmap bitmap) {
        barcodeImage.setImageBitmap(bitmap);
    }


    private void showBarCodeInfo() {

        final Dialog alert = new Dialog(PlanSuccess.this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);


        final TextView terms_header = (TextView) alert.findViewById(R.id.terms_header);
        terms_header.setText(getResources().getString(R.string.instructions));

        final WebView terms = (WebView) alert.findViewById(R.id.terms_text);
        String data = getResources().getString(R.string.bar_code_detail);
        terms.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

        final ImageView close = (ImageView) alert.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();


            }
        });

        alert.show();
    }
}
