package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.fragment.AnonymousWashPlans;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Wash plans for a user who is not signed in (from the login screen). Hosts AnonymousWashPlans.
 */
public class WashPlansActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wash_plans);
        Toolbar toolBar = findViewById(R.id.common_tool_bar);
        // Not signed in, so there is no menu screen to go home to.
        toolBar.findViewById(R.id.image_view_home).setVisibility(View.GONE);
        toolBar.findViewById(R.id.image_view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new AnonymousWashPlans()).commit();
        }
    }
}
