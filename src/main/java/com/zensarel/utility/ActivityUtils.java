package com.zensarel.utility;

import android.app.Activity;
import android.content.Intent;

import com.zensarel.R;
import com.zensarel.activity.MenuScreen;

/**
 * Screen-to-screen navigation shared by the activities.
 */
public class ActivityUtils {

    private static ActivityUtils activityUtils;

    public static ActivityUtils getInstance() {
        if (activityUtils == null) {
            activityUtils = new ActivityUtils();
        }
        return activityUtils;
    }

    /**
     * Starts the target screen from the given one and, when finish is true, closes the current
     * screen so back does not return to it.
     */
    public void invokeActivity(Activity activity, Class<?> target, boolean finish) {
        Intent intent = new Intent(activity, target);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_left_start, R.anim.right_to_left_end);
        if (finish) {
            activity.finish();
        }
    }

    /**
     * Goes to the menu (home) screen. The flags make MenuScreen the only activity in the task, so
     * back cannot return to the screen that called this.
     */
    public void moveToMenuScreen(Activity activity) {
        Intent intent = new Intent(activity, MenuScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_to_left_start, R.anim.right_to_left_end);
    }
}
