package com.zensarel.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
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

/**
 * Shown once a gift has been bought: the gift, its recipient and a barcode of the gift's code
 * (the BARCODE extra).
 */
public class GiftSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    private ImageView barcodeImage;

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                case R.id.ok_button:
                    ActivityUtils.getInstance().moveToMenuScreen(GiftSuccess.this);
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
        setContentView(R.layout.activity_gift_success);

        Toolbar toolBar = findViewById(R.id.common_tool_bar);
        toolBar.findViewById(R.id.image_view_home).setOnClickListener(listenersForTheScreen);
        toolBar.findViewById(R.id.image_view_back).setVisibility(View.GONE);
        findViewById(R.id.ok_button).setOnClickListener(listenersForTheScreen);

        PlanModel planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        ((TextView) findViewById(R.id.text_view_gift_name)).setText(Html.fromHtml(planModel.getTitle()));
        ((TextView) findViewById(R.id.text_view_gift_amount)).setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
        ((TextView) findViewById(R.id.text_view_recipient_name)).setText(getIntent().getStringExtra(IntentKeys.RECIPIENT_NAME.getKey()));
        // As on GiftConfirmation, only "PHONE" means the phone number was chosen.
        ((TextView) findViewById(R.id.text_view_email_phone)).setText("PHONE".equals(getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey()))
                ? getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey())
                : getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey()));
        ((TextView) findViewById(R.id.text_view_message)).setText(getIntent().getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey()));

        String barcode = getIntent().getStringExtra(IntentKeys.BARCODE.getKey());
        ((TextView) findViewById(R.id.bar_code_number)).setText(barcode);
        barcodeImage = findViewById(R.id.barcode_image);
        // The code is a prepaid code like the vacuum and wallet ones.
        CodeGenerator codeGenerator = new CodeGenerator();
        codeGenerator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(barcode));
        codeGenerator.setResultListener(this);
        codeGenerator.execute();
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onResult(Bitmap bitmap) {
        barcodeImage.setImageBitmap(bitmap);
    }
}
