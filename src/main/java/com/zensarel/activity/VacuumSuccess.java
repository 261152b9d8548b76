/*
 * Shows a vacuum plan's title and price together with a barcode for a code passed in.
 * getValuesFromIntent must run before initViews, which uses the plan and code to fill the views
 * and start CodeGenerator. onResult sets the barcode bitmap once it is generated. The toolbar back
 * icon is hidden, and home and OK both go to the menu screen.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class VacuumSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView vacuumPlanName, vacuumPlanAmount;
    /**
     * The empty default is overwritten by the SELECTED extra, which is null when that extra is
     * absent.
     */
    private String codeCameFromIntent = "";
    private RelativeLayout barCodeLayout;
    private ImageView barcodeImage;
    private TextView barCodeNumber;
    /**
     * Must be present: initViews reads its title and amount without a null check.
     */
    private PlanModel planModelCameFromIntent;
    private TextView okButton;
    private RelativeLayout barCodeInstructionsLayout;
    private TextView instructionsText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vacuum_success);

        getValuesFromIntent();
        initViews();
    }

    private void getValuesFromIntent() {
        // getExtras() is used without a null check, so this screen must be started with extras.
        planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        // The SELECTED extra carries the code that is both printed and encoded as a barcode.
        codeCameFromIntent = getIntent().getExtras().getString(IntentKeys.SELECTED.getKey());
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        // Hiding the back icon leaves home and OK, which both open the menu screen.
        moveBack.setVisibility(View.GONE);

        barCodeLayout = (RelativeLayout) findViewById(R.id.bar_code_layout);
        // Same 30% rule as UseVacuumTime; for example, a screen height of 1600 gives 480.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, HelperMethods.calculateHeightOfScreen(this) * 30 / 100);
        barCodeLayout.setLayoutParams(params);

        barcodeImage = (ImageView) findViewById(R.id.barcode_image);
        barCodeNumber = (TextView) findViewById(R.id.bar_code_number);
        barCodeNumber.setText(codeCameFromIntent);
        CodeGenerator codeGenerator = new CodeGenerator();
        // The barcode encodes the code after HelperMethods.showingVacuumWalletBarCode, while the
        // text view shows the raw code.
        codeGenerator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(codeCameFromIntent));
        codeGenerator.setResultListener(this);
        codeGenerator.execute();

        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(listenersForTheScreen);

        vacuumPlanName = findViewById(R.id.vacuum_plan_name);

        // The title is parsed as HTML, so tags in the plan title render as formatting rather than
        // as text.
        vacuumPlanName.setText(Html.fromHtml(planModelCameFromIntent.getTitle()));

        vacuumPlanAmount = findViewById(R.id.vacuum_plan_amount);

        // The amount is formatted by HelperMethods.formatPrice and prefixed with a dollar sign.
        vacuumPlanAmount.setText("$" + HelperMethods.formatPrice(planModelCameFromIntent.getAmount()));

        barCodeInstructionsLayout = findViewById(R.id.bar_code_instructions_layout);
        instructionsText = findViewById(R.id.instructions_text);


    }


    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(VacuumSuccess.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                // OK does the same as home and does not finish this screen first.
                case R.id.ok_button:
                    ActivityUtils.getInstance().moveToMenuScreen(VacuumSuccess.this);
                    break;

            }
        }
    };

    @Override
    public void onResult(Bitmap bmp) {
        barcodeImage.setImageBitmap(bmp);
    }

    private void showBarCodeInfo() {
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alert.setContentView(R.layout.dialog_terms_signup);
        TextView tvheader = (TextView) alert.findViewById(R.id.terms_header);
        tvheader.setText(getResources().getString(R.string.instructions));
        WebView tvText = (WebView) alert.findViewById(R.id.terms_text);
        tvText.loadDataWithBaseURL(null, getResources().getString(R.string.bar_code_detail), "text/html", "utf-8", null);

        ImageView ivCancelIcon = (ImageView) alert.findViewById(R.id.close);
        ivCancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
