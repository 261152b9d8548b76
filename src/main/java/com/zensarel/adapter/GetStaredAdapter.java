/*
 * Supplies ViewPager pages from an array of layout resource IDs, one page per entry. Page 0 fills
 * a welcome WebView from the stored welcome message. Page 1 fills WebViews for the service
 * description, monthly pass plans, club plans, gifts and vacuum times from
 * DRBRememberMePreference, hides each section whose stored HTML is empty, and wires a proceed
 * button that opens LoginActivity. Any other page is inflated as laid out. makeLinks is a separate
 * helper that turns chosen substrings of a TextView into clickable spans.
 */
package com.zensarel.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zensarel.R;
import com.zensarel.activity.LoginActivity;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;

public class GetStaredAdapter extends PagerAdapter {
    /**
     * Must be an Activity by the time the proceed button on page 1 is tapped, because the click
     * handler casts it.
     */
    private Context mContext;
    /**
     * One layout ID per page; the array length is the page count.
     */
    private int[] layouts;
    private LayoutInflater layoutInflater;


    public GetStaredAdapter(Context mContext, int[] layouts) {
        this.mContext = mContext;
        this.layouts = layouts;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated with attachToRoot false and then added to the container further
        // down, because instantiateItem must add the view itself.
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layouts[position], container, false);
        if (position == 1) {

            WebView main_web_view = (WebView) view.findViewById(R.id.webView_overview);
            String html = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.DESC_OF_SERVICES);
            // An empty description hides only the WebView. equals here needs a non-null preference
            // value.
            if (html.equals("")) {
                main_web_view.setVisibility(View.GONE);
            } else {
                // A null base URL with an explicit MIME type and encoding renders the stored
                // string as an HTML document.
                main_web_view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

            LinearLayout linear_monthly_passPlan = (LinearLayout) view.findViewById(R.id.linear_monthly_passPlan);
            WebView webView_monthly_passPlan = (WebView) view.findViewById(R.id.webView_monthly_passPlan);
            String monthlyPassPlans = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.MONTHLY_PASS_PLANS);
            // Unlike the description, this section hides its whole LinearLayout when the value is
            // null or empty.
            if (monthlyPassPlans != null && !monthlyPassPlans.isEmpty()) {
                // The background colour is set before loading, so the page shows the app's
                // background colour.
                webView_monthly_passPlan.setBackgroundColor(mContext.getResources().getColor(R.color.background_color));
                webView_monthly_passPlan.loadDataWithBaseURL(null, monthlyPassPlans, "text/html", "utf-8", null);
            } else {

                linear_monthly_passPlan.setVisibility(View.GONE);
            }

            LinearLayout linear_clubPlan = (LinearLayout) view.findViewById(R.id.linear_clubPlan);
            WebView webView_clubPlan = (WebView) view.findViewById(R.id.webView_clubPlan);
            String clubPlans = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.CLUB_PLANS);
            if (clubPlans != null && !clubPlans.isEmpty()) {

                webView_clubPlan.setBackgroundColor(mContext.getResources().getColor(R.color.background_color));
                webView_clubPlan.loadDataWithBaseURL(null, clubPlans, "text/html", "utf-8", null);
            } else {
                linear_clubPlan.setVisibility(View.GONE);
            }


            LinearLayout linear_gift = (LinearLayout) view.findViewById(R.id.linear_gift);
            WebView webView_gift = (WebView) view.findViewById(R.id.webView_gift);
            html = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.GIFTS);
            if (!html.equals("")) {
                // The gift section needs both non-empty stored HTML and the enableGift string
                // resource equal to "true"; if either is missing, the container is hidden.
                if (mContext.getResources().getString(R.string.enableGift).equals("true")) {
                    webView_gift.setBackgroundColor(mContext.getResources().getColor(R.color.background_color));
                    webView_gift.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    linear_gift.setVisibility(View.VISIBLE);
                } else {
                    linear_gift.setVisibility(View.GONE);
                }
            } else {
                linear_gift.setVisibility(View.GONE);
            }

            LinearLayout linear_vacuum = (LinearLayout) view.findViewById(R.id.linear_vacuum);
            WebView webView_vacuum = (WebView) view.findViewById(R.id.webView_vacuum);
            html = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.VACUUM_TIMES);
            // The vacuum section is filled only when its HTML is non-empty and the
            // ENABLE_VACCUM_TIME preference is exactly "true"; in every other case its container
            // is hidden.
            String isVacuumTime = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.ENABLE_VACCUM_TIME);

            if (!html.equals("")) {
                if (isVacuumTime.equals("true")) {
                    webView_vacuum.setBackgroundColor(mContext.getResources().getColor(R.color.background_color));
                    webView_vacuum.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                } else {
                    linear_vacuum.setVisibility(View.GONE);
                }
            } else {
                linear_vacuum.setVisibility(View.GONE);
            }

            TextView button_proceed = (TextView) view.findViewById(R.id.button_proceed);
            button_proceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens LoginActivity through ActivityUtils, using the page's context as the
                    // Activity.
                    ActivityUtils.getInstance().invokeActivity((Activity) mContext, LoginActivity.class, true);
                }
            });

        } else if (position == 0) {
            WebView webView_welcome = (WebView) view.findViewById(R.id.welcome_text);
            String html = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.WELCOME_MESSAGE);
            // An empty welcome message leaves the WebView as the layout defines it.
            if (!html.equals("")) {
                webView_welcome.setBackgroundColor(mContext.getResources().getColor(R.color.background_color));
                webView_welcome.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

        }
        // The page view itself is returned as the key object, and isViewFromObject matches it by
        // identity.
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // Identity comparison works because instantiateItem returns the view as its own key.
        return v == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Removes the page the pager discards; instantiateItem inflates it again if the page is
        // revisited.
        container.removeView(view);
    }


    /**
     * Pairs links[i] with clickableSpans[i], so clickableSpans needs at least as many entries as
     * links, and each link must occur in the text. Only the first occurrence is spanned. Example:
     * in the text "Read terms", the link "terms" is spanned from index 5 to 10.
     */
    public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod is what lets taps on a ClickableSpan reach its onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }
}
