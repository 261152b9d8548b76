package com.zensarel.data.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper around the "drb_pref" file, opened in private mode. It holds the signed-in
 * session (credentials, customer, card and pending sale values) and is cleared on sign-out, while
 * DRBRememberMePreference keeps the remembered login and the server configuration.
 */
public class DRBPreference {

    public static final String PREFS_FILE_NAME = "drb_pref";
    private static DRBPreference drbPreference;
    private static Context mContext;
    /**
     * Reads the static mContext while the object is being built, so getInstance assigns mContext
     * first.
     */
    private SharedPreferences settings = mContext
            .getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

    /**
     * Gets the instance of the class. Only the first context passed in is kept.
     *
     * @param appContext The application <code>Context</code>.
     * @return The instance of the preference class.
     */
    public static DRBPreference getInstance(final Context appContext) {
        if (drbPreference == null) {
            mContext = appContext;
            drbPreference = new DRBPreference();
        }
        return drbPreference;
    }

    /**
     * Add key and value in SharePreference.
     *
     * @param key   PreferenceKeys value.
     * @param value String.
     */
    public void addValue(PreferenceKeys key, String value) {
        addValue(key.getKey(), value);
    }

    public void addValue(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Return string value of PreferenceKeys value, or "" when the key is missing.
     */
    public String getValue(PreferenceKeys preference_key) {
        return settings.getString(preference_key.getKey(), "");
    }

    public void clearSharedPreference() {
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Stores "" for the key, which getValue reads the same as absent.
     */
    public void removeValue(PreferenceKeys key) {
        addValue(key.getKey(), "");
    }
}
