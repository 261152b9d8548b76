/*
 * Builds the app's bottom tab bar as a fragment. It reads customer values and the stored encoded
 * plate from preferences, then fills a FragmentTabHost with Home, Wash Plan, an optional Gift tab
 * and My Plan, each shown through its own inflated indicator view. Whether the Gift tab exists
 * depends on the enableGift string resource, which shifts the index of My Plan from 2 to 3. On
 * every tab change, a listener first reports the new index to the static OnTabChanged callback and
 * then recolours all indicators to mark the selected one. The host activity must be a MenuScreen,
 * and initView must run before setUpTabHost.
 */
package com.zensarel.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.zensarel.R;
import com.zensarel.activity.MenuScreen;
import com.zensarel.data.LicensePlateModel;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;

public class LandingScreen extends Fragment{
    private TabWidget tabWidget;

    /**
     * Icon and label views of each tab indicator, looked up in setUpTabHost; they are null before
     * that runs, and the gift pair stays null when enableGift is not "true".
     */
    private ImageView home_tab;
    private ImageView wash_plan_tab;
    private ImageView gift_tab;
    private ImageView my_plan_tab;
    private ImageView pass_plan_tab;
    private ImageView club_tab;
    private TextView text_home_tab;
    private TextView text_wash_tab;
    private TextView text_gift_tab;
    private TextView text_myPlan_tab;
    private TextView text_pass_tab;

    private TextView text_club_tab;

    /**
     * Root views used as tab indicators; the select methods swap their background colour to show
     * which tab is selected.
     */
    private View home_view;
    private View wash_plan_view;
    private View gift_view;
    private View plan_info_view;
    private View pass_plan_view;
    private View club_plan_view;

    private FrameLayout main_bottom;

    /**
     * Set from the host context in onAttach.
     */
    private MenuScreen menuScreen;

    /**
     * Static, so one listener is shared by every LandingScreen instance; it receives the index of
     * the newly current tab.
     */
    public static OnTabChanged onTabChanged;
    public FragmentTabHost mTabHost;

 
    /**
     * Start empty and are overwritten from preferences each time the view is created.
     */
    private String customerID, customerCode, customerLastName;
    /**
     * Read from the host activity's intent in onCreate; when true, onCreateView opens the My Plan
     * tab instead of Home.
     */
    private boolean cameFromEnteringLP;

    public LandingScreen() {
        super();
        customerID = "";
        customerCode = "";
        customerLastName = "";
        cameFromEnteringLP = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity is not a MenuScreen.
        menuScreen = (MenuScreen) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle receivedBundle = getArguments();
        // Runs in onCreate, so cameFromEnteringLP is known before onCreateView decides which tab
        // to show.
        getValuesFromIntent();
    }

    private void getValuesFromIntent(){
        if (getActivity().getIntent() != null){
            // A missing extra yields false, which keeps the default Home tab.
            cameFromEnteringLP = getActivity().getIntent().getBooleanExtra("cameFromEnteringLP", false);
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_landing_screen, container, false);

        // Runs on every view creation, so values changed in preferences since the last creation
        // are picked up.
        getCustomerPreference();
        // initView must run before setUpTabHost, because setUpTabHost uses the mTabHost found
        // here.
        initView(view);
        setUpTabHost();

        // Both indices point at My Plan: with the gift tab the order is Home 0, Wash Plan 1, Gift
        // 2, My Plan 3; without it My Plan is 2.
        if (cameFromEnteringLP){
            if (getResources().getString(R.string.enableGift).equals("true"))
                mTabHost.setCurrentTab(3);
            else
                mTabHost.setCurrentTab(2);
        }

        return view;
    }

    private void getCustomerPreference(){
        customerID = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);

