/*
 * Wraps one private SharedPreferences file as a singleton that stores strings and string sets
 * under PreferenceKeys. getInstance must come first: it sets the static context that the
 * instance's field initializer reads when opening the file. Each write commits synchronously.
 */
package com.zensarel.data.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DRBRememberMePreference {


    public static final String PREFS_FILE_NAME = "drb_remember_pref";
    private static DRBRememberMePreference drbPreference;
    private static Context mContext;
    private Context context;
    /**
     * Reads the static mContext during construction, so getInstance assigns it before calling the
     * constructor; a null context makes construction throw.
     */
    private SharedPreferences settings = mContext
            .getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

    /**
     * Gets the instance of the class.
     *
     * @param appContext The application <code>Context</code>.
     * @return The instance of the preference class.
     */
    public static DRBRememberMePreference getInstance(final Context appContext) {
        // Only the first call's context is kept; arguments passed to later calls are ignored.
        if (drbPreference == null) {
            mContext = appContext;
            drbPreference = new DRBRememberMePreference();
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
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key.getKey(), value);
        editor.commit();
    }

    public void addValue(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Return string value of PreferenceKeys value
     *
     * @param preference_key
     * @return String.
     */
    public String getValue(PreferenceKeys preference_key) {
        return settings.getString(preference_key.getKey(), "");
    }


    /**
     * Add ArrayList String into the preference.
     *
     * @param key
     * @param arrData
     */
    public void addStringList(PreferenceKeys key, ArrayList<String> arrData) {
        // Copying into a HashSet drops duplicates and order, so ["a","b","a"] is stored and later
        // returned as {"a","b"} in no fixed order.
        Set<String> set = new HashSet<String>();
        set.addAll(arrData);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(key.getKey(), set);
        editor.commit();

    }

    public Set<String> getStringList(PreferenceKeys key) {
        try {
            // Returns an empty set for a missing key. A ClassCastException from a key holding a
            // plain string lands in the catch, which returns null instead.
            return settings.getStringSet(key.getKey(), new HashSet<String>());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public void clearSharedPreference() {
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    public void removeValue(PreferenceKeys key) {
        SharedPreferences.Editor editor = settings.edit();
        // Writes an empty string rather than deleting the key, so getValue cannot tell this apart
        // from a key that was never set.
        editor.putString(key.getKey(), "");
        editor.commit();
    }

    public void removeValueOfList(PreferenceKeys key) {
        Set<String> set = new HashSet<String>();
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(key.getKey(), set);
        editor.commit();
    }
}
