package com.zensarel.utility;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a Code 128 barcode of the given code off the main thread and hands the bitmap to the
 * listener on the main thread. The code is read when the background work starts.
 */
public class CodeGenerator extends AsyncTask<Void, Void, Bitmap> {

    private static final int WIDTH = 600;
    private static final int HEIGHT = 200;

    private String code;
    private ResultListener resultListener;

    public interface ResultListener {
        void onResult(Bitmap bitmap);
    }

    public void generateBarFor(String code) {
        this.code = code;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * @return the barcode, or null when the code is missing or cannot be encoded
     */
    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, WIDTH, HEIGHT);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            Log.e("DRB", "Barcode not generated: " + e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        resultListener.onResult(bitmap);
    }
}
