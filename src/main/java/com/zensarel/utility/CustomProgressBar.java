/*
 * Static helpers that show and hide one shared ProgressHUD dialog; public methods forward to
 * private ones, and exceptions are logged under "DRB" and swallowed, never reaching the caller.
 */
package com.zensarel.utility;

import android.content.Context;
import android.util.Log;

public class CustomProgressBar {

    /**
     * Holds only the latest dialog; showing again first hides the one it holds, so at most one is
     * on screen.
     */
    static ProgressHUD pDialog;

    private static void showProgress(Context mContext, boolean isIndeterminate) {
        // Hiding before creating keeps at most one dialog up; otherwise the old one would lose its
        // reference and stay visible.
        hideProgress();
        try {
            pDialog = ProgressHUD.show(mContext, isIndeterminate, false);

            // A null result from ProgressHUD.show leaves nothing shown.
            if (pDialog != null)
                pDialog.show();
        } catch (Exception e) {
            Log.e("DRB", "Some Exception  showProgress : " + e.toString());
        }
    }

    private static void showProgress(Context mContext, boolean isIndeterminate, String message) {
        hideProgress();
        try {
            pDialog = ProgressHUD.show(mContext, isIndeterminate, false, message);
            if (pDialog != null)
                pDialog.show();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }


    private static void hideProgress() {
        try {
            if (pDialog != null) {
                pDialog.hide();
                pDialog.dismiss();
            }
        } catch (Exception ex) {
            Log.e("DRB", ex.toString());
        }

    }

    public static void showProgressBar(Context mContext) {
        // With no flag given, isIndeterminate defaults to false.
        showProgress(mContext, false);
    }

    public static void showProgressBar(Context mContext, boolean isIndeterminate) {
        showProgress(mContext, isIndeterminate);
    }

    public static void showProgressBar(Context mContext, boolean isIndeterminate, String message) {
        showProgress(mContext, isIndeterminate, message);
    }

    /**
     * Acts only on the dialog last shown, whichever overload created it.
     */
    public static void hideProgressBar() {
        hideProgress();
    }
}
