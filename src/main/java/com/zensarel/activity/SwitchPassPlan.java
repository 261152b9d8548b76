/*
 * Confirmation step for switching plans. It holds the PlanModel passed in under PLAN_DETAIL, and
 * on continue it opens EnterCardDetails with that plan and COMING_FOR set to SWITCH_PLAN. The
 * toolbar icons go to the menu screen or close this one.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.IntentKeys;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SwitchPassPlan extends AppCompatActivity {
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView buttonContinue;

    //Object
    private PlanModel planModel;

    public SwitchPassPlan() {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_pass_plan);
        initViews();
        // The plan is read after initViews, but clicks cannot arrive before onCreate returns, so
        // the continue handler sees it already set.
        planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        buttonContinue = findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(listenersForTheScreen);
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(SwitchPassPlan.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.button_continue:
                    Intent intent = new Intent(SwitchPassPlan.this, EnterCardDetails.class);
                    intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                    // Marks the card screen's entry as a plan switch. This activity is not
                    // finished and stays on the back stack.
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
                    startActivity(intent);
                    break;
            }
        }
    };
}
