/*
 * Shows a vacuum-time prepaid code as text and as a barcode image, with a name and an HTML
 * disclaimer. Both values come from intent extras. setBarCodeForPosition starts CodeGenerator,
 * which hands the bitmap back through onResult into barcodeImage, and the toolbar offers home and
 * back.
 */
package com.zensarel.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.database.SalesBean;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.HelperMethods;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class UseVacuumTime extends AppCompatActivity implements CodeGenerator.ResultListener {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private Toolbar toolBar;
    private ImageView moveToHome;
    private ImageView moveBack;
    private SalesBean salesBean;
    private TextView vacuum_time;
    private WebView vacuumTimeDisclaimer;
    private ImageView barcodeImage;
    private TextView barCodeNumber;
    private String prepaidCode;
    private RelativeLayout barCodeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_vacuum_time);
        initView();
    }

    private void initView() {
        barCodeLayout = findViewById(R.id.bar_code_layout);
        // The barcode area is 30% of the screen height with integer truncation; a height of 2000
        // gives 600, and 1999 gives 599.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, HelperMethods.calculateHeightOfScreen(this) * 30 / 100);
        barCodeLayout.setLayoutParams(params);

        barcodeImage = findViewById(R.id.barcode_image);
        barCodeNumber = findViewById(R.id.bar_code_number);

        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        vacuum_time = findViewById(R.id.vacuum_time);
        vacuum_time.setText(getIntent().getStringExtra("Vacuum_Name"));
        vacuumTimeDisclaimer = findViewById(R.id.vacuumTimeDisclaimer);
        // The background is set before loading, so the disclaimer sits on the screen's background
        // colour rather than the WebView's default white.
        vacuumTimeDisclaimer.setBackgroundColor(getResources().getColor(R.color.background_color));
        vacuumTimeDisclaimer.loadDataWithBaseURL(null, getString(R.string.disclaimer_text_vacuum), "text/html", "utf-8", null);


        setBarCodeForPosition();

    }

    /**
     * The printed text is the raw Prepaid_Code, while the barcode encodes the result of
     * HelperMethods.showingVacuumWalletBarCode, so the two can differ. The listener is registered
     * before execute starts generation.
     */
    private void setBarCodeForPosition() {
        barCodeNumber.setText(getIntent().getStringExtra("Prepaid_Code"));
        CodeGenerator codeGenerator = new CodeGenerator();
        codeGenerator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(getIntent().getStringExtra("Prepaid_Code")));
        codeGenerator.setResultListener(this);
        codeGenerator.execute();
        prepaidCode = getIntent().getStringExtra("Prepaid_Code");

    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(UseVacuumTime.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;

            }
        }
    };

    @Override
    public void onResult(Bitmap bmp) {
        barcodeImage.setImageBitmap(bmp);
    }
}
