/*
 * Shows an onboarding pager of two slide layouts with a page indicator, and a skip label that
 * opens LoginActivity through ActivityUtils.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zensarel.R;
import com.zensarel.adapter.GetStaredAdapter;
import com.zensarel.utility.ActivityUtils;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class GetStartedActivity extends AppCompatActivity {

    private TextView skipGetStarted;
    private ExtensiblePageIndicator extensiblePageIndicator;
    private ViewPager viewPagerGetStarted;
    private int[] layoutsForViewPager;
    private GetStaredAdapter getStaredAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        initView();
    }

    private void initView() {
        skipGetStarted = (TextView) findViewById(R.id.skip_get_started);
        extensiblePageIndicator = (ExtensiblePageIndicator) findViewById(R.id.extensible_page_indicator);
        viewPagerGetStarted = (ViewPager) findViewById(R.id.view_pager_get_started);

        // The array order is the order of layouts handed to the adapter.
        layoutsForViewPager = new int[]{
                R.layout.get_started_slide1,
                R.layout.get_started_slide2};

        getStaredAdapter = new GetStaredAdapter(GetStartedActivity.this, layoutsForViewPager);
        // A limit of one keeps one page on each side alive, so with two slides both stay in
        // memory.
        viewPagerGetStarted.setOffscreenPageLimit(1);

        // Every callback is empty, so paging triggers nothing beyond the indicator.
        viewPagerGetStarted.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPagerGetStarted.setAdapter(getStaredAdapter);
        // Called after setAdapter so the indicator is attached to a pager that already has its
        // pages.
        extensiblePageIndicator.initViewPager(viewPagerGetStarted);


        skipGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip opens LoginActivity directly, bypassing the remaining slides.
                ActivityUtils.getInstance().invokeActivity(GetStartedActivity.this, LoginActivity.class, true);
            }
        });
    }
}
