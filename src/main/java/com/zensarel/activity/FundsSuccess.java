/*
 * Shows the result of adding funds to a wallet. It reads customer values from preferences and the
 * wallet amounts from intent extras, then fills in the balance rows. A barcode for the wallet code
 * is rendered through CodeGenerator, and the bitmap comes back through onResult into the barcode
 * image. Both the home icon and OK lead to the menu screen, and the hardware back key does
 * nothing, so those two are the ways off this screen.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.HelperMethods;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class FundsSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    private ImageView moveToHome, moveBack, barcodeImage;
    private Toolbar toolBar;
    private RelativeLayout bonusAddedLayout = null;
    private RelativeLayout barCodeLayout, barCodeInstructionsLayout;
    private TextView barCodeNumber, existingWalletBal, fundsAddedAmount, bonusAddedAmount, totalBalanceAmount, okButton, instructionsText;
    /**
     * These empty defaults last only until the extras are read, because Bundle.getString returns
     * null for a missing key and replaces them.
     */
    private String walletCodeIntent = "", walletCurrBalIntent = "", walletPrevBalIntent = "", walletFundAddedIntent = "", walletAmountChanged = "", walletBonusAdded = "";
    private String customerID = "", customerCode = "", customerLastName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds_success);
        getCustomerPreference();
        getValuesFormIntent();
        initViews();
    }

    private void getCustomerPreference() {
        // Each value comes from the DRBPreference singleton for this context.
        customerID = DRBPreference.getInstance(FundsSuccess.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(FundsSuccess.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(FundsSuccess.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    private void getValuesFormIntent() {
        if (getIntent() != null) {
            // Requires the intent to carry extras, since getExtras() is dereferenced directly for
            // every key.
            walletCodeIntent = getIntent().getExtras().getString("WALLET_CODE");
            walletCurrBalIntent = getIntent().getExtras().getString("WALLET_CURR_BAL");
            walletPrevBalIntent = getIntent().getExtras().getString("WALLET_PREV_BAL");
            walletFundAddedIntent = getIntent().getExtras().getString("WALLET_FUND_ADDED");
            walletAmountChanged = getIntent().getExtras().getString("WALLET_AMT_CHANGED");
            walletBonusAdded = getIntent().getExtras().getString("WALLET_BONUS_ADDED");
        }
    }

    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        bonusAddedLayout = (RelativeLayout) findViewById(R.id.bonus_added_layout);

        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        moveBack.setVisibility(View.GONE);

        barCodeLayout = (RelativeLayout) findViewById(R.id.bar_code_layout);
        // The barcode area is 30% of the value returned for the screen height, using integer
        // arithmetic. For example, 1920 gives 1920 * 30 / 100 = 576. Multiplying before dividing
        // avoids truncating the percentage to zero.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, HelperMethods.calculateHeightOfScreen(this) * 30 / 100);
        barCodeLayout.setLayoutParams(params);
        barcodeImage = (ImageView) findViewById(R.id.barcode_image);

        barCodeNumber = (TextView) findViewById(R.id.bar_code_number);
        // Starts with the customer code, but both branches below replace this text.
        barCodeNumber.setText(customerCode);
        CodeGenerator generator = new CodeGenerator();
        // With a non-empty wallet code, the generator receives the value from
        // showingVacuumWalletBarCode and the label shows the raw code. Otherwise the label shows
        // the blank_hyphen string and no value is passed, although execute still runs.
        if (walletCodeIntent != null && !walletCodeIntent.equals("")) {
            generator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(walletCodeIntent));
            barCodeNumber.setText(walletCodeIntent);
        } else {
            barCodeNumber.setText(getResources().getString(R.string.blank_hyphen));
        }
        // The listener is registered before execute so the generated bitmap reaches onResult.
        generator.setResultListener(this);
        generator.execute();

        existingWalletBal = (TextView) findViewById(R.id.existing_wallet_bal);
        // formatPrice output is shown after a literal "$".
        existingWalletBal.setText("$" + HelperMethods.formatPrice(walletPrevBalIntent));
        fundsAddedAmount = (TextView) findViewById(R.id.funds_added_amount);
        fundsAddedAmount.setText("$" + HelperMethods.formatPrice(walletFundAddedIntent));
        bonusAddedAmount = (TextView) findViewById(R.id.bonus_added_amount);

        // An empty bonus shows "$0.00". A null bonus falls to the else branch and is passed to
        // formatPrice as null.
        if (walletBonusAdded != null && walletBonusAdded.equals("")) {
            bonusAddedAmount.setText("$0.00");
        } else {
            bonusAddedAmount.setText("$" + HelperMethods.formatPrice(walletBonusAdded));
        }

        // The bonus row is hidden only when the extra is exactly "0.0". Values such as "0" or
        // "0.00" leave it visible.
        if (walletBonusAdded != null && walletBonusAdded.equals("0.0")) {
            bonusAddedLayout.setVisibility(View.GONE);
        }

        totalBalanceAmount = (TextView) findViewById(R.id.total_balance_amount);
        // Same rule as the bonus: empty shows "$0.00", and anything else, including null, goes
        // through formatPrice.
        if (walletCurrBalIntent != null && walletCurrBalIntent.equals("")) {
            totalBalanceAmount.setText("$0.00");
        } else {
            totalBalanceAmount.setText("$" + HelperMethods.formatPrice(walletCurrBalIntent));
        }

        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(listenersForTheScreen);
        barCodeInstructionsLayout = (RelativeLayout) findViewById(R.id.bar_code_instructions_layout);
        instructionsText = (TextView) findViewById(R.id.instructions_text);
    }

    /**
     * Builds a title-less dialog with a transparent background that can't be cancelled by back or
     * by tapping outside, so only the close icon dismisses it. It reuses the signup terms layout
     * and renders the instruction string as HTML in its WebView with a null base URL.
     */
    private void showBarCodeInfo() {
        final Dialog alert = new Dialog(FundsSuccess.this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);
        TextView heading = (TextView) alert.findViewById(R.id.terms_header);
        heading.setText(getResources().getString(R.string.instructions));
        WebView textView = (WebView) alert.findViewById(R.id.terms_text);
        String text = getResources().getString(R.string.bar_code_detail);
        textView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
        ImageView dialogCrossButton = (ImageView) alert.findViewById(R.id.close);
        dialogCrossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(FundsSuccess.this);
                    break;
                case R.id.ok_button:
                    ActivityUtils.getInstance().moveToMenuScreen(FundsSuccess.this);
                    break;
            }
        }
    };

    @Override
    public void onResult(Bitmap bmp) {
        barcodeImage.setImageBitmap(bmp);
    }

    /**
     * Left empty so the hardware back key doesn't leave this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
