/*
 * Hosts the plan fragment that matches the reason this screen was opened. It adds a wash or pass
 * plan fragment to the container and passes the coming-for value on as an argument. Any
 * unrecognised reason sends the user to the menu screen instead. The toolbar home and back buttons
 * go to the menu or close the screen.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zensarel.R;
import com.zensarel.fragment.PassPlan;
import com.zensarel.fragment.WashPlan;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.IntentKeys;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class UpdateSelectedPlan extends AppCompatActivity {
	private String comingFOR = "";
	private Toolbar toolBar;
	private ImageView moveToHome;
	private ImageView moveBack;
	private Object valuesFromIntent;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_selected_plan);

		if (getIntent().getExtras() != null) {
			comingFOR = getIntent().getExtras().getString(IntentKeys.COMING_FOR.getKey());
		}
		// A missing extra or key becomes an empty string, so the equals checks in loadFragment
		// never meet null and an unknown value falls through to the menu screen.
		if (comingFOR == null) {
			comingFOR = "";
		}

		initViews();
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			loadFragment();
		}
	}

	private void initViews() {
		toolBar = findViewById(R.id.common_tool_bar);
		moveToHome = toolBar.findViewById(R.id.image_view_home);
		moveToHome.setOnClickListener(listenersForTheScreen);
		moveBack = toolBar.findViewById(R.id.image_view_back);
		moveBack.setOnClickListener(listenersForTheScreen);
	}

	View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.image_view_home:
				ActivityUtils.getInstance().moveToMenuScreen(UpdateSelectedPlan.this);
				break;
			case R.id.image_view_back:
				finish();
				break;

			}
		}
	};

	/**
	 * Switch-plan and club-upgrade requests both use WashPlan, told apart by the coming-for
	 * argument and the fragment tag, while pass-plan changes use PassPlan; each branch commits its
	 * own transaction.
	 */
	private void loadFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();


		if (getIntent() != null) {
			if (comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())) {
				bundle.putString(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
				WashPlan washPlanFragment = new WashPlan();
				bundle.putString(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
				washPlanFragment.setArguments(bundle);
				transaction.add(R.id.fragment_container, washPlanFragment, "for_update");
				transaction.commit();
			} else if (comingFOR.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
				PassPlan passPlanFragment = new PassPlan();
				bundle.putString(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
				passPlanFragment.setArguments(bundle);
				transaction.add(R.id.fragment_container, passPlanFragment, "for_update");
				transaction.commit();

			} else if (comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
				WashPlan washPlanFragment = new WashPlan();
				bundle.putString(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
				washPlanFragment.setArguments(bundle);
				// This branch uses its own tag, unlike the other two, so the fragment can be found
				// by this tag.
				transaction.add(R.id.fragment_container, washPlanFragment, "for_upgrade_club_plan");
				transaction.commit();
			} else {
				// No fragment is added for an unknown reason; the menu screen is opened instead.
				ActivityUtils.getInstance().moveToMenuScreen(this);
			}
		} else {
			ActivityUtils.getInstance().moveToMenuScreen(this);
		}
	}

}
