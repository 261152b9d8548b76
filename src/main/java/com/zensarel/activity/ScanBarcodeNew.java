/*
 * Reads one barcode from a camera picture and returns its text. onCreate starts the camera app
 * once, onActivityResult takes the thumbnail it returns and passes it to decode, and the result
 * either goes back to the caller or leads to a message. decode turns the bitmap into a luminance
 * image for ZXing and returns null on any failure.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zensarel.R;
import com.zensarel.data.constant.Constants;
import com.zensarel.utility.DialogConstant;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.EnumMap;
import java.util.Map;

/**
 * Barcode scanner. Takes a picture with the phone's camera app, reads the barcode in it and
 * returns it as the "code" extra with result {@link Constants#RES_CODE_SCAN_BAR_CODE}. The caller
 * asks for the camera permission first.
 */
public class ScanBarcodeNew extends AppCompatActivity {

    /**
     * Lets onActivityResult ignore results that belong to other requests.
     */
    private static final int REQ_CODE_TAKE_PICTURE = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode_new);
        Toolbar toolBar = findViewById(R.id.common_tool_bar);
        toolBar.findViewById(R.id.image_view_home).setVisibility(View.GONE);
        toolBar.findViewById(R.id.image_view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // On a re-creation the picture request is already running.
        if (savedInstanceState == null) {
            // ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT returns a small thumbnail bitmap in the
            // "data" extra, which is what is decoded.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CODE_TAKE_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CODE_TAKE_PICTURE) {
            return;
        }
        // A cancelled capture, or a result without extras, ends the screen with RESULT_CANCELED
        // and no message.
        if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The thumbnail may be missing from the extras; decode returns null for a null bitmap.
        String code = decode((Bitmap) data.getExtras().get("data"));
        if (code != null) {
            setResult(Constants.RES_CODE_SCAN_BAR_CODE, new Intent().putExtra("code", code));
            finish();
        } else {
            // The result is set before the message so it holds when the screen later finishes.
            setResult(RESULT_CANCELED);
            // OK on the message finishes this screen.
            DialogConstant.showValidationMessage(this, "No barcode could be read from the picture. Please try again.", true);
        }
    }

    /**
     * Returns the text of the barcode in the bitmap, or null when there is none.
     */
    private String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel: a 160 by 120 picture gives 19200 ints.
        int[] pixels = new int[width * height];
        // A stride equal to the width packs the rows with no gaps, which is the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing spend more time looking, in return for more reads.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // HybridBinarizer turns the luminance image into black and white, and
            // MultiFormatReader tries each format it supports; when none matches it throws, which
            // this catch turns into null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
