package com.zensarel.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clean-up of JSON lists returned by the server.
 */
public class JSONResponseHelper {

    /**
     * Returns the state entries of the "state" list whose "State" is present and not blank, in
     * their original order. Callers then read "State", "Statecode" and "Country" of each entry.
     */
    public static JSONArray filterStates(JSONArray states) throws JSONException {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < states.length(); i++) {
            JSONObject state = states.getJSONObject(i);
            if (!state.isNull("State") && state.getString("State").trim().length() > 0) {
                filtered.put(state);
            }
        }
        return filtered;
    }
}
