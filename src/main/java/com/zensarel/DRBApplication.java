package com.zensarel;

import android.app.Application;
import android.content.Context;

import io.github.inflationx.viewpump.ViewPump;

/**
 * The application class named in the manifest. It keeps the application context for code that
 * has none of its own (the Cognito user pool) and sets up ViewPump, which the screens' base
 * contexts are wrapped with.
 */
public class DRBApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ViewPump.init(ViewPump.builder().build());
    }

    /**
     * The application context, set in onCreate.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Version text shown on the splash and about screens, e.g. "Version 1.90.0 (2021.75.1094)".
     */
    public static String getVersionString() {
        return "Version " + BuildConfig.VERSION_NAME;
    }
}
