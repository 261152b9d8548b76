/* Stand-in for the ExtensiblePageIndicator library's view: a row of dots, one per page of a ViewPager, the
   current page's dot drawn stretched and in a darker colour. It follows the pager's page changes. */
package com.merhold.extensiblepageindicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class ExtensiblePageIndicator extends LinearLayout {

    private static final int DOT_DP = 8;
    private static final int CURRENT_DOT_WIDTH_DP = 20;
    private static final int DOT_COLOR = 0xFF90A4AE;
    private static final int CURRENT_DOT_COLOR = 0xFF1565C0;

    public ExtensiblePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtensiblePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Shows one dot per page of the pager's adapter and follows the pager's current page.
     */
    public void initViewPager(ViewPager viewPager) {
        removeAllViews();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            addView(new View(getContext()));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCurrent(position);
            }
        });
        showCurrent(viewPager.getCurrentItem());
    }

    private void showCurrent(int position) {
        float density = getResources().getDisplayMetrics().density;
        int dot = Math.round(DOT_DP * density);
        for (int i = 0; i < getChildCount(); i++) {
            boolean current = i == position;
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dot / 2f);
            shape.setColor(current ? CURRENT_DOT_COLOR : DOT_COLOR);
            LayoutParams params = new LayoutParams(current ? Math.round(CURRENT_DOT_WIDTH_DP * density) : dot, dot);
            params.setMargins(dot / 2, 0, dot / 2, 0);
            View view = getChildAt(i);
            view.setBackground(shape);
            view.setLayoutParams(params);
        }
    }
}
