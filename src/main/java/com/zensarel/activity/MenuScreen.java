package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensarel.R;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.fragment.HomeFragment;
import com.zensarel.fragment.LandingScreen;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Main menu. Hosts the LandingScreen tabs and, in the toolbar menu, the screens reached from here
 * only. LandingScreen reads the "cameFromEnteringLP" extra from this activity's intent.
 */
public class MenuScreen extends AppCompatActivity implements HomeFragment.UpdateMainTabUI {

    private Toolbar toolBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds disclaimerWashCredit, which HomeFragment looks up in this activity, so
        // it is set before LandingScreen (and with it HomeFragment) is added.
        setContentView(R.layout.activity_menu_screen);
        initViews();
        // After a re-creation the fragment manager restores LandingScreen itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new LandingScreen()).commit();
        }
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        toolBar.findViewById(R.id.image_view_back).setVisibility(View.GONE);
        toolBar.findViewById(R.id.image_view_home).setVisibility(View.GONE);
        toolBar.inflateMenu(R.menu.menu_screen);
        // Vacuum time is offered only when the stored flag is exactly "true", as on the slides.
        toolBar.getMenu().findItem(R.id.menu_vacuum_time).setVisible(DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.ENABLE_VACCUM_TIME).equals("true"));
        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_my_info:
                        startActivity(new Intent(MenuScreen.this, MyInfoActivity.class));
                        return true;
                    case R.id.menu_locations:
                        startActivity(new Intent(MenuScreen.this, MapActivity.class));
                        return true;
                    case R.id.menu_vacuum_time:
                        startActivity(new Intent(MenuScreen.this, VacuumTimeActivity.class));
                        return true;
                    case R.id.menu_about_us:
                        startActivity(new Intent(MenuScreen.this, AboutUsActivity.class));
                        return true;
                    case R.id.menu_change_password:
                        startActivity(new Intent(MenuScreen.this, ChangePasswordActivity.class));
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Called by HomeFragment; handed on to the LandingScreen tab bar.
     */
    @Override
    public void updateWashPlanTabButton(boolean enabled) {
        ((LandingScreen) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).updateWashPlanTabButton(enabled);
    }
}
