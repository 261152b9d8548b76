/*
 * Confirms a finished gift purchase and passes the gift on. onCreate fills the gift, amount,
 * recipient and message from the intent extras, then, on first creation only, builds an SMS or
 * e-mail intent from the recipient's chosen address and sets the header according to whether an
 * app took it. It then starts a CodeGenerator on the barcode text, and onResult puts the finished
 * bitmap into barcodeImage.
 */
package com.zensarel.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
 * (the BARCODE extra). The gift is handed to the phone's e-mail or SMS app, as the recipient
 * chose, addressed to the recipient; where no app takes it, the code is there to pass on.
 */
public class GiftSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    /**
     * Set in onCreate before the generator starts, so onResult always has a view to draw into.
     */
    private ImageView barcodeImage;

    /**
     * Home and OK both lead to the menu screen; there is no back button.
     */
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
        boolean byPhone = "PHONE".equals(getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey()));
        // The same choice picks the address shown on screen and the scheme of the send intent
        // below.
        String address = byPhone ? getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey())
                : getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
        ((TextView) findViewById(R.id.text_view_email_phone)).setText(address);
        String message = getIntent().getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
        ((TextView) findViewById(R.id.text_view_message)).setText(message);

        String barcode = getIntent().getStringExtra(IntentKeys.BARCODE.getKey());
        // Only on first creation, so a re-created screen, for example after rotation, does not
        // open the mail or SMS app a second time.
        if (savedInstanceState == null) {
            // A null message is passed as "" so the text does not read "null" at that place.
            String text = getString(R.string.gift_text, Html.fromHtml(planModel.getTitle()), barcode, message == null ? "" : message);
            // ACTION_SENDTO with a smsto: or mailto: URI opens only apps for that scheme, already
            // addressed to the recipient.
            Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse((byPhone ? "smsto:" : "mailto:") + address));
            // The text goes in both sms_body and EXTRA_TEXT, so an SMS app or a mail app each find
            // it under its own key.
            send.putExtra("sms_body", text);
            send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gift_subject));
            send.putExtra(Intent.EXTRA_TEXT, text);
            TextView header = findViewById(R.id.text_view_gift_header);
            try {
                // startActivity throws ActivityNotFoundException when no app handles the URI; the
                // header then asks the user to pass the code on.
                startActivity(send);
                header.setText(byPhone ? R.string.gift_handed_to_sms : R.string.gift_handed_to_email);
            } catch (ActivityNotFoundException e) {
                header.setText(R.string.gift_pass_code_on);
            }
        }
        ((TextView) findViewById(R.id.bar_code_number)).setText(barcode);
        barcodeImage = findViewById(R.id.barcode_image);
        // The code is a prepaid code like the vacuum and wallet ones.
        CodeGenerator codeGenerator = new CodeGenerator();
        // The generator is given the barcode text as returned by
        // HelperMethods.showingVacuumWalletBarCode, while the number label shows the raw text.
        codeGenerator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(barcode));
        // The listener is set before execute so the finished bitmap is delivered to onResult.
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
