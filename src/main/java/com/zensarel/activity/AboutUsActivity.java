/*
 * Shows an About screen: a version label, stored HTML about text, and two links that open stored
 * terms and privacy addresses in a modal dialog with a web view. onCreate hides the content and,
 * only when a connection is reported, calls initViews and then calculateWidths; calculateWidths
 * depends on initViews having found the image layout. Each link's span reads its address from the
 * remember-me preference at tap time and passes it to showTermsOfUse. That method validates the
 * address, loads it directly or through a viewer prefix, and ties the shared progress bar and the
 * dialog's dismissal to the web view's page and error callbacks.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.DRBApplication;
import com.zensarel.R;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.net.URI;
import java.net.URL;

/**
 * Most view fields stay null when the connection check fails, because initViews is then skipped.
 */
public class AboutUsActivity extends AppCompatActivity {

    private WebView aboutUsText, webViewTermsOfUse;
    private TextView versionLabel, problemText, termText, privacyText, headerTitle;
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private RelativeLayout imageViewLayout;
    private LinearLayout mainScrollView;

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context routes this activity's view inflation through ViewPump, so any
        // interceptors registered with it apply to this screen's layouts.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome  = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        mainScrollView = findViewById(R.id.main_scroll_view);
        // Content starts hidden so that, with no connection, the screen shows only the toolbar and
        // the no-internet dialog instead of empty views.
        mainScrollView.setVisibility(View.GONE);
        if (CheckInternet.isInternetOn(AboutUsActivity.this)){
            mainScrollView.setVisibility(View.VISIBLE);
            initViews();
            // Must run after initViews, because it sets layout params on imageViewLayout, which
            // initViews looks up; called earlier it would hit a null field.
            calculateWidths();
        }else {
            DialogConstant.showInternetNotWorking(AboutUsActivity.this);
        }
    }

    //These are the click listeners for the widgets in this activity
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener field is created when the activity object is built, before onCreate, so
            // it is already non-null when onCreate attaches it to both toolbar icons; ids other
            // than the two handled here are ignored.
            switch (v.getId()){
                //Back image view to go back to previous screen
                case R.id.image_view_back:
                    AboutUsActivity.this.finish();
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(AboutUsActivity.this);
                    break;
            }
        }
    };

    private void initViews(){
        headerTitle = (TextView) toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_about_us));
        versionLabel = (TextView)findViewById(R.id.version_text);
        versionLabel.setText(DRBApplication.getVersionString());
        aboutUsText = (WebView)findViewById(R.id.about_us_text);
        aboutUsText.setBackgroundColor(getResources().getColor(R.color.background_color));
        // The about text is HTML saved in preferences and loaded with no base URL, so relative
        // links or images inside it have nothing to resolve against.
        aboutUsText.loadDataWithBaseURL(null, DRBRememberMePreference.getInstance(AboutUsActivity.this).getValue(PreferenceKeys.ABOUT_US), "text/html", "utf-8", null);
        problemText = (TextView)findViewById(R.id.problem_text);
        problemText.setText(getResources().getString(R.string.about_us_problem_text));
        termText = (TextView)findViewById(R.id.term_text);
        termText.setText(getResources().getString(R.string.about_us_term_text));
        privacyText = (TextView)findViewById(R.id.privacy_text);
        privacyText.setText(getResources().getString(R.string.about_us_privacy_text));
        ClickableSpan clickableSpanOne = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The address is read from preferences when the link is tapped, not when the
                // screen opens, so a value stored after the screen opened is still picked up.
                showTermsOfUse(DRBRememberMePreference.getInstance(AboutUsActivity.this).getValue(PreferenceKeys.TERMS_AND_CONDITION));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Tints the link text with the app's text colour instead of the default link
                // colour; calling super first keeps the rest of the default link styling, such as
                // the underline.
                ds.setColor(getResources().getColor(R.color.background_text_color));
            }
        };
        ClickableSpan clickableSpanTwo = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showTermsOfUse(DRBRememberMePreference.getInstance(AboutUsActivity.this).getValue(PreferenceKeys.PRIVACY_POLICY_URL));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.background_text_color));
            }
        };
        // The same string that was set as the label's text is passed as the link target, paired
        // with its span, so the whole label acts as the link.
        HelperMethods.makeLinks(termText, new String[] {
                getResources().getString(R.string.about_us_term_text) }, new ClickableSpan[] {
                clickableSpanOne
        });
        HelperMethods.makeLinks(privacyText, new String[] {
                getResources().getString(R.string.about_us_privacy_text) }, new ClickableSpan[] {
                clickableSpanTwo
        });
        imageViewLayout = (RelativeLayout)findViewById(R.id.for_image_view);
        imageViewLayout.setVisibility(View.VISIBLE);
    }

    private void showTermsOfUse(String pageUrl){
        final Dialog alertTermsOfUse = new Dialog(AboutUsActivity.this);
        alertTermsOfUse.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled by back or an outside touch, so it closes only through
        // the close icon, an empty or non-matching address, or a load error callback.
        alertTermsOfUse.setCancelable(false);
        alertTermsOfUse.setCanceledOnTouchOutside(false);
        alertTermsOfUse.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertTermsOfUse.setContentView(R.layout.dialog_terms_of_use);
        webViewTermsOfUse = (WebView)alertTermsOfUse.findViewById(R.id.terms_text);
        try {
            // An empty address dismisses at once; a null one throws on equals, is caught below,
            // and the dialog is never shown.
            if (!pageUrl.equals("")) {
                URL tempUrl = new URL(pageUrl);
                // Rebuilding through the multi-argument URI constructor quotes characters that are
                // illegal in a URI, for example a path "a b.pdf" becomes "a%20b.pdf", so the
                // result can pass the web URL pattern and load; a missing port comes back from URL
                // as -1, which URI treats as no port.
                tempUrl = new URI(tempUrl.getProtocol(), tempUrl.getUserInfo(), tempUrl.getHost(
                ), tempUrl.getPort(), tempUrl.getPath(), tempUrl.getQuery(), tempUrl.getRef()
                ).toURL();
                String url = tempUrl.toString();
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    try {
                        alertTermsOfUse.show();
                        String docUrl = "https://docs.google.com/gview?embedded=true&url=";
                        // Addresses ending in .pdf, .docx or .doc are loaded through a fixed
                        // online document viewer prefix, with JavaScript, DOM storage, wide
                        // viewport and zoom turned on for that page; for example ".../terms.pdf"
                        // becomes the prefix followed by the full address. Every other address is
                        // loaded unchanged.
                        if (url.endsWith(".pdf") || url.endsWith(".docx") || url.endsWith(".doc")) {
                            webViewTermsOfUse.getSettings().setJavaScriptEnabled(true);
                            webViewTermsOfUse.getSettings().setPluginState(WebSettings.PluginState.ON);
                            webViewTermsOfUse.getSettings().setUseWideViewPort(true);
                            webViewTermsOfUse.getSettings().setLoadWithOverviewMode(true);
                            webViewTermsOfUse.getSettings().setDomStorageEnabled(true);
                            webViewTermsOfUse.getSettings().setSupportZoom(true);
                            webViewTermsOfUse.getSettings().setBuiltInZoomControls(true);
                            String finalUrl = docUrl + url;
                            webViewTermsOfUse.loadUrl(finalUrl);
                        } else {
                            webViewTermsOfUse.loadUrl(url);
                        }
                    }catch (Exception e){
                        // A failure while loading is only logged; the dialog has already been
                        // shown and stays open.
                        Log.e("DRB", e.toString());
                    }
                } else {
                    // An address that does not match the web URL pattern closes the dialog before
                    // anything is loaded.
                    alertTermsOfUse.dismiss();
                }
            }else {
                alertTermsOfUse.dismiss();
            }
        }catch (Exception e){
            // Catches a malformed URL, a URI syntax error or a null address; since show comes only
            // after parsing succeeds, in these cases the dialog is never shown.
            Log.e("DRB", e.toString());
        }
        webViewTermsOfUse.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the new address in the same view and returning true keeps followed links
                // inside the dialog instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    // Wrapped so that a failure while hiding the bar cannot stop the dismissal
                    // that follows.
                    CustomProgressBar.hideProgressBar();
                }catch (Exception e){
                    Log.e("DRB", e.toString());
                }
                alertTermsOfUse.dismiss();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // An image or script that fails does not mean the page itself failed.
                if (!request.isForMainFrame()) {
                    return;
                }
                try {
                    CustomProgressBar.hideProgressBar();
                }catch (Exception e){
                    Log.e("DRB", e.toString());
                }
                alertTermsOfUse.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start, including redirects, shows the shared progress bar;
                // onPageFinished or either error callback hides it again.
                CustomProgressBar.showProgressBar(AboutUsActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CustomProgressBar.hideProgressBar();
            }
        });
        ImageView closeBtn = (ImageView)alertTermsOfUse.findViewById(R.id.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertTermsOfUse.dismiss();
            }
        });
    }

    /**
     * Sizes the image area to the full screen width and 35 percent of the screen height;
     * multiplying before dividing keeps the integer result accurate, for example 2340 * 35 / 100 =
     * 819 pixels.
     */
    private void calculateWidths(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        height = (height*35)/100;
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width,height);
        imageViewLayout.setLayoutParams(params);
    }
}