        // Hands the stored encoded plate to the shared LicensePlateModel through setPlateIfValid
        // rather than keeping it in this fragment.
        String encodedPlate = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_ENCODED_PLATE_KEY);
        LicensePlateModel.shared().setPlateIfValid(encodedPlate);
    }

    /**
     * Returns null until onCreateView has run initView.
     */
    public FragmentTabHost getTabHost(){
        return mTabHost;
    }

    private void initView(View view){
        main_bottom = (FrameLayout)view.findViewById(R.id.main_bottom);
        // android.R.id.tabhost and android.R.id.tabs are the ids TabHost looks up for its host and
        // its widget, so the layout must use them.
        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabWidget =(TabWidget) view.findViewById(android.R.id.tabs);
    }

    public void setUpTabHost(){
        // setup must come before any addTab; tab fragments are placed into the
        // R.id.bottom_tab_content container.
        mTabHost.setup(getActivity(), getActivity().getSupportFragmentManager(), R.id.bottom_tab_content);

        LayoutInflater inflaterHome =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root because the tab host attaches the view itself as the
        // indicator.
        home_view = inflaterHome.inflate(R.layout.tab_home, null);

        home_tab = (ImageView) home_view.findViewById(R.id.home_tab);
        text_home_tab = (TextView) home_view.findViewById(R.id.text_home_tab);
        // Each tab is keyed by a text tag and backed by a fragment class created with no
        // arguments.
        mTabHost.addTab(mTabHost.newTabSpec("HOME").setIndicator(home_view), HomeFragment.class, null);

        LayoutInflater inflaterWashPlan =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        wash_plan_view = inflaterWashPlan.inflate(R.layout.tab_wash_plan, null);

        wash_plan_tab = (ImageView) wash_plan_view.findViewById(R.id.wash_plan_tab);
        text_wash_tab = (TextView) wash_plan_view.findViewById(R.id.text_wash_tab);
        mTabHost.addTab(mTabHost.newTabSpec("WASH PLAN").setIndicator(wash_plan_view),
                WashPlan.class, null);

        // The flag must equal exactly "true"; any other value leaves out the gift tab and its
        // fields.
        if (getResources().getString(R.string.enableGift).equals("true")) {
            LayoutInflater inflaterGift = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gift_view = inflaterGift.inflate(R.layout.tab_gift, null);

            gift_tab = (ImageView) gift_view.findViewById(R.id.gift_tab);
            text_gift_tab = (TextView) gift_view.findViewById(R.id.text_gift_tab);
            mTabHost.addTab(mTabHost.newTabSpec("GIFT").setIndicator(gift_view), GiftFragment.class, null);
        }

        LayoutInflater inflaterMyPlan =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        plan_info_view = inflaterMyPlan.inflate(R.layout.tab_my_plan, null);

        my_plan_tab = (ImageView) plan_info_view.findViewById(R.id.my_plan_tab);
        text_myPlan_tab = (TextView) plan_info_view.findViewById(R.id.text_myPlan_tab);
        mTabHost.addTab(mTabHost.newTabSpec("MY PLAN").setIndicator(plan_info_view),
                MyPlanFragment.class, null);

        // Styles Home as selected directly, since the listener is attached afterwards and addTab
        // has already made index 0 current.
        selectHomeTab();

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The callback may be unset, so it is only notified when present.
                if (onTabChanged != null) {
                    onTabChanged.bottomTabIsChanged(mTabHost.getCurrentTab());
                }

                int currentTab = mTabHost.getCurrentTab();

                // Tab indices differ depending on whether the gift tab is present
                if (getResources().getString(R.string.enableGift).equals("true")) {
                    // With the gift tab, the indices map one to one onto the four select methods;
                    // an index outside 0 to 3 leaves the styling unchanged.
                    switch (currentTab) {
                        case 0:
                            selectHomeTab();
                            break;
                        case 1:
                            selectWashPlanTab();
                            break;
                        case 2:
                            selectGiftTab();
                            break;
                        case 3:
                            selectMyPlanTab();
                            break;
                    }
                }
                else{
                    // Without the gift tab, index 2 belongs to My Plan, and selectGiftTab is never
                    // called.
                    switch (currentTab){
                        case 0:
                            selectHomeTab();
                            break;
                        case 1:
                            selectWashPlanTab();
                            break;
                        case 2:
                            selectMyPlanTab();
                            break;
                    }
                }
            }
        });

        // Starts on the first tab; onCreateView may then move to My Plan once this returns.
        mTabHost.setCurrentTab(0);
    }

    /**
     * Indicator views only exist after setUpTabHost. Disabled means 30% opacity plus a disabled
     * indicator.
     */
    public void updateWashPlanTabButton(boolean enabled) {
        // Full opacity for both icon and label restores the normal look; the disabled branch below
        // dims both to 30%.
        if (enabled){
            wash_plan_view.setEnabled(true);
            wash_plan_tab.setAlpha(1.0f);
            text_wash_tab.setAlpha(1.0f);
        }
        else{
            wash_plan_view.setEnabled(false);
            wash_plan_tab.setAlpha(0.3f);
            text_wash_tab.setAlpha(0.3f);
        }
    }

    /**
     * Marks Home as selected by swapping the two palette colours: the selected tab gets
     * bottom_nav_bg_color as its tint and text colour and bottom_nav_text_color as its background,
     * while every other tab gets the reverse.
     */
    public void selectHomeTab(){
        home_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_bg_color));
        text_home_tab.setTextColor(getResources().getColor(R.color.bottom_nav_bg_color));
        home_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_text_color));

        wash_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_wash_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        wash_plan_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));


        // The gift views exist only when the flag is "true", so they are touched under the same
        // check.
        if (getResources().getString(R.string.enableGift).equals("true")) {
            gift_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
            text_gift_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
            gift_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
        }

        my_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_myPlan_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        plan_info_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
    }

    /**
     * Same colour swap as selectHomeTab, with Wash Plan as the selected tab.
     */
    public void selectWashPlanTab(){
        home_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_home_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        home_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        wash_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_bg_color));
        text_wash_tab.setTextColor(getResources().getColor(R.color.bottom_nav_bg_color));
        wash_plan_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_text_color));


        if (getResources().getString(R.string.enableGift).equals("true")) {
            gift_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
            text_gift_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
            gift_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
        }

        my_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_myPlan_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        plan_info_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
    }


    /**
     * Same colour swap, with Gift as the selected tab; it is only reached from the listener when
     * the gift tab exists.
     */
    public void selectGiftTab(){
        home_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_home_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        home_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        wash_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_wash_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        wash_plan_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));


        if (getResources().getString(R.string.enableGift).equals("true")) {
            gift_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_bg_color));
            text_gift_tab.setTextColor(getResources().getColor(R.color.bottom_nav_bg_color));
            gift_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_text_color));
        }

        my_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_myPlan_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        plan_info_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
    }

    /**
     * Same colour swap, with My Plan as the selected tab, whether it sits at index 2 or 3.
     */
    public void selectMyPlanTab(){
        home_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_home_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        home_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        wash_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_wash_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        wash_plan_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));


        if (getResources().getString(R.string.enableGift).equals("true")) {
            gift_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
            text_gift_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
            gift_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
        }

        my_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_bg_color));
        text_myPlan_tab.setTextColor(getResources().getColor(R.color.bottom_nav_bg_color));
        plan_info_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_text_color));
    }

    /**
     * Scales the red, green and blue channels by factor and keeps alpha unchanged. Each result is
     * rounded and capped at 255. For example, red 128, green 64 and blue 32 with factor 1.5 give
     * 192, 96 and 48, while factor 2.5 turns red 320 into 255.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, 
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /**
     * Implemented by code that wants the index of the bottom tab after each change.
     */
    public interface OnTabChanged{
        void bottomTabIsChanged(int index);
    }

    public static OnTabChanged getOnTabChanged() {
        return onTabChanged;
    }

    /**
     * Replaces the shared listener for all instances; passing null stops the notifications.
     */
    public static void setOnTabChanged(OnTabChanged onTabChanged) {
        LandingScreen.onTabChanged = onTabChanged;
    }

}
