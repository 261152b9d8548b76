package com.zensarel;

import android.app.Activity;

import com.zensarel.activity.GetStartedActivity;
import com.zensarel.activity.LoginActivity;

import org.junit.Test;

/**
 * Starts the app as a user does (README: the start command): the API replacement on this machine,
 * then SplashActivity, following the app's own navigation. Each screen's visible texts are printed
 * and a screenshot is written under target/screens/. Not part of the test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        show(startApp(), "1-splash");
        Activity intro = next(GetStartedActivity.class);
        show(intro, "2-intro");
        click(intro, R.id.skip_get_started);
        show(next(LoginActivity.class), "3-login");
    }

    private void show(Activity activity, String name) throws Exception {
        idle();
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + screenshot(activity, name) + ")");
        System.out.println(screenTexts(activity));
    }
}
